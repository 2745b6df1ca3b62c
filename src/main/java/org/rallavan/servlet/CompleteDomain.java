/*
 * Completes a pending domain creation over HTTP GET: the request host, minus its leading
 * "rallavan.", names the domain, and the "pending" query value selects a stored pending record.
 * completeDomain builds a unit of work whose createDomain logic needs that record and a token
 * fetched from the domain's /.well-known/rallavan-key; only when both token and domain match does
 * it create a credential, identity, persona, domain and app arena with their secondary keysets.
 * Framework callbacks fill per-request fields before process runs, and sendReply renders
 * domainCreated.fm after commit or rollback.
 */
package org.rallavan.servlet;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.builtin.TypeOf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.DataStore;
import org.rallavan.PendingDomain;
import org.rallavan.cbtxstore.gls.TxError;
import org.rallavan.common.UOWHost;
import org.rallavan.core.RallavanCore;
import org.rallavan.core.concepts.Credential;
import org.rallavan.core.concepts.Domain;
import org.rallavan.core.concepts.Identity;
import org.rallavan.core.concepts.IdentityAndPersona;
import org.rallavan.core.fl.JVMArena;
import org.rallavan.core.fl.JVMDomain;
import org.rallavan.coreimpl.FailUOWHandler;
import org.rallavan.interfaces.TemplateEngine;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.secondaries.PackageByName;
import org.rallavan.secondaries.PackageByNameVersion;
import org.rallavan.server.tda.ProvideHostInfo;
import org.rallavan.server.tda.RequestMethod;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.RequestQueryAndPostParameters;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.Param;
import org.zinutils.utils.FileUtils;

public class CompleteDomain implements RequestProcessor, ProvideHostInfo, RequestMethod, RequestQueryAndPostParameters, RelationHandler {
	protected final Logger logger = LoggerFactory.getLogger("Security");
	private final TxManager txmanager;
	private final ZiIdFactory factory;
	private final DataStore ds;
	private final RallavanCore core;
	private final int port;
	private final TemplateEngine te;
	/**
	 * These fields hold state for a single request; the callbacks set the first three, and
	 * createDomain sets success, domain and userid for sendReply to report.
	 */
	private String rallavanDomain;
	private String method;
	private String pendingid;
	boolean success = false;
	private String domain;
	private String userid;

	public CompleteDomain(@Param("txmanager")TxManager txmanager, @Param("idfactory")ZiIdFactory factory, @Param("core")RallavanCore core, @Param("datastore")DataStore ds, @Param("prefixPort")int port, @Param("templateEngine")TemplateEngine te) {
		this.txmanager = txmanager;
		this.factory = factory;
		this.core = core;
		this.ds = ds;
		this.port = port;
		this.te = te;
	}

	@Override
	public TxManager getTxManager() {
		return txmanager;
	}
	@Override
	public ZiIdFactory getFactory() {
		return factory;
	}

	@Override
	public void provideHost(String host, int port) {
		this.rallavanDomain = host;
	}

	@Override
	public void requestMethod(String m) {
		this.method = m;
	}

	@Override
	public void stringValue(String key, String value, ParameterSource source) {
		if ("pending".equals(key))
			this.pendingid = value;
	}

	@Override
	public void process(Responder resp) throws Exception {
		// Only GET does any work; every other method gets 405 with no body.
		switch (method) {
		case "GET": {
			completeDomain(resp);
			break;
		}
		default: {
			resp.setStatus(405);
			break;
		}
		}
	}

	public void completeDomain(Responder resp) throws Exception {
		logger.info("attempting to complete domain " + this.rallavanDomain);
		// The domain name comes from the host, so without the "rallavan." prefix there is nothing
		// to derive and the request is refused with 400.
		if (this.rallavanDomain == null || !this.rallavanDomain.startsWith("rallavan.")) {
			resp.setStatus(400);
			resp.write("cannot create a domain if the server host does not start rallavan.", null);
			return;
		}
		if (pendingid == null) {
			resp.setStatus(400);
			resp.write("must specify a value for the pending creation", null);
			return;
		}
		UnitOfWork uow = txmanager.newUnit();
		// Strips the prefix, e.g. host "rallavan.example.org" gives domain "example.org".
		domain = this.rallavanDomain.substring("rallavan.".length());
		uow.trait(UOWHost.class, new UOWHost(domain));
		resp.setTimeout(uow + " createDomain", 5, TimeUnit.SECONDS);
		// The relation is given the domain, the responder and the pending record to fetch, and
		// runs createDomain once its slots are ready; "wktoken" is declared background so the
		// logic waits for it while the unit is enacted.
		Relation r = uow.relation(this);
		r.load("domain", domain);
		r.load(resp);
		// The pending record's id is built from the domain and the supplied pending value, so a
		// pending id only resolves within its own domain.
		String pid = factory.simple("pending", domain, "domain", pendingid).toString();
		r.get("pending", pid);
		r.logic("createDomain");
		r.background("wktoken");
		uow.enact();
				
		// Grab the remote token
		String wktoken = null;
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			String pt = "";
			if (port != -1)
				pt = ":" + port;
			String getUrl = "https://" + domain + pt + "/.well-known/rallavan-key";
			logger.info("Attempting to GET " + getUrl);
			HttpGet get = new HttpGet(getUrl);
			HttpResponse cliresp = client.execute(get);
			if (cliresp != null && cliresp.getEntity() != null)
				wktoken = new String(FileUtils.readAllStream(cliresp.getEntity().getContent()), "UTF-8");
			logger.info("Have token " + wktoken);
		} catch (Exception ex) {
			logger.error("failed to retrieve token from " + domain, ex);
		}
		// Loading the token fills the background slot, letting createDomain run even when the
		// token is null.
		r.load("wktoken", wktoken);

		// The reply is registered for both commit and rollback, so the client gets a page either
		// way; waitForResult then blocks this thread until the unit finishes.
		r.whenCommitted("sendReply");
		r.whenRolledBack("sendReply");
		uow.waitForResult();
	}

	public void createDomain(UnitOfWork uow, Relation r, Responder resp, @Slot("pending")PendingDomain pd, @Slot("wktoken")String wktoken) throws IOException, TemplateException {
		// Missing inputs end the logic quietly with success still false, so the reply reports
		// failure.
		if (this.domain == null || pd == null || wktoken == null)
			return;

		FLEvalContext cx = (FLEvalContext) uow;
		// The fetched token must equal the one stored in the pending record, and the record must
		// belong to this same domain; either mismatch stops here.
		if (!wktoken.equals(pd._field_token(cx, null)) || !this.domain.equals(pd._field_domain(cx, null)))
			return;
		
		success = true;
		this.userid = (String) pd._field_userid(cx, null);
		IdentityAndPersona ip = createUserThings(uow, r, userid);
		actuallyCreateDomain(uow, r, ip, this.domain);
	}

	/**
	 * Creates a credential for the user and a new identity and persona, links credential and
	 * identity in both directions, and saves the credential through the relation.
	 */
	private IdentityAndPersona createUserThings(UnitOfWork uow, Relation r, String userid) {
		Credential cred = core.newCredential(uow, r, "cred", userid);
		IdentityAndPersona ip = core.newIdentity(uow, r, "identity", "persona");
		Identity id = ip.identity();
		logger.info("Created credential " + cred);
		logger.info("Created identity " + id);
		cred.setIdentity(id);
		id.addCredential((FLEvalContext)uow, cred);
		core.saveCredential(r, cred);
		return ip;
	}

	/**
	 * The domain gets a unique id and the DomainKey keyset, while its app arena gets a simple id
	 * ending in "apps" and keysets for PackageByName and PackageByNameVersion, so packages there
	 * can be found by name and by name plus version.
	 */
	private Domain actuallyCreateDomain(UnitOfWork uow, Relation r, IdentityAndPersona ip, String domainName) {
		ZiId did = factory.unique("rallavan", domainName, "domain");
		JVMDomain d = new JVMDomain((FLEvalContext)uow, domainName, did, ip.identity(), ip.persona());
		r.create(did.toString(), d);
		ds.attachSecondaryKeyset((FLEvalContext)uow, new Object[] {did.toString(), "org.rallavan.DomainKey", new FailUOWHandler(uow) });

		ZiId aaId = factory.simple("data", domainName, "arena", "apps");
		JVMArena appArena = new JVMArena((FLEvalContext)uow);
		r.create(aaId.toString(), appArena);
		// The arena is also loaded into the relation under "apparena-" plus the domain name.
		r.load("apparena-" + domainName, appArena);
		ds.attachSecondaryKeyset((FLEvalContext)uow, new Object[] {aaId.toString(), new TypeOf(PackageByName.class), new FailUOWHandler(uow) });
		ds.attachSecondaryKeyset((FLEvalContext)uow, new Object[] {aaId.toString(), new TypeOf(PackageByNameVersion.class), new FailUOWHandler(uow) });
		return d;
	}

	public void sendReply(UnitOfWork uow, Relation r, TxError e, Responder resp) throws IOException, TemplateException {
		// A transaction error clears success even when the token matched, so a rolled-back
		// creation is reported as a failure; userid stays null unless the token check passed.
		success &= e == null;
		HashMap<String, Object> props = new HashMap<>();
		props.put("domain", domain);
		props.put("success", success);
		props.put("userid", userid);
		te.sendResource(resp, "domainCreated.fm", props);
		resp.done();
	}

	/**
	 * Builds the user objects and domain directly within the caller's relation, without the
	 * pending record or token check.
	 */
	public Domain createDomainOnDemand(UnitOfWork uow, Relation r, String domainName, String initialUser) {
		IdentityAndPersona ip = createUserThings(uow, r, initialUser);
		return actuallyCreateDomain(uow, r, ip, domainName);
	}

	/**
	 * Creates a credential, identity and persona for the user in the caller's relation, as the
	 * token flow does, without creating a domain.
	 */
	public void createUserInDomain(UnitOfWork uow, Relation r, Domain domain, String user) {
		createUserThings(uow, r, user);
	}
}
