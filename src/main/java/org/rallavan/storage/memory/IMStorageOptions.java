/*
 * Storage options returned by IMStorage.storageOptions; adds nothing to CommonStorageOptions.
 */
package org.rallavan.storage.memory;

import org.rallavan.tdastore.StorageOptions;
import org.rallavan.tdastore.support.CommonStorageOptions;

public class IMStorageOptions extends CommonStorageOptions implements StorageOptions {

}
