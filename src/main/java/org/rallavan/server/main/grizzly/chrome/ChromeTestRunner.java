/*
 * Standalone entry point: main builds the server in the constructor, then run starts it and parks
 * the main thread. The two endpoint factories share the ziwsh and bridge fields. Whichever of them
 * is instantiated second links the pair in both directions, so it does not matter which side
 * connects first.
 */
package org.rallavan.server.main.grizzly.chrome;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.rallavan.server.NewConnectionHandler;
import org.rallavan.server.di.MakeAHandler;
import org.rallavan.server.grizzly.GrizzlyTDAServer;
import org.rallavan.server.grizzly.GrizzlyTDAWebSocketHandler;
import org.rallavan.server.path.PathTree;
import org.rallavan.server.path.SimplePathTree;
import org.rallavan.server.tda.Transport;
import org.rallavan.server.tda.WSReceiver;
import org.rallavan.servlet.tda.TDAConfiguration;
import org.rallavan.ziwsh.intf.WSProcessor;

/** Runs a Grizzly server offering a ziwsh web socket endpoint at "/" and a JS/Java bridge endpoint at "/bridge",
 * wiring the two together once both have connected.
 */
public class ChromeTestRunner {
	/**
	 * Fixed port, not taken from the command-line arguments.
	 */
	private static final int rallavanPort = 18080;

	public static void main(String[] args) throws Exception {
		new ChromeTestRunner().run();
	}
	
	private final GrizzlyTDAServer rallavanServer;
	/**
	 * Written by the endpoint factories; each instantiation replaces the field with the newest
	 * instance, and the cross-links use whatever is current.
	 */
	private ChromeZiwshGrizzlyListener ziwsh;
	private ChromeJSJavaBridge bridge;

	private GrizzlyTDAServer configureRallavanServer() {
		GrizzlyTDAServer server = new GrizzlyTDAServer(rallavanPort);

		PathTree<WSProcessor> tree = new SimplePathTree<>();
		tree.add("/", new MakeAHandler<WSProcessor>() {

			@Override
			public WSProcessor instantiate(TDAConfiguration config) throws Exception {
				ziwsh = new ChromeZiwshGrizzlyListener();
				if (bridge != null) {
					ziwsh.bridge(bridge);
					bridge.ziwsh(ziwsh);
				}
				return ziwsh;
			}
		});
		tree.add("/bridge", new MakeAHandler<WSProcessor>() {

			@Override
			public WSProcessor instantiate(TDAConfiguration config) throws Exception {
				bridge = new ChromeJSJavaBridge(ChromeTestRunner.class.getClassLoader(), new File("."));
				if (ziwsh != null) {
					ziwsh.bridge(bridge);
					bridge.ziwsh(ziwsh);
				}
				return bridge;
			}
		});
		NewConnectionHandler<? extends WSReceiver> handler = new NewConnectionHandler<WSReceiver>() {

			@Override
			public void newConnection(Transport transport, WSReceiver handler) {
				transport.addReceiver(handler);
			}
		};
		server.wsMappingTree(new GrizzlyTDAWebSocketHandler(), tree, handler);
		return server;
	}
	
	public ChromeTestRunner() {
		rallavanServer = configureRallavanServer();
	}

	private void run() throws Exception {
		rallavanServer.start();
		
		// Nothing counts the latch down, so await blocks the main thread for good and the process
		// keeps serving until it is stopped from outside.
		CountDownLatch cdl = new CountDownLatch(1);
		cdl.await();
	}
}
