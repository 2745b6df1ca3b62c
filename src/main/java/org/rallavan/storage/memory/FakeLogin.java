/*
 * Issues a security token for a known credential without a real login. A POST's cred parameter is
 * URL-encoded into a security id and looked up in rallavan storage. If JSON is stored there, a
 * unit of work tagged with the request's domain generates a new token. The token and secret are
 * then returned as JSON.
 */
package org.rallavan.storage.memory;

import java.net.URLEncoder;

import org.codehaus.jettison.json.JSONObject;
import org.rallavan.common.UOWHost;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.openid.GLSSecurityStore;
import org.rallavan.openid.JVMSecurityToken;
import org.rallavan.server.tda.ProvideHostInfo;
import org.rallavan.server.tda.RequestMethod;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.RequestQueryAndPostParameters;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.Param;

public class FakeLogin implements RequestProcessor, RequestMethod, ProvideHostInfo, RequestQueryAndPostParameters {
	private final ZiIdFactory factory;
	private final TxManager txmgr;
	private final IMStorage rallavanStorage;
	private final GLSSecurityStore store;
	private String method;
	private String cred;
	private String domain;

	public FakeLogin(@Param("factory") ZiIdFactory factory, @Param("txmgr") TxManager txmgr, @Param("rallavanStorage") IMStorage rallavanStorage, @Param("securityStore") GLSSecurityStore store) {
		this.factory = factory;
		this.txmgr = txmgr;
		this.rallavanStorage = rallavanStorage;
		this.store = store;
	}

	@Override
	public void requestMethod(String methodName) {
		this.method = methodName;
	}
	
	@Override
	public void provideHost(String name, int port) {
		// Removes the first match of "rallavan." from the host, so "rallavan.example.com" gives
		// "example.com".
		domain = name.replaceFirst("rallavan.", "");
	}

	@Override
	public void stringValue(String name, String value, ParameterSource source) {
		if ("cred".equals(name))
			cred = value;
	}

	@Override
	public void process(Responder r) throws Exception {
		if (!"POST".equals(method)) {
			r.setStatus(405);
			r.done();
			return;
		}
		
		if (cred == null) {
			r.setStatus(400);
			r.write("must specify cred", null);
			r.done();
			return;
		}
		
		ZiId id = factory.simple("security", "cross.domain", "credential", URLEncoder.encode(cred, "UTF-8"));
		String json = rallavanStorage.getJson(id.toString());
		// Only whether JSON is stored matters; its content is not read.
		boolean success = json != null;
		if (success) {
			UnitOfWork uow = txmgr.newUnit();
			uow.trait(UOWHost.class, new UOWHost(domain));
			Relation rel = uow.relation(null);
			store.generateNewToken(uow, rel);
			// The token is read from the relation under "as_token" only after block returns.
			uow.block();
			
			JVMSecurityToken tok = rel.obtain(JVMSecurityToken.class, "as_token");
			r.setStatus(200);
			JSONObject jo = new JSONObject();
			// The domain is appended, so token "abc" on "example.com" is returned as
			// "abc.example.com".
			jo.put("token", tok.getToken() + "." + domain);
			jo.put("secret", tok.getSecret());
			r.write(jo.toString(), null);
		} else {
			// An unknown credential gets 401 and a message that names it.
			r.setStatus(401);
			r.write("there is no credential " + cred, null);
		}
		r.done();
	}
}
