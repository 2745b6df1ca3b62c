// Stand-in for the maker's FLAS compiler: an identifier read from a line, with where it was.
package org.flasck.flas.tokenizers;

import org.flasck.flas.blockForm.InputPosition;

public class ValidIdentifierToken {
	public final InputPosition location;
	public final String text;

	public ValidIdentifierToken(InputPosition location, String text) {
		this.location = location;
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
