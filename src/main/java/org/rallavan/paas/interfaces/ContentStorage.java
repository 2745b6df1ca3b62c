/*
 * Declares a key-addressed store of content objects: lookup by key or by prefix and pattern,
 * creating objects, and writing bytes or streams under a key.
 */
package org.rallavan.paas.interfaces;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.rallavan.ContentObject;
import org.rallavan.coreimpl.RallavanClassLoader;

// a store of content objects by key
public interface ContentStorage {
	void provideLoader(RallavanClassLoader zcl);
	List<ContentObject> matching(String prefix, String pattern);
	ContentObject get(String key);
	ContentObject newObject(FLEvalContext cx, String name, String contentType);
	ContentObject objectPath(FLEvalContext cx, String path, String contentType);
	ContentObject upload(String key, InputStream is, String contentType, long len, boolean closeIn) throws IOException;
	ContentObject store(String key, byte[] bytes, String contentType);
	/**
	 * Returns an UploadContent to write into instead of reading a given stream; the content is
	 * stored when that stream is closed.
	 */
	UploadContent upload(String key, String contentType) throws IOException;
	String publicWriteTo(String key);
}
