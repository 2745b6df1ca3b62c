/*
 * Holds a parsed hasentitylink step: the rallavan instance name plus a bench id and an entity id,
 * both string literals that keep their source positions.
 */
package org.rallavan.compiler.parsing.impl;

import org.flasck.flas.commonBase.StringLiteral;
import org.flasck.flas.parsedForm.ut.UnitTestStep;

public class RallavanHasEntityLinkStep implements UnitTestStep {
	public final StringLiteral name;
	public final StringLiteral benchId;
	public final StringLiteral entityId;

	public RallavanHasEntityLinkStep(StringLiteral name, StringLiteral benchId, StringLiteral entityId) {
		this.name = name;
		this.benchId = benchId;
		this.entityId = entityId;
	}

}
