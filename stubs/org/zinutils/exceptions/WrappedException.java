package org.zinutils.exceptions;

import java.lang.reflect.InvocationTargetException;

// Stand-in for the maker's org.zinutils library: carries a checked exception out as a RuntimeException.
@SuppressWarnings("serial")
public class WrappedException extends RuntimeException {
	private WrappedException(Throwable cause) {
		super(cause.getMessage(), cause);
	}

	public static RuntimeException wrap(Throwable t) {
		t = unwrapThrowable(t);
		if (t instanceof RuntimeException)
			return (RuntimeException) t;
		if (t instanceof Error)
			throw (Error) t;
		return new WrappedException(t);
	}

	public static Throwable unwrapThrowable(Throwable t) {
		while ((t instanceof WrappedException || t instanceof InvocationTargetException) && t.getCause() != null)
			t = t.getCause();
		return t;
	}

	public static Exception unwrapAny(Exception ex) {
		Throwable t = unwrapThrowable(ex);
		if (t instanceof Exception)
			return (Exception) t;
		return ex;
	}
}
