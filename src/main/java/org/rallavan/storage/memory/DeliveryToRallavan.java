/*
 * Forwards JSON heading into the test instance. Send logs the message and hands it to the instance
 * with the paired responder and token, so replies can be routed back through that responder. The
 * dessication, connection and close methods do nothing or return null.
 */
package org.rallavan.storage.memory;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.ziwsh.intf.WSResponder;
import org.zinutils.exceptions.NotImplementedException;

public final class DeliveryToRallavan implements WSResponder {
	public final Logger logger = LoggerFactory.getLogger("RallavanZiwsh");
	
	private final RallavanTestInstance zti;
	private final WSResponder fromResponder;
	private final String tok;

	public DeliveryToRallavan(RallavanTestInstance zti, WSResponder fromResponder, String tok) {
		this.zti = zti;
		this.fromResponder = fromResponder;
		this.tok = tok;
	}

	@Override
	public void setDessication(String token) {
		
	}

	@Override
	public String dessicated() {
		return null;
	}

	@Override
	public void send(String json) {
		// With no test instance there is nowhere to deliver the message, so send throws.
		if (zti == null)
			throw new NotImplementedException("need to handle delivery back to client");
		else {
			logger.info("Z <- " + json);
			zti.message(fromResponder, tok, json);
		}
	}

	@Override
	public URI connectionName() {
		return null;
	}

	@Override
	public void close(String reason) {
	}
}
