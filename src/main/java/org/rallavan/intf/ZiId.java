package org.rallavan.intf;

// an id of a stored thing: a URI scheme://domain/type/name...
public interface ZiId {
}
