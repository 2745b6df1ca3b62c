/*
 * Wraps a container of type _rallavan.SecurityToken that holds a token, its secret and, once set,
 * the identity it acts for, kept as a string.
 */
package org.rallavan.openid;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;
import org.rallavan.common.ZiIdURI;
import org.rallavan.ziwsh.intf.EntryId;

// a login token and its secret, bound to the identity it acts for
public class JVMSecurityToken extends JVMFieldsContainerWrapper implements EntryId {

	public JVMSecurityToken(FLEvalContext cx) {
		super(cx, "_rallavan.SecurityToken");
	}

	/**
	 * Token and secret go straight into state after the one-argument constructor has set up the
	 * container.
	 */
	public JVMSecurityToken(FLEvalContext cx, String token, String secret) {
		this(cx);
		state.set("token", token);
		state.set("secret", secret);
	}

	public String getToken() {
		return (String) get("token");
	}

	public String getSecret() {
		return (String) get("secret");
	}

	public void setIdentity(ZiIdURI identity) {
		state.set("identity", identity.toString());
	}
}
