package org.rallavan.ziwsh.intf;

// what handles a web socket connection
public interface WSProcessor {
	void open(WSResponder responder);
	void onText(WSResponder responder, String text);
	void close(Object responder);
}
