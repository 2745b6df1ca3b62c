// Stand-in for the maker's inabox Grizzly: a plain HTTP server on localhost for one handler.
package org.zinutils.inabox.grizzly;

import java.io.IOException;
import java.net.ServerSocket;

import org.glassfish.grizzly.http.server.HttpHandler;
import org.glassfish.grizzly.http.server.HttpServer;
import org.zinutils.exceptions.WrappedException;
import org.zinutils.inabox.grizzly.actors.GrizzlyEndpoint;

public class Grizzly {
	private final int port;
	private final HttpHandler handler;

	private Grizzly(int port, HttpHandler handler) {
		this.port = port;
		this.handler = handler;
	}

	// port 0: any free port
	public static Grizzly acceptor(int port, HttpHandler handler) {
		return new Grizzly(port, handler);
	}

	public GrizzlyEndpoint build() {
		try {
			int p = port;
			if (p == 0)
				try (ServerSocket s = new ServerSocket(0)) {
					p = s.getLocalPort();
				}
			HttpServer server = HttpServer.createSimpleServer(null, "localhost", p);
			server.getServerConfiguration().addHttpHandler(handler, "/");
			server.start();
			return new GrizzlyEndpoint(server);
		} catch (IOException ex) {
			throw WrappedException.wrap(ex);
		}
	}
}
