// Stand-in for the maker's org.zinutils utils: an entry of a jar or zip file, read whole (only what this project calls).
package org.zinutils.utils;

public class ZUJarEntry {
	private final String name;
	private final byte[] bytes;

	ZUJarEntry(String name, byte[] bytes) {
		this.name = name;
		this.bytes = bytes;
	}

	public String getName() {
		return name;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
