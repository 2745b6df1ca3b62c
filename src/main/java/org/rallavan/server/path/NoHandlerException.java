package org.rallavan.server.path;

/** No handler is mapped for a path */
@SuppressWarnings("serial")
public class NoHandlerException extends Exception {
	public NoHandlerException(String msg) {
		super(msg);
	}
}
