package org.rallavan.server.di;

/** The entry is switched off ("class": null) and defines nothing */
@SuppressWarnings("serial")
public class IgnoreException extends RuntimeException {
	public IgnoreException(String name) {
		super(name);
	}
}
