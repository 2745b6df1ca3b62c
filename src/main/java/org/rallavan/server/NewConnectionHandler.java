package org.rallavan.server;

import org.rallavan.server.tda.Transport;
import org.rallavan.server.tda.WSReceiver;

/** Told of each WebSocket connection as it opens, with the handler made for it (before the handler's open) */
public interface NewConnectionHandler<T extends WSReceiver> {
	void newConnection(Transport transport, T handler);
}
