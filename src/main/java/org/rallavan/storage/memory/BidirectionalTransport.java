/*
 * Pairs a BTResponder and a DeliveryToRallavan under one token, each wired to the other so replies
 * cross back.
 */
package org.rallavan.storage.memory;

import org.zinutils.sync.LockingCounter;

public class BidirectionalTransport {
	public final DeliveryToRallavan toRallavan;
	public final BTResponder responder;

	public BidirectionalTransport(RallavanTestInstance zti, LockingCounter counter, String tok) {
		responder = new BTResponder(tok);
		toRallavan = new DeliveryToRallavan(zti, responder, tok);
		responder.setReplyTo(toRallavan);
	}
}
