/*
 * Buffers a handler's response in memory so it can be returned as a Lambda proxy result: a status,
 * multi-value headers, Set-Cookie values and a body. Output accumulates as text until the first
 * byte write; after that, everything is kept as bytes, and getBody returns Base64. A recorded
 * error overrides the status and the body. setTimeout, done and waitForCompletion let a caller
 * block until an asynchronous handler signals completion.
 */
package org.rallavan.server.main.aws;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.glassfish.grizzly.http.Cookie;
import org.glassfish.grizzly.http.server.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.server.grizzly.GrizzlyCookieSetter;
import org.rallavan.servlet.tda.CookieSetter;
import org.rallavan.servlet.tda.NotReadyException;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.servlet.tda.ResponseReadyContinuation;

public class AWSLambdaProxyResponse implements Responder {
	private static final Logger logger = LoggerFactory.getLogger("tdaserver");
	private int status = 200;
	private StringWriter sw = new StringWriter();
	private Throwable showErr;
	private final Map<String, List<String>> headers = new TreeMap<>();
	private final Map<String, GrizzlyCookieSetter> cookies = new TreeMap<>();
	private int waitFor;
	private TimeUnit waitForUnit;
	private CompletableFuture<Void> completeMe;
	private ByteArrayOutputStream baos = null;
	
	public int getStatusCode() {
		// A recorded error forces 500, whatever status was set earlier.
		if (showErr != null)
			return 500;
		else
			return status;
	}
	
	// Same value as getStatusCode(), offered under both names
	public int status() {
		return getStatusCode();
	}
	
	public Map<String, List<String>> getMultiValueHeaders() {
		// The result is a copy. A Set-Cookie list built from the cookie setters, one entry per
		// cookie name, replaces any Set-Cookie header added through setHeader.
		Map<String, List<String>> ret = new TreeMap<>(headers);
		if (!cookies.isEmpty()) {
			List<String> cookieHeaders = new ArrayList<>();
			for (GrizzlyCookieSetter gcs : cookies.values())
				cookieHeaders.add(gcs.toString());
			ret.put("Set-Cookie", cookieHeaders);
		}
		return ret;
	}
	
	public String getBody() {
		// Headers are still returned after an error; only the status and the body are replaced.
		if (showErr != null) {
			return "internal server error";
		} else if (baos != null)
			return Base64.getEncoder().encodeToString(baos.toByteArray());
		else
			return sw.toString();
	}

	/**
	 * True once any byte write has happened, meaning getBody returns Base64 text; both getter
	 * names return the same value.
	 */
	public Boolean isBase64Encoded() {
		return baos != null;
	}
	
	public Boolean getIsBase64Encoded() {
		return baos != null;
	}
	
	public static AWSLambdaProxyResponse internalError(Throwable t) {
		AWSLambdaProxyResponse err = new AWSLambdaProxyResponse();
		err.handleError(t);
		return err;
	}

	@Override
	public void setTimeout(int time, TimeUnit unit) {
		setTimeout(null, time, unit);
	}
	@Override
	public void setTimeout(String message, int time, TimeUnit unit) {
		// Each call replaces the completion future, so done completes only the most recent one.
		waitFor = time;
		waitForUnit = unit;
		completeMe = new CompletableFuture<>();
	}

	@Override
	public void setStatus(int stat) {
		this.status = stat;
	}	

	@Override
	public void setHeader(String name, String value) {
		// setHeader appends to a header's values, while setContentType, setContentLength and
		// redirectTo replace them.
		if (!headers.containsKey(name))
			headers.put(name, new ArrayList<>());
		headers.get(name).add(value);
	}

	@Override
	public CookieSetter setCookie(String name, String value) {
		Cookie c = new Cookie(name, value);
		logger.info("Setting cookie " + name);
		GrizzlyCookieSetter grizzlyCookieSetter = new GrizzlyCookieSetter(c);
		// A later cookie with the same name replaces the earlier setter.
		this.cookies.put(name, grizzlyCookieSetter);
		return grizzlyCookieSetter;
	}

	@Override
	public void clearCookie(String named) {
		Cookie c = new Cookie(named, "");
		// A max age of 0 on path "/" tells the client to drop the cookie; it shares the name slot
		// with setCookie, so the last call wins.
		c.setMaxAge(0);
		c.setPath("/");
		logger.info("Setting cookie " + c.asServerCookieString());
		GrizzlyCookieSetter grizzlyCookieSetter = new GrizzlyCookieSetter(c);
		this.cookies.put(named, grizzlyCookieSetter);
	}

	@Override
	public void setContentType(String contentType) {
		headers.put("Content-Type", Arrays.asList(contentType));
	}

	@Override
	public void setContentLength(long length) {
		headers.put("Content-Length", Arrays.asList(Long.toString(length)));
	}
	
	@Override
	public void redirectTo(String location) throws IOException {
		this.status = 302;
		headers.put("Location", Arrays.asList(location));
		setContentType("text/html");
		sw.write("<html><head><title>Document Moved</title></head><body>The document has moved to <a href='"+ Response.filter(location)+"'></body></html>");
		// done releases any caller blocked in waitForCompletion.
		done();
	}
	
	@Override
	public boolean canWrite() {
		return true;
	}

	@Override
	public boolean write(String string, ResponseReadyContinuation rr) throws IOException, NotReadyException {
		// Once byte mode has started, text is appended to the bytes as UTF-8, which keeps the
		// output order.
		if (baos != null)
			baos.write(string.getBytes(Charset.forName("UTF-8")));
		else
			sw.append(string);
		return true;
	}

	@Override
	public boolean write(char[] cbuf, int offset, int cnt, ResponseReadyContinuation rr) throws IOException, NotReadyException {
		if (baos != null)
			baos.write(new String(cbuf, offset, cnt).getBytes(Charset.forName("UTF-8")));
		else
			sw.write(cbuf, offset, cnt);
		return true;
	}

	@Override
	public boolean write(byte[] buf, int offset, int cnt, ResponseReadyContinuation rr) throws IOException, NotReadyException {
		// The first byte write switches modes by copying the text so far into the byte buffer as
		// UTF-8. For example, writing "ab" and then byte 1 gives bytes 61 62 01, which getBody
		// returns as "YWIB".
		if (baos == null) {
			baos = new ByteArrayOutputStream();
			baos.write(sw.toString().getBytes(Charset.forName("UTF-8")));
		}
		baos.write(buf, offset, cnt);
		return true;
	}

	@Override
	public void done() {
		// Without a prior setTimeout there is no future, and this does nothing.
		if (completeMe != null) {
			logger.info("completing " + completeMe + " where waitFor = " + waitFor);
			completeMe.complete(null);
		}
	}

	@Override
	public void handleError(Throwable err) {
		logger.error("error handling request", err);
		showErr = err;
	}

	@Override
	public void waitForCompletion() throws Exception {
		logger.info("completeMe = " + completeMe + " and waitFor = " + waitFor);
		// The call blocks until done runs; if waitFor units pass first, CompletableFuture.get
		// throws TimeoutException. Without setTimeout, it returns at once.
		if (completeMe != null)
			completeMe.get(waitFor, waitForUnit);
	}

	@Override
	public long responseLength() {
		if (this.baos != null)
			return baos.size();
		else
			return this.sw.toString().length();
	}
}
