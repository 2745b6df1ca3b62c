// Stand-in for the maker's FLAS JVM runtime: the evaluation context that FLAS code runs in (only what this project calls).
package org.flasck.jvm;

import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.ZiwshBroker;

public interface FLEvalContext extends EvalContext {
	FLEvalContext bindSubContext(Object to);
	ZiwshBroker getBroker();

	// the value of an expression once evaluated; the values handed about here are never lazy
	default Object full(Object value) {
		return value;
	}

	// a context that holds nothing to let go of
	default void close() throws Exception {
	}
}
