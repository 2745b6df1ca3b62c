package org.rallavan.server.di;

import java.util.Map;

/** An object bound by the program under a name */
public class DirectSingleton extends Item {
	private final Object actual;

	public DirectSingleton(String name, Object actual) {
		super(name);
		this.actual = actual;
		keep(actual);
	}

	@Override
	Object make(Map<String, Object> items) {
		return actual;
	}

	@Override
	public boolean willBeA(Class<?> clz, Map<String, Object> items) {
		return clz.isInstance(actual);
	}
}
