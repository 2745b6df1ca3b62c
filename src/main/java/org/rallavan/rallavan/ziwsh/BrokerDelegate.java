/*
 * Handles the two ziwsh events, open and message, in the same way: it builds a relation that loads
 * the finder and token and reads the stored security token, then names a logic method to run on
 * it. checkToken compares the secret and registers the connection with the finder; dispatch finds
 * the registered connection and passes it the text. Each failure becomes the unit's fatal error
 * instead of an exception. Both events set the unit's host trait only when it has none yet.
 */
package org.rallavan.rallavan.ziwsh;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.cbtxstore.gls.TxError;
import org.rallavan.common.UOWHost;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.openid.JVMSecurityToken;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.Param;
import org.rallavan.ziwsh.intf.WSResponder;
import org.rallavan.ziwsh.intf.WebSocketFinder;
import org.rallavan.ziwsh.intf.ZiwshListenerDelegate;

// Opens ziwsh connections for a Rallavan instance and hands their messages to the connection's beachhead.
// A token is "<token>.<domain>"; it must be in the security store as security://<domain>/token/<token> with the secret given.
public class BrokerDelegate implements ZiwshListenerDelegate, RelationHandler {
	private static final Logger logger = LoggerFactory.getLogger("BrokerDelegate");
	private final ZiIdFactory factory;

	public BrokerDelegate(@Param("factory") ZiIdFactory factory) {
		this.factory = factory;
	}

	@Override
	public void open(WebSocketFinder wsf, UnitOfWork uow, String host, String token, String secret, WSResponder responder) {
		// A host trait already on the unit is kept; the connection's host is only a default.
		if (uow.trait(UOWHost.class) == null)
			uow.trait(UOWHost.class, new UOWHost(host));
		if (token == null) {
			uow.fatalError(new TxError("no token was given"));
			return;
		}
		Relation r = withToken(wsf, uow, host, token);
		// A null secret is loaded as "" so the slot always holds a String for checkToken's equals.
		r.load("secret", secret == null ? "" : secret);
		r.load("responder", responder);
		logic(uow, r, "checkToken");
	}

	public void checkToken(UnitOfWork uow, @Slot("security") JVMSecurityToken st, @Slot("wsf") WebSocketFinder wsf, @Slot("token") String token, @Slot("secret") String secret, @Slot("responder") WSResponder responder) {
		if (st == null)
			uow.fatalError(new TxError("invalid token " + token));
		else if (!secret.equals(st.getSecret()))
			uow.fatalError(new TxError("invalid secret for token " + token));
		else {
			logger.info("opened connection for " + token + " on " + responder);
			responder.setDessication(token);
			wsf.remember(uow, token, st, secret, responder);
		}
	}

	// the connection is found by its token and the stored security token (the AWS finder keeps the connection id on it)
	@Override
	public void handle(WebSocketFinder wsf, UnitOfWork uow, String host, String token, WSResponder responder, String text) {
		if (uow.trait(UOWHost.class) == null)
			uow.trait(UOWHost.class, new UOWHost(host));
		if (token == null) {
			logger.error("there is no token to handle " + text);
			uow.fatalError(new TxError("there is no open connection"));
			return;
		}
		Relation r = withToken(wsf, uow, host, token);
		r.load("text", text);
		logic(uow, r, "dispatch");
	}

	public void dispatch(UnitOfWork uow, @Slot("security") JVMSecurityToken st, @Slot("wsf") WebSocketFinder wsf, @Slot("token") String token, @Slot("text") String text) {
		WebSocketFinder.Entry e = wsf.find(token, st);
		if (e == null) {
			logger.error("there is no open connection for " + token + " to handle " + text);
			uow.fatalError(new TxError("there is no open connection for " + token));
		} else
			e.dispatch(uow, text);
	}

	// a relation with the finder, the token and the stored security token
	private Relation withToken(WebSocketFinder wsf, UnitOfWork uow, String host, String token) {
		int dot = token.indexOf('.');
		String domain = dot == -1 ? host : token.substring(dot+1);
		String tok = dot == -1 ? token : token.substring(0, dot);
		Relation r = uow.relation(this);
		r.load("wsf", wsf);
		// The full token, domain included, is what is loaded and later logged and given to the
		// finder.
		r.load("token", token);
		r.get("security", factory.simple("security", domain, "token", tok).toString());
		return r;
	}

	private void logic(UnitOfWork uow, Relation r, String method) {
		try {
			r.logic(method);
		} catch (GLSException ex) {
			uow.fatalError(ex);
		}
		// Called even after logic threw, so the relation is made ready either way.
		uow.makeReady(r);
	}
}
