/*
 * A reader calls startStream once before each stream's events, and implementations may leave it
 * empty; it then calls process once for each event.
 */
package org.rallavan.cloudwatchreader;

import java.io.IOException;

import software.amazon.awssdk.services.cloudwatchlogs.model.OutputLogEvent;

public interface CWProcessor {

	default void startStream(CWStream cws) { }
	void process(OutputLogEvent ole) throws IOException;

}
