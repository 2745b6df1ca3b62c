/*
 * Pairs a log group with one of its streams, so callers can read names and times from a single
 * object.
 */
package org.rallavan.cloudwatchreader;

import java.util.Date;

import software.amazon.awssdk.services.cloudwatchlogs.model.LogGroup;
import software.amazon.awssdk.services.cloudwatchlogs.model.LogStream;

public class CWStream {
	private final LogGroup grp;
	private final LogStream str;

	public CWStream(LogGroup grp, LogStream str) {
		this.grp = grp;
		this.str = str;
	}
	
	public String logGroupName() {
		return grp.logGroupName();
	}

	public String logStreamName() {
		return str.logStreamName();
	}

	/**
	 * The stream holds epoch milliseconds, and a stream with no events has no value, so null is
	 * passed on instead of a Date.
	 */
	public Date firstEventTimestamp() {
		return str.firstEventTimestamp() == null ? null : new Date(str.firstEventTimestamp());
	}

	public Date lastEventTimestamp() {
		return str.lastEventTimestamp() == null ? null : new Date(str.lastEventTimestamp());
	}
	
	public LogStream logStream() {
		return str;
	}
}
