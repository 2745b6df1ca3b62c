package org.zinutils.exceptions;

// Stand-in for the maker's org.zinutils library: an HTTP exchange with Rallavan that failed.
@SuppressWarnings("serial")
public class RallavanHttpException extends RuntimeException {
	public RallavanHttpException(String msg) {
		super(msg);
	}
}
