/*
 * Declares an entity with an id to which credentials can be added.
 */
package org.rallavan.core.concepts;

import org.flasck.jvm.FLEvalContext;
import org.rallavan.intf.ZiId;

public interface Identity {
	ZiId ziid();
	void addCredential(FLEvalContext cx, Credential cred);
}
