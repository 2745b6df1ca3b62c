/*
 * Called back when output can continue, or when the stream fails.
 */
package org.rallavan.servlet.tda;

import java.io.IOException;

public interface ResponseReadyContinuation {
	boolean responseReady() throws IOException, NotReadyException;
	void streamError(Throwable err);
}
