/*
 * Reads every event of each listed stream in turn, oldest first, and hands each one to a
 * processor. For each stream it calls startStream first. It then pages through GetLogEvents and
 * passes each event to process in the order the service returns them.
 */
package org.rallavan.cloudwatchreader;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import software.amazon.awssdk.services.cloudwatchlogs.CloudWatchLogsClient;
import software.amazon.awssdk.services.cloudwatchlogs.model.GetLogEventsRequest;
import software.amazon.awssdk.services.cloudwatchlogs.model.GetLogEventsResponse;
import software.amazon.awssdk.services.cloudwatchlogs.model.OutputLogEvent;

public class CWStreamReader {
	private final CloudWatchLogsClient client;
	private final List<CWStream> logStreams;
	private final Date from;

	public CWStreamReader(CloudWatchLogsClient client, List<CWStream> logStreams, Date from) {
		this.client = client;
		this.logStreams = logStreams;
		this.from = from;
	}

	public void process(CWProcessor proc) throws IOException {
		for (CWStream cws : logStreams) {
			proc.startStream(cws);
	        GetLogEventsRequest.Builder req = GetLogEventsRequest.builder().logGroupName(cws.logGroupName()).logStreamName(cws.logStreamName());
			String nextToken = null;
			while (true) {
				// startFromHead makes the forward token walk from the oldest event. If from is
				// set, it is sent as startTime in epoch milliseconds, so the service skips earlier
				// events.
				GetLogEventsRequest.Builder glereq = req.nextToken(nextToken).startFromHead(true);
				if (from != null)
					glereq.startTime(from.getTime());
	        	GetLogEventsResponse logEvents = client.getLogEvents(glereq.build());
	        	for (OutputLogEvent i : logEvents.events()) {
	        		proc.process(i);
	        	}
	        	// The end is reached when the service returns the same forward token that was
	        	// sent. The first request sends null, so each stream takes at least two calls.
	        	if (logEvents.nextForwardToken().equals(nextToken))
	        		break;
	        	nextToken = logEvents.nextForwardToken();
			}
		}
	}

}
