package org.rallavan.tdastore;

// options a storage takes when creating or touching an object
public interface StorageOptions {
}
