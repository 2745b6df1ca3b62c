// Stand-in for the maker's FLAS JVM runtime: the environment FLAS code is run in (only what this project calls).
package org.flasck.jvm.container;

import org.rallavan.ziwsh.intf.HandlerNameProvider;
import org.rallavan.ziwsh.intf.WebSocketFinder;
import org.rallavan.ziwsh.intf.ZiwshBroker;

public interface FLEnvironment {
	ClassLoader getLoader();
	ZiwshBroker getBroker();
	WebSocketFinder getWebSocketFinder();
	HandlerNameProvider getNameProvider();
}
