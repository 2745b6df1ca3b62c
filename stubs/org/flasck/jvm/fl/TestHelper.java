// Stand-in for the maker's FLAS runtime TestHelper: what the JVM test runner's environment offers a test module
package org.flasck.jvm.fl;

import org.zinutils.sync.LockingCounter;

public interface TestHelper {
	LockingCounter getTestCounter();
}
