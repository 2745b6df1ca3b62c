package org.rallavan.server.di;

/** An error in the configuration */
@SuppressWarnings("serial")
public class ConfigException extends RuntimeException {
	public ConfigException(String msg) {
		super(msg);
	}
}
