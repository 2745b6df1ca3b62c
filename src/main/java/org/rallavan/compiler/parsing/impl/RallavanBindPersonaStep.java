/*
 * Holds one parsed bindpersona system-test step: the instance name, the type to bind, the variable
 * it introduces, and three expressions that RallavanCommandParser supplies in the order arena,
 * bench and identity. The name, type and variable are read through accessors, while the three
 * expressions are public final fields.
 */
package org.rallavan.compiler.parsing.impl;

import org.flasck.flas.commonBase.Expr;
import org.flasck.flas.commonBase.StringLiteral;
import org.flasck.flas.parsedForm.IntroduceVar;
import org.flasck.flas.parsedForm.TypeReference;
import org.flasck.flas.parsedForm.ut.UnitTestStep;

public class RallavanBindPersonaStep implements UnitTestStep {
	private final StringLiteral rallavanName;
	private final TypeReference tr;
	private final IntroduceVar var;
	public final Expr arena;
	public final Expr bench;
	public final Expr identity;

	public RallavanBindPersonaStep(StringLiteral rallavanName, TypeReference tr, IntroduceVar var, Expr arena, Expr bench, Expr identity) {
		this.rallavanName = rallavanName;
		this.tr = tr;
		this.var = var;
		this.arena = arena;
		this.bench = bench;
		this.identity = identity;
	}

	/**
	 * Returns only the text of the instance name and drops its source position.
	 */
	public String rallavanName() {
		return rallavanName.text;
	}

	public TypeReference typeRef() {
		return tr;
	}

	public IntroduceVar introducedVar() {
		return var;
	}

	@Override
	public String toString() {
		return "bindPersona[" + var + "]'";
	}
	
}
