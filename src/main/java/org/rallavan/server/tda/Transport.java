package org.rallavan.server.tda;

/** A live connection: what arrives on it goes to its receivers */
public interface Transport {
	void addReceiver(WSReceiver receiver);
}
