/*
 * An abstract TDAStorage base that declares no members of its own.
 */
package org.rallavan.tdastore.support;

import org.rallavan.tdastore.TDAStorage;

public abstract class CommonStorage implements TDAStorage {
}
