/*
 * Collects a web socket's host, token and secret from the host, header and request parameter
 * callbacks. It then hands each open and each text message to the delegate along with the shared
 * connection store. Each unit of work is enacted and then waited on, so the calling thread blocks
 * until the delegate's work finishes. A failed open closes the socket with the error's message,
 * while text messages report no outcome back.
 */
package org.rallavan.ziwsh.grizzly;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.cbtxstore.gls.GLUnitOfWork;
import org.rallavan.server.tda.ProvideHostInfo;
import org.rallavan.server.tda.WSReceiver;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.ProvideHeaders;
import org.rallavan.servlet.tda.RequestPathParameters;
import org.rallavan.servlet.tda.RequestQueryAndPostParameters;
import org.rallavan.tdastore.TxManager;
import org.rallavan.ziwsh.intf.Param;
import org.rallavan.ziwsh.intf.WSResponder;
import org.rallavan.ziwsh.intf.ZiwshListenerDelegate;

// Each open and each text message is processed in its own unit of work
public class ZiwshGrizzlyListener implements WSReceiver, ProvideHostInfo, ProvideHeaders, RequestPathParameters, RequestQueryAndPostParameters {
	private static final Logger logger = LoggerFactory.getLogger("ZiwshGrizzlyListener");
	private GrizzlyConnectionStore connStore;
	private ZiwshListenerDelegate delegate;
	protected String host;
	/**
	 * Token and secret can come from either headers or request parameters; whichever callback runs
	 * last sets the value.
	 */
	protected String token;
	protected String secret;
	private TxManager txmanager;
	
	public ZiwshGrizzlyListener(@Param("txmanager") TxManager txmgr, @Param("connStore") GrizzlyConnectionStore connStore, @Param("delegate") ZiwshListenerDelegate delegate) {
		this.txmanager = txmgr;
		this.connStore = connStore;
		this.delegate = delegate;
		logger.info("Created a new ZiWSH Grizzly Listener");
	}

	/**
	 * Replaces the collaborators given to the constructor; later open and onText calls use the new
	 * ones.
	 */
	protected void connect(TxManager txmgr, GrizzlyConnectionStore store, ZiwshListenerDelegate delegate) {
		this.txmanager = txmgr;
		this.connStore = store;
		this.delegate = delegate;
	}

	@Override
	public void provideHost(String name, int port) {
		// Only the host name is kept; the port is dropped.
		this.host = name;
	}

	@Override
	public void header(String name, String value) {
		// The secret header's value is left out of the log; header names match case-insensitively.
		logger.debug("have received header " + name + ("X-RALLAVAN-SECRET".equalsIgnoreCase(name) ? "" : " with " + value));
		if ("X-RALLAVAN-TOKEN".equalsIgnoreCase(name))
			token = value;
		else if ("X-RALLAVAN-SECRET".equalsIgnoreCase(name))
			secret = value;
	}

	@Override
	public void hasSegment(String segment) {
	}

	@Override
	public void stringValue(String name, String value, ParameterSource source) {
		// Parameter names match case-sensitively, unlike the header names above.
		if ("token".equals(name))
			token = value;
		else if ("secret".equals(name))
			secret = value;
	}

	@Override
	public void integerValue(String name, int value, ParameterSource source) {
	}

	@Override
	public void doubleValue(String name, double value, ParameterSource source) {
	}

	@Override
	public void open(WSResponder ws) {
		// The cast requires the transaction manager to produce GLUnitOfWork units; any other type
		// throws ClassCastException.
		GLUnitOfWork uow = (GLUnitOfWork) txmanager.newUnit();
		logger.info("Received open request with " + ws + " and " + token);
		delegate.open(connStore, uow, host, token, secret, ws);
		uow.enact();
		uow.waitForResult();
		if (uow.hadError()) {
			// Stays empty when the unit failed without recording a Throwable.
			String msg = "";
			Throwable error = uow.getError();
			if (error != null) {
				msg = error.getMessage();
			}
			ws.close(msg);
		}
	}

	@Override
	public void error() {
	}

	@Override
	public void onText(WSResponder ws, String text) {
		GLUnitOfWork uow = (GLUnitOfWork) txmanager.newUnit();
		logger.info("Received text " + text);
		delegate.handle(connStore, uow, host, token, ws, text);
		uow.enact();
		uow.waitForResult();
	}

	@Override
	public void close(Object ws) {
	}
}
