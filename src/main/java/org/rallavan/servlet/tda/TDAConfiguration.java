package org.rallavan.servlet.tda;

// the server a handler is made for
public interface TDAConfiguration {
}
