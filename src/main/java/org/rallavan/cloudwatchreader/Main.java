/*
 * Command-line entry point that lists CloudWatch log groups and streams, prints one stream, or
 * writes a zip of recent Lambda invocations. main dispatches the arguments. Lookups go through
 * getGroups and getMatchingStreams, which filter by regular expression and page through the
 * service. Reading is done by CWStreamReader, with CWPrintAllFrom for a single stream or
 * CWZipCreator for the zip. matchSince supplies time limits and stops on bad input by printing
 * usage and throwing.
 */
package org.rallavan.cloudwatchreader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zinutils.exceptions.CantHappenException;

import software.amazon.awssdk.services.cloudwatchlogs.CloudWatchLogsClient;
import software.amazon.awssdk.services.cloudwatchlogs.model.DescribeLogGroupsResponse;
import software.amazon.awssdk.services.cloudwatchlogs.model.DescribeLogStreamsRequest;
import software.amazon.awssdk.services.cloudwatchlogs.model.DescribeLogStreamsResponse;
import software.amazon.awssdk.services.cloudwatchlogs.model.LogGroup;
import software.amazon.awssdk.services.cloudwatchlogs.model.LogStream;
import software.amazon.awssdk.services.cloudwatchlogs.model.OrderBy;
import software.amazon.awssdk.utils.StringUtils;

public class Main {
	static final Logger logger = LoggerFactory.getLogger("CWReader");

	private CloudWatchLogsClient client;
	
	public Main() {
		// Region and credentials are resolved by the SDK's default provider chains, and this one
		// client is shared by every call below.
		client = CloudWatchLogsClient.builder().build();
	}

	/**
	 * With no arguments, all group names are listed; an unknown first argument only prints usage.
	 */
	public static void main(String[] args) {
		Main main = new Main();
		if (args.length == 0) {
			main.showGroups();
		} else {
			switch (args[0]) {
			case "--group":
				main.handleGroupCases(args);
				break;
			case "--zip":
				main.handleZipCase(args);
				break;
			default:
				usage();
			}
		}
	}

	/**
	 * Accepts --group <regex> on its own, which lists matches. It also accepts --group <regex>
	 * followed by --stream <index> and an optional time limit, which prints that stream. Any other
	 * third argument prints usage.
	 */
	public void handleGroupCases(String[] args) {
		if (args.length < 2) {
			usage();
		} else {
			String filter = args[1];
			Pattern patt = Pattern.compile(filter);
			if (args.length > 2) {
				if (!args[2].equals("--stream") || args.length < 4) {
					usage();
					return;
				} else 
					showStream(patt, Integer.parseInt(args[3]), matchSince(args, 4));
			} else
				showMatchesFor(patt);
		}
	}

	/**
	 * Reads an optional time limit starting at args[i]. --last N gives now minus N seconds, so
	 * --last 600 means ten minutes ago. --since HHMM gives the latest local HHMM not after now, so
	 * --since 0930 run at 08:00 means yesterday at 09:30. With nothing past i it returns null;
	 * anything else prints usage and throws.
	 */
	private Date matchSince(String[] args, int i) {
		if (args.length > i && args[i].equals("--last")) {
			if (args.length < i+2) {
				usage();
				throw new CantHappenException("usage");
			}
			return new Date(new Date().getTime() - 1000L*Integer.parseInt(args[i+1]));
		} else if (args.length > i && args[i].equals("--since")) {
			if (args.length < i+2) {
				usage();
				throw new CantHappenException("usage");
			}
			try {
				String h24 = args[i+1];
				if (h24.length() != 4)
					throw new NumberFormatException();
				int hr = Integer.parseInt(h24.substring(0, 2));
				int min = Integer.parseInt(h24.substring(2, 4));
				if (hr > 23 || min > 59)
					throw new NumberFormatException(); 
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date());
				cal.set(Calendar.HOUR_OF_DAY, hr);
				cal.set(Calendar.MINUTE, min);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				Date ret = cal.getTime();
				// A time still ahead today is moved back one day, so the result always lies in the
				// past.
				if (!ret.after(new Date()))
					return ret;
				return new Date(ret.getTime() - 24 * 60*60*1000L);
			} catch (NumberFormatException ex) {
				System.out.println("--since must be a 4-digit time in 24h clock");
				usage();
				throw new CantHappenException("usage");
			}
		} else if (args.length > i) {
			usage();
			throw new CantHappenException("usage");
		}
		return null;
	}

	public void showGroups() {
		List<LogGroup> grps = getGroups(null);
		for (LogGroup g : grps) {
			System.out.println("  " + g.logGroupName());
		}
	}

	/**
	 * No match prints nothing, and several groups are listed by index. Exactly one group lists its
	 * streams by index, oldest last event first; this is the numbering --stream uses when no time
	 * limit is given.
	 */
	private void showMatchesFor(Pattern patt) {
		List<LogGroup> grps = getGroups(patt);
		if (grps.isEmpty()) {
		} else if (grps.size() > 1) {
			int idx = 0;
			for (LogGroup lg : grps) {
				System.out.println(idx + ": " + lg.logGroupName());
				idx++;
			}
		} else {
			List<CWStream> streams = getMatchingStreams(patt, null);
			int idx = 0;
			for (CWStream ls : streams) {
				System.out.println(idx + ": " + ls.logStreamName() + " " + ls.firstEventTimestamp() + "-" + ls.lastEventTimestamp());
				idx++;
			}
		}
	}
	
	/**
	 * Prints the matching streams with their indices, then reads only the one at index which,
	 * starting at from if it is given. The filter must match exactly one group, and a time limit
	 * can shorten the list these indices refer to.
	 */
	void showStream(Pattern patt, int which, Date from) {
		List<CWStream> logStreams = getMatchingStreams(patt, from);
		if (logStreams.isEmpty()) {
			System.out.println("Nothing matched " + patt);
			return;
		} else if (hasMultipleGroups(logStreams)) {
			System.out.println("Filter matches multiple groups: " + groupNames(logStreams));
			return;
		} else if (which < 0 || which >= logStreams.size()) {
			System.out.println("There is no stream " + which + " for group " + patt);
			return;
		} else {
			int idx = 0;
			for (CWStream ls : logStreams) {
				System.out.println(idx + ": " + ls.logStreamName() + " " + ls.firstEventTimestamp() + "-" + ls.lastEventTimestamp());
				idx++;
			}
			CWStream want = logStreams.get(which);
			// The list is reused as a one-element list, so the reader handles only the chosen
			// stream.
			logStreams.clear();
			logStreams.add(want);
			try {
				new CWStreamReader(client, logStreams, from).process(new CWPrintAllFrom());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private Set<String> groupNames(List<CWStream> logStreams) {
		Set<String> ret = new TreeSet<>();
		for (CWStream s : logStreams)
			ret.add(s.logGroupName());
		return ret;
	}

	private boolean hasMultipleGroups(List<CWStream> logStreams) {
		return groupNames(logStreams).size() > 1;
	}

	/**
	 * Collects streams from every group matching patt. It asks the service for newest last event
	 * first and inserts each stream at the front. The result therefore runs oldest to newest
	 * within a group, and later groups come before earlier ones.
	 */
	private List<CWStream> getMatchingStreams(Pattern patt, Date from) {
		List<LogGroup> grps = getGroups(patt);
		List<CWStream> logStreams = new ArrayList<>();
		nextGroup: for (LogGroup want : grps) {
			String token = null;
			do {
				DescribeLogStreamsRequest sr = DescribeLogStreamsRequest.builder().logGroupName(want.logGroupName()).orderBy(OrderBy.LAST_EVENT_TIME).descending(true).nextToken(token).build();
				DescribeLogStreamsResponse streams = client.describeLogStreams(sr);
				logger.debug("Considering group " + want.logGroupName() + " with " + streams.logStreams().size() + (token == null?" initial":" more") + " streams");
				// cnt is reset on each page. With from set, a stale stream (last event before
				// from, or none) is still added while cnt is 3, 2 or 1, so three are added and the
				// fourth abandons the rest of the group.
				int cnt = 3;
				for (LogStream i : streams.logStreams()) {
					// a few streams older than "from" are still taken before moving on
					if (from != null && (i.lastEventTimestamp() == null || from.after(new Date(i.lastEventTimestamp()))) && cnt-- <= 0)
						continue nextGroup;
					logger.debug("  Adding stream " + i.logStreamName() + " from " + (i.firstEventTimestamp() == null ? null : new Date(i.firstEventTimestamp())) + " to " + (i.lastEventTimestamp() == null ? null : new Date(i.lastEventTimestamp())));
					logStreams.add(0, new CWStream(want, i));
				}
				// A null token means the last page of streams has been read.
				token = streams.nextToken();
			} while (token != null);
		}
		return logStreams;
	}

	private void handleZipCase(String[] args) {
		if (args.length < 4) {
			usage();
			return;
		} else {
			File outTo = new File(args[1]);
			Date now = new Date();
			Date since = new Date(now.getTime() - 24 * 60*60*1000L); // one day ago
			if ("--env".equals(args[2])) {
				String env = args[3];
				if (args.length > 4) {
					Date from = matchSince(args, 4);
					if (from != null)
						since = from;
				}
				doSince(outTo, since, env);
			} else {
				usage();
			}
			return;
		}
	}

	private void doSince(File outTo, Date from, String env) {
		System.out.println("Events after " + from);
		List<CWStream> streams = getLogGroups(from, env);
		// Try-with-resources closes the zip stream first, which writes its directory, and then the
		// file.
		try (FileOutputStream fos = new FileOutputStream(outTo); ZipOutputStream zos = new ZipOutputStream(fos)) {
			new CWStreamReader(client, streams, from).process(new CWZipCreator(zos, from));
		} catch (FileNotFoundException ex) {
			System.out.println("could not create " + outTo);
		} catch (IOException ex) {
			ex.printStackTrace(System.out);
		}
	}

	public List<CWStream> getLogGroups(Date from, String env) {
        // Lambda groups are found by name; for example, env prod matches names containing
        // /aws/lambda/Prod followed somewhere later by Lambda.
        List<CWStream> streams = getMatchingStreams(Pattern.compile("/aws/lambda/" + StringUtils.capitalize(env) + ".*Lambda"), from);
        
        DescribeLogGroupsResponse response = client.describeLogGroups();
        
        List<LogGroup> grps = new ArrayList<>();
        for (LogGroup lg : response.logGroups()) {
			Matcher m = Pattern.compile("aws-rallavan-" + env).matcher(lg.logGroupName());
			if (m.find())
				grps.add(lg);
        }
        return streams;
	}

	public List<LogGroup> getGroups(Pattern patt) {
        List<LogGroup> grps = new ArrayList<>();
        // The paginator fetches every page of groups. find lets the regex match anywhere in the
        // name, and a null pattern keeps every group.
        for (LogGroup lg : client.describeLogGroupsPaginator().logGroups()) {
			if (patt != null) {
				Matcher m = patt.matcher(lg.logGroupName());
				if (!m.find())
					continue;
			}
			grps.add(lg);
        }
		return grps;
	}

	/**
	 * This only prints; callers then return or throw to stop.
	 */
	public static void usage() {
		System.out.println("Usage:");
		System.out.println("  read                                   - show all groups");
		System.out.println("  read --group <patt>                    - show streams for log group");
		System.out.println("  read --group <patt> --stream <index>   - contents of log stream");
		System.out.println("  read --zip < file> [--last <#sec> | --since 2400]");
		System.out.println("                                         - create zip of logs by lambda in last day, last number of seconds or since local 24h time");
	}

}
