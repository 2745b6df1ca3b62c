/*
 * Asks for a range of ids for a scheme and type, handed to the consumer.
 */
package org.rallavan.tdastore;

public interface ZiidRangeProvider {
	void provideRange(ZiidRangeConsumer consumer, String scheme, String type);
}
