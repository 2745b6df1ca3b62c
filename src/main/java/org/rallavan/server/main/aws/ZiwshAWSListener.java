/*
 * Receives WebSocket events for AWS-hosted connections and routes them through transactional units
 * of work to a listener delegate. The host, token and secret are mutable fields shared by every
 * call. provideHost and the header or string-parameter callbacks must fill them before open passes
 * them to the delegate. remember saves the token and secret on a connection record keyed by the
 * responder's connection name. onText loads that record and runs handleText, which hands the
 * stored token to the delegate. find rebuilds a connection entry from a wsconn URI, taken either
 * directly or from a security token.
 */
package org.rallavan.server.main.aws;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.cbtxstore.gls.GLUnitOfWork;
import org.rallavan.common.UOWHost;
import org.rallavan.openid.JVMSecurityToken;
import org.rallavan.server.tda.ProvideHostInfo;
import org.rallavan.server.tda.WSReceiver;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.ProvideHeaders;
import org.rallavan.servlet.tda.RequestPathParameters;
import org.rallavan.servlet.tda.RequestQueryAndPostParameters;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.GLSException;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.Beachhead;
import org.rallavan.ziwsh.intf.EntryId;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.Param;
import org.rallavan.ziwsh.intf.WSResponder;
import org.rallavan.ziwsh.intf.WebSocketFinder;
import org.rallavan.ziwsh.intf.ZiwshBroker;
import org.rallavan.ziwsh.intf.ZiwshListenerDelegate;
import org.rallavan.ziwsh.jvm.JsonBeachhead;
import org.zinutils.exceptions.NotImplementedException;
import org.zinutils.exceptions.UtilException;

public class ZiwshAWSListener implements WSReceiver, ProvideHostInfo, RequestPathParameters, RequestQueryAndPostParameters, WebSocketFinder, RelationHandler, ProvideHeaders {
	/**
	 * Entry bound to one wsconn URI that is checked when built; only dispatch is supported.
	 */
	public class AWSConnectionEntry implements Entry {
		private final URI uri;

		public AWSConnectionEntry(String connectionId) {
			this.uri = URI.create(connectionId);
			final String[] segments = uri.getPath().split("/");
			if (!uri.getScheme().equals("wsconn") || segments.length != 4)
				throw new UtilException("invalid connectionId, should be wsconn://host/connId/domain/stage");
		}

		@Override
		public Beachhead beachhead() {
			throw new NotImplementedException();
		}

		@Override
		public WSResponder responder() {
			throw new NotImplementedException();
		}

		@Override
		public void dispatch(EvalContext cx, String text) {
			// Each message gets a new responder for this URI and a new JsonBeachhead named "srv",
			// wired to this listener, the broker and its creator, and this class's loader.
			WSResponder responder = new AWSResponder(uri);
			Beachhead srvBeach = new JsonBeachhead(ZiwshAWSListener.this, zb.creator(), "srv", responder, zb, null, loader);
			srvBeach.dispatch(cx, text, responder);
		}
		
	}

	private static final Logger logger = LoggerFactory.getLogger("ZiwshAWSListener");
	private final ZiwshListenerDelegate delegate;
	private String token;
	private String secret;
	private final TxManager txmanager;
	private final ZiwshBroker zb;
	private final ClassLoader loader = ZiwshAWSListener.class.getClassLoader();
	private String host;

	public ZiwshAWSListener(@Param("txmanager") TxManager txmanager, @Param("delegate") ZiwshListenerDelegate delegate, @Param("broker") ZiwshBroker zb) {
		this.txmanager = txmanager;
		this.delegate = delegate;
		this.zb = zb;
		logger.info("Created a new ZiWSH AWS Listener");
	}

	@Override
	public void provideHost(String name, int port) {
		// The host name comes in with the "wsapi." prefix; map it to the matching "rallavan." host
		this.host = name.replace("wsapi.", "rallavan.");
		logger.info("ZAWSL has host " + name + " and " + port + " => " + host);
	}

	@Override
	public void header(String name, String value) {
		logger.info("have received header " + name);
		// Header names match case-insensitively. A header and a string parameter write the same
		// fields, so whichever arrives last wins.
		if ("X-RALLAVAN-TOKEN".equalsIgnoreCase(name))
			token = value;
		else if ("X-RALLAVAN-SECRET".equalsIgnoreCase(name))
			secret = value;
	}
	
	@Override
	public void hasSegment(String segment) {
	}
	
	@Override
	public void integerValue(String name, int value, ParameterSource source) {
	}
	
	@Override
	public void doubleValue(String name, double value, ParameterSource source) {
	}
	
	@Override
	public void stringValue(String name, String value, ParameterSource source) {
		logger.info("ZAWSL setting " + name);
		// Unlike the headers, these parameter names match case-sensitively.
		if ("token".equals(name))
			token = value;
		else if ("secret".equals(name))
			secret = value;
	}

	/**
	 * The casts require tok to be a JVMSecurityToken and cx to be a GLUnitOfWork, or a
	 * ClassCastException is thrown. The record takes the listener's current token and secret
	 * fields.
	 */
	public void remember(EvalContext cx, String token, EntryId tok, String secret, WSResponder responder) {
		JVMSecurityToken st = (JVMSecurityToken) tok;
		st.set("connectionId", responder.connectionName().toString());
		GLUnitOfWork uow = (GLUnitOfWork) cx;
		AWSWSConn conn = new AWSWSConn(uow, responder.connectionName());
		conn.set("token", this.token);
		conn.set("secret", this.secret);
		// Both writes go into one relation with no handler, so readying it commits them together
		// without invoking any logic method.
		Relation r = uow.relation(null);
		r.create(conn.id(), conn);
		r.update(st.id(), st);
		uow.makeReady(r);
	}

	/**
	 * With no security token, connId is used as given. Otherwise connId is ignored and the
	 * connectionId saved on the token by remember is used.
	 */
	public Entry find(final String connId, EntryId tok) {
		JVMSecurityToken st = (JVMSecurityToken) tok;
		if (tok == null)
			return new AWSConnectionEntry(connId);
		else {
			logger.info("Have security token with connectionId = " + st.get("connectionId"));
			return new AWSConnectionEntry((String) st.get("connectionId"));
		}
	}

	public void open(WSResponder responder) {
		logger.info("Received open request with " + responder);
		// Each open gets its own unit of work tagged with the host. enact followed by
		// waitForResult blocks until the delegate's work completes.
		GLUnitOfWork uow = (GLUnitOfWork) txmanager.newUnit();
		uow.trait(UOWHost.class, new UOWHost(host));
		delegate.open(this, uow, host, token, secret, responder);
		uow.enact();
		uow.waitForResult();
	}

	public void onText(WSResponder responder, String text) {
		logger.info("AWS received WS.onText:" + text);
		try {
			GLUnitOfWork uow = (GLUnitOfWork) txmanager.newUnit();
			uow.trait(UOWHost.class, new UOWHost(host));
			AWSWSConn conn = new AWSWSConn(uow, responder.connectionName());
			// Passing this as the handler lets logic("handleText") run that method, with the
			// loaded "responder", "message" and fetched "conn" filling its matching slots.
			Relation r = uow.relation(this);
			r.load("responder", responder);
			r.load("message", text);
			r.logic("handleText");
			r.get("conn", conn.id());
			uow.enact();
			uow.waitForResult();
		} catch (GLSException ex) {
			logger.error("Error processing GLS", ex);
		}
	}

	public void handleText(UnitOfWork uow, Relation r, @Slot("responder") WSResponder responder, @Slot("conn") AWSWSConn conn, @Slot("message") String text) {
		// A null or uninitialized record means remember never stored this connection. The message
		// is then dropped without reaching the delegate.
		if (conn == null || !conn.isInitialized()) {
			logger.error("Did not find an initialized connection record for " + responder.connectionName());
			return;
		}
		try {
			logger.info("Received text " + text + " from " + conn.id());
			delegate.handle(this, uow, host, conn.getToken(), responder, text);
		} catch (Exception ex) {
			logger.error("Error handling text", ex);
		}
	}

	/**
	 * Does through relation slots what remember does directly: stamps the responder's connection
	 * name onto the token and updates it.
	 */
	public void addConnectionIdToToken(Relation r, @Slot("security") JVMSecurityToken token, @Slot("responder") WSResponder responder, @Slot("conn") AWSWSConn conn) {
		try {
			token.set("connectionId", responder.connectionName().toString());
			r.update(token.id(), token);
		} catch (Exception ex) {
			logger.error("Error handling text", ex);
		}
	}
	
	@Override
	public void error() {
	}

	/**
	 * Only logs; the stored connection record is left in place.
	 */
	@Override
	public void close(Object responder) {
		logger.info("close(" + responder + ")");
	}
}
