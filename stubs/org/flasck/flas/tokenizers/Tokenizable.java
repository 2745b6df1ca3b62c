// Stand-in for the maker's FLAS compiler: a logical line being read token by token, with a position that can be marked and reset.
package org.flasck.flas.tokenizers;

import org.flasck.flas.blockForm.ContinuedLine;
import org.flasck.flas.blockForm.InputPosition;
import org.flasck.flas.errors.ErrorReporter;

public class Tokenizable {
	private final ContinuedLine line;
	private final String text;
	private int pos;

	public Tokenizable(ContinuedLine line) {
		this.line = line;
		this.text = line.text();
	}

	public int at() {
		return pos;
	}

	public void reset(int mark) {
		pos = mark;
	}

	private void skipWS() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}

	public boolean hasMoreContent() {
		skipWS();
		return pos < text.length();
	}

	public boolean hasMoreContent(ErrorReporter errors) {
		return hasMoreContent();
	}

	// the character at the position, 0 at the end
	public char nextChar() {
		return charAt(pos);
	}

	char charAt(int i) {
		return i < text.length() ? text.charAt(i) : 0;
	}

	public void advance() {
		pos++;
	}

	String fromMark(int mark) {
		return text.substring(mark, pos);
	}

	// where the next token starts
	public InputPosition realinfo() {
		skipWS();
		return line.locationAt(pos);
	}

	static boolean idChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_';
	}

	@Override
	public String toString() {
		return text;
	}
}
