/*
 * Lets an object be given request headers, one name and value per call.
 */
package org.rallavan.servlet.tda;

public interface ProvideHeaders {
	void header(String name, String value);
}
