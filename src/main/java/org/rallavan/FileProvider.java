package org.rallavan;

import org.flasck.jvm.FLEvalContext;

// is given the ContentObject a file of a package is to be written to
public interface FileProvider {
	Object uploadTo(FLEvalContext cx, Object[] args);
}
