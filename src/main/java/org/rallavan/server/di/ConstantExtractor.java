package org.rallavan.server.di;

import java.util.Map;

/** "%NAME": the system property NAME, or else the environment variable NAME, looked up when the value is needed */
public class ConstantExtractor extends Item {
	public ConstantExtractor(String s) {
		super(s);
	}

	@Override
	Object make(Map<String, Object> items) {
		return lookup(name.substring(1));
	}

	static String lookup(String key) {
		String ret = System.getProperty(key);
		if (ret == null)
			ret = System.getenv(key);
		if (ret == null)
			throw new ConfigException("there is no constant " + key);
		return ret;
	}
}
