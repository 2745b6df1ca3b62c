package org.rallavan;

import org.flasck.jvm.FLEvalContext;

// the content store service: args are (name, content type, ContentProvider) or (path, content type, ContentProvider)
public interface ContentStore {
	Object newObject(FLEvalContext cx, Object[] args);
	Object objectPath(FLEvalContext cx, Object[] args);
}
