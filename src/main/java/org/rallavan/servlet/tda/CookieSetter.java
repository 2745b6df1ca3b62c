package org.rallavan.servlet.tda;

// a cookie set on a response, to be given its attributes
public interface CookieSetter {
}
