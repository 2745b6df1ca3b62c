/*
 * Walks a value depth-first and reports each piece to a JsonFieldsMarshaller, which writes it.
 * withClz only decides whether containers name their Java class. cx is carried down the walk
 * unchanged.
 */
package org.rallavan.ziwsh.jvm;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.FieldsContainerWrapper;
import org.rallavan.ziwsh.intf.Wireable;
import org.zinutils.exceptions.InvalidUsageException;

// walks an object: a FieldsContainerWrapper or a Wireable becomes an object carrying "_clz" (when wanted) and its fields,
// a Wireable also carries "_wireable" (its class unless its fields name it); lists, maps, strings, numbers and booleans as they are
public class ObjectMarshaller {
	private final JsonFieldsMarshaller fm;
	private final boolean withClz;

	public ObjectMarshaller(JsonFieldsMarshaller fm, boolean withClz) {
		this.fm = fm;
		this.withClz = withClz;
	}

	public void marshal(Object obj) throws IOException {
		marshal(null, obj);
	}

	public void marshal(EvalContext cx, Object obj) throws IOException {
		// Only Integer and Long go as integers; Short, Byte and other Number types reach the final
		// throw.
		if (obj == null)
			fm.nullValue();
		else if (obj instanceof String)
			fm.string((String) obj);
		else if (obj instanceof Boolean)
			fm.bool((Boolean) obj);
		else if (obj instanceof Integer || obj instanceof Long)
			fm.integer(((Number) obj).longValue());
		else if (obj instanceof Double || obj instanceof Float)
			fm.number(((Number) obj).doubleValue());
		else if (obj instanceof List) {
			fm.beginList();
			for (Object o : (List<?>) obj)
				marshal(cx, o);
			fm.endList();
		} else if (obj instanceof FieldsContainerWrapper) {
			// The TreeMap writes fields sorted by name: fields b and a come out as a, b.
			Map<String, Object> flds = new TreeMap<>();
			((FieldsContainerWrapper) obj).allPlus(flds::put);
			// Any _clz the container reports itself is dropped, so the class name comes from
			// withClz alone.
			flds.remove("_clz");
			fields(cx, withClz ? obj.getClass().getName() : null, flds);
		} else if (obj instanceof Wireable) {
			Map<String, Object> flds = new TreeMap<>(((Wireable) obj).fields());
			// putIfAbsent keeps a _wireable that the object's own fields already give.
			flds.putIfAbsent("_wireable", obj.getClass().getName());
			fields(cx, withClz ? obj.getClass().getName() : null, flds);
		} else if (obj instanceof Map) {
			Map<String, Object> flds = new TreeMap<>();
			// Keys become their toString text; two keys with the same text keep whichever comes
			// later.
			for (Map.Entry<?, ?> e : ((Map<?, ?>) obj).entrySet())
				flds.put(e.getKey().toString(), e.getValue());
			fields(cx, null, flds);
		} else
			throw new InvalidUsageException("cannot marshal " + obj.getClass().getName() + ": " + obj);
	}

	private void fields(EvalContext cx, String clz, Map<String, Object> flds) throws IOException {
		fm.beginObject(clz);
		for (Map.Entry<String, Object> e : flds.entrySet()) {
			fm.field(e.getKey());
			marshal(cx, e.getValue());
		}
		fm.endObject();
	}
}
