// Stand-in for the browser side of a Chrome test run (FLAS's JavaScript test runner): sends messages on a WebSocket, prints the replies
package chromeclient;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** args: ws-url, then "Name: value" headers, then JSON messages; each message waits (up to 10s) for one reply.
 * Prints "< reply" for each text and "closed <code> <reason>" when the server closes the socket. Set the Host header
 * with -Djdk.httpclient.allowRestrictedHeaders=host.
 */
public class ChromeClient {
	public static void main(String[] args) throws Exception {
		LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
		WebSocket.Builder b = HttpClient.newHttpClient().newWebSocketBuilder();
		int i = 1;
		for (; i < args.length && !args[i].startsWith("{"); i++) {
			int c = args[i].indexOf(':');
			b.header(args[i].substring(0, c).trim(), args[i].substring(c+1).trim());
		}
		WebSocket ws = b.buildAsync(URI.create(args[0]), new WebSocket.Listener() {
			StringBuilder sb = new StringBuilder();

			@Override
			public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
				sb.append(data);
				if (last) {
					received.add("< " + sb);
					sb = new StringBuilder();
				}
				ws.request(1);
				return null;
			}

			@Override
			public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
				received.add("closed " + code + " " + reason);
				return null;
			}
		}).join();
		for (; i < args.length; i++) {
			System.out.println("> " + args[i]);
			try {
				ws.sendText(args[i], true).join();
			} catch (CompletionException ex) {
				// the server closed it: the close frame comes next
			}
			String s = received.poll(10, TimeUnit.SECONDS);
			System.out.println(s == null ? "(no reply)" : s);
			if (s != null && s.startsWith("closed"))
				return;
		}
		String s = received.poll(1, TimeUnit.SECONDS);
		if (s != null)
			System.out.println(s);
		ws.sendClose(WebSocket.NORMAL_CLOSURE, "done").join();
	}
}
