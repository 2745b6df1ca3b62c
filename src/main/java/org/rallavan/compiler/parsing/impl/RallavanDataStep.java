/*
 * Holds a parsed datastore step: the rallavan instance name and the data directory string, each
 * keeping its source position.
 */
package org.rallavan.compiler.parsing.impl;

import org.flasck.flas.commonBase.StringLiteral;
import org.flasck.flas.parsedForm.ut.UnitTestStep;

public class RallavanDataStep implements UnitTestStep {
	public final StringLiteral name;
	public final StringLiteral dir;

	public RallavanDataStep(StringLiteral name, StringLiteral dir) {
		this.name = name;
		this.dir = dir;
	}
	
}
