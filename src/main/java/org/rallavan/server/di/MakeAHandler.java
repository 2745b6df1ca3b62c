package org.rallavan.server.di;

import org.rallavan.servlet.tda.TDAConfiguration;

/** Makes a fresh handler for each request or connection */
public interface MakeAHandler<T> {
	T instantiate(TDAConfiguration config) throws Exception;
}
