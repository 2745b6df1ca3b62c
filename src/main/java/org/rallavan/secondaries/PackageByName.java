/*
 * Describes a secondary lookup over CodePackage entities by the single field "packageName".
 */
package org.rallavan.secondaries;

import java.util.Arrays;
import java.util.List;

import org.flasck.jvm.FLEvalContext;
import org.rallavan.CodePackage;
import org.rallavan.interfaces.Secondary;

public class PackageByName implements Secondary {

	public static Class<?> ofEntity(FLEvalContext cx) {
		return CodePackage.class;
	}

	public static List<String> fieldNames(FLEvalContext cx) {
		return Arrays.asList("packageName");
	}

}
