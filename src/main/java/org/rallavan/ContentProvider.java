package org.rallavan;

import org.flasck.jvm.FLEvalContext;

// is given the ContentObject made for a content store request
public interface ContentProvider {
	Object provide(FLEvalContext cx, Object[] args);
}
