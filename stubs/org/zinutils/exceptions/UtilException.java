package org.zinutils.exceptions;

// Stand-in for the maker's org.zinutils library: only what this project calls.
@SuppressWarnings("serial")
public class UtilException extends RuntimeException {
	public UtilException() {
	}

	public UtilException(String msg) {
		super(msg);
	}

	public UtilException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
