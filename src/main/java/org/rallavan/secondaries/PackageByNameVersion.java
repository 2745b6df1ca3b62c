/*
 * Describes a secondary lookup over CodePackageVersion entities by the pair of fields
 * "packageName" and "version", in that order.
 */
package org.rallavan.secondaries;

import java.util.Arrays;
import java.util.List;

import org.flasck.jvm.FLEvalContext;
import org.rallavan.CodePackageVersion;
import org.rallavan.interfaces.Secondary;

public class PackageByNameVersion implements Secondary {

	public static Class<?> ofEntity(FLEvalContext cx) {
		return CodePackageVersion.class;
	}

	public static List<String> fieldNames(FLEvalContext cx) {
		return Arrays.asList("packageName", "version");
	}

}
