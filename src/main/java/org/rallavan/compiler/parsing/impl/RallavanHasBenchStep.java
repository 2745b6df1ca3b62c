/*
 * Holds a parsed hasbench step: the rallavan instance name plus the arena id and bench name
 * strings, each with its own source position.
 */
package org.rallavan.compiler.parsing.impl;

import org.flasck.flas.commonBase.StringLiteral;
import org.flasck.flas.parsedForm.ut.UnitTestStep;

public class RallavanHasBenchStep implements UnitTestStep {
	public final StringLiteral name;
	public final StringLiteral arenaId;
	public final StringLiteral bench;

	public RallavanHasBenchStep(StringLiteral name, StringLiteral arenaId, StringLiteral bench) {
		this.name = name;
		this.arenaId = arenaId;
		this.bench = bench;
	}

}
