/*
 * Base of the configuration items: subclasses supply make, and the base either keeps its result as
 * the singleton or returns a fresh one on each call. By default an item has no references, reports
 * no errors, promises no type and ignores provideMe.
 */
package org.rallavan.server.di;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.zinutils.exceptions.WrappedException;

/** What the items share: making an object, and keeping it when it is the singleton */
abstract class Item implements Instantiatable {
	protected final String name;
	private Object instance;
	/**
	 * Kept apart from instance so a null result still counts as made; hasInstance reads this flag,
	 * not the instance.
	 */
	private boolean made;
	boolean tried;

	Item(String name) {
		this.name = name;
	}

	abstract Object make(Map<String, Object> items) throws Exception;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public List<ReferenceExtractor> getReferences() {
		return List.of();
	}

	@Override
	public void assertValidity(Map<String, Object> items, Consumer<String> errors) {
	}

	@Override
	public boolean willBeA(Class<?> clz, Map<String, Object> items) {
		return false;
	}

	@Override
	public void instantiateSingleton(Map<String, Object> items) throws Exception {
		// Set before make runs, so it stays true even when make throws.
		tried = true;
		keep(make(items));
	}

	void keep(Object instance) {
		this.instance = instance;
		made = true;
	}

	@Override
	public Object instantiateSeparate(Map<String, Object> items) {
		try {
			return make(items);
		} catch (Exception ex) {
			// The interface method declares no checked exceptions, so any from make are wrapped.
			throw WrappedException.wrap(ex);
		}
	}

	@Override
	public boolean hasInstance() {
		return made;
	}

	@Override
	public Object getInstance() {
		return instance;
	}

	@Override
	public void provideMe(Object instance, Map<String, Object> items) {
	}

	@Override
	public String toString() {
		return name;
	}
}
