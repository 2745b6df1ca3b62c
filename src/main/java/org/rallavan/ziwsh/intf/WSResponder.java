package org.rallavan.ziwsh.intf;

import java.net.URI;

// the sending side of a web socket connection
public interface WSResponder {
	void send(String json);
	URI connectionName();
	void close(String reason);
	void setDessication(String token);
	String dessicated();
}
