// Stand-in for the maker's streamed logger: the configuration that sends every log stream to the console
package org.zinutils.streamedlogger.impl;

public class ConsoleStreamedLoggerConfig {
}
