/*
 * Keeps a per-thread label: bindLabelToThread stores it in a ThreadLocal, and call returns it, or
 * null on threads that never bound one.
 */
package org.rallavan.server.main;

import java.util.concurrent.Callable;

import org.zinutils.streamedlogger.api.LabelBinder;

public class RallavanStreams implements LabelBinder, Callable<String> {
	private final ThreadLocal<String> myName = new ThreadLocal<>();

	@Override
	public void bindLabelToThread(String label) {
		this.myName.set(label);
	}

	@Override
	public String call() throws Exception {
		return myName.get();
	}
}
