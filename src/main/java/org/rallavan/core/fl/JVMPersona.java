/*
 * Backs a persona with an FL fields container and stores the identity it belongs to as an id
 * string. ziid parses the stored id, or gives null if there is none.
 */
package org.rallavan.core.fl;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;
import org.rallavan.common.ZiIdURI;
import org.rallavan.core.concepts.Persona;
import org.rallavan.intf.ZiId;

public class JVMPersona extends JVMFieldsContainerWrapper implements Persona {

	public JVMPersona(FLEvalContext cx) {
		super(cx, "_rallavan.Persona");
	}

	public JVMPersona(FLEvalContext cx, ZiId myid, ZiId identity) {
		this(cx);
		state.set("identity", identity.toString());
		provideID(myid.toString());
	}

	@Override
	public ZiId ziid() {
		if (id() == null)
			return null;
		return ZiIdURI.fromString(id());
	}
}
