// Stand-in for the maker's FLAS test runner BoundVar: a variable that a test step introduces and a native binds to a value
package org.flasck.jvm.container;

public class BoundVar {
	private final String name;
	private Object value;

	public BoundVar() {
		this(null);
	}

	public BoundVar(String name) {
		this.name = name;
	}

	public void bindActual(Object value) {
		this.value = value;
	}

	public Object introduced() {
		return value;
	}

	@Override
	public String toString() {
		return name + " = " + value;
	}
}
