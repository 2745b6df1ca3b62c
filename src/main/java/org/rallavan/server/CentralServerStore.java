package org.rallavan.server;

import org.rallavan.server.path.PathTree;
import org.rallavan.server.tda.WSReceiver;
import org.rallavan.servlet.tda.TDAConfiguration;
import org.rallavan.ziwsh.intf.WSProcessor;

/** Where the WebSocket endpoints of the servers of a process are kept: one store serves several servers, each by its port.
 * Configurations make it as org.rallavan.server.grizzly.GrizzlyTDAWebSocketHandler.
 */
public interface CentralServerStore {
	void serve(int port, PathTree<WSProcessor> tree, NewConnectionHandler<? extends WSReceiver> handler, TDAConfiguration config);

	void release(int port);
}
