package org.rallavan.core.fl;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;
import org.rallavan.common.ZiIdURI;
import org.rallavan.core.concepts.Credential;
import org.rallavan.core.concepts.Identity;
import org.rallavan.intf.ZiId;

// a user's credential (the user id a login names), bound to the identity it logs in as
public class JVMCredential extends JVMFieldsContainerWrapper implements Credential {

	public JVMCredential(FLEvalContext cx) {
		super(cx, "_rallavan.Credential");
	}

	public JVMCredential(FLEvalContext cx, ZiId myid, String userid) {
		this(cx);
		state.set("userid", userid);
		provideID(myid.toString());
	}

	@Override
	public ZiId ziid() {
		return ZiIdURI.fromString(id());
	}

	@Override
	public void setIdentity(Identity id) {
		state.set("identity", id.ziid().toString());
	}

	@Override
	public String toString() {
		return "Credential[" + id() + "]";
	}
}
