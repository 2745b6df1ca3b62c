/*
 * Wraps a package record in an FL fields container: eval builds one and stores its first two
 * arguments as packageName and version.
 */
package org.rallavan;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;

public class CodePackage extends JVMFieldsContainerWrapper {

	public CodePackage(FLEvalContext cx) {
		super(cx, "org.rallavan.CodePackage");
	}

	// args: packageName, version (the latest)
	public static Object eval(FLEvalContext cx, Object... args) {
		CodePackage ret = new CodePackage(cx);
		ret.set("packageName", args[0]);
		ret.set("version", args[1]);
		return ret;
	}
}
