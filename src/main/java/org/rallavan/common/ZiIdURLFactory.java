/*
 * Creates ids as ZiIdURI values. Numbered ids come from one sequence per scheme and type, whose
 * ranges are fetched from the range provider and waited for synchronously. taken raises a
 * sequence's floor, so later numbers skip ids already in use. With an AtLeastRangeProvider, taken
 * also fetches a new range starting from that id.
 */
package org.rallavan.common;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.tdastore.AtLeastRangeProvider;
import org.rallavan.tdastore.ZiidRangeProvider;
import org.rallavan.ziwsh.intf.Param;
import org.zinutils.exceptions.WrappedException;

public class ZiIdURLFactory implements ZiIdFactory {
	private class Sequence {
		/**
		 * next and end bound the range now held, and next greater than end means no range is held.
		 * floor is the highest number passed to taken.
		 */
		long next = 1, end = 0, floor = 0;
	}
	private final ZiidRangeProvider provider;
	private final Map<String, Sequence> sequences = new HashMap<>();

	public ZiIdURLFactory(@Param("rangeProvider") ZiidRangeProvider provider) {
		this.provider = provider;
	}

	@Override
	public ZiId unique(String scheme, String domain, String type) {
		return new ZiIdURI(scheme, domain, type);
	}

	@Override
	public ZiId simple(String scheme, String domain, String type, String name) {
		return new ZiIdURI(scheme, domain, type, name);
	}

	@Override
	public ZiId nextInSequence(String scheme, String domain, String type) {
		Sequence seq = sequence(scheme, type);
		synchronized (seq) {
			// Loops until next lies inside the range and above floor. With range 1..100 and floor
			// 40, next jumps to 41. Once next passes end, a new range is fetched.
			while (seq.next > seq.end || seq.next <= seq.floor) {
				if (seq.next > seq.end)
					fill(seq, scheme, type, -1);
				else
					seq.next = seq.floor + 1;
			}
			return new ZiIdURI(scheme, domain, type, Long.toString(seq.next++));
		}
	}

	// an id already in use (e.g. loaded from a zip): later ids in its sequence come after it
	public void taken(String id) {
		int idx = id.indexOf("://");
		if (idx <= 0)
			return;
		String[] parts = id.substring(idx+3).split("/");
		if (parts.length != 3 || !parts[2].matches("[0-9]+"))
			return;
		String scheme = id.substring(0, idx);
		long n = Long.parseLong(parts[2]);
		Sequence seq = sequence(scheme, parts[1]);
		synchronized (seq) {
			if (n <= seq.floor)
				return;
			seq.floor = n;
			if (provider instanceof AtLeastRangeProvider)
				fill(seq, scheme, parts[1], (int) n);
		}
	}

	private Sequence sequence(String scheme, String type) {
		synchronized (sequences) {
			// The key leaves out the domain, so all domains share one counter for each scheme and
			// type.
			return sequences.computeIfAbsent(scheme + "/" + type, k -> new Sequence());
		}
	}

	private void fill(Sequence seq, String scheme, String type, int atLeast) {
		CompletableFuture<long[]> f = new CompletableFuture<>();
		if (atLeast >= 0)
			((AtLeastRangeProvider)provider).atLeast((src, from, to) -> f.complete(new long[] { from, to }), scheme, type, atLeast);
		else
			provider.provideRange((src, from, to) -> f.complete(new long[] { from, to }), scheme, type);
		try {
			long[] r = f.get();
			seq.next = r[0];
			seq.end = r[1];
		} catch (Exception ex) {
			throw WrappedException.wrap(ex);
		}
	}
}
