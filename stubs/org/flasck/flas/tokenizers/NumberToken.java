// Stand-in for the maker's FLAS compiler: a number, digits with an optional sign and fraction.
package org.flasck.flas.tokenizers;

import org.flasck.flas.blockForm.InputPosition;
import org.flasck.flas.errors.ErrorReporter;

public class NumberToken {
	public final InputPosition location;
	public final String text;

	public NumberToken(InputPosition location, String text) {
		this.location = location;
		this.text = text;
	}

	public static NumberToken from(ErrorReporter errors, Tokenizable toks) {
		InputPosition loc = toks.realinfo();
		int mark = toks.at();
		if (toks.nextChar() == '-')
			toks.advance();
		boolean ok = digits(toks);
		if (ok && toks.nextChar() == '.') {
			toks.advance();
			ok = digits(toks);
		}
		if (!ok || Tokenizable.idChar(toks.nextChar())) {
			toks.reset(mark);
			return null;
		}
		return new NumberToken(loc, toks.fromMark(mark));
	}

	private static boolean digits(Tokenizable toks) {
		int from = toks.at();
		while (Character.isDigit(toks.nextChar()))
			toks.advance();
		return toks.at() > from;
	}
}
