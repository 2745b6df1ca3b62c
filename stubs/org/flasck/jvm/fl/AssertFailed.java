// Stand-in for the maker's FLAS runtime AssertFailed: a test step found a value other than the one expected
package org.flasck.jvm.fl;

@SuppressWarnings("serial")
public class AssertFailed extends FlasTestException {
	public AssertFailed(Object expected, Object actual) {
		super("expected " + expected + " but was " + actual);
	}
}
