// Stand-in for the maker's FLAS compiler: one logical line, its first physical line joined with its continuation lines.
package org.flasck.flas.blockForm;

import java.util.ArrayList;
import java.util.List;

public class ContinuedLine {
	private final StringBuilder text = new StringBuilder();
	private final List<Integer> starts = new ArrayList<>();
	private final List<InputPosition> positions = new ArrayList<>();

	public void append(InputPosition pos, String content) {
		if (text.length() > 0)
			text.append(' ');
		starts.add(text.length());
		positions.add(pos);
		text.append(content);
	}

	public String text() {
		return text.toString();
	}

	// the file position of a character of text()
	public InputPosition locationAt(int idx) {
		int k = starts.size()-1;
		while (k > 0 && starts.get(k) > idx)
			k--;
		InputPosition p = positions.get(k);
		return new InputPosition(p.file, p.lineNo, p.off + idx - starts.get(k));
	}

	@Override
	public String toString() {
		return text.toString();
	}
}
