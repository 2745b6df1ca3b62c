/*
 * Buffers JSON messages bound for a beachhead. Send logs each message, then dispatches it to the
 * attached Beachhead with the reply-to responder, or queues it if no beachhead is attached yet.
 * Attaching a beachhead replays the queue in send order. The construction token serves as both
 * name and dessication value, and it can be replaced.
 */
package org.rallavan.storage.memory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.ziwsh.intf.Beachhead;
import org.rallavan.ziwsh.intf.NamedJsonSender;
import org.rallavan.ziwsh.intf.WSResponder;
import org.zinutils.exceptions.NotImplementedException;

public class BTResponder implements WSResponder, NamedJsonSender {
	public final Logger jsonLogger = LoggerFactory.getLogger("RallavanZiwsh");
	public final Logger logger = LoggerFactory.getLogger("BTResponder");
	
	private Beachhead jb;
	private String tok;
	/**
	 * Holds messages sent before beachhead() is called, in the order they were sent.
	 */
	private final List<String> queue = new ArrayList<>();
	/**
	 * Passed to each dispatch as the responder for replies, so setReplyTo must be called before
	 * messages flow.
	 */
	private WSResponder replyTo;

	public BTResponder(String tok) {
		this.tok = tok;
	}
	
	public void setReplyTo(WSResponder toRallavan) {
		this.replyTo = toRallavan;
	}

	@Override
	public void setDessication(String token) {
		this.tok = token;
	}

	@Override
	public String dessicated() {
		return tok;
	}
	
	@Override
	public String name() {
		return tok;
	}
	
	@Override
	public void send(String json) {
		jsonLogger.info("Z -> " + json);
		if (jb != null) {
			jb.dispatch(null, json, replyTo);
		} else {
			logger.info("there is no configured client to send " + json + " ... queuing");
			queue.add(json);
		}
	}

	@Override
	public URI connectionName() {
		throw new NotImplementedException();
	}

	@Override
	public void close(String reason) {
		throw new NotImplementedException();
	}

	@Override
	public String toString() {
		return "BiTrans[" + tok + "]";
	}

	public void beachhead(Beachhead beachhead) {
		logger.info("attaching beachhead " + beachhead + " to " + this);
		this.jb = beachhead;
		for (String s : queue) {
			jb.dispatch(null, s, replyTo);
		}
	}
}
