package org.rallavan;

import org.flasck.jvm.FLEvalContext;

// The DataStore service as FLAS code calls it
public interface DataStore {
	// args: the id of the arena or domain, the keyset (its class name or a TypeOf it) and the handler to tell of an error
	void attachSecondaryKeyset(FLEvalContext cx, Object[] args);
}
