// Stand-in for the Rallavan cloud the Uploader talks to: RallavanMain with the shipped in-memory configuration
// (rallavan-memory.json: /login, /content/{key*} taking PUTs, /dump, /wsapi) plus the ContentStore and Uploader services
// (CloudServices) in its broker and the token check /valid/{token}/{secret} (ValidToken). `--keystore <p12> <password>` gives the server that TLS key (else a self-signed one made at the start);
// the other arguments go on to RallavanMain.
package rallavancloud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jettison.json.JSONObject;
import org.rallavan.server.main.RallavanMain;
import org.zinutils.utils.FileUtils;

public class RallavanCloud {
	public static void main(String[] args) throws Exception {
		RallavanMain.main(arguments(args));
	}

	public static String[] arguments(String[] args) throws Exception {
		JSONObject config = new JSONObject(new String(FileUtils.readAllStream(RallavanCloud.class.getResourceAsStream("/rallavan-memory.json")), "UTF-8"));
		config.put("cloudServices", new JSONObject("{\"class\": \"rallavancloud.CloudServices\", \"broker\": \"_broker_\", \"contentStore\": \"_contentStorage_\"}"));
		config.put("validToken", new JSONObject("{\"class\": \"rallavancloud.ValidToken\", \"rallavanStorage\": \"_rallavanStorage_\"}"));
		config.getJSONObject("mappings").getJSONArray("mappings").put(new JSONObject("{\"path\": \"/valid/{token}/{secret}\", \"handler\": \"_validToken_\"}"));
		List<String> rest = new ArrayList<>(Arrays.asList(args));
		int ks = rest.indexOf("--keystore");
		if (ks >= 0) {
			config.getJSONObject("server").put("root", "_root_").put("keystore", rest.get(ks+1)).put("kspassword", rest.get(ks+2));
			rest.subList(ks, ks+3).clear();
		}
		List<String> ret = new ArrayList<>(List.of("--config", config.toString()));
		ret.addAll(rest);
		return ret.toArray(new String[ret.size()]);
	}
}
