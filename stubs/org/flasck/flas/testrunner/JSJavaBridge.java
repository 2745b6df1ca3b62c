// Stand-in for the maker's FLAS test runner JSJavaBridge: the bridge a JavaScript (Chrome) test run gives its Java modules
package org.flasck.flas.testrunner;

import org.zinutils.sync.LockingCounter;

public interface JSJavaBridge {
	LockingCounter getTestCounter();
}
