/*
 * Collects uploaded bytes in memory and, when the stream is closed, stores them in the content
 * store under the given key and content type, keeping the resulting content object for co().
 */
package org.rallavan.storage.memory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.flasck.jvm.rallavan.ContentObject;
import org.rallavan.paas.interfaces.UploadContent;
import org.zinutils.exceptions.InvalidUsageException;

public class IMUpload implements UploadContent {
	private final IMContentStorage cs;
	private final String key;
	private final String contentType;
	private ContentObject co;

	class UploadStream extends ByteArrayOutputStream {
		@Override
		public void close() throws IOException {
			super.close();
			// Each writeTo call gives a fresh buffer, and closing it stores its bytes and replaces
			// any earlier result.
			co = cs.store(key, this.toByteArray(), contentType);
		}
	}

	public IMUpload(IMContentStorage cs, String key, String contentType) {
		this.cs = cs;
		this.key = key;
		this.contentType = contentType;
	}
	
	public ContentObject co() {
		if (co == null)
			throw new InvalidUsageException("cannot ask for object before written");
		return co;
	}
	
	@Override
	public OutputStream writeTo() {
		return new UploadStream();
	}
}
