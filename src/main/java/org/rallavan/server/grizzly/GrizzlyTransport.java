/*
 * Wraps one Grizzly WebSocket with facts copied from its upgrade request: decoded path, query,
 * local port, headers and host. received, closed and failed pass each event to a copy of the
 * processor list taken at that moment; send goes straight to the socket. Each connection is named
 * by its host and a random UUID.
 */
package org.rallavan.server.grizzly;

import java.io.CharConversionException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.glassfish.grizzly.http.HttpRequestPacket;
import org.glassfish.grizzly.http.util.MimeHeaders;
import org.glassfish.grizzly.websockets.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.server.tda.Transport;
import org.rallavan.server.tda.WSReceiver;
import org.rallavan.ziwsh.intf.WSProcessor;
import org.rallavan.ziwsh.intf.WSResponder;
import org.zinutils.exceptions.WrappedException;

/** One WebSocket connection: it answers as a WSResponder and hands what arrives to its receivers */
public class GrizzlyTransport implements Transport, WSResponder {
	private static final Logger logger = LoggerFactory.getLogger("GrizzlyWS");
	private final WebSocket socket;
	private final List<WSProcessor> receivers = new ArrayList<>();
	final String path;
	final String query;
	final String host;
	final int localPort;
	/**
	 * Case-insensitive keys put "host" and "Host" in one list of values.
	 */
	final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final URI name;
	private String dessication;

	// made as the socket is, while its request is there to read
	public GrizzlyTransport(WebSocket socket, HttpRequestPacket request) {
		this.socket = socket;
		try {
			path = request.getRequestURIRef().getDecodedURI();
		} catch (CharConversionException ex) {
			// The checked CharConversionException from decoding is rethrown unchecked, so a badly
			// encoded path fails the constructor.
			throw WrappedException.wrap(ex);
		}
		query = request.getQueryString();
		localPort = request.getLocalPort();
		MimeHeaders mh = request.getHeaders();
		for (int i=0;i<mh.size();i++)
			headers.computeIfAbsent(mh.getName(i).toString(), k -> new ArrayList<>()).add(mh.getValue(i).toString());
		String hh = request.getHeader("Host");
		// Without a Host header the host becomes, for local port 8080, "localhost:8080".
		host = hh != null ? hh : "localhost:" + localPort;
		name = URI.create("wsconn://" + host + "/" + UUID.randomUUID());
	}

	@Override
	public void addReceiver(WSReceiver receiver) {
		deliverTo(receiver);
	}

	// a processor that is no WSReceiver is given what arrives without the NewConnectionHandler
	synchronized void deliverTo(WSProcessor p) {
		receivers.add(p);
	}

	/**
	 * Delivery iterates a copy made under the lock, so processors are called without it and one
	 * added meanwhile causes no ConcurrentModificationException.
	 */
	private synchronized List<WSProcessor> receivers() {
		return new ArrayList<>(receivers);
	}

	void received(String text) {
		for (WSProcessor r : receivers())
			r.onText(this, text);
	}

	void closed() {
		for (WSProcessor r : receivers())
			r.close(this);
	}

	/**
	 * Only WSReceivers are told of failures; a plain WSProcessor has no error method.
	 */
	void failed() {
		for (WSProcessor r : receivers())
			if (r instanceof WSReceiver)
				((WSReceiver) r).error();
	}

	@Override
	public void send(String json) {
		socket.send(json);
	}

	@Override
	public void setDessication(String token) {
		this.dessication = token;
	}

	@Override
	public String dessicated() {
		return dessication;
	}

	@Override
	public URI connectionName() {
		return name;
	}

	// the reason of a close frame may be no more than 123 bytes
	@Override
	public void close(String reason) {
		logger.info("closing " + name + ": " + reason);
		if (reason == null)
			reason = "";
		if (reason.length() > 100)
			reason = reason.substring(0, 100);
		// After the 100-character cut, multi-byte characters can still exceed the limit: 100
		// three-byte characters make 300 bytes and are cut to 41, which is 123.
		while (reason.getBytes(StandardCharsets.UTF_8).length > 123)
			reason = reason.substring(0, reason.length() - 1);
		// 1008 is the WebSocket close code for a policy violation.
		socket.close(1008, reason);
	}

	@Override
	public String toString() {
		return "GrizzlyTransport[" + name + "]";
	}
}
