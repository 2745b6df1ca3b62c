// Stand-in for the maker's FLAS compiler: where a piece of source text is (file, line, column).
package org.flasck.flas.blockForm;

public class InputPosition {
	public final String file;
	public final int lineNo;
	public final int off;

	public InputPosition(String file, int lineNo, int off) {
		this.file = file;
		this.lineNo = lineNo;
		this.off = off;
	}

	@Override
	public String toString() {
		return file + ":" + lineNo + ":" + (off+1);
	}
}
