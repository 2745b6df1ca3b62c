// Stand-in for the maker's FLAS compiler's Rallavan binding: the files of one compiled package, by kind (only what this project calls).
package org.flasck.jvm.rallavan;

import java.util.List;

public interface PackageSources {
	String getPackageName();
	List<ContentObject> sources();
	List<ContentObject> unitTests();
	List<ContentObject> assemblies();
	List<ContentObject> systemTests();
}
