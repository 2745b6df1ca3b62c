package org.zinutils.exceptions;

// Stand-in for the maker's org.zinutils library: only what this project calls.
@SuppressWarnings("serial")
public class InvalidUsageException extends RuntimeException {
	public InvalidUsageException() {
	}

	public InvalidUsageException(String msg) {
		super(msg);
	}

	public InvalidUsageException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
