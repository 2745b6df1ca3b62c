/*
 * Records an identity and a persona as id strings in an FL fields container. This object is given
 * no id of its own.
 */
package org.rallavan.core.fl;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;
import org.rallavan.core.concepts.PersonaReference;
import org.rallavan.intf.ZiId;

public class JVMPersonaReference extends JVMFieldsContainerWrapper implements PersonaReference {

	public JVMPersonaReference(FLEvalContext cx) {
		super(cx, "_rallavan.PersonaReference");
	}

	public JVMPersonaReference(FLEvalContext cx, ZiId identity, ZiId persona) {
		this(cx);
		state.set("identity", identity.toString());
		state.set("persona", persona.toString());
	}
}
