/*
 * Builds a package-version record in an FL fields container. eval stores the three given
 * arguments, sets deployed to false and gives each of five content keys its own empty list. The
 * _field_ accessors return those values by key.
 */
package org.rallavan;

import java.util.ArrayList;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;

// one version of a package and the content objects it is made of
public class CodePackageVersion extends JVMFieldsContainerWrapper {

	public CodePackageVersion(FLEvalContext cx) {
		super(cx, "org.rallavan.CodePackageVersion");
	}

	// args: packageName, version, dependencies
	public static Object eval(FLEvalContext cx, Object... args) {
		CodePackageVersion ret = new CodePackageVersion(cx);
		ret.set("packageName", args[0]);
		ret.set("version", args[1]);
		ret.set("dependencies", args[2]);
		// Every version made by eval starts with deployed set to false.
		ret.set("deployed", false);
		// Each call gets fresh lists, so two versions never share one. The accessors hand back the
		// same mutable list that is stored, not a copy.
		for (String f : new String[] { "mainjs", "livejs", "testjs", "flim", "livejar" })
			ret.set(f, new ArrayList<Object>());
		return ret;
	}

	public Object _field_version(FLEvalContext cx, Object... args) {
		return get("version");
	}

	public Object _field_mainjs(FLEvalContext cx, Object... args) {
		return get("mainjs");
	}

	public Object _field_livejs(FLEvalContext cx, Object... args) {
		return get("livejs");
	}

	public Object _field_testjs(FLEvalContext cx, Object... args) {
		return get("testjs");
	}

	public Object _field_flim(FLEvalContext cx, Object... args) {
		return get("flim");
	}

	public Object _field_livejar(FLEvalContext cx, Object... args) {
		return get("livejar");
	}
}
