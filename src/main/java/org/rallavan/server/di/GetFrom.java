/*
 * Gets its value by resolving another item, which it lists as its one reference so that item is
 * made first, then reflectively calling a named method on the result.
 */
package org.rallavan.server.di;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import org.zinutils.exceptions.WrappedException;

/** "getfrom": "_item_", "method": "m": the value that calling m() on item's object returns */
public class GetFrom extends Item {
	private final ReferenceExtractor from;
	private final String method;

	public GetFrom(String name, ReferenceExtractor from, String method) {
		super(name);
		this.from = from;
		this.method = method;
	}

	@Override
	public List<ReferenceExtractor> getReferences() {
		return List.of(from);
	}

	@Override
	Object make(Map<String, Object> items) throws Exception {
		Object obj = from.resolve(items);
		if (obj == null)
			throw new ConfigException("cannot get " + method + " from null " + from);
		try {
			// getMethod matches public methods only, inherited ones included, and looks for one
			// taking no arguments.
			return obj.getClass().getMethod(method).invoke(obj);
		} catch (InvocationTargetException ex) {
			// Unwrapped so the exception the method itself threw surfaces rather than the
			// reflection wrapper.
			throw WrappedException.unwrapAny(ex);
		}
	}
}
