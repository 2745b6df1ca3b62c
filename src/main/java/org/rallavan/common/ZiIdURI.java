package org.rallavan.common;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.rallavan.intf.ZiId;
import org.zinutils.exceptions.InvalidUsageException;

// scheme://domain/type/name... with the segments kept as given (already encoded)
public class ZiIdURI implements ZiId {
	private final String scheme;
	private final String domain;
	private final List<String> segments;

	public ZiIdURI(String scheme, String domain, String... segments) {
		this(scheme, domain, Arrays.asList(segments));
	}

	private ZiIdURI(String scheme, String domain, List<String> segments) {
		this.scheme = scheme;
		this.domain = domain;
		this.segments = segments;
	}

	public static ZiIdURI fromString(String s) {
		int idx = s.indexOf("://");
		// Rejects a string with no scheme, including one that starts with "://".
		if (idx <= 0)
			throw new InvalidUsageException("not an id: " + s);
		String[] parts = s.substring(idx+3).split("/");
		List<String> segs = new ArrayList<>(Arrays.asList(parts).subList(1, parts.length));
		return new ZiIdURI(s.substring(0, idx), parts[0], segs);
	}

	public ZiIdURI makeType(String type) {
		List<String> segs = new ArrayList<>(segments);
		// Replaces the first segment. On an id with no segments, this throws
		// IndexOutOfBoundsException.
		segs.set(0, type);
		return new ZiIdURI(scheme, domain, segs);
	}

	public ZiIdURI makeScheme(String s) {
		return new ZiIdURI(s, domain, segments);
	}

	public ZiIdURI append(String segment) {
		List<String> segs = new ArrayList<>(segments);
		segs.add(segment);
		return new ZiIdURI(scheme, domain, segs);
	}

	public ZiIdURI removeLast() {
		// Uses a view of this id's segment list rather than a copy. On an id with no segments,
		// this throws.
		return new ZiIdURI(scheme, domain, segments.subList(0, segments.size()-1));
	}

	public String lastSegment() {
		return segments.get(segments.size()-1);
	}

	public boolean schemeIs(String s) {
		return scheme.equals(s);
	}

	public URI uri() {
		return URI.create(toString());
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ZiIdURI && toString().equals(obj.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(scheme + "://" + domain);
		for (String s : segments)
			sb.append("/" + s);
		return sb.toString();
	}
}
