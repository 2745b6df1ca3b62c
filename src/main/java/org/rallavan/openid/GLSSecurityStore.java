package org.rallavan.openid;

import java.security.SecureRandom;
import java.util.HexFormat;

import org.flasck.jvm.FLEvalContext;
import org.rallavan.common.UOWHost;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.Param;

// keeps the security tokens of the domains in the store, as security://<domain>/token/<token>
public class GLSSecurityStore {
	private final SecureRandom random = new SecureRandom();
	private final ZiIdFactory factory;

	public GLSSecurityStore(@Param("factory") ZiIdFactory factory) {
		this.factory = factory;
	}

	// a new token and secret for the domain of the unit, created in it and loaded in the slot "as_token"
	public void generateNewToken(UnitOfWork uow, Relation r) {
		String token = randomHex(16);
		JVMSecurityToken st = new JVMSecurityToken((FLEvalContext) uow, token, randomHex(32));
		String id = factory.simple("security", uow.trait(UOWHost.class).host, "token", token).toString();
		st.provideID(id);
		r.create(id, st);
		r.load("as_token", st);
	}

	private String randomHex(int n) {
		byte[] bs = new byte[n];
		random.nextBytes(bs);
		return HexFormat.of().formatHex(bs);
	}
}
