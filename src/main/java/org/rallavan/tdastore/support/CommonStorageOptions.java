/*
 * A StorageOptions implementation that declares no members of its own.
 */
package org.rallavan.tdastore.support;

import org.rallavan.tdastore.StorageOptions;

public class CommonStorageOptions implements StorageOptions {
}
