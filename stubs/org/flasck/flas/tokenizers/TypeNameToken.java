// Stand-in for the maker's FLAS compiler: a type name, maybe qualified by its package (org.example.Thing).
package org.flasck.flas.tokenizers;

import org.flasck.flas.blockForm.InputPosition;
import org.flasck.flas.errors.ErrorReporter;

public class TypeNameToken {
	public final InputPosition location;
	public final String text;

	public TypeNameToken(InputPosition location, String text) {
		this.location = location;
		this.text = text;
	}

	// dotted names, the last starting in upper case
	public static TypeNameToken qualified(ErrorReporter errors, Tokenizable toks) {
		InputPosition loc = toks.realinfo();
		int mark = toks.at();
		int last;
		while (true) {
			last = toks.at();
			if (!Character.isLetter(toks.nextChar())) {
				toks.reset(mark);
				return null;
			}
			while (Tokenizable.idChar(toks.nextChar()))
				toks.advance();
			if (toks.nextChar() != '.' || !Character.isLetter(toks.charAt(toks.at()+1)))
				break;
			toks.advance();
		}
		if (!Character.isUpperCase(toks.charAt(last))) {
			toks.reset(mark);
			return null;
		}
		return new TypeNameToken(loc, toks.fromMark(mark));
	}
}
