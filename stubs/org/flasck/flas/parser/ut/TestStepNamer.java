// Stand-in for the maker's FLAS compiler: names the variables a test's steps introduce, within that test.
package org.flasck.flas.parser.ut;

public class TestStepNamer {
	private final String prefix;

	public TestStepNamer(String prefix) {
		this.prefix = prefix;
	}

	public String nameVar(String var) {
		return prefix + "." + var;
	}
}
