/*
 * Issues ids in blocks of 1000 per scheme and type, remembering the last id handed out for each
 * pair so the next block follows on.
 */
package org.rallavan.storage.memory;

import org.rallavan.tdastore.AtLeastRangeProvider;
import org.rallavan.tdastore.ZiidRangeConsumer;
import org.rallavan.tdastore.ZiidRangeProvider;
import org.zinutils.collections.MapMap;

public class MemoryZiidProvider implements ZiidRangeProvider, AtLeastRangeProvider {
	private final int rangeSize = 1000;
	
	private final MapMap<String, String, Integer> ranges = new MapMap<>();

	@Override
	public synchronized void provideRange(ZiidRangeConsumer consumer, String scheme, String type) {
		int issued;
		if (!ranges.contains(scheme, type)) {
			issued = 0;
			ranges.add(scheme, type, 0);
		} else {
			issued = ranges.get(scheme, type);
			ranges.remove(scheme, type);
		}
		int next = issued + rangeSize;
		ranges.add(scheme, type, next);
		// Each range runs from one past the previous end, so the first call for a pair gives 1 to
		// 1000 and the next gives 1001 to 2000.
		consumer.range("memory", issued+1, next);
	}

	@Override
	public synchronized void atLeast(ZiidRangeConsumer consumer, String scheme, String type, int cnt) {
		if (ranges.contains(scheme, type))
			ranges.remove(scheme, type);
		// Rounds past cnt to the next multiple of 1000: cnt 2500 gives start 3000 and range 3001
		// to 4000, while cnt 3000 gives 4001 to 5000.
		int start = ((cnt/rangeSize)+1) * rangeSize;
		// last id handed out by this range
		int end = start + rangeSize;
		ranges.add(scheme, type, end);
		consumer.range("memory", start+1, start+rangeSize);
	}
}
