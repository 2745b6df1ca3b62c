/*
 * Pairs an identity with a persona, as returned when both are made together.
 */
package org.rallavan.core.concepts;

public interface IdentityAndPersona {
	Identity identity();
	Persona persona();
}
