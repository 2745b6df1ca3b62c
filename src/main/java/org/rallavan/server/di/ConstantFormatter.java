package org.rallavan.server.di;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** "%%text{NAME}text": the text with each {NAME} replaced by the constant NAME (as ConstantExtractor finds it) */
public class ConstantFormatter extends Item {
	private static final Pattern constant = Pattern.compile("\\{([^{}]+)\\}");

	public ConstantFormatter(String s) {
		super(s);
	}

	@Override
	Object make(Map<String, Object> items) {
		return constant.matcher(name.substring(2)).replaceAll(m -> Matcher.quoteReplacement(ConstantExtractor.lookup(m.group(1))));
	}
}
