package org.rallavan.server.di;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.codehaus.jettison.json.JSONObject;

/** A reference "_name_" to another item */
public class ReferenceExtractor {
	private final String name;

	public ReferenceExtractor(String ref) {
		if (!isReference(ref))
			throw new ConfigException("'" + ref + "' is not a reference: write _name_");
		// "_db_" names the item "db".
		name = ref.substring(1, ref.length() - 1);
	}

	static boolean isReference(String s) {
		// Length above 2 keeps "_" and "__" from being references with an empty name.
		return s.length() > 2 && s.startsWith("_") && s.endsWith("_");
	}

	public String actualName() {
		return name;
	}

	/** The value the reference stands for now: the instance of an item, a file, an object or null */
	Object resolve(Map<String, Object> items) {
		Object ref = items.get(name);
		Set<Object> seen = new HashSet<>();
		// A chain of string references is followed. A name seen twice means a cycle.
		while (ref instanceof String && isReference((String) ref)) {
			if (!seen.add(ref))
				throw new ConfigException("circular reference: '" + name + "'");
			ref = items.get(((String) ref).substring(1, ((String) ref).length() - 1));
		}
		if (ref == null)
			throw new ConfigException("undefined: '" + name + "'");
		if (ref == JSONObject.EXPLICIT_NULL)
			return null;
		if (ref instanceof Instantiatable) {
			Instantiatable i = (Instantiatable) ref;
			if (i.hasInstance())
				return i.getInstance();
			// An item that was tried but has no instance is reported as not made.
			if (i instanceof Item && !((Item) i).tried) // a handler kept dehydrated: a fresh one
				return i.instantiateSeparate(items);
			throw new ConfigCascadeException(name + " was not made");
		}
		return ref;
	}

	@Override
	public String toString() {
		return name;
	}
}
