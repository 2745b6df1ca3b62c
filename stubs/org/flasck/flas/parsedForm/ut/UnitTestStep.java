// Stand-in for the maker's FLAS compiler: a step of a unit or system test.
package org.flasck.flas.parsedForm.ut;

public interface UnitTestStep {
}
