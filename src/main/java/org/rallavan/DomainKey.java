package org.rallavan;

import org.rallavan.interfaces.Secondary;

// the keyset of a domain, keyed by the type of the entity: seckey://<domain>/domain/org.rallavan.DomainKey/<type>
public class DomainKey implements Secondary {
}
