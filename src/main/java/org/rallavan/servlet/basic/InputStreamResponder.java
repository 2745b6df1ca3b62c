package org.rallavan.servlet.basic;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.rallavan.server.tda.writers.BackwardsCompatibleBlockingWriter;
import org.rallavan.servlet.tda.Responder;

// sends all a reader holds as the body of a response of the type given (and the length, if not -1)
public class InputStreamResponder {

	public void sendText(Responder r, Reader in, String contentType, long len) throws IOException {
		r.setContentType(contentType);
		if (len >= 0)
			r.setContentLength(len);
		try (Reader from = in; Writer to = new BackwardsCompatibleBlockingWriter(r)) {
			from.transferTo(to);
		}
	}
}
