/*
 * Holds one link's table, hash and range keys with its flattened JSON, and tests the link against
 * a hash alone or against a hash and range.
 */
package org.rallavan.storage.memory;

public class LinkThing {
	private final String table;
	private final String hash;
	private final String range;
	public final String json;

	public LinkThing(String table, String hash, String range, String json) {
		this.table = table;
		this.hash = hash;
		this.range = range;
		this.json = json;
	}

	public boolean hash(String hash) {
		// The comparison is exact and case-sensitive, and a null argument gives false.
		return this.hash.equals(hash);
	}

	public boolean matches(String hash, String range) {
		return this.hash.equals(hash) && this.range.equals(range);
	}

	@Override
	public String toString() {
		return "Link[" + table + " " + hash + " " + range + "]";
	}
}
