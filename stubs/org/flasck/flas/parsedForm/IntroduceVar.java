// Stand-in for the maker's FLAS compiler: a variable a test step introduces, named within its test by the namer.
package org.flasck.flas.parsedForm;

import org.flasck.flas.blockForm.InputPosition;
import org.flasck.flas.parser.ut.TestStepNamer;

public class IntroduceVar {
	public final InputPosition location;
	public final String var;
	public final String name;

	public IntroduceVar(InputPosition location, TestStepNamer namer, String var) {
		this.location = location;
		this.var = var;
		this.name = namer.nameVar(var);
	}

	@Override
	public String toString() {
		return name;
	}
}
