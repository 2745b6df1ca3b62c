/*
 * Plugs rallavan syntax into the compiler's parser as a module by returning a parser object for
 * each context it supports. Top-level intro lines go to RallavanKeywordParsing and system-test
 * step lines go to STRallavanCommandParsing. No parser is supplied for whole system-test blocks.
 */
package org.rallavan.compiler.parsing.impl;

import org.flasck.flas.compiler.modules.ParserModule;
import org.flasck.flas.errors.ErrorReporter;
import org.flasck.flas.parsedForm.st.SystemTestStage;
import org.flasck.flas.parser.TDAParsing;
import org.flasck.flas.parser.TopLevelDefinitionConsumer;
import org.flasck.flas.parser.TopLevelNamer;
import org.flasck.flas.parser.st.SystemTestDefinitionConsumer;
import org.flasck.flas.parser.st.SystemTestNamer;
import org.flasck.flas.parser.ut.TestStepNamer;

public class RallavanParsing implements ParserModule {

	@Override
	public TDAParsing introParser(ErrorReporter errors, TopLevelNamer namer, TopLevelDefinitionConsumer consumer) {
		return new RallavanKeywordParsing(errors, namer, consumer);
	}

	@Override
	public TDAParsing systemTestParser(ErrorReporter errors, SystemTestNamer namer, SystemTestDefinitionConsumer stdc, TopLevelDefinitionConsumer tldc) {
		// Null here means this module offers no parser for system-test definitions.
		return null;
	}

	@Override
	public TDAParsing systemTestStepParser(ErrorReporter errors, TestStepNamer namer, SystemTestStage stg, TopLevelDefinitionConsumer topLevel) {
		return new STRallavanCommandParsing(errors, namer, stg, topLevel);
	}

}
