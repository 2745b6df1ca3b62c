// Stand-in for AWS CloudWatch Logs: a loopback server speaking its JSON 1.1 protocol (DescribeLogGroups, DescribeLogStreams, GetLogEvents) over a data file.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

// The data file: {"groups":[{"name":..., "streams":[{"name":..., "events":[{"timestamp": <ms> | "ago": <secs before start>, "message":...}]}]}]}
public class CloudWatchLogsStandIn {
	/**
	 * Pages hold one group and four streams or events, far fewer than CloudWatch Logs, which by
	 * default returns up to 50 groups or streams per DescribeLogGroups or DescribeLogStreams call
	 * and up to 10,000 events per GetLogEvents call.
	 */
	static final int GROUP_PAGE = 1, STREAM_PAGE = 4, EVENT_PAGE = 4;
	record Event(long timestamp, String message) {}
	record Stream(String name, List<Event> events) {
		long first() { return events.isEmpty() ? 0 : events.get(0).timestamp; }
		long last() { return events.isEmpty() ? 0 : events.get(events.size()-1).timestamp; }
	}
	private final Map<String, Map<String, Stream>> groups = new LinkedHashMap<>();

	public CloudWatchLogsStandIn(File data) throws IOException, JSONException {
		long now = System.currentTimeMillis();
		JSONArray ga = new JSONObject(Files.readString(data.toPath())).getJSONArray("groups");
		for (int i=0;i<ga.length();i++) {
			JSONObject g = ga.getJSONObject(i);
			Map<String, Stream> streams = new LinkedHashMap<>();
			JSONArray sa = g.getJSONArray("streams");
			for (int j=0;j<sa.length();j++) {
				JSONObject s = sa.getJSONObject(j);
				List<Event> events = new ArrayList<>();
				JSONArray ea = s.getJSONArray("events");
				for (int k=0;k<ea.length();k++) {
					JSONObject e = ea.getJSONObject(k);
					events.add(new Event(e.has("timestamp") ? e.getLong("timestamp") : now - 1000*e.getLong("ago"), e.getString("message")));
				}
				events.sort(Comparator.comparingLong(Event::timestamp));
				streams.put(s.getString("name"), new Stream(s.getString("name"), events));
			}
			groups.put(g.getString("name"), streams);
		}
	}

	public static HttpServer start(File data, int port) throws Exception {
		CloudWatchLogsStandIn cw = new CloudWatchLogsStandIn(data);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", cw::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
	}

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String resp;
		try {
			String target = ex.getRequestHeaders().getFirst("X-Amz-Target");
			JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			switch (target == null ? "" : target.replace("Logs_20140328.", "")) {
			case "DescribeLogGroups": resp = describeLogGroups(req).toString(); break;
			case "DescribeLogStreams": resp = describeLogStreams(req).toString(); break;
			case "GetLogEvents": resp = getLogEvents(req).toString(); break;
			default: throw new UnsupportedOperationException("unknown operation " + target);
			}
		} catch (Exception e) {
			status = 400;
			String type = e instanceof NoSuchElementException ? "ResourceNotFoundException" : e instanceof UnsupportedOperationException ? "UnknownOperationException" : "InvalidParameterException";
			resp = "{\"__type\":\"" + type + "\",\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
		}
		byte[] bs = resp.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
		ex.sendResponseHeaders(status, bs.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bs);
		}
	}

	private JSONObject describeLogGroups(JSONObject req) throws JSONException {
		List<String> names = new ArrayList<>(groups.keySet());
		// The request's limit and logGroupNamePrefix are ignored here, though CloudWatch Logs
		// honours both; the arn below always uses a fixed region and account.
		int from = Integer.parseInt(req.optString("nextToken", "g/0").substring(2)), to = Math.min(from + GROUP_PAGE, names.size());
		JSONArray ret = new JSONArray();
		for (String g : names.subList(from, to))
			ret.put(new JSONObject().put("logGroupName", g).put("arn", "arn:aws:logs:us-east-1:000000000000:log-group:" + g + ":*"));
		JSONObject resp = new JSONObject().put("logGroups", ret);
		return to < names.size() ? resp.put("nextToken", "g/" + to) : resp;
	}

	private JSONObject describeLogStreams(JSONObject req) throws JSONException {
		List<Stream> streams = new ArrayList<>(group(req).values());
		if ("LastEventTime".equals(req.optString("orderBy")))
			streams.sort(Comparator.comparingLong(Stream::last));
		else
			streams.sort(Comparator.comparing(Stream::name));
		if (req.optBoolean("descending"))
			Collections.reverse(streams);
		// limit and logStreamNamePrefix are ignored, unlike CloudWatch Logs; lastIngestionTime
		// here, and ingestionTime in GetLogEvents, are copied from event timestamps, whereas
		// CloudWatch Logs reports when it received the data.
		int from = Integer.parseInt(req.optString("nextToken", "s/0").substring(2)), to = Math.min(from + STREAM_PAGE, streams.size());
		JSONArray ret = new JSONArray();
		for (Stream s : streams.subList(from, to)) // a stream with no events has no times
			ret.put(s.events.isEmpty() ? new JSONObject().put("logStreamName", s.name) : new JSONObject().put("logStreamName", s.name).put("firstEventTimestamp", s.first()).put("lastEventTimestamp", s.last()).put("lastIngestionTime", s.last()));
		JSONObject resp = new JSONObject().put("logStreams", ret);
		return to < streams.size() ? resp.put("nextToken", "s/" + to) : resp;
	}

	private JSONObject getLogEvents(JSONObject req) throws JSONException {
		Stream s = group(req).get(req.getString("logStreamName"));
		if (s == null)
			throw new NoSuchElementException("The specified log stream does not exist.");
		// endTime and limit are ignored, unlike CloudWatch Logs, which stops at endTime and caps
		// the page at limit.
		long startTime = req.optLong("startTime", 0);
		List<Event> events = s.events.stream().filter(e -> e.timestamp >= startTime).toList();
		String token = req.optString("nextToken", null);
		int from = token != null ? Integer.parseInt(token.substring(2)) : req.optBoolean("startFromHead") ? 0 : Math.max(0, events.size() - EVENT_PAGE);
		int to = Math.min(from + EVENT_PAGE, events.size());
		JSONArray ret = new JSONArray();
		for (Event e : events.subList(from, to))
			ret.put(new JSONObject().put("timestamp", e.timestamp).put("message", e.message).put("ingestionTime", e.timestamp));
		return new JSONObject().put("events", ret).put("nextForwardToken", "f/" + to).put("nextBackwardToken", "b/" + from);
	}

	private Map<String, Stream> group(JSONObject req) throws JSONException {
		Map<String, Stream> ret = groups.get(req.getString("logGroupName"));
		if (ret == null)
			throw new NoSuchElementException("The specified log group does not exist.");
		return ret;
	}
}
