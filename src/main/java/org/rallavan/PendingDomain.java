package org.rallavan;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;

// a request to create a domain, completed when the domain serves the same token
public class PendingDomain extends JVMFieldsContainerWrapper {

	public PendingDomain(FLEvalContext cx) {
		super(cx, "org.rallavan.PendingDomain");
	}

	public Object _field_token(FLEvalContext cx, Object... args) {
		return get("token");
	}

	public Object _field_domain(FLEvalContext cx, Object... args) {
		return get("domain");
	}

	public Object _field_userid(FLEvalContext cx, Object... args) {
		return get("userid");
	}
}
