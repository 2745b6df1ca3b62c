// Stand-in for the maker's FLAS runtime Rallavan binding: a stored content object (only what this project calls).
package org.flasck.jvm.rallavan;

import java.io.InputStream;

public interface ContentObject {
	String key();
	String url();
	String writeUrl();
	long length();
	String asString();
	byte[] asByteArray();
	InputStream asStream();
	String contentType();
}
