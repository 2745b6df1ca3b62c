/*
 * Keeps an item and the item map unmade, so each instantiate call yields a new object from
 * instantiateSeparate, with checked exceptions from make wrapped by Item.
 */
package org.rallavan.server.di;

import java.util.Map;

import org.rallavan.servlet.tda.TDAConfiguration;
import org.rallavan.ziwsh.intf.WSProcessor;

/** A handler item kept unmade: each request or connection gets a fresh one */
public class DehydratedHandler<T> implements MakeAHandler<T> {
	private final Instantiatable entry;
	private final Map<String, Object> items;

	public DehydratedHandler(Instantiatable entry, Map<String, Object> items) {
		this.entry = entry;
		this.items = items;
	}

	/**
	 * Asks the item whether its objects will be WSProcessors, without making one.
	 */
	public boolean isWS() {
		return entry.willBeA(WSProcessor.class, items);
	}

	@SuppressWarnings("unchecked")
	@Override
	public T instantiate(TDAConfiguration config) throws Exception {
		// Nothing is kept between calls, so two requests never share a handler object.
		return (T) entry.instantiateSeparate(items);
	}

	@Override
	public String toString() {
		return "DehydratedHandler[" + entry.getName() + "]";
	}
}
