package org.zinutils.exceptions;

// Stand-in for the maker's org.zinutils library: only what this project calls.
@SuppressWarnings("serial")
public class CantHappenException extends RuntimeException {
	public CantHappenException() {
	}

	public CantHappenException(String msg) {
		super(msg);
	}

	public CantHappenException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
