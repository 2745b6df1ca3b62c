/*
 * Holds one parsed bind system-test step built by RallavanCommandParser: the instance name, the
 * type reference, the variable it introduces and a single id expression, all set once in the
 * constructor and read through accessors.
 */
package org.rallavan.compiler.parsing.impl;

import org.flasck.flas.commonBase.Expr;
import org.flasck.flas.commonBase.StringLiteral;
import org.flasck.flas.parsedForm.IntroduceVar;
import org.flasck.flas.parsedForm.TypeReference;
import org.flasck.flas.parsedForm.ut.UnitTestStep;

public class RallavanBindStep implements UnitTestStep {
	private final StringLiteral rallavanName;
	private final TypeReference tr;
	private final IntroduceVar var;
	/**
	 * The first expression parsed after the variable name on a bind line.
	 */
	private final Expr ziid;

	public RallavanBindStep(StringLiteral rallavanName, TypeReference tr, IntroduceVar var, Expr expr) {
		this.rallavanName = rallavanName;
		this.tr = tr;
		this.var = var;
		this.ziid = expr;
	}

	public String rallavanName() {
		return rallavanName.text;
	}

	public TypeReference typeRef() {
		return tr;
	}

	public IntroduceVar introducedVar() {
		return var;
	}

	public Expr ziid() {
		return ziid;
	}

	@Override
	public String toString() {
		return "bind[" + var + "]'";
	}
	
}
