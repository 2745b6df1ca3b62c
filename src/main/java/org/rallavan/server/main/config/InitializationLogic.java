/*
 * Creates code package records for a single domain and fills them with uploaded files.
 * createPackageVersion creates a package and a package version under fresh entity ids in the given
 * relation, and indexes them by name and by name plus version under the arena id. The attach and
 * upload methods take the returned version, store files in content storage and append the
 * resulting content objects to that version's file lists.
 */
package org.rallavan.server.main.config;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.utils.URIBuilder;
import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.rallavan.ContentObject;
import org.rallavan.CodePackage;
import org.rallavan.CodePackageVersion;
import org.rallavan.core.fl.JVMSecondaryKeyEntry;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.secondaries.PackageByName;
import org.rallavan.secondaries.PackageByNameVersion;
import org.rallavan.storage.memory.IMContentStorage;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.zinutils.exceptions.NotImplementedException;

public class InitializationLogic implements RelationHandler {
	private final ZiIdFactory factory;
	private final IMContentStorage cs;
	private final FLEvalContext cx;
	private final String domain;
	private final ZiId aid;

	/**
	 * Pairs the package with its version so callers can reach the version's file lists.
	 */
	public class CPP {
		CodePackage cp;
		CodePackageVersion cpv;

		public CPP(CodePackage cp, CodePackageVersion cpv) {
			this.cp = cp;
			this.cpv = cpv;
		}
	}

	public InitializationLogic(ZiIdFactory factory, IMContentStorage cs, FLEvalContext cx, String domain, ZiId aid) {
		this.factory = factory;
		this.cs = cs;
		this.cx = cx;
		this.domain = domain;
		this.aid = aid;
	}

	/**
	 * Both entities get fresh "data"/"entity" ids for the domain, and the version is marked
	 * deployed. The name key is the seckey of the PackageByName class followed by /pkg. The
	 * version key is the seckey of PackageByNameVersion followed by /pkg/version. Because upsert
	 * is used, a later call for the same name repoints the name key at the new package.
	 */
	public CPP createPackageVersion(Relation r, String pkg, String version, ArrayList<Object> deps) throws URISyntaxException {
		String cpid = factory.nextInSequence("data", domain, "entity").toString();
		CodePackage cp = (CodePackage) CodePackage.eval(cx, pkg, version);
		r.create(cpid, cp);
		r.upsert(seckey(aid.toString(), PackageByName.class.getName()) + "/" + pkg, new JVMSecondaryKeyEntry(cx, cpid));
		
		String cpvid = factory.nextInSequence("data", domain, "entity").toString();
		CodePackageVersion cpv = (CodePackageVersion) CodePackageVersion.eval(cx, pkg, version, deps);
		cpv.set("deployed", true);
		r.create(cpvid, cpv);
		r.upsert(seckey(aid.toString(), PackageByNameVersion.class.getName()) + "/" + pkg + "/" + version, new JVMSecondaryKeyEntry(cx, cpvid));
		return new CPP(cp, cpv);
	}

	/**
	 * Uploads .js files from the main, live and test subdirectories into the matching lists; a
	 * missing subdirectory is skipped.
	 */
	public void attach(String name, CodePackageVersion cpv, File dir) {
		uploadMany(name, cpv, new File(dir, "main"), (List<Object>) cpv._field_mainjs(cx));
		uploadMany(name, cpv, new File(dir, "live"), (List<Object>) cpv._field_livejs(cx));
		uploadMany(name, cpv, new File(dir, "test"), (List<Object>) cpv._field_testjs(cx));
	}

	/**
	 * Only "main" and "test" are accepted. Names lacking .js get it appended, so "foo._x" is
	 * uploaded as "foo._x.js".
	 */
	public void attachDirect(String pkg, CodePackageVersion cpv, File dir, String where, List<String> files) {
		List<Object> cos;
		if ("main".equals(where))
			cos = (List<Object>) cpv._field_mainjs(cx);
		else if ("test".equals(where))
			cos = (List<Object>) cpv._field_testjs(cx);
		else
			throw new NotImplementedException();
		if (!dir.isDirectory())
			return;
		for (String f : files) {
			if (!f.endsWith(".js"))
				f = f+".js";
			upload("js", pkg, cpv, dir, f, cos, "text/javascript");
		}
	}

	private void uploadMany(String pkg, CodePackageVersion cpv, File dir, List<Object> cos) {
		if (!dir.isDirectory())
			return;
		for (String f : dir.list()) {
			if (f.endsWith(".js")) {
				upload("js", pkg, cpv, dir, f, cos, "text/javascript");
			}
		}
	}

	public void upload(String type, String pkg, CodePackageVersion cpv, File dir, String file, List<Object> cos, String ct) {
		Object version = cpv._field_version(cx);
		ContentObject co = cs.upload("packages/"+pkg+"/"+version+"/"+type+"/"+file, new File(dir, file), ct);
		cos.add(co);
	}

	/**
	 * Keeps the host and path of aid, replaces its scheme with "seckey" and appends keyName as a
	 * final path segment.
	 */
	public String seckey(String aid, String keyName) throws URISyntaxException {
		URIBuilder skuri = new URIBuilder(aid);
		skuri.setScheme("seckey");
		List<String> ps = skuri.getPathSegments();
		ps.add(keyName);
		skuri.setPathSegments(ps);
		return skuri.build().toString();
	}

}
