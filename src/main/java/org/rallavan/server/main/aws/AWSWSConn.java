/*
 * Wraps a stored field container of type "_rallavan.AWSWSConn", optionally identified by a
 * connection URI's string form, holding a token and a secret. It counts as initialized once a
 * token is set.
 */
package org.rallavan.server.main.aws;

import java.net.URI;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.fl.JVMFieldsContainerWrapper;

public class AWSWSConn extends JVMFieldsContainerWrapper {

	public AWSWSConn(FLEvalContext cx) {
		super(cx, "_rallavan.AWSWSConn");
	}

	public AWSWSConn(FLEvalContext cx, URI id) {
		super(cx, "_rallavan.AWSWSConn", id.toString());
	}

	public boolean isInitialized() {
		return get("token") != null;
	}

	/**
	 * The jettison getString throws JSONException if a key is missing. If only "secret" is
	 * missing, the token has already been set.
	 */
	public void token(JSONObject jo) throws JSONException {
		set("token", jo.getString("token"));
		set("secret", jo.getString("secret"));
	}
	
	public String getToken() {
		return (String) get("token");
	}

	public String getSecret() {
		return (String) get("secret");
	}

}
