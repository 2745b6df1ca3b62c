/*
 * An arena stored under the domain type. The full constructor records the name, the owner and the
 * persona as id strings, then takes the given id.
 */
package org.rallavan.core.fl;

import org.flasck.jvm.FLEvalContext;
import org.rallavan.core.concepts.Domain;
import org.rallavan.core.concepts.Identity;
import org.rallavan.core.concepts.Persona;
import org.rallavan.intf.ZiId;

public class JVMDomain extends JVMArena implements Domain {

	public JVMDomain(FLEvalContext cx) {
		super(cx, "_rallavan.Domain");
	}

	public JVMDomain(FLEvalContext cx, String name, ZiId myid, Identity owner, Persona persona) {
		this(cx);
		state.set("name", name);
		state.set("owner", owner.ziid().toString());
		state.set("persona", persona.ziid().toString());
		provideID(myid.toString());
	}
}
