// Stand-in for the maker's FLAS assembler: an application as the assembler sees it
package org.flasck.jvm.assembly;

public interface ApplicationAssembly {
	void visitPackages(VisitingPackageInfo visitor);
}
