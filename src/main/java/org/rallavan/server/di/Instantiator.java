/*
 * Turns one configuration entry into an object by reflection. The constructor parses the entry: it
 * turns string values into reference or constant items, finds the public constructor whose @Param
 * names match the entry's keys, and checks literal values against that constructor's parameter
 * types, reporting problems through the errors consumer. make later resolves references and
 * constants against the made items, coerces each value, calls the constructor and, for an
 * InstantiatorFactory, returns what it creates. willBeA answers from the class alone, before
 * anything is made.
 */
package org.rallavan.server.di;

import java.io.File;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.codehaus.jettison.json.JSONObject;
import org.rallavan.ziwsh.intf.Param;
import org.zinutils.exceptions.WrappedException;

/** An entry with "class": made by the public constructor whose @Param names are the entry's other keys
 * ("instantiatableName" is the entry's own name). A value "_item_" is a reference, "%..."/"%%..." a constant, anything
 * else literal. When the class is an InstantiatorFactory, what it creates is the item.
 */
public class Instantiator extends Item {
	private static final String INAME = "instantiatableName";
	private final String file;
	private final Class<?> product;
	private final Map<String, Object> args = new TreeMap<>();
	private Constructor<?> ctor;
	private String[] params;

	public Instantiator(String name, Map<String, Object> entry) {
		// This form has no file or items and throws ConfigException at the first error instead of
		// collecting them.
		this(null, name, entry, null, e -> { throw new ConfigException(e); });
	}

	public Instantiator(String file, String name, Map<String, Object> entry, Map<String, Object> items, Consumer<String> errors) {
		super(name);
		this.file = file;
		Object cls = entry.get("class");
		// A class given as JSON null throws IgnoreException so the caller can skip the entry.
		if (cls == JSONObject.EXPLICIT_NULL)
			throw new IgnoreException(name);
		Class<?> clz;
		try {
			clz = Class.forName((String) cls);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
		product = productOf(clz);
		for (Map.Entry<String, Object> e : entry.entrySet()) {
			if (e.getKey().equals("class"))
				continue;
			else
				args.put(e.getKey(), value(e.getValue()));
		}
		Set<String> keys = new TreeSet<>(args.keySet());
		// instantiatableName is dropped from both sides of the match, so it never decides which
		// constructor fits; when the entry lacks it, make passes the item's name.
		keys.remove(INAME);
		for (Constructor<?> c : clz.getConstructors()) {
			String[] ps = paramNames(c);
			if (ps == null)
				continue;
			Set<String> s = new TreeSet<>(Arrays.asList(ps));
			s.remove(INAME);
			// Keys and names are compared as sets, so the entry's order doesn't matter and
			// parameter order comes from the constructor. Example: keys {port, store} match a
			// constructor (@Param("store"), @Param("port")), giving params [store, port].
			if (s.equals(keys)) {
				ctor = c;
				params = ps;
			}
		}
		if (ctor == null) {
			// With no match ctor stays null, and make then throws ConfigCascadeException.
			errors.accept(name + ": no constructor of " + clz.getName() + " takes " + keys + where());
			return;
		}
		for (int i=0;i<params.length;i++) {
			Object v = args.get(params[i]);
			// ReferenceExtractor and Instantiatable values are checked only in make, once they
			// have values; literals are checked now so errors are reported before anything is
			// made.
			if (v != null && !(v instanceof ReferenceExtractor) && !(v instanceof Instantiatable)) {
				try {
					coerce(params[i], v, ctor.getParameterTypes()[i]);
				} catch (ConfigException ex) {
					errors.accept(name + ": " + ex.getMessage() + where());
				}
			}
		}
	}

	private String where() {
		return file == null ? "" : " [" + file + "]";
	}

	private static Object value(Object v) {
		if (!(v instanceof String))
			return v;
		String s = (String) v;
		// "%%" is tested before "%", since every "%%" string also starts with "%".
		if (ReferenceExtractor.isReference(s))
			return new ReferenceExtractor(s);
		else if (s.startsWith("%%"))
			return new ConstantFormatter(s);
		else if (s.startsWith("%"))
			return new ConstantExtractor(s);
		return s;
	}

	private static String[] paramNames(Constructor<?> c) {
		String[] ret = new String[c.getParameterCount()];
		for (int i=0;i<ret.length;i++) {
			Param p = c.getParameters()[i].getAnnotation(Param.class);
			// A constructor with any unannotated parameter cannot be matched and is skipped.
			if (p == null)
				return null;
			ret[i] = p.value();
		}
		return ret;
	}

	private static Class<?> productOf(Class<?> clz) {
		if (!InstantiatorFactory.class.isAssignableFrom(clz))
			return clz;
		// For a factory the product is the type argument of its directly implemented
		// InstantiatorFactory<T>; it is Object when that argument is not a plain class.
		for (Type t : clz.getGenericInterfaces())
			if (t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() == InstantiatorFactory.class && ((ParameterizedType) t).getActualTypeArguments()[0] instanceof Class)
				return (Class<?>) ((ParameterizedType) t).getActualTypeArguments()[0];
		return Object.class;
	}

	private static Object coerce(String param, Object v, Class<?> type) {
		if (v == null || v == JSONObject.EXPLICIT_NULL) {
			if (type.isPrimitive())
				throw new ConfigException("bad argument " + param + ": null is not a " + type.getSimpleName());
			return null;
		}
		// Primitive types are wrapped, so an int parameter accepts an Integer.
		Class<?> bt = MethodType.methodType(type).wrap().returnType();
		if (bt.isInstance(v))
			return v;
		String s = v.toString();
		if (bt == String.class && (v instanceof Number || v instanceof Boolean))
			return s;
		if (bt == File.class && v instanceof String)
			return new File(s);
		// Numbers and strings are parsed by the target type. Example: "8080" for an int gives
		// Integer 8080; "yes" for a boolean fails, since only "true" and "false" are taken.
		if (v instanceof Number || v instanceof String) {
			try {
				if (bt == Integer.class)
					return Integer.valueOf(s);
				if (bt == Long.class)
					return Long.valueOf(s);
				if (bt == Double.class)
					return Double.valueOf(s);
				if (bt == Boolean.class && (s.equals("true") || s.equals("false")))
					return Boolean.valueOf(s);
			} catch (NumberFormatException ex) {
			}
		}
		// Reached when no conversion applies or parsing failed, for example "abc" for a long.
		throw new ConfigException("bad argument " + param + ": " + v + " is not a " + type.getSimpleName());
	}

	@Override
	public List<ReferenceExtractor> getReferences() {
		List<ReferenceExtractor> ret = new ArrayList<>();
		for (Object v : args.values())
			if (v instanceof ReferenceExtractor)
				ret.add((ReferenceExtractor) v);
		return ret;
	}

	@Override
	public boolean willBeA(Class<?> clz, Map<String, Object> items) {
		return clz.isAssignableFrom(product);
	}

	@Override
	Object make(Map<String, Object> items) throws Exception {
		if (ctor == null)
			throw new ConfigCascadeException(name + " has no constructor");
		Object[] vals = new Object[params.length];
		for (int i=0;i<params.length;i++) {
			// A parameter the entry doesn't give can only be instantiatableName, which gets the
			// item's name.
			Object v = args.containsKey(params[i]) ? args.get(params[i]) : name;
			if (v instanceof ReferenceExtractor)
				v = ((ReferenceExtractor) v).resolve(items);
			else if (v instanceof Instantiatable)
				v = ((Instantiatable) v).instantiateSeparate(items);
			vals[i] = coerce(params[i], v, ctor.getParameterTypes()[i]);
		}
		try {
			Object ret = ctor.newInstance(vals);
			if (ret instanceof InstantiatorFactory)
				return ((InstantiatorFactory<?>) ret).create();
			return ret;
		} catch (InvocationTargetException ex) {
			// The constructor's own exception is rethrown instead of the reflection wrapper.
			throw WrappedException.unwrapAny(ex);
		}
	}
}
