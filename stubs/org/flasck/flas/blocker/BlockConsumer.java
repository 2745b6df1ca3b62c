// Stand-in for the maker's FLAS compiler: receives the logical lines a Blocker makes of a file.
package org.flasck.flas.blocker;

import org.flasck.flas.blockForm.ContinuedLine;
import org.flasck.flas.blockForm.InputPosition;

public interface BlockConsumer {
	void newFile();
	void line(int depth, ContinuedLine currline);
	void comment(InputPosition pos, String text);
	void flush();
}
