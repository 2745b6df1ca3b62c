/*
 * Lets an object be given the request method as a string.
 */
package org.rallavan.server.tda;

public interface RequestMethod {
	void requestMethod(String method);
}
