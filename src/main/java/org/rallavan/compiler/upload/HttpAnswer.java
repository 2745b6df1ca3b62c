package org.rallavan.compiler.upload;

import java.io.IOException;
import java.io.OutputStream;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.zinutils.exceptions.RallavanHttpException;

// the status and body of an HTTP response; a token check answers 200 when the token is valid, else {"desktop": <login page>}
public class HttpAnswer {
	private final int status;
	private final byte[] body;

	public HttpAnswer(int status, byte[] body) {
		this.status = status;
		this.body = body;
	}

	public boolean isLoggedIn() {
		return status == 200;
	}

	public String getDesktopUri() throws JSONException {
		return new JSONObject(new String(body)).getString("desktop");
	}

	public void writeTo(OutputStream os) throws IOException {
		os.write(body);
	}

	public void assertSuccess() {
		if (status / 100 != 2)
			throw new RallavanHttpException("HTTP " + status + ": " + new String(body));
	}
}
