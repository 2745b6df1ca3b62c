package org.rallavan.deployment.fl;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;

// a package of an application: lists of content objects under "javascript", "css" and "assets"
public class JVMPackageInfo extends JVMFieldsContainerWrapper {

	public JVMPackageInfo(FLEvalContext cx) {
		super(cx, "org.rallavan.deployment.PackageInfo");
	}

	public boolean has(String tag) {
		return get(tag) != null;
	}
}
