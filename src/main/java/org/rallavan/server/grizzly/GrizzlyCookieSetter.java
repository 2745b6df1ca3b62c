package org.rallavan.server.grizzly;

import org.glassfish.grizzly.http.Cookie;
import org.rallavan.servlet.tda.CookieSetter;

/** A cookie being set on a response; toString gives its Set-Cookie value */
public class GrizzlyCookieSetter implements CookieSetter {
	private final Cookie cookie;

	public GrizzlyCookieSetter(Cookie cookie) {
		this.cookie = cookie;
	}

	public Cookie cookie() {
		return cookie;
	}

	@Override
	public String toString() {
		return cookie.asServerCookieString();
	}
}
