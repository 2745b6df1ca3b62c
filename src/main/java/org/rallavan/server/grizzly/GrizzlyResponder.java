/*
 * Adapts one Grizzly Response to the Responder interface. Setters are ignored and writes refused
 * once done is set; each write first hands queued cookies to the response and adds its byte count
 * to length. serviced() ends the request at once unless a timeout is set and done() has not run;
 * otherwise it suspends the response and schedules a check on a shared daemon thread that calls
 * handleError if done() never came. done() resumes a suspended response and releases
 * waitForCompletion.
 */
package org.rallavan.server.grizzly;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.glassfish.grizzly.http.Cookie;
import org.glassfish.grizzly.http.server.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.servlet.tda.CookieSetter;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.servlet.tda.ResponseReadyContinuation;

/** The Responder of one Grizzly request: after setTimeout the response stays open until done() (or the time is up) */
public class GrizzlyResponder implements Responder {
	private static final Logger logger = LoggerFactory.getLogger("tdaserver");
	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "responder-timeouts");
		t.setDaemon(true);
		return t;
	});
	private final Response response;
	private final List<GrizzlyCookieSetter> cookies = new ArrayList<>();
	private final CountDownLatch doneLatch = new CountDownLatch(1);
	private String timeoutMessage;
	/**
	 * A negative value means no timeout: serviced() then ends the response at once and
	 * waitForCompletion returns without waiting.
	 */
	private int waitFor = -1;
	private TimeUnit waitForUnit;
	/**
	 * Volatile because the timeout task reads it without holding the lock.
	 */
	private volatile boolean done;
	private boolean suspended;
	/**
	 * Bytes written so far, counted in the response's character encoding; "héllo" adds 6 in UTF-8.
	 */
	private long length;

	public GrizzlyResponder(Response response) {
		this.response = response;
		response.setCharacterEncoding("UTF-8");
	}

	@Override
	public void setTimeout(int time, TimeUnit unit) {
		setTimeout(null, time, unit);
	}

	@Override
	public synchronized void setTimeout(String message, int time, TimeUnit unit) {
		timeoutMessage = message;
		waitFor = time;
		waitForUnit = unit;
	}

	@Override
	public synchronized void setStatus(int stat) {
		if (done)
			return;
		response.setStatus(stat);
	}

	@Override
	public synchronized void setHeader(String name, String value) {
		if (done)
			return;
		response.addHeader(name, value);
	}

	@Override
	public CookieSetter setCookie(String name, String value) {
		// The cookie is only queued, so changes made to its Cookie before the next write,
		// serviced() or done() are in what the response gets.
		GrizzlyCookieSetter ret = new GrizzlyCookieSetter(new Cookie(name, value));
		cookies.add(ret);
		return ret;
	}

	@Override
	public void clearCookie(String named) {
		// Max-Age 0 tells the client to drop the cookie at once; the path "/" matches a cookie
		// that was set with that path.
		Cookie c = new Cookie(named, "");
		c.setMaxAge(0);
		c.setPath("/");
		cookies.add(new GrizzlyCookieSetter(c));
	}

	@Override
	public synchronized void setContentType(String contentType) {
		if (done)
			return;
		response.setContentType(contentType);
	}

	@Override
	public synchronized void setContentLength(long length) {
		if (done)
			return;
		response.setContentLengthLong(length);
	}

	@Override
	public synchronized void redirectTo(String location) throws IOException {
		response.setStatus(302);
		response.setHeader("Location", location);
		setContentType("text/html");
		write("<html><head><title>Document Moved</title></head><body>The document has moved to <a href='"+ Response.filter(location)+"'>"+ Response.filter(location)+"</a></body></html>", null);
		done();
	}

	@Override
	public boolean canWrite() {
		// The writes below always return true and never call rr, so a caller never has to wait for
		// readiness.
		return true;
	}

	@Override
	public synchronized boolean write(String string, ResponseReadyContinuation rr) throws IOException {
		open();
		response.getOutputBuffer().write(string);
		length += string.getBytes(response.getCharacterEncoding()).length;
		return true;
	}

	@Override
	public synchronized boolean write(char[] cbuf, int offset, int cnt, ResponseReadyContinuation rr) throws IOException {
		open();
		response.getOutputBuffer().write(cbuf, offset, cnt);
		length += new String(cbuf, offset, cnt).getBytes(response.getCharacterEncoding()).length;
		return true;
	}

	@Override
	public synchronized boolean write(byte[] buf, int offset, int cnt, ResponseReadyContinuation rr) throws IOException {
		open();
		response.getOutputBuffer().write(buf, offset, cnt);
		length += cnt;
		return true;
	}

	@Override
	public void done() {
		synchronized (this) {
			if (done)
				return;
			sendCookies();
			done = true;
			if (suspended)
				response.resume();
		}
		doneLatch.countDown();
	}

	@Override
	public synchronized void handleError(Throwable err) {
		logger.error("error handling request", err);
		if (done)
			return;
		// Only an uncommitted response can still be reset into a 500, dropping its queued cookies.
		if (!response.isCommitted()) {
			cookies.clear();
			response.reset();
			response.setStatus(500);
			response.setContentType("text/plain");
			try {
				write("internal server error", null);
			} catch (IOException ex) {
				logger.error("could not report the error", ex);
			}
		}
		done();
	}

	@Override
	public void waitForCompletion() throws Exception {
		// Example: after setTimeout(5, SECONDS) this waits up to five seconds for done() and then
		// throws with the timeout message.
		if (waitFor >= 0 && !doneLatch.await(waitFor, waitForUnit))
			throw new TimeoutException(timeoutMessage);
	}

	@Override
	public long responseLength() {
		return length;
	}

	// At the end of the request's service: a response with a timeout stays open until done()
	synchronized void serviced() {
		sendCookies();
		// done() may already have run during the service, or no timeout was set; either way the
		// response ends now.
		if (waitFor < 0 || done) {
			done = true;
			doneLatch.countDown();
			return;
		}
		suspended = true;
		response.suspend();
		timer.schedule(() -> {
			if (!done)
				handleError(new TimeoutException("response timed out: " + (timeoutMessage != null ? timeoutMessage : "")));
		}, waitFor, waitForUnit);
	}

	// once done, Grizzly may have given the response to another request
	private void open() throws IOException {
		if (done)
			throw new IOException("the response is finished");
		sendCookies();
	}

	private synchronized void sendCookies() {
		for (GrizzlyCookieSetter c : cookies)
			response.addCookie(c.cookie());
		// Clearing the list means each cookie is added to the response only once, however many of
		// open, serviced and done run.
		cookies.clear();
	}
}
