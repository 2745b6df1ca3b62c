package org.rallavan.server.tda;

import org.rallavan.ziwsh.intf.WSProcessor;

/** A WebSocket processor that is told what arrives on the Transport it is added to */
public interface WSReceiver extends WSProcessor {
	void error();
}
