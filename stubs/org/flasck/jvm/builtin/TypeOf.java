// Stand-in for the maker's FLAS JVM runtime: the value of the FLAS "type" of a class.
package org.flasck.jvm.builtin;

public class TypeOf {
	private final Class<?> type;

	public TypeOf(Class<?> type) {
		this.type = type;
	}

	public Class<?> type() {
		return type;
	}

	@Override
	public String toString() {
		return "TypeOf[" + type.getName() + "]";
	}
}
