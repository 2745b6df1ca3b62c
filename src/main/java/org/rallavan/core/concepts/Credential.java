/*
 * Declares an entity with an id that can be bound to an identity.
 */
package org.rallavan.core.concepts;

import org.rallavan.intf.ZiId;

public interface Credential {
	ZiId ziid();
	void setIdentity(Identity id);
}
