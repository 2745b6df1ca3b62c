// Stand-in for the maker's FLAS compiler's blocker: lines starting in column 0 are commentary; a code line's depth is its
// count of leading tabs; a line whose tabs are followed by spaces continues the line before.
package org.flasck.flas.blocker;

import org.flasck.flas.blockForm.ContinuedLine;
import org.flasck.flas.blockForm.InputPosition;
import org.flasck.flas.errors.ErrorReporter;

public class Blocker {
	private final ErrorReporter errors;
	private final BlockConsumer consumer;
	private String file;
	private int depth;
	private ContinuedLine pending;

	public Blocker(ErrorReporter errors, BlockConsumer consumer) {
		this.errors = errors;
		this.consumer = consumer;
	}

	public void present(String file, int lineNo, String text) {
		if (!file.equals(this.file)) {
			sendLine();
			this.file = file;
			consumer.newFile();
		}
		int tabs = 0;
		while (tabs < text.length() && text.charAt(tabs) == '\t')
			tabs++;
		int ind = tabs;
		while (ind < text.length() && Character.isWhitespace(text.charAt(ind)))
			ind++;
		if (ind == text.length())
			return;
		InputPosition pos = new InputPosition(file, lineNo, ind);
		if (ind == 0) {
			sendLine();
			consumer.comment(pos, text);
		} else if (ind > tabs) {
			if (pending == null || tabs < depth)
				errors.message(pos, "invalid continuation line");
			else
				pending.append(pos, text.substring(ind));
		} else {
			sendLine();
			depth = tabs;
			pending = new ContinuedLine();
			pending.append(pos, text.substring(ind));
		}
	}

	public void flush() {
		sendLine();
		consumer.flush();
	}

	private void sendLine() {
		if (pending != null)
			consumer.line(depth, pending);
		pending = null;
	}
}
