/*
 * Recognises system-test step lines that begin with the rallavan keyword and a quoted instance
 * name. It returns a RallavanCommandParser bound to that name, the stage, the namer and the
 * top-level consumer, which parses the lines nested under this one. Lines that start with any
 * other keyword are pushed back and refused, so other parsers can try them.
 */
package org.rallavan.compiler.parsing.impl;

import org.flasck.flas.blockForm.InputPosition;
import org.flasck.flas.commonBase.StringLiteral;
import org.flasck.flas.errors.ErrorReporter;
import org.flasck.flas.parsedForm.st.SystemTestStage;
import org.flasck.flas.parser.IgnoreNestedParser;
import org.flasck.flas.parser.TDAParsing;
import org.flasck.flas.parser.TopLevelDefinitionConsumer;
import org.flasck.flas.parser.ut.TestStepNamer;
import org.flasck.flas.tokenizers.KeywordToken;
import org.flasck.flas.tokenizers.StringToken;
import org.flasck.flas.tokenizers.Tokenizable;

public class STRallavanCommandParsing implements TDAParsing {
	private final ErrorReporter errors;
	private final TestStepNamer namer;
	private final SystemTestStage stg;
	private final TopLevelDefinitionConsumer topLevel;

	public STRallavanCommandParsing(ErrorReporter errors, TestStepNamer namer, SystemTestStage stg, TopLevelDefinitionConsumer topLevel) {
		this.errors = errors;
		this.namer = namer;
		this.stg = stg;
		this.topLevel = topLevel;
	}

	@Override
	public TDAParsing tryParsing(Tokenizable toks) {
		// The position is saved so that a keyword other than rallavan can be pushed back before
		// null is returned.
		int mark = toks.at();
		KeywordToken kw = KeywordToken.from(toks);
		if (kw == null)
			return null;
		if (kw.text.equals("rallavan")) {
			InputPosition loc = toks.realinfo();
			String name = StringToken.from(errors, toks);
			if (name == null) {
				errors.message(toks, "instance name expected");
				return new IgnoreNestedParser();
			}
			// The instance name keeps the position captured before it was read, so later steps can
			// point at it.
			return new RallavanCommandParser(errors, namer, stg, new StringLiteral(loc, name), topLevel);
		}
		toks.reset(mark);
		return null;
	}

	@Override
	public void scopeComplete(InputPosition location) {
	}
}
