// Stand-in for the maker's FLAS runtime FlasTestException: a system test step that did not pass
package org.flasck.jvm.fl;

@SuppressWarnings("serial")
public class FlasTestException extends Exception {
	public FlasTestException(String msg) {
		super(msg);
	}
}
