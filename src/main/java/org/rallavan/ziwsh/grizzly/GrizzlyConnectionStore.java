/*
 * Holds one entry per web socket connection, keyed by the connection token in a sorted map.
 * remember builds a JSON beachhead named "srv" around the responder and stores it with the secret
 * under the token. find later returns that entry, and its dispatch hands incoming text to the
 * beachhead together with the same responder.
 */
package org.rallavan.ziwsh.grizzly;

import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.ziwsh.intf.Beachhead;
import org.rallavan.ziwsh.intf.EntryId;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.Param;
import org.rallavan.ziwsh.intf.WSResponder;
import org.rallavan.ziwsh.intf.WebSocketFinder;
import org.rallavan.ziwsh.intf.ZiwshBroker;
import org.rallavan.ziwsh.jvm.JsonBeachhead;

public class GrizzlyConnectionStore implements WebSocketFinder {
	public class GrizzlyEntry implements WebSocketFinder.Entry {
		private final String secret;
		private final Beachhead srvBeach;
		private final WSResponder responder;

		public GrizzlyEntry(String secret, WSResponder responder, Beachhead srvBeach) {
			this.secret = secret;
			this.responder = responder;
			this.srvBeach = srvBeach;
		}

		@Override
		public Beachhead beachhead() {
			return srvBeach;
		}

		@Override
		public WSResponder responder() {
			return responder;
		}

		@Override
		public boolean secretIs(String secret) {
			// Exact, case-sensitive match against the secret given to remember.
			return this.secret.equals(secret);
		}

		@Override
		public void dispatch(EvalContext cx, String text) {
			srvBeach.dispatch(cx, text, responder);
		}
	}

	private static final Logger logger = LoggerFactory.getLogger("Grizzly");
	/**
	 * TreeMap keys use natural String order, so a null token throws NullPointerException on put or
	 * get.
	 */
	private final Map<String, GrizzlyEntry> handlers = new TreeMap<>();
	private final ZiwshBroker zb;
	private final ClassLoader loader;

	public GrizzlyConnectionStore(@Param("broker") ZiwshBroker zb, @Param("classloader") ClassLoader classLoader) {
		this.zb = zb;
		this.loader = classLoader;
	}

	@Override
	public void remember(EvalContext cx, String tok, EntryId mytok, String secret, WSResponder responder) {
		Beachhead srvBeach = new JsonBeachhead(this, zb.creator(), "srv", responder, zb, null, loader);
		logger.info("Remembering web socket connection: " + tok + " with " + responder);
		// A second remember with the same token replaces the earlier entry.
		handlers.put(tok, new GrizzlyEntry(secret, responder, srvBeach));
	}

	@Override
	public Entry find(String tok, EntryId _tok) {
		logger.info("Trying to find web socket for " + tok);
		// Returns null when no entry was remembered for tok.
		return handlers.get(tok);
	}
}
