/*
 * Backs an identity with an FL fields container. Its credentials are kept in state as a list of id
 * strings.
 */
package org.rallavan.core.fl;

import java.util.ArrayList;
import java.util.List;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;
import org.rallavan.common.ZiIdURI;
import org.rallavan.core.concepts.Credential;
import org.rallavan.core.concepts.Identity;
import org.rallavan.intf.ZiId;

public class JVMIdentity extends JVMFieldsContainerWrapper implements Identity {

	public JVMIdentity(FLEvalContext cx) {
		super(cx, "_rallavan.Identity");
	}

	public JVMIdentity(FLEvalContext cx, ZiId myid) {
		this(cx);
		// Only this constructor creates the credentials list that addCredential appends to.
		state.set("credentials", new ArrayList<String>());
		provideID(myid.toString());
	}

	@Override
	public ZiId ziid() {
		// Returns null until an id has been provided, instead of failing to parse.
		if (id() == null)
			return null;
		return ZiIdURI.fromString(id());
	}

	@Override
	public void addCredential(FLEvalContext cx, Credential cred) {
		@SuppressWarnings("unchecked")
		List<String> creds = (List<String>) state.get("credentials");
		creds.add(cred.ziid().toString());
	}

	@Override
	public String toString() {
		return "Identity[" + id() + "]";
	}
}
