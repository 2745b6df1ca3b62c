package org.rallavan.tdastore.lowlevel;

// a record as the storage holds it, with the version an update must match
public interface ExistingRecord {
	long getVersion();
}
