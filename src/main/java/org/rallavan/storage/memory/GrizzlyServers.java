/*
 * Holds the running server so close can stop it, waiting up to one second; clearing the field
 * makes a repeat close do nothing.
 */
package org.rallavan.storage.memory;

import java.io.Closeable;
import java.util.concurrent.TimeUnit;

import org.rallavan.server.grizzly.GrizzlyTDAServer;

public class GrizzlyServers implements Closeable {
	public GrizzlyTDAServer wsapi;

	@Override
	public void close() {
		if (wsapi != null) {
			wsapi.stop(1, TimeUnit.SECONDS);
			wsapi = null;
		}
	}
}
