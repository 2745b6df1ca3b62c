package org.rallavan.compiler.parsing.impl;

import org.flasck.flas.blockForm.InputPosition;
import org.flasck.flas.errors.ErrorReporter;
import org.flasck.flas.parser.TDAParsing;
import org.flasck.flas.parser.TopLevelDefinitionConsumer;
import org.flasck.flas.parser.TopLevelNamer;
import org.flasck.flas.tokenizers.Tokenizable;

// Rallavan defines no top-level keyword: every line is left to the compiler's other parsers
public class RallavanKeywordParsing implements TDAParsing {

	public RallavanKeywordParsing(ErrorReporter errors, TopLevelNamer namer, TopLevelDefinitionConsumer consumer) {
	}

	@Override
	public TDAParsing tryParsing(Tokenizable toks) {
		return null;
	}

	@Override
	public void scopeComplete(InputPosition location) {
	}
}
