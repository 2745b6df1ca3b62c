package org.zinutils.exceptions;

// Stand-in for the maker's org.zinutils library: only what this project calls.
@SuppressWarnings("serial")
public class NotImplementedException extends RuntimeException {
	public NotImplementedException() {
	}

	public NotImplementedException(String msg) {
		super(msg);
	}

	public NotImplementedException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
