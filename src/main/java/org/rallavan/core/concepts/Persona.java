/*
 * Declares an entity that exposes only its id.
 */
package org.rallavan.core.concepts;

import org.rallavan.intf.ZiId;

public interface Persona {
	ZiId ziid();
}
