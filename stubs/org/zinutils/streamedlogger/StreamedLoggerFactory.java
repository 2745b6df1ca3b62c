// Stand-in for the maker's streamed logger: its levels ("streamlogger.defaultLevel", "streamlogger.levelOf.<logger>") become slf4j-simple's, read when the first logger is made
package org.zinutils.streamedlogger;

import java.util.Properties;
import java.util.concurrent.Callable;

public class StreamedLoggerFactory {
	private static boolean init;

	public static boolean isInit() {
		return init;
	}

	public static void init(Properties props, Callable<String> labeller) {
		for (String k : props.stringPropertyNames()) {
			if (k.equals("streamlogger.defaultLevel"))
				System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", props.getProperty(k).toLowerCase());
			else if (k.startsWith("streamlogger.levelOf."))
				System.setProperty("org.slf4j.simpleLogger.log." + k.substring(21), props.getProperty(k).toLowerCase());
		}
		init = true;
	}
}
