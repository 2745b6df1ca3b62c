/*
 * Wraps a "_rallavan.Bench" field container so Java code can use it through the Bench interface,
 * keeping its name and a mutable list of persona references in the wrapper state. The
 * three-argument constructor seeds both fields and assigns the id, and addUser appends to that
 * list.
 */
package org.rallavan.core.fl;

import java.util.ArrayList;
import java.util.List;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;
import org.rallavan.common.ZiIdURI;
import org.rallavan.core.concepts.Bench;
import org.rallavan.core.concepts.Identity;
import org.rallavan.core.concepts.Persona;
import org.rallavan.core.concepts.PersonaReference;
import org.rallavan.intf.ZiId;

public class JVMBench extends JVMFieldsContainerWrapper implements Bench {

	public JVMBench(FLEvalContext cx) {
		super(cx, "_rallavan.Bench");
	}

	public JVMBench(FLEvalContext cx, ZiId myid, String name) {
		this(cx);
		state.set("name", name);
		state.set("members", new ArrayList<PersonaReference>());
		// The id is supplied last, after the fields exist; ziid() returns null until an id has
		// been provided.
		provideID(myid.toString());
	}

	@Override
	public ZiId ziid() {
		if (id() == null)
			return null;
		return ZiIdURI.fromString(id());
	}

	@Override
	public String name() {
		return (String) get("name");
	}

	@Override
	public void addUser(Identity id, Persona p) {
		// Relies on "members" already holding a list, as the three-argument constructor sets; the
		// new reference is appended in place, so no set call is needed.
		@SuppressWarnings("unchecked")
		List<PersonaReference> members = (List<PersonaReference>) state.get("members");
		members.add(new JVMPersonaReference(cx, id.ziid(), p.ziid()));
	}

}
