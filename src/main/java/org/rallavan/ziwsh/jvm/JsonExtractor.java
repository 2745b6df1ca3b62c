/*
 * Turns incoming JSON into Java values in two passes. The static readers build plain maps, lists,
 * strings, Doubles, booleans and nulls from a Jackson parser. unmarshal then remakes objects from
 * those maps bottom-up, using the context and the class loader.
 */
package org.rallavan.ziwsh.jvm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.flasck.jvm.FLEvalContext;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.FieldsContainerWrapper;
import org.rallavan.ziwsh.intf.ObjectMarshalling;
import org.zinutils.exceptions.InvalidUsageException;
import org.zinutils.exceptions.WrappedException;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

// reads JSON into maps and lists (every number a Double), then remakes the objects in them: a map with "_wireable" through cx.fromWire,
// a map with "_clz" naming a FieldsContainerWrapper through its (FLEvalContext) constructor and its fields
public class JsonExtractor implements ObjectMarshalling {
	private final ClassLoader loader;
	private final boolean useClz;

	public JsonExtractor(ClassLoader loader, boolean useClz) {
		this.loader = loader;
		this.useClz = useClz;
	}

	// the parser is on the START_OBJECT; reads to its END_OBJECT
	public static Map<String, Object> readObject(JsonParser jp) throws IOException {
		Map<String, Object> ret = new LinkedHashMap<>();
		JsonToken t;
		// Stops at the matching END_OBJECT, because each nested object or array is used up by its
		// own recursive call.
		while ((t = jp.nextToken()) != JsonToken.END_OBJECT) {
			if (t != JsonToken.FIELD_NAME)
				throw new InvalidUsageException("expected a field name, not " + t);
			String name = jp.currentName();
			// A repeated field name keeps the last value, in the place where the name first
			// appeared.
			ret.put(name, readValue(jp, jp.nextToken()));
		}
		return ret;
	}

	// the parser is on the START_ARRAY; reads to its END_ARRAY
	public static List<Object> readList(JsonParser jp) throws IOException {
		List<Object> ret = new ArrayList<>();
		JsonToken t;
		while ((t = jp.nextToken()) != JsonToken.END_ARRAY)
			ret.add(readValue(jp, t));
		return ret;
	}

	private static Object readValue(JsonParser jp, JsonToken t) throws IOException {
		switch (t) {
		case START_OBJECT:
			return readObject(jp);
		case START_ARRAY:
			return readList(jp);
		case VALUE_STRING:
			return jp.getText();
		case VALUE_NUMBER_INT: // a number is a FLAS number, a Double: jettison writes the data files' 2.0 as 2
		case VALUE_NUMBER_FLOAT:
			// Both 2 and 2.0 become 2.0; an integer beyond 2^53 loses precision.
			return jp.getDoubleValue();
		case VALUE_TRUE:
			return true;
		case VALUE_FALSE:
			return false;
		case VALUE_NULL:
			return null;
		default:
			// Any other token, such as an embedded object, throws.
			throw new InvalidUsageException("unexpected JSON token " + t);
		}
	}

	/**
	 * Remakes one object and adds it to trav; the list form below adds each element in order.
	 */
	public void unmarshal(EvalContext cx, ListTraverser trav, Map<String, Object> obj) throws ClassNotFoundException {
		trav.add(unmarshal(cx, obj));
	}

	public void unmarshal(EvalContext cx, ListTraverser trav, List<Object> list) throws ClassNotFoundException {
		for (Object o : list)
			trav.add(unmarshal(cx, o));
	}

	@SuppressWarnings("unchecked")
	public Object unmarshal(EvalContext cx, Object value) throws ClassNotFoundException {
		if (value instanceof List) {
			List<Object> ret = new ArrayList<>();
			for (Object o : (List<Object>) value)
				ret.add(unmarshal(cx, o));
			return ret;
		}
		if (!(value instanceof Map))
			return value;
		// Children are remade first, so a field that is itself a _clz map reaches set as an
		// object.
		Map<String, Object> m = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet())
			m.put(e.getKey(), unmarshal(cx, e.getValue()));
		// With useClz off, maps stay maps even when they carry _wireable or _clz.
		if (!useClz)
			return m;
		if (m.containsKey("_wireable"))
			return cx.fromWire(loader, this, m);
		if (!m.containsKey("_clz"))
			return m;
		// Initialised, so the class's static initialisers run before its constructor.
		Class<?> clz = Class.forName((String) m.get("_clz"), true, loader);
		if (!FieldsContainerWrapper.class.isAssignableFrom(clz))
			throw new InvalidUsageException("cannot remake " + clz.getName() + ": it is neither wireable nor a fields container");
		FieldsContainerWrapper ret;
		try {
			// The context has to be an FLEvalContext; any other context throws ClassCastException.
			ret = (FieldsContainerWrapper) clz.getConstructor(FLEvalContext.class).newInstance((FLEvalContext) cx);
		} catch (ReflectiveOperationException ex) {
			throw WrappedException.wrap(ex);
		}
		// _clz is passed to set too, together with the other fields.
		for (Map.Entry<String, Object> e : m.entrySet())
			ret.set(e.getKey(), e.getValue());
		return ret;
	}
}
