package org.rallavan.server.di;

/** Items implementing this are told once every item has been made and wired */
public interface OnWired {
	void onWired();
}
