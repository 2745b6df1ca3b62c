// Stand-in for the maker's FLAS compiler: reads a variable name, a lower case letter then letters, digits and _.
package org.flasck.flas.tokenizers;

import org.flasck.flas.blockForm.InputPosition;

public class VarNameToken {
	public static ValidIdentifierToken from(Tokenizable toks) {
		InputPosition loc = toks.realinfo();
		int mark = toks.at();
		if (!Character.isLowerCase(toks.nextChar()))
			return null;
		while (Tokenizable.idChar(toks.nextChar()))
			toks.advance();
		if (toks.nextChar() == '.') {
			toks.reset(mark);
			return null;
		}
		return new ValidIdentifierToken(loc, toks.fromMark(mark));
	}
}
