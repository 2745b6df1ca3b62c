// Stand-in for the Rallavan cloud's token check, GET /valid/{token}/{secret}: 200 when the token <tok>.<domain> is stored
// (security://<domain>/token/<tok>, as /login makes it) with that secret, else 401 {"desktop": "<base>/"} (the login page).
package rallavancloud;

import org.codehaus.jettison.json.JSONObject;
import org.rallavan.servlet.tda.NeedBaseURI;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.RequestPathParameters;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.storage.memory.IMStorage;
import org.rallavan.ziwsh.intf.Param;

public class ValidToken implements RequestProcessor, RequestPathParameters, NeedBaseURI {
	private final IMStorage storage;
	private String token = "", secret, base;

	public ValidToken(@Param("rallavanStorage") IMStorage storage) {
		this.storage = storage;
	}

	@Override
	public void baseUri(String uri) {
		base = uri;
	}

	@Override
	public void stringValue(String name, String value, ParameterSource source) {
		if (name.equals("token"))
			token = value;
		else
			secret = value;
	}

	@Override
	public void process(Responder r) throws Exception {
		int dot = token.indexOf('.');
		String json = dot < 0 ? null : storage.getJson("security://" + token.substring(dot+1) + "/token/" + token.substring(0, dot));
		r.setContentType("application/json");
		if (json != null && new JSONObject(json).optString("secret").equals(secret)) {
			r.setStatus(200);
			r.write("{\"valid\":true}", null);
		} else {
			r.setStatus(401);
			r.write(new JSONObject().put("desktop", base + "/").toString(), null);
		}
		r.done();
	}

	public void hasSegment(String segment) {}
	public void integerValue(String name, int value, ParameterSource source) {}
	public void doubleValue(String name, double value, ParameterSource source) {}
}
