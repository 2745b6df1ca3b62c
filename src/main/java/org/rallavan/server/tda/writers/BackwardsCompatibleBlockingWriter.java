package org.rallavan.server.tda.writers;

import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.CountDownLatch;

import org.rallavan.servlet.tda.NotReadyException;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.servlet.tda.ResponseReadyContinuation;

// A Writer onto a Responder for code that writes in the old blocking way: a write the responder could not take at once waits until it is ready
public class BackwardsCompatibleBlockingWriter extends Writer {
	private final Responder r;

	public BackwardsCompatibleBlockingWriter(Responder r) {
		this.r = r;
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		CountDownLatch ready = new CountDownLatch(1);
		Throwable[] failed = new Throwable[1];
		ResponseReadyContinuation rr = new ResponseReadyContinuation() {
			@Override
			public boolean responseReady() {
				ready.countDown();
				return true;
			}

			@Override
			public void streamError(Throwable err) {
				failed[0] = err;
				ready.countDown();
			}
		};
		try {
			if (!r.write(cbuf, off, len, rr))
				ready.await();
		} catch (NotReadyException | InterruptedException ex) {
			throw new IOException(ex);
		}
		if (failed[0] != null)
			throw new IOException(failed[0]);
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
