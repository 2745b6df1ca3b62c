/*
 * Runs one Grizzly HttpServer on a port, with TLS when an SSL configurator is given and a
 * WebSocket add-on on the same listener. Every HTTP request goes to handle, which builds a fresh
 * RequestProcessor from the HTTP path tree, feeds it what its marker interfaces ask for (host,
 * headers, path and query parameters, method, URLs, form body, cookies), then processes it and,
 * for body-chunk handlers, streams the body. WebSocket connections go to the CentralServerStore
 * given to wsMappingTree; the server itself is the configuration passed to both.
 */
package org.rallavan.server.grizzly;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.glassfish.grizzly.http.Cookie;
import org.glassfish.grizzly.http.server.HttpHandler;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.grizzly.websockets.WebSocketAddOn;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.server.CentralServerStore;
import org.rallavan.server.NewConnectionHandler;
import org.rallavan.server.path.NoHandlerException;
import org.rallavan.server.path.PathTree;
import org.rallavan.server.tda.ProvideHostInfo;
import org.rallavan.server.tda.RequestMethod;
import org.rallavan.server.tda.WSReceiver;
import org.rallavan.servlet.tda.BodyChunkHandler;
import org.rallavan.servlet.tda.BodyFlowControl;
import org.rallavan.servlet.tda.CookieAware;
import org.rallavan.servlet.tda.NeedBaseURI;
import org.rallavan.servlet.tda.NeedFullURLWithQuery;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.ProvideHeaders;
import org.rallavan.servlet.tda.RequestPathParameters;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.RequestQueryAndPostParameters;
import org.rallavan.servlet.tda.TDAConfiguration;
import org.rallavan.ziwsh.intf.WSProcessor;
import org.zinutils.streamedlogger.api.LabelBinder;

/** An HTTP (or, given an SSL configuration, HTTPS) server on Grizzly, with WebSockets on the same port;
 * requests and connections reach fresh handlers through the path trees.
 */
public class GrizzlyTDAServer implements TDAConfiguration {
	private static final Logger logger = LoggerFactory.getLogger("tdaserver");
	private final SSLEngineConfigurator ssl;
	private final int port;
	private final LabelBinder streamer;
	private final String name;
	private final HttpServer server = new HttpServer();
	/**
	 * Set by httpMappingTree; while it is null every request gets a 404.
	 */
	private PathTree<RequestProcessor> http;
	/**
	 * Set only once wsMappingTree runs, so stop releases the port only for a server that served
	 * WebSockets.
	 */
	private CentralServerStore central;

	public GrizzlyTDAServer(int port) {
		this(null, port);
	}

	public GrizzlyTDAServer(SSLEngineConfigurator ssl, int port) {
		// Without a name the listener is called grizzly-<port>, e.g. grizzly-8080, and no label is
		// bound to request threads.
		this(ssl, port, null, "grizzly-" + port);
	}

	public GrizzlyTDAServer(SSLEngineConfigurator ssl, int port, LabelBinder streamer, String name) {
		this.ssl = ssl;
		this.port = port;
		this.streamer = streamer;
		this.name = name;
	}

	public void httpMappingTree(PathTree<RequestProcessor> tree) {
		this.http = tree;
	}

	public void wsMappingTree(CentralServerStore central, PathTree<WSProcessor> tree, NewConnectionHandler<? extends WSReceiver> handler) {
		this.central = central;
		central.serve(port, tree, handler, this);
	}

	public void start() throws IOException {
		NetworkListener listener = new NetworkListener(name, NetworkListener.DEFAULT_NETWORK_HOST, port);
		if (ssl != null) {
			listener.setSecure(true);
			listener.setSSLEngineConfig(ssl);
		}
		// The add-on lets upgrade requests on this listener reach Grizzly's WebSocket engine,
		// where the central store's application claims them by port.
		listener.registerAddOn(new WebSocketAddOn());
		server.addListener(listener);
		// One handler at the root, so all routing by path happens in the path tree inside handle.
		server.getServerConfiguration().addHttpHandler(new HttpHandler() {
			@Override
			public void service(Request request, Response response) throws Exception {
				handle(request, response);
			}
		}, "/");
		server.start();
		logger.info(name + " listening on port " + port + (ssl != null ? " with TLS" : ""));
	}

	public void stop() {
		if (central != null)
			central.release(port);
		server.shutdownNow();
	}

	public void stop(long time, TimeUnit unit) {
		if (central != null)
			central.release(port);
		try {
			// Asks Grizzly for a shutdown with the given grace period and waits on it; any
			// exception falls back to an immediate shutdown.
			server.shutdown(time, unit).get();
		} catch (Exception ex) {
			server.shutdownNow();
		}
	}

	private void handle(Request request, Response response) throws Exception {
		// Labels the worker thread with the server name for the streamed logger, when one was
		// given.
		if (streamer != null)
			streamer.bindLabelToThread(name);
		String path = request.getDecodedRequestURI();
		String method = request.getMethod().getMethodString();
		logger.info("HTTP handling " + method + " " + path);
		RequestProcessor instance;
		try {
			// Missing mappings and unmatched paths both end as a 404 with the reason logged.
			if (http == null)
				throw new NoHandlerException("no HTTP mappings");
			instance = http.makeHandler(this, path);
		} catch (NoHandlerException ex) {
			logger.info(ex.getMessage());
			response.sendError(404);
			return;
		}
		// Case-insensitive, so a handler sees one entry per header name whatever its casing, with
		// the values of repeated headers in arrival order.
		Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (String h : request.getHeaderNames())
			for (String v : request.getHeaders(h))
				headers.computeIfAbsent(h, k -> new ArrayList<>()).add(v);
		String hostHdr = request.getHeader("Host");
		// Without a Host header the server name and local port are used, giving e.g.
		// localhost:8080.
		if (hostHdr == null)
			hostHdr = request.getServerName() + ":" + request.getLocalPort();
		String base = request.getScheme() + "://" + hostHdr;
		String query = request.getQueryString();
		provide(instance, hostHdr, request.getLocalPort(), headers, query, http, path);
		if (instance instanceof RequestMethod)
			((RequestMethod) instance).requestMethod(method);
		if (instance instanceof NeedBaseURI)
			((NeedBaseURI) instance).baseUri(base);
		if (instance instanceof NeedFullURLWithQuery)
			((NeedFullURLWithQuery) instance).fullURLWithQuery(base + request.getRequestURI() + (query != null && query.length() > 0 ? "?" + query : ""));
		String ct = request.getContentType();
		// The form body is read in full before process, and its pairs arrive with the same
		// QUERYPOST source as the query parameters, after them.
		if (instance instanceof RequestQueryAndPostParameters && ct != null && ct.startsWith("application/x-www-form-urlencoded")) {
			StringBuilder body = new StringBuilder();
			readBody(request, (bs, cnt) -> body.append(new String(bs, 0, cnt, StandardCharsets.UTF_8)));
			for (NameValuePair nvp : URLEncodedUtils.parse(body.toString(), StandardCharsets.UTF_8))
				((RequestQueryAndPostParameters) instance).stringValue(nvp.getName(), nvp.getValue(), ParameterSource.QUERYPOST);
		}
		if (instance instanceof CookieAware) {
			CookieAware ca = (CookieAware) instance;
			String[] wanted = ca.cookiesWanted();
			if (wanted != null) {
				// For each wanted name only the first cookie of that name is passed on; a name
				// with no cookie is not reported.
				for (String s : wanted)
					for (Cookie c : request.getCookies())
						if (c.getName().equals(s)) {
							ca.cookie(s, c.getValue());
							break;
						}
			}
		}
		GrizzlyResponder responder = new GrizzlyResponder(response);
		// process runs before the body is streamed, so a BodyChunkHandler sets up its response
		// first and then gets chunks; a throw from either goes to the responder.
		try {
			instance.process(responder);
			if (instance instanceof BodyChunkHandler)
				sendBody((BodyChunkHandler) instance, request);
		} catch (Throwable t) {
			responder.handleError(t);
		}
		// Called whether processing succeeded or failed.
		responder.serviced();
	}

	// the body is read blocking, so flow control has nothing to do
	private void sendBody(BodyChunkHandler bch, Request request) {
		BodyFlowControl flow = new BodyFlowControl() {
			@Override
			public void pause() {
			}

			@Override
			public void resume() {
			}
		};
		try {
			readBody(request, (bs, cnt) -> bch.chunk(bs, 0, cnt, flow));
		} catch (IOException ex) {
			// A read failure is reported to the handler, and bodyDone still follows.
			bch.error(ex);
		}
		bch.bodyDone();
	}

	private interface Chunk {
		void accept(byte[] bs, int cnt) throws IOException;
	}

	// Only the body the headers declare: Grizzly reads on past it for a request with an Upgrade header (such as h2c)
	private static void readBody(Request request, Chunk chunk) throws IOException {
		// A negative length means none was declared: without chunked encoding there is then no
		// body, and with it the loop reads to end of stream.
		long left = request.getContentLengthLong();
		if (left < 0 && !request.getRequest().isChunked())
			return;
		InputStream is = request.getInputStream();
		byte[] buf = new byte[16384];
		int cnt;
		// Each read asks for at most the bytes still declared, e.g. 20000 declared gives reads of
		// 16384 then 3616, so nothing past the body is taken; a read of 0 or -1 ends the loop.
		while (left != 0 && (cnt = is.read(buf, 0, left < 0 ? buf.length : (int) Math.min(left, buf.length))) > 0) {
			chunk.accept(buf, cnt);
			if (left > 0)
				left -= cnt;
		}
	}

	/** What HTTP requests and WebSocket connections alike give their handlers: host, headers, path and query parameters */
	static void provide(Object instance, String hostHdr, int localPort, Map<String, List<String>> headers, String query, PathTree<?> tree, String path) {
		if (instance instanceof ProvideHostInfo) {
			String host = hostHdr;
			int hport = localPort;
			// The port follows the last colon only if that colon comes after any ']': [::1] keeps
			// the local port, while [::1]:8443 gives host [::1] and port 8443.
			int idx = hostHdr.lastIndexOf(':');
			if (idx > hostHdr.lastIndexOf(']')) {
				host = hostHdr.substring(0, idx);
				hport = Integer.parseInt(hostHdr.substring(idx+1));
			}
			((ProvideHostInfo) instance).provideHost(host, hport);
		}
		if (instance instanceof ProvideHeaders) {
			ProvideHeaders ph = (ProvideHeaders) instance;
			for (Map.Entry<String, List<String>> e : headers.entrySet())
				for (String v : e.getValue())
					ph.header(e.getKey(), v);
		}
		// The tree fills path parameters from the same path it chose the handler by.
		if (instance instanceof RequestPathParameters)
			tree.populate((RequestPathParameters) instance, path);
		// Query pairs are decoded as UTF-8 from the raw query string.
		if (instance instanceof RequestQueryAndPostParameters && query != null) {
			for (NameValuePair nvp : URLEncodedUtils.parse(query, StandardCharsets.UTF_8))
				((RequestQueryAndPostParameters) instance).stringValue(nvp.getName(), nvp.getValue(), ParameterSource.QUERYPOST);
		}
	}

	@Override
	public String toString() {
		return "GrizzlyTDAServer[" + name + ":" + port + "]";
	}
}
