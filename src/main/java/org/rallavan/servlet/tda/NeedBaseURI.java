/*
 * Lets an object be given a base URI as a string.
 */
package org.rallavan.servlet.tda;

public interface NeedBaseURI {
	void baseUri(String uri);
}
