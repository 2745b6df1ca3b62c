package org.rallavan.paas.interfaces;

import java.io.OutputStream;

// content being written: it is stored when the stream is closed
public interface UploadContent {
	OutputStream writeTo();
}
