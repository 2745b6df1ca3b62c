/*
 * Declares an entity with an id that looks up benches by name.
 */
package org.rallavan.core.concepts;

import org.rallavan.intf.ZiId;

public interface Arena {
	ZiId ziid();
	Bench bench(String name);
}
