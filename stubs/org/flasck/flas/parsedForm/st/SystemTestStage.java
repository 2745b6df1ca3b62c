// Stand-in for the maker's FLAS compiler: a stage of a system test (configure, a test, finally) and the steps in it.
package org.flasck.flas.parsedForm.st;

import java.util.ArrayList;
import java.util.List;

import org.flasck.flas.parsedForm.ut.UnitTestStep;

public class SystemTestStage {
	public final String name;
	public final List<UnitTestStep> steps = new ArrayList<>();

	public SystemTestStage(String name) {
		this.name = name;
	}

	public void other(UnitTestStep step) {
		steps.add(step);
	}
}
