package org.rallavan.ziwsh.intf;

import java.util.concurrent.Executor;

import org.rallavan.ziwsh.jvm.HandlerCreator;

// the broker of a side: its classes, its services, where handler calls run, and its connections to the far side
public interface ZiwshBroker {
	ClassLoader getClassLoader();
	Executor getDispatcher();
	HandlerCreator creator();
	<T> void provide(Class<T> contract, T service);
	Object service(String contract);
	<T> T require(Class<T> contract);
	boolean hasBeachhead();
	Beachhead connectBeachhead(String name, WSResponder sendTo);
	void clientBeachhead(String tok, Beachhead bh);
}
