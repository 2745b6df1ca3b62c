/*
 * Holds the server-wide services as mutable fields: each is set by its provide method while the
 * server is built and read afterwards through the FLEnvironment getters or the plain getters. A
 * getter returns null until its provide call has run. newContext needs provideTxMgr to have been
 * called first, because it asks the transaction manager for a new unit.
 */
package org.rallavan.coreimpl;

import org.flasck.jvm.container.FLEnvironment;
import org.rallavan.common.ZiIdURLFactory;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.support.UOWExecutor;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.HandlerNameProvider;
import org.rallavan.ziwsh.intf.WebSocketFinder;
import org.rallavan.ziwsh.intf.ZiwshBroker;

// what a server's parts share: broker, class loader, executors and the transaction manager, provided as they are made
public class ServerEnvironment implements FLEnvironment {
	private ZiwshBroker broker;
	private WebSocketFinder wsf;
	private UOWExecutor uowexec;
	private HandlerNameProvider nameProvider;
	private ClassLoader loader;
	private TxManager txmgr;
	private ZiIdURLFactory ziidFactory;

	@Override
	public ZiwshBroker getBroker() {
		return broker;
	}

	public void provideBroker(ZiwshBroker broker) {
		this.broker = broker;
	}

	@Override
	public WebSocketFinder getWebSocketFinder() {
		return wsf;
	}

	public void provideWebSocketFinder(WebSocketFinder wsf) {
		this.wsf = wsf;
	}

	public UOWExecutor getUOWExec() {
		return uowexec;
	}

	public void provideUOWExec(UOWExecutor uowexec) {
		this.uowexec = uowexec;
	}

	@Override
	public HandlerNameProvider getNameProvider() {
		return nameProvider;
	}

	public void provideNameProvider(HandlerNameProvider nameProvider) {
		this.nameProvider = nameProvider;
	}

	@Override
	public ClassLoader getLoader() {
		return loader;
	}

	/**
	 * Takes a RallavanClassLoader but stores and returns it as a plain ClassLoader.
	 */
	public void provideLoader(RallavanClassLoader loader) {
		this.loader = loader;
	}

	public void provideTxMgr(TxManager txmgr) {
		this.txmgr = txmgr;
	}

	public ZiIdURLFactory getZiidFactory() {
		return ziidFactory;
	}

	public void provideZiidFactory(ZiIdURLFactory ziidFactory) {
		this.ziidFactory = ziidFactory;
	}

	// a context to read objects outside any unit of work of the caller's
	public EvalContext newContext() {
		// Each call gives a fresh unit from the transaction manager.
		return txmgr.newUnit();
	}
}
