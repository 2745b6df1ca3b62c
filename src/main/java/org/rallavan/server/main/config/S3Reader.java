package org.rallavan.server.main.config;

import java.io.IOException;

/**
 * This interface captures the server's logic to read objects from S3
 */
public interface S3Reader {
	/**
	 * Returns the whole object as text; used for --s3Config values.
	 */
	String read(String object) throws IOException;
}
