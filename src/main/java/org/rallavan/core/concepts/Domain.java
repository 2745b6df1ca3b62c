package org.rallavan.core.concepts;

// a domain is the top arena of its host
public interface Domain extends Arena {
}
