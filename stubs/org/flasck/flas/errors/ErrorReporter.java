// Stand-in for the maker's FLAS compiler: where parsers and compiler modules report errors.
package org.flasck.flas.errors;

import org.flasck.flas.blockForm.InputPosition;
import org.flasck.flas.tokenizers.Tokenizable;

public interface ErrorReporter {
	void message(InputPosition pos, String msg);
	void message(Tokenizable line, String msg);
}
