package org.rallavan.servlet.tda;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

// the response to a request; a write returns false when it could not all go out now, and rr is called when it can
public interface Responder {
	void setTimeout(int time, TimeUnit unit);
	void setTimeout(String message, int time, TimeUnit unit);
	void setStatus(int stat);
	void setHeader(String name, String value);
	CookieSetter setCookie(String name, String value);
	void clearCookie(String named);
	void setContentType(String contentType);
	void setContentLength(long length);
	void redirectTo(String location) throws IOException;
	boolean canWrite();
	boolean write(String string, ResponseReadyContinuation rr) throws IOException, NotReadyException;
	boolean write(char[] cbuf, int offset, int cnt, ResponseReadyContinuation rr) throws IOException, NotReadyException;
	boolean write(byte[] buf, int offset, int cnt, ResponseReadyContinuation rr) throws IOException, NotReadyException;
	void done();
	void handleError(Throwable err);
	void waitForCompletion() throws Exception;
	long responseLength();
}
