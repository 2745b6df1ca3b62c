/*
 * Names the cookies it wants and is given cookies by name and value.
 */
package org.rallavan.servlet.tda;

public interface CookieAware {
	String[] cookiesWanted();
	void cookie(String name, String value);
}
