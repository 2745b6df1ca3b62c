/*
 * Holds a parsed dump step, which carries nothing but the rallavan instance name it applies to.
 */
package org.rallavan.compiler.parsing.impl;

import org.flasck.flas.commonBase.StringLiteral;
import org.flasck.flas.parsedForm.ut.UnitTestStep;

public class RallavanDumpStep implements UnitTestStep {
	public final StringLiteral name;

	public RallavanDumpStep(StringLiteral name) {
		this.name = name;
	}

}
