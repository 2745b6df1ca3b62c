/*
 * Lets an object be given the full URL including its query string.
 */
package org.rallavan.servlet.tda;

public interface NeedFullURLWithQuery {
	void fullURLWithQuery(String url);
}
