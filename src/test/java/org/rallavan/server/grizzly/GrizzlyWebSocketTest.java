/*
 * Runs a GrizzlyTDAServer whose websocket path tree is served by a GrizzlyTDAWebSocketHandler, and
 * connects to it with the JDK WebSocket client. Before open, Echo picks up a token from an X-Token
 * header or a token query parameter. open closes the socket when that token is not "good";
 * otherwise each text frame is echoed back. Client completes one future with either the first text
 * message or the close code and reason, so each test waits on a single result.
 */
package org.rallavan.server.grizzly;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.rallavan.server.path.PathTree;
import org.rallavan.server.path.SimplePathTree;
import org.rallavan.server.tda.WSReceiver;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.ProvideHeaders;
import org.rallavan.servlet.tda.RequestQueryAndPostParameters;
import org.rallavan.ziwsh.intf.WSProcessor;
import org.rallavan.ziwsh.intf.WSResponder;

public class GrizzlyWebSocketTest {
	private GrizzlyTDAServer server;
	private int port;

	// opens for the right token (header or parameter), then echoes what it is sent
	public static class Echo implements WSReceiver, ProvideHeaders, RequestQueryAndPostParameters {
		private String token;

		/**
		 * Header names are compared ignoring case, as HTTP header names are case-insensitive; the
		 * query parameter name must match exactly.
		 */
		public void header(String name, String value) { if (name.equalsIgnoreCase("X-Token")) token = value; }
		public void stringValue(String name, String value, ParameterSource source) { if (name.equals("token")) token = value; }
		/**
		 * The bad-token test shows that the query parameter has been given by the time open runs.
		 * With no token at all, string concatenation makes the reason "bad token null".
		 */
		public void open(WSResponder ws) { if (!"good".equals(token)) ws.close("bad token " + token); }
		public void onText(WSResponder ws, String text) { ws.send("echo " + text); }
		public void close(Object ws) { }
		public void error() { }
	}

	public static class Client implements WebSocket.Listener {
		/**
		 * Completes only once: later complete calls are ignored, so a close arriving after a text
		 * message does not replace the text.
		 */
		private final CompletableFuture<String> result = new CompletableFuture<>();

		public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
			result.complete(data.toString());
			// Under the WebSocket.Listener contract, returning null means the message data may be
			// reclaimed at once.
			return null;
		}

		public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
			result.complete(code + " " + reason);
			return null;
		}
	}

	@Before
	public void start() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		PathTree<WSProcessor> tree = new SimplePathTree<>();
		tree.add("/", cfg -> new Echo());
		// An anonymous Echo on a path containing a space closes at once with reason "a b", which
		// shows which handler served the connection.
		tree.add("/a b", cfg -> new Echo() { public void open(WSResponder ws) { ws.close("a b"); } });
		server = new GrizzlyTDAServer(null, port);
		// The last argument passes each handler to the websocket handler through addReceiver.
		server.wsMappingTree(new GrizzlyTDAWebSocketHandler(), tree, (t, h) -> t.addReceiver(h));
		server.start();
	}

	@After
	public void stop() {
		// Gives the server up to one second to stop.
		server.stop(1, TimeUnit.SECONDS);
	}

	private WebSocket.Builder builder() {
		return HttpClient.newHttpClient().newWebSocketBuilder();
	}

	@Test
	public void aMessageGoesRoundTrip() throws Exception {
		Client c = new Client();
		WebSocket ws = builder().header("X-Token", "good").buildAsync(URI.create("ws://localhost:" + port + "/"), c).get(5, TimeUnit.SECONDS);
		ws.sendText("hello", true);
		assertEquals("echo hello", c.result.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void aBadTokenClosesTheSocketWithTheError() throws Exception {
		Client c = new Client();
		builder().buildAsync(URI.create("ws://localhost:" + port + "/?token=wrong"), c).get(5, TimeUnit.SECONDS);
		// 1008 is the WebSocket policy-violation close code; the reason is the text passed to
		// ws.close.
		assertEquals("1008 bad token wrong", c.result.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void anEncodedPathReachesTheHandlerOfItsDecodedPath() throws Exception {
		Client c = new Client();
		// The %20 in the request path must be decoded to a space before lookup; otherwise the "/a
		// b" handler would not be found and the close reason would differ.
		builder().buildAsync(URI.create("ws://localhost:" + port + "/a%20b"), c).get(5, TimeUnit.SECONDS);
		assertEquals("1008 a b", c.result.get(5, TimeUnit.SECONDS));
	}
}
