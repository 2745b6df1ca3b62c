package org.rallavan.rallavan.ziwsh;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.cbtxstore.gls.TxError;
import org.rallavan.common.UOWHost;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.openid.JVMSecurityToken;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.EntryId;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.WSResponder;
import org.rallavan.ziwsh.intf.WebSocketFinder;
import org.rallavan.ziwsh.intf.ZiwshListenerDelegate;

// Opens ziwsh connections for a Rallavan instance and hands their messages to the connection's beachhead.
// A token is "<token>.<domain>"; it must be in the security store as security://<domain>/token/<token> with the secret given.
public class BrokerDelegate implements ZiwshListenerDelegate, RelationHandler {
	private static final Logger logger = LoggerFactory.getLogger("BrokerDelegate");
	private final ZiIdFactory factory;

	public BrokerDelegate(ZiIdFactory factory) {
		this.factory = factory;
	}

	@Override
	public void open(WebSocketFinder wsf, UnitOfWork uow, String host, String token, String secret, WSResponder responder) {
		if (uow.trait(UOWHost.class) == null)
			uow.trait(UOWHost.class, new UOWHost(host));
		if (token == null) {
			uow.fatalError(new TxError("no token was given"));
			return;
		}
		int dot = token.indexOf('.');
		String domain = dot == -1 ? host : token.substring(dot+1);
		String tok = dot == -1 ? token : token.substring(0, dot);
		Relation r = uow.relation(this);
		r.load("wsf", wsf);
		r.load("token", token);
		r.load("secret", secret == null ? "" : secret);
		r.load("responder", responder);
		r.get("security", factory.simple("security", domain, "token", tok).toString());
		try {
			r.logic("checkToken");
		} catch (Exception ex) {
			uow.fatalError(ex);
		}
		uow.makeReady(r);
	}

	public void checkToken(UnitOfWork uow, @Slot("security") JVMSecurityToken st, @Slot("wsf") WebSocketFinder wsf, @Slot("token") String token, @Slot("secret") String secret, @Slot("responder") WSResponder responder) {
		if (st == null)
			uow.fatalError(new TxError("invalid token " + token));
		else if (!secret.equals(st.getSecret()))
			uow.fatalError(new TxError("invalid secret for token " + token));
		else {
			logger.info("opened connection for " + token + " on " + responder);
			responder.setDessication(token);
			wsf.remember((EvalContext) uow, token, (EntryId) (Object) st, secret, responder);
		}
	}

	@Override
	public void handle(WebSocketFinder wsf, UnitOfWork uow, String host, String token, WSResponder responder, String text) {
		if (uow.trait(UOWHost.class) == null)
			uow.trait(UOWHost.class, new UOWHost(host));
		WebSocketFinder.Entry e = token == null ? null : wsf.find(token, null);
		if (e == null) {
			logger.error("there is no open connection for " + token + " to handle " + text);
			uow.fatalError(new TxError("there is no open connection for " + token));
			return;
		}
		e.dispatch((EvalContext) uow, text);
	}
}
