// Stand-in for the maker's FLAS assembler: what an application's packages are shown to, a content key at a time
package org.flasck.jvm.assembly;

public interface VisitingPackageInfo {
	void css(String key);
	void javascript(String key);
}
