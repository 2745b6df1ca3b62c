/*
 * Declares a named entity with an id that takes in users with personas.
 */
package org.rallavan.core.concepts;

import org.rallavan.intf.ZiId;

public interface Bench {
	ZiId ziid();
	String name();
	void addUser(Identity id, Persona p);
}
