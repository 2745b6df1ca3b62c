/*
 * One WebSocket application shared by several Grizzly servers: each serving port has an endpoint
 * (path tree, connection handler, configuration), and the application is registered with Grizzly's
 * engine only while at least one endpoint exists. Upgrade requests are claimed by their local
 * port, each socket is wrapped so it carries a GrizzlyTransport, and on connect a fresh handler is
 * made for the path, given host, headers and parameters, and opened. Later messages, closes and
 * errors go to the socket's transport.
 */
package org.rallavan.server.grizzly;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.glassfish.grizzly.http.HttpRequestPacket;
import org.glassfish.grizzly.websockets.DataFrame;
import org.glassfish.grizzly.websockets.ProtocolHandler;
import org.glassfish.grizzly.websockets.SimpleWebSocket;
import org.glassfish.grizzly.websockets.WebSocket;
import org.glassfish.grizzly.websockets.WebSocketApplication;
import org.glassfish.grizzly.websockets.WebSocketEngine;
import org.glassfish.grizzly.websockets.WebSocketListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.server.CentralServerStore;
import org.rallavan.server.NewConnectionHandler;
import org.rallavan.server.path.PathTree;
import org.rallavan.server.tda.WSReceiver;
import org.rallavan.servlet.tda.TDAConfiguration;
import org.rallavan.ziwsh.intf.WSProcessor;

/** The WebSocket application of Grizzly servers: a connection to a server's port gets a fresh handler from its tree */
public class GrizzlyTDAWebSocketHandler extends WebSocketApplication implements CentralServerStore {
	private static final Logger logger = LoggerFactory.getLogger("GrizzlyWS");

	private static class Endpoint {
		private final PathTree<WSProcessor> tree;
		private final NewConnectionHandler<WSReceiver> handler;
		private final TDAConfiguration config;

		@SuppressWarnings("unchecked")
		private Endpoint(PathTree<WSProcessor> tree, NewConnectionHandler<? extends WSReceiver> handler, TDAConfiguration config) {
			this.tree = tree;
			// The unchecked cast lets newConnection take any WSReceiver; the caller must pair a
			// handler with the receivers its tree makes.
			this.handler = (NewConnectionHandler<WSReceiver>) handler;
			this.config = config;
		}
	}

	private static class TransportSocket extends SimpleWebSocket {
		private final GrizzlyTransport transport;

		private TransportSocket(ProtocolHandler handler, HttpRequestPacket request, WebSocketListener... listeners) {
			super(handler, listeners);
			transport = new GrizzlyTransport(this, request);
		}
	}

	private final Map<Integer, Endpoint> endpoints = new ConcurrentHashMap<>();

	// Grizzly's WebSocketEngine is one for the process: the application is registered while it serves a port
	@Override
	public synchronized void serve(int port, PathTree<WSProcessor> tree, NewConnectionHandler<? extends WSReceiver> handler, TDAConfiguration config) {
		// Registering on the first port and unregistering in release on the last keeps the
		// application registered at most once; synchronized keeps the emptiness check and the
		// change together.
		if (endpoints.isEmpty())
			WebSocketEngine.getEngine().register(this);
		endpoints.put(port, new Endpoint(tree, handler, config));
	}

	@Override
	public synchronized void release(int port) {
		// A port that was never served removes nothing and so cannot unregister the application.
		if (endpoints.remove(port) != null && endpoints.isEmpty())
			WebSocketEngine.getEngine().unregister(this);
	}

	@Override
	public boolean isApplicationRequest(HttpRequestPacket request) {
		return endpoints.containsKey(request.getLocalPort());
	}

	@Override
	public WebSocket createSocket(ProtocolHandler handler, HttpRequestPacket request, WebSocketListener... listeners) {
		return new TransportSocket(handler, request, listeners);
	}

	@Override
	public void onConnect(WebSocket socket) {
		super.onConnect(socket);
		GrizzlyTransport t = ((TransportSocket) socket).transport;
		Endpoint e = endpoints.get(t.localPort);
		try {
			if (e == null)
				throw new IllegalStateException("port " + t.localPort + " is not served");
			WSProcessor p = e.tree.makeHandler(e.config, t.path);
			GrizzlyTDAServer.provide(p, t.host, t.localPort, t.headers, t.query, e.tree, t.path);
			// A handler that is not a WSReceiver gets the transport's messages through deliverTo;
			// a WSReceiver is instead given to the connection handler, if any, before open.
			if (!(p instanceof WSReceiver))
				t.deliverTo(p);
			else if (e.handler != null)
				e.handler.newConnection(t, (WSReceiver) p);
			p.open(t);
		} catch (Throwable ex) {
			logger.error("could not open " + t, ex);
			// Any failure, an unserved port or no handler for the path included, closes the socket
			// with the error's message.
			t.close(ex.getMessage());
		}
	}

	@Override
	public void onMessage(WebSocket socket, String text) {
		((TransportSocket) socket).transport.received(text);
	}

	@Override
	public void onClose(WebSocket socket, DataFrame frame) {
		super.onClose(socket, frame);
		((TransportSocket) socket).transport.closed();
	}

	@Override
	protected boolean onError(WebSocket socket, Throwable t) {
		logger.error("error on " + socket, t);
		((TransportSocket) socket).transport.failed();
		return true;
	}
}
