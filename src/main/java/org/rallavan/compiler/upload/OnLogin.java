/*
 * An HTTP callback that stores the token and secret it is given and wakes the thread waiting in
 * waitForCredentials.
 */
package org.rallavan.compiler.upload;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.glassfish.grizzly.http.server.HttpHandler;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;

// the local callback of a desktop login: the login page calls it with ?token=…&secret=…
public class OnLogin extends HttpHandler {
	private final String desktopUri;
	private final CountDownLatch latch = new CountDownLatch(1);
	/**
	 * Written on the server thread and read after the latch opens. A later valid call overwrites
	 * it.
	 */
	private String[] credentials;

	public OnLogin(String desktopUri) {
		this.desktopUri = desktopUri;
	}

	@Override
	public void service(Request request, Response response) throws Exception {
		String token = request.getParameter("token");
		String secret = request.getParameter("secret");
		response.setContentType("text/plain");
		// If either parameter is missing, the callback answers 400 and leaves the latch closed, so
		// the waiter keeps waiting.
		if (token == null || secret == null) {
			response.setStatus(400);
			response.getWriter().write("must specify token and secret\n");
			return;
		}
		credentials = new String[] { token, secret };
		response.getWriter().write("logged in to " + desktopUri + ": you can close this page\n");
		latch.countDown();
	}

	// null if no login came in time
	public String[] waitForCredentials() throws InterruptedException {
		// The result of await is ignored. If no valid call comes within ten minutes, credentials
		// is still null.
		latch.await(10, TimeUnit.MINUTES);
		return credentials;
	}
}
