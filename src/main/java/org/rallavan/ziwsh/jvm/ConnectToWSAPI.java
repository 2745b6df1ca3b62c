/*
 * A client WebSocket built with the JDK HttpClient that sends the token and secret as request
 * headers. open must be called before send or close. Text frames are gathered until the last part,
 * and each whole message goes to the beachhead with this object as the reply path. The closed
 * latch marks the end of the connection, counted down by onClose, onError or close, and isOpen
 * reads it.
 */
package org.rallavan.ziwsh.jvm;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.ziwsh.intf.Beachhead;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.WSResponder;

// a client WebSocket to a Rallavan wsapi, opened with a token and its secret; the texts that come are dispatched by the beachhead
public class ConnectToWSAPI implements WSResponder, WebSocket.Listener {
	private static final Logger logger = LoggerFactory.getLogger("RallavanZiwsh");
	private final URI uri;
	private final String token;
	private final String secret;
	/**
	 * Holds the parts of a message split over several frames; it is emptied after each whole
	 * message.
	 */
	private final StringBuilder text = new StringBuilder();
	private final CountDownLatch closed = new CountDownLatch(1);
	private Beachhead bh;
	private EvalContext cx;
	private WebSocket ws;

	public ConnectToWSAPI(URI uri, String token, String secret) {
		this.uri = uri;
		this.token = token;
		this.secret = secret;
	}

	// opens the socket; a server that refuses the token closes it at once
	public void open(Beachhead bh, EvalContext cx, SSLEngineConfigurator tls) throws Exception {
		this.bh = bh;
		this.cx = cx;
		HttpClient.Builder hcb = HttpClient.newBuilder();
		if (tls != null)
			hcb.sslContext(tls.getSslContext());
		try {
			// The handshake waits at most 15 seconds. When it fails, its cause is rethrown if it
			// is an Exception.
			ws = hcb.build().newWebSocketBuilder().header("X-RALLAVAN-TOKEN", token).header("X-RALLAVAN-SECRET", secret).buildAsync(uri, this).get(15, TimeUnit.SECONDS);
		} catch (ExecutionException ex) {
			throw ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex;
		}
		// Waits up to 500 ms for an early close, so that isOpen already reports false once a
		// refused token has closed the socket.
		closed.await(500, TimeUnit.MILLISECONDS);
	}

	public boolean isOpen() {
		return ws != null && closed.getCount() > 0;
	}

	@Override
	public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
		text.append(data);
		if (last) {
			String msg = text.toString();
			text.setLength(0);
			bh.dispatch(cx, msg, this);
		}
		// The JDK WebSocket delivers only as many messages as have been requested, so one more is
		// requested after each frame; the default onOpen requests the first.
		webSocket.request(1);
		return null;
	}

	@Override
	public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
		logger.info("connection to " + uri + " closed: " + statusCode + " " + reason);
		closed.countDown();
		return null;
	}

	@Override
	public void onError(WebSocket webSocket, Throwable error) {
		logger.info("connection to " + uri + " failed: " + error);
		closed.countDown();
	}

	@Override
	public synchronized void send(String json) {
		ws.sendText(json, true).join();
	}

	@Override
	public URI connectionName() {
		return uri;
	}

	@Override
	public void close(String reason) {
		if (isOpen())
			ws.sendClose(WebSocket.NORMAL_CLOSURE, reason).join();
		closed.countDown();
	}

	@Override
	public void setDessication(String token) {
	}

	@Override
	public String dessicated() {
		// The connection's token is returned, and setDessication ignores its argument.
		return token;
	}
}
