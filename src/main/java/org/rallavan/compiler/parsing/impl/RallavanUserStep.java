package org.rallavan.compiler.parsing.impl;

import org.flasck.flas.commonBase.StringLiteral;
import org.flasck.flas.parsedForm.ut.UnitTestStep;

public class RallavanUserStep implements UnitTestStep {
	public final StringLiteral name;
	public final StringLiteral user;

	public RallavanUserStep(StringLiteral name, StringLiteral user) {
		this.name = name;
		this.user = user;
	}
	
}
