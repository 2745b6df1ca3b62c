package org.rallavan.core.concepts;

// an identity as it appears on a bench, with the persona it has there
public interface PersonaReference {
}
