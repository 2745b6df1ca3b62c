/*
 * Starts a GrizzlyTDAServer on a free local port with a path tree of two processors, and drives it
 * over real HTTP with the JDK client. Each test gets a fresh server: start picks the port, builds
 * the tree, maps it and starts the server, and stop shuts it down afterwards. Greeter collects the
 * method, the {who} path parameter and the request body through its callbacks. It replies only
 * after bodyDone, from a separate thread, so the response is written after process has already
 * returned. The Index tests check its template output, its HTML escaping and its refusal of other
 * methods.
 */
package org.rallavan.server.grizzly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.rallavan.server.path.PathTree;
import org.rallavan.server.path.SimplePathTree;
import org.rallavan.server.templates.FreemarkerTemplateEngine;
import org.rallavan.server.tda.RequestMethod;
import org.rallavan.servlet.Index;
import org.rallavan.servlet.tda.BodyChunkHandler;
import org.rallavan.servlet.tda.BodyFlowControl;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.RequestPathParameters;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.Responder;

public class GrizzlyTDAServerTest {
	private final HttpClient client = HttpClient.newHttpClient();
	private GrizzlyTDAServer server;
	private int port;

	// takes the {name} of its path, then its body, and answers once that is all in
	public static class Greeter implements RequestProcessor, RequestMethod, RequestPathParameters, BodyChunkHandler {
		/**
		 * body starts as "" so the first chunk appends to text rather than to null. name holds the
		 * whole "name=value SOURCE" string, which is what the reply prints.
		 */
		private String method, name, body = "";
		private Responder r;

		public void requestMethod(String method) { this.method = method; }
		public void hasSegment(String segment) { }
		/**
		 * Builds text such as "who=<segment> PATH" from the {who} parameter; a later string
		 * parameter would overwrite it.
		 */
		public void stringValue(String name, String value, ParameterSource source) { this.name = name + "=" + value + " " + source; }
		public void integerValue(String name, int value, ParameterSource source) { }
		public void doubleValue(String name, double value, ParameterSource source) { }
		/**
		 * Decodes each chunk with the platform charset and appends it, so a body split over
		 * several chunks is joined in arrival order.
		 */
		public void chunk(byte[] bs, int off, int len, BodyFlowControl flow) { body += new String(bs, off, len); }
		public void error(Throwable t) { }

		/**
		 * Keeps the Responder for bodyDone and sets a five-second timeout; nothing is written
		 * here, so the answer waits for the body to finish.
		 */
		public void process(Responder r) {
			this.r = r;
			r.setTimeout(5, TimeUnit.SECONDS);
		}

		public void bodyDone() {
			// Replies on its own thread. A failed write goes to handleError, and done is reached
			// either way, so the response is always finished.
			new Thread(() -> {
				try {
					r.write(method + " " + name + " " + body, null);
				} catch (Exception ex) {
					r.handleError(ex);
				}
				r.done();
			}).start();
		}
	}

	@Before
	public void start() throws Exception {
		// Binding port 0 lets the OS choose a free port; the socket is closed at once so the
		// server can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		PathTree<RequestProcessor> tree = new SimplePathTree<>();
		// The {who} segment reaches Greeter.stringValue as a path parameter; the lambda supplies
		// the Greeter.
		tree.add("/greet/{who}", cfg -> new Greeter());
		tree.add("/index", cfg -> new Index(new FreemarkerTemplateEngine()));
		server = new GrizzlyTDAServer(port);
		server.httpMappingTree(tree);
		server.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	private HttpResponse<String> send(HttpRequest.Builder b, String path) throws Exception {
		return client.send(b.uri(URI.create("http://localhost:" + port + path)).build(), BodyHandlers.ofString());
	}

	@Test
	public void aPathParameterAndTheBodyReachTheProcessorWhichAnswersWhenDone() throws Exception {
		// The extra /more segment still routes to /greet/{who}, and the parameter's source prints
		// as PATH in the reply.
		HttpResponse<String> resp = send(HttpRequest.newBuilder().PUT(BodyPublishers.ofString("hello")), "/greet/fred/more");
		assertEquals(200, resp.statusCode());
		assertEquals("PUT who=fred PATH hello", resp.body());
	}

	@Test
	public void aPathWithNoMappingIs404() throws Exception {
		// /greet alone lacks the {who} segment, so neither mapping matches.
		assertEquals(404, send(HttpRequest.newBuilder().GET(), "/greet").statusCode());
	}

	@Test
	public void indexRendersItsTemplateWithTheCookieAndHostHeader() throws Exception {
		// The token cookie is the second of two, and its value holds < and >. The expected
		// tok&lt;1&gt; therefore shows that the template both picks the named cookie and
		// HTML-escapes it.
		HttpResponse<String> resp = send(HttpRequest.newBuilder().GET().header("Cookie", "other=1; token=tok<1>").header("X-Rallavan-Host", "remote.example"), "/index");
		assertEquals(200, resp.statusCode());
		assertTrue(resp.headers().firstValue("Content-Type").get().startsWith("text/html"));
		assertTrue(resp.body(), resp.body().contains("<p id=\"token\">tok&lt;1&gt;</p>"));
		assertTrue(resp.body(), resp.body().contains("<p id=\"remote\">remote.example</p>"));
	}

	@Test
	public void indexRefusesAPost() throws Exception {
		// A POST gets 405 rather than 404, so the path matched and only the method was refused.
		assertEquals(405, send(HttpRequest.newBuilder().POST(BodyPublishers.noBody()), "/index").statusCode());
	}
}
