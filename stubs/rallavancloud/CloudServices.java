// Stand-in for the Rallavan cloud's ContentStore and Uploader services, registered in the server's broker: content objects
// from the in-memory content store (written by PUT to /content/<key>); what is uploaded is kept as a record per package and
// version, stored as content uploads/<package>/<version>.json (so /dump and /content show it), and printed with each file.
package rallavancloud;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.rallavan.ContentObject;
import org.rallavan.ContentProvider;
import org.rallavan.ContentStore;
import org.rallavan.FileProvider;
import org.rallavan.Uploader;
import org.rallavan.storage.memory.IMContentStorage;
import org.rallavan.ziwsh.intf.Param;
import org.rallavan.ziwsh.intf.ZiwshBroker;

public class CloudServices implements ContentStore, Uploader {
	private final IMContentStorage cs;

	public CloudServices(@Param("broker") ZiwshBroker broker, @Param("contentStore") IMContentStorage cs) {
		this.cs = cs;
		broker.provide(ContentStore.class, this);
		broker.provide(Uploader.class, this);
	}

	public Object newObject(FLEvalContext cx, Object[] args) {
		return ((ContentProvider) args[2]).provide(cx, new Object[] { cs.newObject(cx, (String) args[0], (String) args[1]) });
	}

	public Object objectPath(FLEvalContext cx, Object[] args) {
		return ((ContentProvider) args[2]).provide(cx, new Object[] { cs.objectPath(cx, (String) args[0], (String) args[1]) });
	}

	public Object provideFlasckLib(FLEvalContext cx, Object[] args) {
		return lib("flascklib", args, 0);
	}

	public Object provideModuleLib(FLEvalContext cx, Object[] args) {
		return lib("modules/" + args[0], args, 1);
	}

	private Object lib(String pkg, Object[] args, int from) {
		String v = (String) args[from];
		note(pkg, v, "main", args[from+1]);
		note(pkg, v, "live", args[from+2]);
		note(pkg, v, "test", args[from+3]);
		return show(pkg, v);
	}

	public Object newPackage(FLEvalContext cx, Object[] args) {
		note((String) args[0], (String) args[1], "modules", args[2]);
		return note((String) args[0], (String) args[1], "deps", args[3]);
	}

	public Object webzips(FLEvalContext cx, Object[] args) {
		return note((String) args[0], (String) args[1], "webzips", args[2]);
	}

	public Object provideFile(FLEvalContext cx, Object[] args) {
		ContentObject co = cs.objectPath(cx, "packages/" + args[0] + "/" + args[1] + "/" + args[2] + "/" + args[3], "text/plain");
		note((String) args[0], (String) args[1], (String) args[2], List.of(co));
		return ((FileProvider) args[4]).uploadTo(cx, new Object[] { co });
	}

	public Object deploy(FLEvalContext cx, Object[] args) {
		note((String) args[0], (String) args[1], "deployed", List.of("yes"));
		return show((String) args[0], (String) args[1]);
	}

	// adds the items (content objects by key) not there yet to the record's list of that kind
	private synchronized Object note(String pkg, String version, String kind, Object items) {
		try {
			JSONObject rec = record(pkg, version);
			JSONArray a = rec.optJSONArray(kind);
			if (a == null)
				rec.put(kind, a = new JSONArray());
			for (Object o : (List<?>) items) {
				String k = o instanceof ContentObject ? ((ContentObject) o).key() : (String) o;
				if (!a.toString().contains(JSONObject.quote(k)))
					a.put(k);
			}
			cs.store(key(pkg, version), rec.toString().getBytes("UTF-8"), "application/json");
			return null;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	private synchronized Object show(String pkg, String version) {
		try {
			JSONObject rec = record(pkg, version);
			System.out.println("uploaded " + pkg + " " + version + ":");
			for (Iterator<?> it = rec.keys();it.hasNext();) {
				String kind = (String) it.next();
				JSONArray a = rec.getJSONArray(kind);
				for (int i=0;i<a.length();i++) {
					ContentObject co = cs.get(a.getString(i));
					System.out.println("  " + kind + " " + a.get(i) + (co == null ? "" : " (" + co.length() + " bytes): " + contents(co)));
				}
			}
			return null;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	// text as it is, a zip as the names of its entries
	private static String contents(ContentObject co) throws Exception {
		if (co.length() < 2 || co.asByteArray()[0] != 'P' || co.asByteArray()[1] != 'K')
			return co.asString().trim().replace("\n", "\n      ");
		List<String> names = new ArrayList<>();
		try (ZipInputStream zis = new ZipInputStream(co.asStream())) {
			for (ZipEntry e;(e = zis.getNextEntry()) != null;)
				names.add(e.getName());
		}
		return "zip of " + names;
	}

	private JSONObject record(String pkg, String version) throws Exception {
		ContentObject co = cs.get(key(pkg, version));
		return co == null ? new JSONObject() : new JSONObject(co.asString());
	}

	private static String key(String pkg, String version) {
		return "uploads/" + pkg + "/" + version + ".json";
	}
}
