// Stand-in for the maker's FLAS compiler: a parser for the lines at one depth; a line's result parses the lines nested under it
// (null: the line is not this parser's).
package org.flasck.flas.parser;

import org.flasck.flas.blockForm.InputPosition;
import org.flasck.flas.tokenizers.Tokenizable;

public interface TDAParsing {
	TDAParsing tryParsing(Tokenizable toks);
	void scopeComplete(InputPosition location);
}
