// Stand-in for the maker's FLAS compiler: a string literal with where it was.
package org.flasck.flas.commonBase;

import org.flasck.flas.blockForm.InputPosition;

public class StringLiteral implements Expr {
	public final InputPosition location;
	public final String text;

	public StringLiteral(InputPosition location, String text) {
		this.location = location;
		this.text = text;
	}

	@Override
	public String toString() {
		return '"' + text + '"';
	}
}
