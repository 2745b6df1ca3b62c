// Stand-in for Amazon S3: ListObjects (V1 and V2) and GetObject, with LastModified, over buckets kept in local directories.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.TreeMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

// usage: S3StandIn <port> <bucket>=<dir> ...   A bucket is found as a virtual host (<bucket>.<endpoint host>) or as the first path segment.
public class S3StandIn {
	public static HttpServer start(int port, Map<String, File> buckets) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", ex -> {
			try {
				serve(ex, buckets);
			} catch (Exception e) {
				reply(ex, 500, "<Error><Code>InternalError</Code><Message>" + e + "</Message></Error>");
			}
		});
		server.start();
		return server;
	}

	static void serve(HttpExchange ex, Map<String, File> buckets) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		String path = ex.getRequestURI().getPath().substring(1);
		String bucket = null;
		for (String b : buckets.keySet())
			if (host.startsWith(b + "."))
				bucket = b;
		if (bucket == null) {
			int slash = path.indexOf('/');
			bucket = slash == -1 ? path : path.substring(0, slash);
			path = slash == -1 ? "" : path.substring(slash+1);
		}
		File dir = buckets.get(bucket);
		System.out.println("S3 " + ex.getRequestMethod() + " " + bucket + " " + (path.isEmpty() ? "(list)" : path));
		if (dir == null) {
			reply(ex, 404, "<Error><Code>NoSuchBucket</Code><Message>" + bucket + "</Message></Error>");
			return;
		}
		// The listing ignores the prefix, delimiter, max-keys and continuation parameters that S3
		// honours, and always returns every key untruncated.
		if (path.isEmpty()) {
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListBucketResult><Name>" + bucket + "</Name><IsTruncated>false</IsTruncated>");
			Map<String, File> files = new TreeMap<>();
			list(dir, "", files);
			for (Map.Entry<String, File> e : files.entrySet())
				sb.append("<Contents><Key>" + e.getKey() + "</Key><LastModified>" + Instant.ofEpochMilli(e.getValue().lastModified()) + "</LastModified><Size>" + e.getValue().length() + "</Size></Contents>");
			sb.append("<KeyCount>" + files.size() + "</KeyCount></ListBucketResult>");
			ex.getResponseHeaders().set("Content-Type", "application/xml");
			reply(ex, 200, sb.toString());
			return;
		}
		File f = new File(dir, path);
		if (!f.isFile()) {
			reply(ex, 404, "<Error><Code>NoSuchKey</Code><Message>" + path + "</Message></Error>");
			return;
		}
		// Unlike S3, no ETag is sent and a Range header is ignored, so the whole file always comes
		// back with 200; no request signature is checked either.
		byte[] bs = Files.readAllBytes(f.toPath());
		ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(f.lastModified()).atZone(ZoneOffset.UTC)));
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, bs.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bs);
		}
	}

	static void list(File dir, String pfx, Map<String, File> into) {
		for (File f : dir.listFiles())
			if (f.isDirectory())
				list(f, pfx + f.getName() + "/", into);
			else
				into.put(pfx + f.getName(), f);
	}

	static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] bs = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bs.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bs);
		}
	}

	public static void main(String[] args) throws IOException {
		Map<String, File> buckets = new TreeMap<>();
		for (int i=1;i<args.length;i++)
			buckets.put(args[i].substring(0, args[i].indexOf('=')), new File(args[i].substring(args[i].indexOf('=')+1)));
		start(Integer.parseInt(args[0]), buckets);
		System.out.println("S3 stand-in on port " + args[0] + " serving " + buckets);
	}
}
