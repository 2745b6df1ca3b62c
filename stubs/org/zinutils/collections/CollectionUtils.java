// Stand-in for the maker's zinutils collection helpers: only what this project calls.
package org.zinutils.collections;

public class CollectionUtils {
	public static <T> T any(Iterable<T> coll) {
		return coll.iterator().next();
	}
}
