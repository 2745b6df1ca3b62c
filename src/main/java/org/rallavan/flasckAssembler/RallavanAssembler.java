/*
 * Serves one web request for a named app: request callbacks record the host, base URI, "app"
 * parameter and full URL, then process opens a unit of work scoped to a domain taken from the host
 * and waits on it. Once the domain record is fetched, checkDomainExists asks the provider for the
 * app's assembly. The request either gets one package file or redirect, or is streamed as HTML
 * through the inherited assembler traversal. That stream pauses when the responder will not take
 * more and resumes through responseReady. A missing app or package gives 404, and a failure gives
 * 500 with the stack trace as plain text, so the request callbacks must all run before process.
 */
package org.rallavan.flasckAssembler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URI;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.flasck.jvm.assembly.ApplicationAssembly;
import org.flasck.jvm.assembly.FlasckAssembler;
import org.flasck.jvm.assembly.VisitingPackageInfo;
import org.flasck.jvm.assembly.WaitAMo;
import org.flasck.jvm.rallavan.ContentObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.common.UOWHost;
import org.rallavan.core.concepts.Domain;
import org.rallavan.deployment.fl.JVMApplicationAssembly;
import org.rallavan.deployment.fl.JVMPackageInfo;
import org.rallavan.flasckAssembler.sources.AssemblerSourceProvider;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.server.tda.ProvideHostInfo;
import org.rallavan.server.tda.writers.BackwardsCompatibleBlockingWriter;
import org.rallavan.servlet.basic.InputStreamResponder;
import org.rallavan.servlet.tda.NeedBaseURI;
import org.rallavan.servlet.tda.NeedFullURLWithQuery;
import org.rallavan.servlet.tda.NotReadyException;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.RequestPathParameters;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.servlet.tda.ResponseReadyContinuation;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.RelationHandler;
import org.rallavan.tdastore.gls.Slot;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.Param;
import org.zinutils.exceptions.NotImplementedException;
import org.zinutils.exceptions.WrappedException;

/** This class goes through the assembler, allowing placement of variable items
 * 
 *
 */
public class RallavanAssembler extends FlasckAssembler implements RequestProcessor, ProvideHostInfo, NeedBaseURI, NeedFullURLWithQuery, RequestPathParameters, ResponseReadyContinuation, VisitingPackageInfo, RelationHandler {
	/**
	 * Logs to the shared "main" logger rather than one named after this class.
	 */
	private static final Logger logger = LoggerFactory.getLogger("main");
	private final TxManager txmanager;
	private final ZiIdFactory factory;
	private final AssemblerSourceProvider provider;
	private final String rallavanUri;
	private final String ziwshUri;
	private String host;
	private String app;
	/**
	 * Set in process and used by every later write, so no output method works before process has
	 * run.
	 */
	private Responder responder;
	/**
	 * Defaults to empty so the emitted baseUri constant is still built when no base URI callback
	 * arrives.
	 */
	private String baseUri = "";
	private String domainName;
	private URI fullUrl;
	/**
	 * Set when checkDomainExists has already written a 500 response, so process does not write a
	 * second one for the same error.
	 */
	private boolean reported;

	public RallavanAssembler(@Param("txmanager") TxManager txmanager, @Param("idfactory") ZiIdFactory factory, @Param("provider") AssemblerSourceProvider provider, @Param("rallavanUri") String rallavanUri, @Param("ziwshUri") String ziwshUri) {
		super(false);
		this.txmanager = txmanager;
		this.factory = factory;
		this.provider = provider;
		this.rallavanUri = rallavanUri;
		this.ziwshUri = ziwshUri;
	}

	@Override
	public void provideHost(String name, int port) {
		this.host = name;
	}
	
	@Override
	public void baseUri(String uri) {
		this.baseUri = uri;
	}

	@Override
	public void hasSegment(String segment) {
		throw new NotImplementedException();
	}

	@Override
	public void stringValue(String name, String value, ParameterSource source) {
		if ("app".equals(name))
			this.app = value;
	}

	@Override
	public void integerValue(String name, int value, ParameterSource source) {
		throw new NotImplementedException();
	}

	@Override
	public void doubleValue(String name, double value, ParameterSource source) {
		throw new NotImplementedException();
	}
	
	@Override
	public void fullURLWithQuery(String url) {
		this.fullUrl = URI.create(url);
	}

	@Override
	public void process(Responder resp) throws Exception {
		// Reads host, app and fullUrl, so the request callbacks must have filled them before this
		// runs.
		logger.info("Requested assembly " + app);
		UnitOfWork uow = txmanager.newUnit();
		// Strips a leading "rallavan" plus any one character, e.g. host "rallavan.example.org"
		// gives domain "example.org"; a host without that prefix is used whole.
		domainName = host.replaceFirst("^rallavan.", "");
		// The host trait is what the source provider reads to key its lookup, so it must be
		// attached before the provider is called.
		uow.trait(UOWHost.class, new UOWHost(domainName));
		responder = resp;
		resp.setTimeout(5, TimeUnit.SECONDS);
		Relation r = uow.relation(this);
		// Builds the domain id from the domain name and loads it into the "domain" slot, then
		// names checkDomainExists as the logic to run with it.
		String did = factory.unique("rallavan", domainName, "domain").toString();
		r.get("domain", did);
		r.logic("checkDomainExists");
		// Waits for the unit of work to finish, including the provider lookup started from
		// checkDomainExists.
		uow.block();
		if (uow.hadError() && !reported) {
			responder.setStatus(500);
			responder.setContentType("text/plain");
			PrintWriter w = new PrintWriter(new BackwardsCompatibleBlockingWriter(responder));
			uow.getError().printStackTrace(w);
			w.flush();
			responder.done();
		}
	}
	
	/**
	 * Runs inside the unit of work once the domain slot is loaded; a null domain is turned into an
	 * exception so the catch below reports it as a 500.
	 */
	public void checkDomainExists(UnitOfWork uow, @Slot("domain") Domain domain) {
		try {
			if (domain == null)
				throw new RuntimeException("There is no domain " + domainName);

			// The provider calls back later with the assembly or null; errors inside the callback
			// are answered there with handleError, not by the outer catch.
			provider.source(uow, app, (source) -> {
				logger.info("app returned source of " + source);
				if (source == null) { // TODO: I wonder if null here should map to a sub-state or something ...
					logger.info("app not found, sending 404");
					responder.setStatus(404);
					responder.done();
					return;
				}
				try {
				// Paths such as "/app/shop/packages/..." for the requested app are served as
				// single package files; anything else, or no full URL, gets the whole app page
				// assembled.
				if (fullUrl != null && fullUrl.getPath().startsWith("/app/" + app+"/packages/"))
					returnCOIfValidPackage(source);
				else
					assemble(app, source);
				} catch (Exception ex1) {
					logger.error("error rendering", ex1);
					responder.handleError(ex1);
					responder.done();
				}
			});
		} catch (Exception ex) {
			logger.error("Failure in " + this.getClass(), ex);
			responder.setStatus(500);
			responder.setContentType("text/plain");
			PrintWriter w = new PrintWriter(new BackwardsCompatibleBlockingWriter(responder));
			ex.printStackTrace(w);
			w.flush();
			responder.done();
			// Set before fatalError so that, when process sees the error, it skips its own report.
			reported = true;
			uow.fatalError(ex);
		}
	}

	/**
	 * Takes everything after the third slash as the package key: for
	 * "/app/shop/packages/lib/x.js", idx is 4, idx2 is 8 and the key is "packages/lib/x.js". A
	 * path with fewer than three slashes is answered with 404.
	 */
	private void returnCOIfValidPackage(ApplicationAssembly source) {
		String pkg = fullUrl.getPath();
		int idx = pkg.indexOf("/", 1);
		int idx2 = -1;
		if (idx != -1)
			idx2 = pkg.indexOf("/", idx+1);
		if (idx2 == -1) {
			// this is an error ...
			responder.setStatus(404);
			responder.done();
			return;
		}
		pkg = pkg.substring(idx2+1);
		logger.info("want package "+ pkg);
		JVMApplicationAssembly aa = (JVMApplicationAssembly) source;
		@SuppressWarnings("unchecked")
		List<JVMPackageInfo> packages = (List<JVMPackageInfo>) aa.get("packages");
		// Within each package, JavaScript entries are checked before CSS and then assets, and the
		// first exact key match ends the request.
		for (JVMPackageInfo packInfo : packages) {
			if (hasPackageIn(packInfo, pkg, "javascript", co -> deliverIt("text/javascript", co)))
				return;
			if (hasPackageIn(packInfo, pkg, "css", co -> deliverIt("text/css", co)))
				return;
			if (hasPackageIn(packInfo, pkg, "assets", co -> sendRedirect(co.url())))
				return;
		}
		responder.setStatus(404);
		responder.done();
	}

	private void sendRedirect(String url) throws Exception {
		responder.redirectTo(url);
	}

	private void deliverIt(String type, ContentObject co) throws IOException {
		// Streams the content object's data as text with the given content type.
		new InputStreamResponder().sendText(responder, new InputStreamReader(co.asStream()), type, -1L);
	}

	/**
	 * Returns true only when an entry's key equals pkg exactly; then the response is always
	 * finished here, with any failure in usage passed to handleError first.
	 */
	private boolean hasPackageIn(JVMPackageInfo packInfo, String pkg, String tag, ConsumerExHandler<ContentObject> usage) {
		if (packInfo.has(tag)) {
			@SuppressWarnings("unchecked")
			List<ContentObject> cos = (List<ContentObject>) packInfo.get(tag);
			for (ContentObject item : cos) {
				if (item.key().equals(pkg)) {
					logger.info("found " + pkg);
					try {
						usage.accept(item);
					} catch (Throwable ex) {
						logger.error("error wrapping " + item.url(), ex);
						responder.handleError(ex);
					}
					responder.done();
					return true;
				}
			}
		}
		return false;
	}

	public interface ConsumerExHandler<T> {
		void accept(T item) throws Exception;
	}

	@Override
	public WaitAMo begin() {
		// The content type has to be set before the inherited traversal starts writing the page.
		responder.setContentType("text/html");
		return super.begin();
	}
	
	@Override
	public void done() {
		// The assembler's end-of-output signal completes the HTTP response.
		responder.done();
	}

	@Override
	public boolean responseReady() {
		// Called by the responder when it can take more output; it restarts the paused traversal
		// and reports whether more remains.
		return this.traverser.activate().continueOrDone();
	}

	@Override
	protected WaitAMo writeHTML(String html) {
		if (html == null)
			return WaitAMo.CONTINUE;
		try {
			// Passing this as the continuation means a false return (WAIT) is later followed by
			// responseReady resuming the traversal.
			return responder.write(html, this)?WaitAMo.CONTINUE:WaitAMo.WAIT;
		} catch (NotReadyException | IOException ex) {
			// Checked exceptions are rethrown unchecked because this override declares none.
			throw WrappedException.wrap(ex);
		}
	}
	
	@Override
	protected void provideServerAddress(StringBuilder sb) {
		// Each value is escaped for a single-quoted JavaScript literal before being placed in the
		// generated script.
		sb.append("const baseUri = '"+jsStringContent(baseUri+"/app/"+app)+"'\n");
		sb.append("const rallavanLogin = '"+jsStringContent(rallavanUri+"/login")+"'\n");
		// String.valueOf turns a null server URI into the text "null" instead of failing.
		sb.append("const rallavanServer = '"+jsStringContent(String.valueOf(ziwshUri))+"'\n");
		sb.append("env.broker.connectToServer(null);\n");
	}

	private static String jsStringContent(String s) {
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\':
				out.append("\\\\");
				break;
			case '\'':
				out.append("\\'");
				break;
			case '"':
				out.append("\\\"");
				break;
			case '\n':
				out.append("\\n");
				break;
			case '\r':
				out.append("\\r");
				break;
			default:
				if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029')
					out.append(String.format("\\u%04x", (int) c));
				else
					out.append(c);
			}
		}
		return out.toString();
	}
	
	@Override
	protected void handleSecurityModule(StringBuilder buffer) {
		// Adds a module import and installs the security module on the page's application object.
		buffer.append("  import { RallavanSecurityModule } from '/js/rallavan.js';\n");
		buffer.append("  appl.securityModule = new RallavanSecurityModule();\n");
	}

	@Override
	public void streamError(Throwable err) {
		throw new NotImplementedException();
	}
}
