// Stand-in for the maker's FLAS compiler: a quoted string, in " or ', the quote doubled to include it; gives its text.
package org.flasck.flas.tokenizers;

import org.flasck.flas.blockForm.InputPosition;
import org.flasck.flas.errors.ErrorReporter;

public class StringToken {
	public static String from(ErrorReporter errors, Tokenizable toks) {
		InputPosition loc = toks.realinfo();
		int mark = toks.at();
		char q = toks.nextChar();
		if (q != '"' && q != '\'')
			return null;
		toks.advance();
		StringBuilder sb = new StringBuilder();
		while (true) {
			char c = toks.nextChar();
			if (c == 0) {
				errors.message(loc, "unterminated string");
				toks.reset(mark);
				return null;
			}
			toks.advance();
			if (c == q) {
				if (toks.nextChar() != q)
					return sb.toString();
				toks.advance();
			}
			sb.append(c);
		}
	}
}
