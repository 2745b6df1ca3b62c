/*
 * Builds zip entries from Lambda log events, one entry per invocation between START and END lines.
 * process buffers each line's text and scans it for the request's verb, URL, transaction id and
 * user details. These are kept in fields that reset clears at stream starts, at END and at REPORT,
 * and at END the buffer is written as an entry. A request line that arrives while a verb is
 * already known goes into saveForReplay, along with the lines after it, and the next START replays
 * them.
 */
package org.rallavan.cloudwatchreader;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zinutils.utils.FileUtils;

import software.amazon.awssdk.services.cloudwatchlogs.model.OutputLogEvent;

public class CWZipCreator implements CWProcessor {
	static final Logger logger = LoggerFactory.getLogger("CWReader");
	private static final Pattern uowre = Pattern.compile(".*Created UOW (.*)");
	private static final Pattern httpre = Pattern.compile(".*HTTP handling ([A-Z]*) (.*)");
	private static final Pattern useridre = Pattern.compile(".*userid = (.*)");
	private final ZipOutputStream zos;
	private final Date from;
	
	String nextToken = null;
	String currtxid = null;
	String token = null;
	String userid = null;
	String verb = null;
	String url = null;
	StringBuilder sb = null;
	Date ts = null;
	boolean justid = false;
	private ArrayList<String> saveForReplay = null;
	/**
	 * Entry names begin with the invocation's local start time to the millisecond; for example,
	 * 14:03:07.250 gives 140307.250.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("HHmmss.SSS");

	public CWZipCreator(ZipOutputStream zos, Date from) {
		this.zos = zos;
		this.from = from;
	}

	@Override
	public void startStream(CWStream cws) {
		reset();
		Date first = cws.firstEventTimestamp();
		if (first != null && (from == null || first.after(from))) {
			logger.debug("Processing contents of " + cws.logGroupName() + ":" + cws.logStreamName() + " from " + first);
		} else {
			logger.debug("Processing contents of " + cws.logGroupName() + ":" + cws.logStreamName() + " from " + from);
		}
	}

	private void reset() {
		nextToken = null;
		currtxid = null;
		token = null;
		userid = null;
		verb = null;
		url = null;
		sb = null;
		justid = false;
	}

	@Override
	public void process(OutputLogEvent ole) throws IOException {
		String msg = ole.message();
		if (msg == null || msg.length() == 0)
			return;
		// START opens a fresh buffer and records the start time. Lines queued during the previous
		// invocation are then replayed into it, so they count toward this one.
		if (msg.startsWith("START")) {
			reset();
			sb = new StringBuilder();
			ts = new Date(ole.timestamp());
			if (saveForReplay != null) {
				for (String s : saveForReplay)
					process(s);
				saveForReplay = null;
			}
		} else if (msg.startsWith("END")) {
			// Nothing is written for invocations flagged justid or with an empty buffer. If there
			// is no transaction id, the text goes to standard output instead; if there is no verb,
			// nothing is written and the buffer is dropped.
			if (!justid && sb != null && sb.length() > 0) {
				if (currtxid == null) {
					System.out.println("Didn't handle me!");
					System.out.print(sb);
				} else if (verb != null) {
					// For example, ts 14:03:07.250, id abc, verb GET and URL /a/b give the entry
					// name 140307.250-abc-GET--a-b.
					zos.putNextEntry(new ZipEntry(sdf.format(ts) + "-" + currtxid + "-" + verb + "-" + url.replaceAll("/", "-")));
					FileUtils.writeToStream(sb.toString(), zos);
				}
			}
			reset();
		} else if (msg.startsWith("REPORT")) {
			reset();
		} else if (saveForReplay != null) {
			saveForReplay.add(msg);
		} else {
			// Lines outside a START..END pair are ignored, because no buffer is open.
			if (sb == null)
				return;
			process(msg);
		}
	}

	/**
	 * Appends the line to the open buffer, then tests it against the markers in order; only the
	 * first marker found changes state. The first HTTP line sets verb and URL, and a later one is
	 * held back for the next invocation.
	 */
	private void process(String msg) {
		sb.append(msg);
		if (msg.contains("HTTP handling ")) {
			Matcher m = httpre.matcher(msg.trim());
			if (m.matches()) {
				if (verb != null) { // the next request's line: kept for it alone
					// This removes exactly the text appended above, because msg was the last thing
					// added to sb.
					sb.setLength(sb.length() - msg.length());
					saveForReplay = new ArrayList<>();
					saveForReplay.add(msg);
					return;
				}
				verb = m.group(1);
				url = m.group(2);
				if ("/domain/create".equals(url))
					currtxid = "domain-create";
			} else {
				System.out.println("pattern did not match " + msg.trim());
			}
		} else if (msg.contains("new ZiWSH AWS Listener")) {
			verb = "wsapi";
			url = "/";
		} else if ("wsapi".equals(verb) && msg.contains("Received open request with")) {
			url = "open";
		} else if ("wsapi".equals(verb) && msg.contains("received WS.onText:")) {
			url = "text";
		} else if (msg.contains("userid = ")) {
			Matcher m = useridre.matcher(msg.trim());
			if (m.matches()) {
				userid = m.group(1);
			} else {
				System.out.println("pattern did not match " + msg.trim());
			}
		} else if (msg.contains("found with Token[")) {
			token = msg.trim();
		} else if (msg.contains("Created UOW")) {
			Matcher m = uowre.matcher(msg.trim());
			if (m.matches()) {
				currtxid = m.group(1);
			} else {
				System.out.println("pattern did not match " + msg.trim());
			}
		} else if (msg.contains("Index Servlet handling ")) {
			justid = true;
		} else if (msg.contains("providing id url for") || msg.contains("providing generic id url")) {
			justid = true;
		} else if (msg.contains("Sending login template")) {
			justid = true;
		} else if (msg.contains("close(org.rallavan.server.main.aws.AWSResponder")) {
			justid = true;
		}
	}

}
