package org.rallavan.server.di;

/** An item cannot be made because an item it needs failed (and that failure has already been reported) */
@SuppressWarnings("serial")
public class ConfigCascadeException extends ConfigException {
	public ConfigCascadeException(String msg) {
		super(msg);
	}
}
