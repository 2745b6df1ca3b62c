// Stand-in for the maker's FLAS runtime NotFound: a test step looked for something that is not there
package org.flasck.jvm.fl;

@SuppressWarnings("serial")
public class NotFound extends FlasTestException {
	public NotFound(String what) {
		super("not found: " + what);
	}
}
