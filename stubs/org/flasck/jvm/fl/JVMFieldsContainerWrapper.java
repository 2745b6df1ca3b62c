// Stand-in for the maker's FLAS JVM runtime: the base of FLAS objects whose state is named fields (only what this project calls).
package org.flasck.jvm.fl;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;

import org.flasck.jvm.FLEvalContext;
import org.rallavan.ziwsh.intf.FieldsContainerWrapper;
import org.rallavan.ziwsh.intf.ProvideIDOnCreate;

public class JVMFieldsContainerWrapper implements FieldsContainerWrapper, ProvideIDOnCreate {
	public static class State {
		private final Map<String, Object> fields = new TreeMap<>();

		public Object get(String field) {
			return fields.get(field);
		}

		public void set(String field, Object value) {
			fields.put(field, value);
		}
	}

	protected final FLEvalContext cx;
	protected final State state = new State();

	public JVMFieldsContainerWrapper(FLEvalContext cx, String type) {
		this.cx = cx;
		state.set("_type", type);
	}

	public JVMFieldsContainerWrapper(FLEvalContext cx, String type, String id) {
		this(cx, type);
		provideID(id);
	}

	@Override
	public Object get(String field) {
		return state.get(field);
	}

	@Override
	public void set(String field, Object value) {
		state.set(field, value);
	}

	@Override
	public void clear(String field) {
		state.fields.remove(field);
	}

	@Override
	public void allPlus(BiConsumer<String, Object> each) {
		for (Map.Entry<String, Object> e : new TreeMap<>(state.fields).entrySet())
			each.accept(e.getKey(), e.getValue());
	}

	public String id() {
		return (String) state.get("_id");
	}

	@Override
	public void provideID(String id) {
		state.set("_id", id);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + state.fields;
	}
}
