/*
 * Lets an object be given a host and port.
 */
package org.rallavan.server.tda;

public interface ProvideHostInfo {
	void provideHost(String host, int port);
}
