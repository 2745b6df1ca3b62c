package org.rallavan.servlet.tda;

// a request processor that takes the request body as it arrives
public interface BodyChunkHandler {
	void chunk(byte[] bs, int off, int len, BodyFlowControl flow);
	void error(Throwable t);
	void bodyDone();
}
