// Stand-in for the maker's inabox GrizzlyEndpoint: a started Grizzly server and where it listens.
package org.zinutils.inabox.grizzly.actors;

import org.glassfish.grizzly.http.server.HttpServer;

public class GrizzlyEndpoint {
	private final HttpServer server;

	public GrizzlyEndpoint(HttpServer server) {
		this.server = server;
	}

	public String uri() {
		return "http://localhost:" + server.getListener("grizzly").getPort() + "/";
	}

	// stops taking requests once those in hand are answered
	public void shutdown() {
		server.shutdown();
	}
}
