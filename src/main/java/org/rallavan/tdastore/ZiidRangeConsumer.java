package org.rallavan.tdastore;

public interface ZiidRangeConsumer {
	// the ids from..to (inclusive) are this consumer's to hand out
	void range(String source, long from, long to);
}
