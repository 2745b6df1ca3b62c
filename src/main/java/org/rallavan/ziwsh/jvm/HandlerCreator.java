/*
 * Turns a Dessication back into a live handler object. hydrate loads the contract interface
 * through the given class loader and wraps it in a proxy. The proxy answers its identity methods
 * locally and turns every other call into a handler message built by JsonBeachhead.message. That
 * message is handed to the dispatcher executor, which later sends it on whatever connection the
 * WebSocketFinder then gives for the kept connection name.
 */
package org.rallavan.ziwsh.jvm;

import java.lang.reflect.Proxy;
import java.util.concurrent.Executor;

import org.rallavan.ziwsh.intf.DessicatableHandler;
import org.rallavan.ziwsh.intf.Dessication;
import org.rallavan.ziwsh.intf.HandlerNameProvider;
import org.rallavan.ziwsh.intf.IdempotentHandler;
import org.rallavan.ziwsh.intf.WebSocketFinder;
import org.rallavan.ziwsh.intf.ZiwshBroker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// makes again a handler that lives on the far side of a connection and was kept as a Dessication:
// each call of it sends {"action":"handler","handler":name,"contract":c,"method":m,"args":[...]} on that connection
public class HandlerCreator {
	private static final Logger logger = LoggerFactory.getLogger("RallavanZiwsh");
	private final WebSocketFinder wsf;
	private final Executor dispatcher;
	private final ZiwshBroker broker;
	private final ClassLoader loader;

	public HandlerCreator(WebSocketFinder wsf, Executor dispatcher, ZiwshBroker broker, ClassLoader loader, HandlerNameProvider nameProvider) {
		this.wsf = wsf;
		this.dispatcher = dispatcher;
		this.broker = broker;
		this.loader = loader;
	}

	public Object hydrate(Dessication d) throws ClassNotFoundException {
		// Loaded without initialising, because the interface is needed only to build the proxy.
		Class<?> contract = Class.forName(d.contract, false, loader);
		return Proxy.newProxyInstance(loader, new Class<?>[] { contract, IdempotentHandler.class, DessicatableHandler.class }, (proxy, m, args) -> {
			switch (m.getName()) {
			case "_dessication":
				return d;
			case "name":
				return d.name;
			case "toString":
				return "Handler[" + d + "]";
			case "hashCode":
				return d.hashCode();
			case "equals":
				return proxy == args[0];
			default:
				// The local beachhead is null, so a handler passed as an argument is not
				// remembered and goes through the ObjectMarshaller like any other object.
				String msg = JsonBeachhead.message(broker, null, "handler", d.name, d.contract, m.getName(), JsonBeachhead.callArgs(m, args), null);
				dispatcher.execute(() -> send(d, msg));
				// The caller gets null at once, whatever the method's return type; the send
				// happens later on a dispatcher thread.
				return null;
			}
		});
	}

	private void send(Dessication d, String msg) {
		WebSocketFinder.Entry e = wsf.find(d.connection, null);
		// A connection that cannot be found drops the message after logging it; nothing queues or
		// retries it.
		if (e == null) {
			logger.error("there is no connection " + d.connection + " to send " + msg);
			return;
		}
		e.responder().send(msg);
	}
}
