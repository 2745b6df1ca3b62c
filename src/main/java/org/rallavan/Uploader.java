package org.rallavan;

import org.flasck.jvm.FLEvalContext;

// the Rallavan service the compiler uploads libraries and packages to; the last arg is the handler that is told the outcome
public interface Uploader {
	Object provideFlasckLib(FLEvalContext cx, Object[] args); // version, main, live, test (lists of ContentObject)
	Object provideModuleLib(FLEvalContext cx, Object[] args); // name, version, main, live, test
	Object newPackage(FLEvalContext cx, Object[] args); // package, version, modules, deps
	Object webzips(FLEvalContext cx, Object[] args); // package, version, web zips (ContentObject)
	Object provideFile(FLEvalContext cx, Object[] args); // package, version, kind, name, FileProvider
	Object deploy(FLEvalContext cx, Object[] args); // package, version
}
