// Stand-in for the maker's FLAS compiler: takes in what the parsers define, here the variables test steps introduce.
package org.flasck.flas.parser;

import org.flasck.flas.errors.ErrorReporter;
import org.flasck.flas.parsedForm.IntroduceVar;

public interface TopLevelDefinitionConsumer {
	void newIntroduction(ErrorReporter errors, IntroduceVar var);
}
