package org.rallavan.ziwsh.intf;

import org.rallavan.tdastore.gls.UnitOfWork;

// What a web socket listener hands each open and each text message to, in a unit of work of its own
public interface ZiwshListenerDelegate {
	// checks the token and secret; a connection that may not open fails the unit
	void open(WebSocketFinder wsf, UnitOfWork uow, String host, String token, String secret, WSResponder responder);

	void handle(WebSocketFinder wsf, UnitOfWork uow, String host, String token, WSResponder responder, String text);
}
