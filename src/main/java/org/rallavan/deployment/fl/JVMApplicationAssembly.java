/*
 * Walks the assembly's "packages" list and passes each package's CSS keys, then its JavaScript
 * keys, to the visitor, one package at a time in list order.
 */
package org.rallavan.deployment.fl;

import java.util.List;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.assembly.ApplicationAssembly;
import org.flasck.jvm.assembly.VisitingPackageInfo;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;
import org.flasck.jvm.rallavan.ContentObject;

// an application as stored at assembler://<domain>/assembly/<app>: its "packages" are JVMPackageInfos
public class JVMApplicationAssembly extends JVMFieldsContainerWrapper implements ApplicationAssembly {

	public JVMApplicationAssembly(FLEvalContext cx) {
		super(cx, "org.rallavan.deployment.ApplicationAssembly");
	}

	@SuppressWarnings("unchecked")
	@Override
	public void visitPackages(VisitingPackageInfo visitor) {
		for (JVMPackageInfo pi : (List<JVMPackageInfo>) get("packages")) {
			// has() is a null test on the field, so a package with no css or no javascript list is
			// skipped instead of failing on a null list.
			if (pi.has("css"))
				for (ContentObject co : (List<ContentObject>) pi.get("css"))
					visitor.css(co.key());
			if (pi.has("javascript"))
				for (ContentObject co : (List<ContentObject>) pi.get("javascript"))
					visitor.javascript(co.key());
		}
	}
}
