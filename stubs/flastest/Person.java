// Stand-in for a class the FLAS compiler makes from a system test's struct: the entity type of the sample data (stubs/flastest/sample)
package flastest;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;

public class Person extends JVMFieldsContainerWrapper {
	public Person(FLEvalContext cx) {
		super(cx, "flastest.Person");
	}
}
