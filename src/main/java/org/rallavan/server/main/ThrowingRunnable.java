/*
 * A no-argument action like Runnable whose run may throw checked exceptions.
 */
package org.rallavan.server.main;

public interface ThrowingRunnable {
	void run() throws Exception;
}
