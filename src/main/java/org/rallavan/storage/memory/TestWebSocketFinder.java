/*
 * Records one entry per web socket token for tests. remember builds a JsonBeachhead for the token,
 * registers it with the broker as the client beachhead, and keeps it together with its responder.
 * find returns that entry, so text can be dispatched through the beachhead to the responder.
 */
package org.rallavan.storage.memory;

import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.ziwsh.intf.Beachhead;
import org.rallavan.ziwsh.intf.EntryId;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.WSResponder;
import org.rallavan.ziwsh.intf.WebSocketFinder;
import org.rallavan.ziwsh.intf.ZiwshBroker;
import org.rallavan.ziwsh.jvm.JsonBeachhead;

public class TestWebSocketFinder implements WebSocketFinder {
	private static final Logger logger = LoggerFactory.getLogger("RallavanTI");
	/**
	 * Pairs a token's responder with its server beachhead; dispatch hands the text and this
	 * responder to the beachhead.
	 */
	public class ResponderEntry implements Entry {
		private final WSResponder responder;
		private final JsonBeachhead srvBeach;
		private final String tok;
		
		public ResponderEntry(String tok, WSResponder responder, JsonBeachhead srvBeach) {
			this.responder = responder;
			this.tok = tok;
			this.srvBeach = srvBeach;
		}
		
		@Override
		public WSResponder responder() {
			return responder;
		}

		@Override
		public void dispatch(EvalContext cx, String text) {
			srvBeach.dispatch(cx, text, responder);
		}

		@Override
		public Beachhead beachhead() {
			return srvBeach;
		}
		
		public String toString() {
			return "Responder[" + tok + "]";
		}
	}

	private final Map<String, ResponderEntry> wss = new TreeMap<>();
	private final ZiwshBroker ziwshBroker;
	private final ClassLoader classLoader;
	
	public TestWebSocketFinder(ZiwshBroker ziwshBroker, ClassLoader classLoader) {
		logger.info("Creating new TestWebSocketFinder");
		this.ziwshBroker = ziwshBroker;
		this.classLoader = classLoader;
	}

	@Override
	public void remember(EvalContext cx, String tok, EntryId mytok, String secret, WSResponder responder) {
		JsonBeachhead srvBeach = new JsonBeachhead(this, ziwshBroker.creator(), tok, responder, ziwshBroker, null, classLoader);
		ziwshBroker.clientBeachhead(tok, srvBeach);
		wss.put(tok, new ResponderEntry(tok, responder, srvBeach));
		logger.info("remembered " + tok + " in " + wss + " in " + this);
	}

	@Override
	public Entry find(String tok, EntryId _tok) {
		ResponderEntry ret = wss.get(tok);
		if (ret == null)
			logger.error("There is no responder entry for " + tok +" in " + wss + " in " + this);
		return ret;
	}
}
