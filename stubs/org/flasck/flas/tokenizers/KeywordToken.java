// Stand-in for the maker's FLAS compiler: a keyword, a word of letters starting in lower case.
package org.flasck.flas.tokenizers;

import org.flasck.flas.blockForm.InputPosition;
import org.flasck.flas.errors.ErrorReporter;

public class KeywordToken {
	public final InputPosition location;
	public final String text;

	public KeywordToken(InputPosition location, String text) {
		this.location = location;
		this.text = text;
	}

	public static KeywordToken from(ErrorReporter errors, Tokenizable toks) {
		return from(toks);
	}

	public static KeywordToken from(Tokenizable toks) {
		InputPosition loc = toks.realinfo();
		int mark = toks.at();
		if (!Character.isLowerCase(toks.nextChar()))
			return null;
		while (Character.isLetter(toks.nextChar()))
			toks.advance();
		if (Tokenizable.idChar(toks.nextChar()) || toks.nextChar() == '.') {
			toks.reset(mark);
			return null;
		}
		return new KeywordToken(loc, toks.fromMark(mark));
	}

	@Override
	public String toString() {
		return text;
	}
}
