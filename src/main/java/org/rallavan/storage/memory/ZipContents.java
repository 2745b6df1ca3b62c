/*
 * Answers a GET request by streaming a zip archive built from every key in the auth storage, the
 * rallavan storage and the content store. requestMethod must be called before process, because
 * process checks the stored method. Sender writes entries through a ZipOutputStream into a
 * FeedbackOutputStream, which passes the bytes on to the Responder. When the responder reports an
 * incomplete write, that stream buffers the remaining bytes and flags the Sender as blocked, and
 * sendNext stops after the entry it is writing.
 */
package org.rallavan.storage.memory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.rallavan.server.tda.RequestMethod;
import org.rallavan.servlet.tda.NotReadyException;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.servlet.tda.ResponseReadyContinuation;
import org.rallavan.ziwsh.intf.Param;
import org.zinutils.exceptions.NotImplementedException;

public class ZipContents implements RequestProcessor, RequestMethod {
	private final IMStorage authStorage;
	private final IMStorage rallavanStorage;
	private final IMContentStorage contentStore;
	private String method;

	public ZipContents(@Param("authStorage") IMStorage authStorage, @Param("rallavanStorage") IMStorage rallavanStorage, @Param("contentStore") IMContentStorage contentStore) {
		this.authStorage = authStorage;
		this.rallavanStorage = rallavanStorage;
		this.contentStore = contentStore;
	}

	@Override
	public void requestMethod(String methodName) {
		this.method = methodName;
	}

	@Override
	public void process(Responder r) throws Exception {
		// Any method other than GET, including a null method when requestMethod was never called,
		// gets a 405 response with no body.
		if (!"GET".equals(method)) {
			r.setStatus(405);
			r.done();
			return;
		}
		r.setStatus(200);
		// contentStore.allKeys() is iterated twice through separate iterators, one for the ct/
		// entries and one for the co/ entries, so each content key yields two entries.
		new Sender(r, authStorage.allKeys().iterator(), rallavanStorage.allKeys().iterator(), contentStore.allKeys().iterator(), contentStore.allKeys().iterator()).sendNext();
	}

	public class FeedbackOutputStream extends OutputStream implements ResponseReadyContinuation {
		private final Sender sender;
		private final Responder r;
		/**
		 * Holds every byte written after the responder first reported an incomplete write.
		 */
		private final ByteArrayOutputStream backlog = new ByteArrayOutputStream();
		private final byte[] one = new byte[1];
		private boolean blocked = false;

		public FeedbackOutputStream(Sender sender, Responder r) {
			this.sender = sender;
			this.r = r;
		}
		
		@Override
		public void write(byte[] b) throws IOException {
			write(b, 0, b.length);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			if (blocked) 
				backlog.write(b, off, len);
			else {
				try {
					// an incomplete write blocks this stream and the sender; later bytes go to the backlog
					boolean complete = r.write(b, off, len, this);
					if (!complete) {
						blocked = true;
						sender.blocked(true);
					}
				} catch (NotReadyException e) {
					// Wrapping the NotReadyException in an IOException lets it pass through
					// ZipOutputStream's IOException-only signatures.
					throw new IOException(e);
				}
			}
		}

		@Override
		public void write(int b) throws IOException {
			one[0] = (byte) b;
			write(one, 0, 1);
		}
		
		/**
		 * Called when zs.close() runs at the end of sendNext, so closing the archive is what
		 * finishes the response.
		 */
		@Override
		public void close() throws IOException {
			super.close();
			r.done();
		}

		@Override
		public void streamError(Throwable err) {
		}

		@Override
		public boolean responseReady() throws IOException, NotReadyException {
			throw new NotImplementedException("unblocked is not handled yet");
		}
	}

	public class Sender {
		private final Iterator<String> auths;
		private final Iterator<String> zins;
		private final Iterator<String> cts;
		private final Iterator<String> cos;
		private final ZipOutputStream zs;
		/**
		 * Set from FeedbackOutputStream while zs.write is running, and read by sendNext after each
		 * entry.
		 */
		private final AtomicBoolean blocked = new AtomicBoolean(false);

		public Sender(Responder r, Iterator<String> auths, Iterator<String> zins, Iterator<String> cts, Iterator<String> cos) {
			this.auths = auths;
			this.zins = zins;
			this.cts = cts;
			this.cos = cos;
			zs = new ZipOutputStream(new FeedbackOutputStream(this, r));
		}

		/**
		 * Writes entries in a fixed order: auth/, then zin/, then ct/, then co/. The blocked check
		 * runs after an entry's data has been handed to zs, so when blocked that entry's remaining
		 * bytes are already in the backlog. Because the iterators are fields, a repeated call
		 * continues with the keys not yet written. zs.close(), which writes the zip trailer and
		 * calls r.done(), is reached only if no loop returns early.
		 */
		public void sendNext() throws IOException {
			
			// Auth
			while (auths.hasNext()) {
				String k = auths.next();
				zs.putNextEntry(new ZipEntry("auth/"+k));
				// Entry bodies for the auth and rallavan stores are the stored JSON text encoded
				// as UTF-8.
				zs.write(authStorage.getJson(k).getBytes("UTF-8"));
				if (blocked.get())
					return;
			}
			
			// Rallavan
			while (zins.hasNext()) {
				String k = zins.next();
				zs.putNextEntry(new ZipEntry("zin/"+k));
				zs.write(rallavanStorage.getJson(k).getBytes("UTF-8"));
				if (blocked.get())
					return;
			}
			
			// Content type
			while (cts.hasNext()) {
				String k = cts.next();
				zs.putNextEntry(new ZipEntry("ct/"+k));
				// A ct/ entry holds only the item's content-type string, and its bytes are written
				// under the co/ entry with the same key.
				zs.write(contentStore.get(k).contentType().getBytes("UTF-8"));
				if (blocked.get())
					return;
			}
			
			// and content
			while (cos.hasNext()) {
				String k = cos.next();
				zs.putNextEntry(new ZipEntry("co/"+k));
				zs.write(contentStore.get(k).asByteArray());
				if (blocked.get())
					return;
			}
			
			zs.close();
		}

		public void blocked(boolean v) {
			blocked.set(v);
		}
	}

}
