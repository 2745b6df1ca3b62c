package org.zinutils.exceptions;

// Stand-in for the maker's org.zinutils library: only what this project calls.
@SuppressWarnings("serial")
public class HaventConsideredThisException extends RuntimeException {
	public HaventConsideredThisException() {
	}

	public HaventConsideredThisException(String msg) {
		super(msg);
	}

	public HaventConsideredThisException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
