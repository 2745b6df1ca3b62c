/*
 * Prints a header with each stream's group, name and time range, then every event's raw
 * millisecond timestamp and message, to standard output.
 */
package org.rallavan.cloudwatchreader;

import software.amazon.awssdk.services.cloudwatchlogs.model.OutputLogEvent;

public class CWPrintAllFrom implements CWProcessor {

	@Override
	public void startStream(CWStream cws) {
		System.out.println("++++ Reading " + cws.logGroupName() + " " + cws.logStreamName() + " from " + cws.firstEventTimestamp() + " to " + cws.lastEventTimestamp());
	}

	@Override
	public void process(OutputLogEvent ole) {
		// This uses print, not println, so any line breaks come from the message text itself.
		System.out.print(ole.timestamp() + "  " + ole.message());
	}

}
