package org.rallavan.ziwsh.intf;

// Something that sends JSON messages down a connection known by a name (the connection's token)
public interface NamedJsonSender {
	String name();

	void send(String json);
}
