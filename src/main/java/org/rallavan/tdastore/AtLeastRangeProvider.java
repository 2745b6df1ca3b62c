package org.rallavan.tdastore;

// a provider that can be told that ids up to cnt are taken
public interface AtLeastRangeProvider {
	void atLeast(ZiidRangeConsumer consumer, String scheme, String type, int cnt);
}
