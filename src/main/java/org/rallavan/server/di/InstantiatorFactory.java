package org.rallavan.server.di;

/** An item whose class implements this defines the object create() returns rather than itself */
public interface InstantiatorFactory<T> {
	T create() throws Exception;
}
