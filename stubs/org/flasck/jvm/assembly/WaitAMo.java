// Stand-in for the maker's FLAS assembler: what a writer tells the assembler after taking a piece of the page
package org.flasck.jvm.assembly;

public enum WaitAMo {
	CONTINUE, WAIT
}
