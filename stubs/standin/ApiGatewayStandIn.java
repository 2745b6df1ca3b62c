// Stand-in for the API Gateway management API: POST and DELETE on @connections/{id} over TLS, each logged to stdout and <dir>/received.log.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

// usage: ApiGatewayStandIn <port> <keystore.p12 (password changeit)> <dir>
public class ApiGatewayStandIn {
	public static HttpsServer start(int port, File keystore, File dir) throws Exception {
		char[] pw = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream is = new FileInputStream(keystore)) {
			ks.load(is, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		dir.mkdirs();
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			int at = path.indexOf("/@connections/");
			String line = ex.getRequestMethod() + " " + (at == -1 ? path : path.substring(at + 14)) + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println("API Gateway: " + line);
			synchronized (ApiGatewayStandIn.class) {
				try (FileWriter fw = new FileWriter(new File(dir, "received.log"), true)) {
					fw.write(line + "\n");
				}
			}
			// Any connection id gets 200, or 204 for DELETE, and no request signature is checked.
			// The real API answers 410 for a gone connection and rejects unsigned requests.
			ex.sendResponseHeaders(at == -1 ? 404 : ex.getRequestMethod().equals("DELETE") ? 204 : 200, -1);
			ex.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
		System.out.println("API Gateway stand-in on port " + args[0] + ", logging to " + new File(args[2], "received.log"));
	}
}
