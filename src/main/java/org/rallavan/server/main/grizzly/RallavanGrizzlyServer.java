/*
 * Builds and runs a Grizzly server on one port, with HTTP and web socket routes taken from the
 * injected mappings. Construction only stores settings and resolves the keystore path. configure
 * chooses the SSL setup, creates the server, fills both path trees and installs them, and start
 * then opens the port. configure must therefore run before start, while stop does nothing if the
 * server was never created.
 */
package org.rallavan.server.main.grizzly;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeSet;

import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.server.CentralServerStore;
import org.rallavan.server.di.DehydratedHandler;
import org.rallavan.server.grizzly.GrizzlyTDAServer;
import org.rallavan.server.main.RallavanStreams;
import org.rallavan.server.main.config.RallavanServerMappings;
import org.rallavan.server.main.config.RallavanTDAServer;
import org.rallavan.server.path.PathTree;
import org.rallavan.server.path.SimplePathTree;
import org.rallavan.server.tda.Transport;
import org.rallavan.server.tda.WSReceiver;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.ziwsh.intf.Param;
import org.rallavan.ziwsh.intf.WSProcessor;
import org.zinutils.inabox.grizzly.actors.GrizzlyBuilder;

public class RallavanGrizzlyServer implements RallavanTDAServer {
	protected static final Logger logger = LoggerFactory.getLogger("RallavanTDAServer");
	private final String myName;
	private final RallavanStreams streamer;
	private final CentralServerStore central;
	private final int port;
	private final RallavanServerMappings mappings;
	private final String keystore;
	private final String kspasswd;
	/**
	 * Null until configure runs.
	 */
	private GrizzlyTDAServer server;

	public RallavanGrizzlyServer(@Param("instantiatableName") String myName, @Param("streamer") RallavanStreams streamer, @Param("central") CentralServerStore central, @Param("port") int port, @Param("mappings") RallavanServerMappings mappings) {
		// Passes no root, keystore or password, which makes configure use the self-serving SSL
		// setup.
		this(myName, streamer, central, port, mappings, null, null, null);
	}

	public RallavanGrizzlyServer(@Param("instantiatableName") String myName, @Param("streamer") RallavanStreams streamer, @Param("central") CentralServerStore central, @Param("port") int port, @Param("mappings") RallavanServerMappings mappings, @Param("root") File rootdir, @Param("keystore") String keystore, @Param("kspassword") String kspasswd) {
		this.myName = myName;
		this.streamer = streamer;
		this.central = central;
		this.port = port;
		this.mappings = mappings;
		// A keystore that is not found at its given path is looked up under rootdir instead; for
		// example, keystore "ks.jks" with rootdir "/srv" becomes "/srv/ks.jks" when "ks.jks" does
		// not exist relative to the working directory.
		if (rootdir != null && keystore != null && keystore.length() != 0 && !new File(keystore).exists())
			this.keystore = new File(rootdir, keystore).getPath();
		else
			this.keystore = keystore;
		this.kspasswd = kspasswd;
	}

	@Override
	public void configure(TreeSet<String> errors, Map<String, DehydratedHandler<?>> processors) throws Exception {
		SSLEngineConfigurator grizzly;
		// An empty keystore string is treated the same as a missing one.
		if (keystore == null || keystore.length() == 0)
			grizzly = GrizzlyBuilder.selfServingSSL();
		else
			grizzly = GrizzlyBuilder.initializeSSL(keystore, kspasswd);

		server = new GrizzlyTDAServer(grizzly, port, streamer, myName);
		PathTree<RequestProcessor> http = new SimplePathTree<>();
		PathTree<WSProcessor> ws = new SimplePathTree<>();
		logger.info("Configuring mappings for port " + port);
		// Mapping problems go into errors rather than aborting, so the trees installed below may
		// hold only the entries that resolved.
		mappings.processMappings(errors, processors, http, ws);
		server.httpMappingTree(http);
		logger.info("Configuring port " + port + " to have WS mappings " + ws);
		// Each new web socket connection gets its receiver attached to its transport.
		server.wsMappingTree(central, ws, (Transport transport, WSReceiver receiver) -> transport.addReceiver(receiver));
	}
	
	public void start() throws IOException {
		server.start();
	}

	public void stop() {
		if (server != null)
			server.stop();
	}
	
	@Override
	public String toString() {
		return "RallavanGrizzlyServer[" + myName + "]";
	}
}
