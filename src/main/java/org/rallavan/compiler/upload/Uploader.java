/*
 * Publishes compiler output and JavaScript library sets to a Rallavan service. Connecting first
 * checks a token stored in the home directory over HTTP. If the token is not valid, it runs a
 * browser login with a local callback endpoint and saves the new token, then opens a broker over a
 * websocket to get the uploader and content-store services. Remote calls are asynchronous: each is
 * handed a latched handler that a callback releases, and the caller blocks on it with a timeout.
 * Content always moves in two stages: a service call yields a ContentObject, then the bytes are
 * PUT to that object's write URL through an HttpExecutor.
 */
package org.rallavan.compiler.upload;

import java.awt.Desktop;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.codehaus.jettison.json.JSONObject;
import org.flasck.flas.Configuration;
import org.flasck.flas.blockForm.InputPosition;
import org.flasck.flas.compiler.jsgen.packaging.JSEnvironment;
import org.flasck.flas.compiler.modules.CompilerComplete;
import org.flasck.flas.compiler.modules.PreCompilationModule;
import org.flasck.flas.errors.ErrorReporter;
import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.container.FLASBroker;
import org.flasck.jvm.fl.ClientEnvironment;
import org.flasck.jvm.rallavan.ContentObject;
import org.flasck.jvm.rallavan.PackageSources;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.ContentProvider;
import org.rallavan.ContentStore;
import org.rallavan.FileProvider;
import org.rallavan.compiler.options.RallavanOptions;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.IdempotentHandler;
import org.rallavan.ziwsh.jvm.ConnectToWSAPI;
import org.zinutils.bytecode.ByteCodeEnvironment;
import org.zinutils.exceptions.CantHappenException;
import org.zinutils.exceptions.InvalidUsageException;
import org.zinutils.exceptions.WrappedException;
import org.zinutils.exceptions.RallavanHttpException;
import org.zinutils.inabox.grizzly.Grizzly;

import org.zinutils.inabox.grizzly.actors.GrizzlyEndpoint;
import org.zinutils.utils.FileUtils;

public class Uploader implements PreCompilationModule, CompilerComplete, AutoCloseable {
	/**
	 * Base for the one-shot callback handlers: the latch starts at one, so the first callback that
	 * counts down releases the waiter. failure records the message before releasing, so waitFor
	 * can turn it into an exception.
	 */
	public abstract static class LatchedBase implements IdempotentHandler {
		protected final CountDownLatch latch = new CountDownLatch(1);
		/**
		 * Set only by failure; a non-null value after the latch opens makes waitFor throw
		 * InvalidUsageException with this text.
		 */
		protected String error;
	
		@Override
		public void failure(EvalContext cx, Object error) {
			logger.info("failure returned to client: " + error);
			this.error = (String) error;
			latch.countDown();
		}
	
		@Override
		public Object name() {
			return null;
		}
	
		/**
		 * Blocks for at most cnt units of tu. If the latch is still closed, this throws
		 * TimeoutException; if failure ran, it throws InvalidUsageException; otherwise it returns
		 * normally.
		 */
		public void waitFor(long cnt, TimeUnit tu) throws TimeoutException {
			try {
				boolean done = latch.await(cnt, tu);
				if (!done)
					throw new TimeoutException();
				if (error != null)
					throw new InvalidUsageException(error);
			} catch (InterruptedException ex) {
				// An interrupt while waiting is reported to the caller exactly like a timeout.
				throw new TimeoutException();
			}
		}
	}
	
	/**
	 * Used for remote calls that return no data: success alone releases the waiter.
	 */
	public final static class LatchedHandler extends LatchedBase {
		@Override
		public void success(EvalContext cx) {
			latch.countDown();
		}
	}

	/**
	 * success is deliberately empty here: only provide, which delivers the ContentObject, or
	 * failure releases the latch, so a waiter that returns normally has co set.
	 */
	public final static class LatchedContentProvider extends LatchedBase implements ContentProvider {
		private ContentObject co;
	
		@Override
		public void success(EvalContext cx) {
		}
	
		@Override
		public Object provide(FLEvalContext cx, final Object[] args) {
			// The object is stored before countDown, so the thread returning from waitFor sees it.
			co = (ContentObject) args[0];
			latch.countDown();
			return null;
		}
	}

	/**
	 * Same pattern as LatchedContentProvider, but the service answers through uploadTo with the
	 * object a package file must be written to.
	 */
	public final static class Uploaded extends LatchedBase implements FileProvider {
		private ContentObject uploadTo;
	
		@Override
		public void success(EvalContext cx) {
		}
	
		@Override
		public Object uploadTo(FLEvalContext cx, final Object[] args) {
			uploadTo = (ContentObject) args[0];
			latch.countDown();
			return null;
		}
	}

	/**
	 * Needs at least four arguments. Example: "--flascklib uri ws dir" uploads the runtime
	 * library, while "--modulelib uri ws name dir" needs a fifth argument, the module name.
	 * try-with-resources closes the broker, and System.exit ends the JVM after a successful run.
	 */
	public static void main(String[] argv) throws Exception {
		if (argv.length < 4) 
			throw new InvalidUsageException("Usage: Uploader [--flascklib rallavan-uri rallavan-ws <dir>] | [--modulelib rallavan-uri rallavan-ws <name> <dir>]");
		switch (argv[0]) {
		case "--flascklib": {
			try (Uploader uploader = new Uploader()) {
				uploader.makeConnection(argv[1], argv[2]);
				uploader.uploadFlasckLib(new File(argv[3]), true);
				uploader.cx.close();
			}
			break;
		}
		case "--modulelib": {
			if (argv.length < 5)
				throw new InvalidUsageException("Usage: Uploader --modulelib rallavan-uri rallavan-ws <name> <dir>");
			try (Uploader uploader = new Uploader()) {
				uploader.makeConnection(argv[1], argv[2]);
				uploader.uploadModuleLib(argv[3], new File(argv[4]), true);
			}
			break;
		}
		default:
			throw new InvalidUsageException("Usage: Uploader [--builtins]");
		}
		System.exit(0);
	}

	/**
	 * With both a Rallavan URI and an upload tag set, this performs a library upload and returns
	 * false. The tag "flasck" selects the runtime library; any other tag is used as the module
	 * name. Without options, or without either value, it returns true.
	 */
	@Override
	public boolean preCompilation(Configuration config) throws Exception {
		RallavanOptions opts = config.getOptionsModule(RallavanOptions.class);
		if (opts == null)
			return true;
		if (opts.rallavan != null && opts.uploadTag != null) {
			if ("flasck".equals(opts.uploadTag))
				uploadFlasckLib(opts.rallavan, opts.wsapi, opts.uploadDir);
			else
				uploadModule(opts.rallavan, opts.wsapi, opts.uploadTag, opts.uploadDir);
			return false;
		} 
		return true;
	}
	
	/**
	 * Each static helper builds, connects and closes its own Uploader, so callers need no
	 * instance.
	 */
	public static void uploadFlasckLib(String rallavan, String wsapi, File flasckdir) throws Exception {
		try (Uploader uploader = new Uploader()) {
			uploader.makeConnection(rallavan, wsapi);
			uploader.uploadFlasckLib(flasckdir, true);
			uploader.cx.close();
		}
	}
	
	public static void uploadModule(String rallavan, String wsapi, String module, File fromdir) throws Exception {
		try (Uploader uploader = new Uploader()) {
			uploader.makeConnection(rallavan, wsapi);
			uploader.uploadModuleLib(module, fromdir, true);
		}
	}
	
	private static final Logger logger = LoggerFactory.getLogger("Uploader");
	/**
	 * Milliseconds each latch wait allows; deploy alone waits sixty seconds instead.
	 */
	private static final int MS_TIMEOUT = 15000;
	/**
	 * Remote uploader service obtained in init or provideServices; it must be set before any
	 * upload method runs.
	 */
	private org.rallavan.Uploader uploader;
	/**
	 * Evaluation context passed as the first argument of every remote call.
	 */
	private FLEvalContext cx;
	private ContentStore contentstore;
	/**
	 * Created lazily by execute unless setHttpClient supplied one first.
	 */
	private HttpExecutor cli;
	private FLASBroker broker;

	/**
	 * Order matters: the token must be valid before the websocket connect, because it is passed as
	 * the credentials. init can only fetch services once the broker has connected.
	 */
	private void makeConnection(String rallavanUri, String wsapi) throws Exception {
		String[] ts = ensureValidToken(rallavanUri);
		logger.info("uploading to rallavan " + wsapi + " with " + ts[0]);
		URI wsuri = URI.create(wsapi);
		// Client-mode TLS using the JVM default SSLContext, with no client-certificate
		// authentication.
		SSLEngineConfigurator tlsStore = new SSLEngineConfigurator(SSLContext.getDefault(), true, false, false);
		ClientEnvironment cliEnv = new ClientEnvironment();
		broker = cliEnv.getBroker();
		broker.connectBeachhead(new ConnectToWSAPI(wsuri, ts[0], ts[1]), tlsStore);
		if (!broker.successfullyConnected())
			throw new RuntimeException("Rallavan refused connection");
		logger.info("Rallavan accepted connection");
		init(cliEnv);
	}

	@SuppressWarnings("rawtypes")
	private String[] ensureValidToken(String rallavanUri) throws Exception {
		String[] ts = getCurrentToken();
		if (ts == null) {
			logger.info("no token at all");
			// With no stored token, the literal text "null" is sent for both parts so the validity
			// check still runs and returns the login address.
			ts = new String[] { "null", "null" };
		}
		logger.info("checking token " + ts[0] + " on rallavan " + rallavanUri);
		HttpAnswer isValid = execute(new HttpGet(rallavanUri + "/valid/" + ts[0] + "/" + ts[1]));
		if (isValid.isLoggedIn())
			return ts;
		logger.info("token is not valid");
		String desktopUri = isValid.getDesktopUri();
		OnLogin waitForLogin = new OnLogin(desktopUri);
		// Port 0 lets the endpoint bind any free port; its URI becomes the login callback.
		GrizzlyEndpoint grizzly = Grizzly.acceptor(0, waitForLogin).build();
		URI login = URI.create(desktopUri + "?callback=" + URLEncoder.encode(grizzly.uri(), Charset.forName("UTF-8")));
		System.out.println("log in at " + login);
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			Desktop.getDesktop().browse(login);
		ts = waitForLogin.waitForCredentials();
		// The endpoint is shut down before the result is checked, so it is closed whether or not
		// credentials arrived.
		grizzly.shutdown();
		if (ts == null)
			throw new RuntimeException("could not connect to Rallavan");
		saveToken(ts);
		return ts;
	}

	/**
	 * Reads ~/.zintok as JSON with "token" and "secret". Any failure (no home, missing file, bad
	 * JSON, missing key) yields null, which ensureValidToken treats as having no token.
	 */
	private String[] getCurrentToken() {
		String home = System.getProperty("user.home");
		if (home == null) {
			logger.info("no home directory");
			return null;
		}
		File f = new File(home, ".zintok");
		try {
			String all = FileUtils.readFile(f);
			JSONObject json = new JSONObject(all);
			return new String[] { json.getString("token"), json.getString("secret") };
		} catch (Exception ex) {
			logger.debug("could not read ~/.zintok" + ex);
			return null;
		}
	}

	/**
	 * Writes the same JSON format that getCurrentToken reads. Failures are only logged, so this
	 * run continues, but the next run will ask for a login again.
	 */
	private void saveToken(String[] ts) {
		String home = System.getProperty("user.home");
		if (home == null) {
			logger.info("no home directory");
			return;
		}
		try {
			File f = new File(home, ".zintok");
			JSONObject json = new JSONObject();
			json.put("token", ts[0]);
			json.put("secret", ts[1]);
			FileUtils.writeFile(f, json.toString());
		} catch (Exception ex) {
			logger.info("could not save to .zintok: " + ex.toString());
		}
	}
	
	public Uploader() {
	}

	@Override
	public void complete(ErrorReporter errors, Configuration config, List<PackageSources> packages, ByteCodeEnvironment jvm, JSEnvironment jse) {
		RallavanOptions opts = config.getOptionsModule(RallavanOptions.class);
		if (opts == null)
			return;
		if (opts.rallavan != null) {
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			String version = sdf.format(new Date());
			try {
				try {
					makeConnection(opts.rallavan, opts.wsapi);
				} catch (Exception ex) {
					Exception ex1 = WrappedException.unwrapAny(ex);
					if (ex1 instanceof ConnectException)
						throw ex;
					if (ex1.getMessage() != null)
						errors.message((InputPosition)null, ex1.getMessage());
					else
						errors.message((InputPosition)null, ex1.toString());
					return;
				}
				
				// Web zips are stored once and the same list is attached to every package.
				List<ContentObject> cos = new ArrayList<>();
				for (File wz : config.webs)
					storeWebZip(cos, wz);
				for (PackageSources ps : packages) {
					// Dependencies are every JS package except this one and any name containing
					// "._". Example: packages "a", "b" and "a._x" give ["b"] for package "a".
					List<String> deps = new ArrayList<String>();
					for (String s : jse.packages())
						if (!s.contains("._") && !ps.getPackageName().equals(s))
							deps.add(s);
					List<String> modules = new ArrayList<String>();
					for (File m : config.modules)
						modules.add(m.getName());
				// Step One: create the package
					createPackage(ps.getPackageName(), version, modules, deps);
				// Step Two: upload the ZIPs
					uploadWebZips(ps.getPackageName(), version, cos);
				// Step Three: upload the source (not the tests) files
					upload(ps.getPackageName(), version, "sources", ps.sources());
				// Step Four: upload test files
					upload(ps.getPackageName(), version, "unitTests", ps.unitTests());
				// Step Five: upload build files
					upload(ps.getPackageName(), version, "assemblies", ps.assemblies());
					upload(ps.getPackageName(), version, "systemTests", ps.systemTests());
					// Deploy runs last, after every upload for the package has been acknowledged;
					// each earlier step blocks until its handler is released.
					deploy(ps.getPackageName(), version);
				}
			} catch (Exception ex) {
				Exception ex1 = WrappedException.unwrapAny(ex);
				if (ex1 instanceof ConnectException)
					errors.message((InputPosition)null, "Could not connect to Rallavan at " + opts.rallavan);
				else {
					logger.info("error uploading to Rallavan", ex1);
					errors.message((InputPosition)null, "Error uploading to Rallavan: " + ex1.toString());
				}						
			}
		}
	}

	/**
	 * Lets a caller substitute the HTTP executor; it must be called before the first execute, or
	 * the default one is created.
	 */
	public void setHttpClient(HttpExecutor cli) {
		this.cli = cli;
	}
	
	/**
	 * Must run before any upload, since the upload methods use the uploader, contentstore and cx
	 * set here.
	 */
	public void init(ClientEnvironment cliEnv) {
		broker = cliEnv.getBroker();
		uploader = broker.require(org.rallavan.Uploader.class);
		contentstore = broker.require(ContentStore.class);
		cx = cliEnv.create();
	}

	/**
	 * Alternative to init that injects services directly; broker is left untouched, so close only
	 * acts if a connection was made earlier.
	 */
	public void provideServices(FLEvalContext cx, ContentStore cs, org.rallavan.Uploader usvc) {
		this.cx = cx;
		this.contentstore = cs;
		this.uploader = usvc;
	}
	
	/**
	 * Uploads the main, live and test subdirectories under packages/js/runtime/<version>, the last
	 * two in /live and /test. It then sends the version and the three object lists to
	 * provideFlasckLib, and waits for the acknowledgement only when andWait is true.
	 */
	public void uploadFlasckLib(File dir, boolean andWait) throws ClientProtocolException, TimeoutException, IOException {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String version = sdf.format(new Date());

		List<ContentObject> mainjs = uploadSet("runtime", version, new File(dir, "main"), "");
		List<ContentObject> livejs = uploadSet("runtime", version, new File(dir, "live"), "/live");
		List<ContentObject> testjs = uploadSet("runtime", version, new File(dir, "test"), "/test");
	
		LatchedHandler lih = new LatchedHandler();
		logger.info("uploading flasck lib meta info");
		uploader.provideFlasckLib(cx, new Object[] {version, mainjs, livejs, testjs, lih});
		if (andWait)
			lih.waitFor(MS_TIMEOUT, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Same as uploadFlasckLib, but the files go under packages/js/modules/<name>/<version>, and
	 * the name is passed as well.
	 */
	public void uploadModuleLib(String name, File dir, boolean andWait) throws ClientProtocolException, TimeoutException, IOException {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String version = sdf.format(new Date());

		List<ContentObject> mainjs = uploadSet("modules/" + name, version, new File(dir, "main"), "");
		List<ContentObject> livejs = uploadSet("modules/" + name, version, new File(dir, "live"), "/live");
		List<ContentObject> testjs = uploadSet("modules/" + name, version, new File(dir, "test"), "/test");
	
		LatchedHandler lih = new LatchedHandler();
		logger.info("uploading module lib meta info");
		uploader.provideModuleLib(cx, new Object[] {name, version, mainjs, livejs, testjs, lih});
		if (andWait)
			lih.waitFor(MS_TIMEOUT, TimeUnit.MILLISECONDS);
	}

	@SuppressWarnings("resource")
	private List<ContentObject> uploadSet(String name, String version, File setdir, String subdir) throws TimeoutException, ClientProtocolException, IOException {
		List<ContentObject> ret = new ArrayList<>();
		if (setdir.isDirectory()) {
			File[] files = setdir.listFiles();
			List<String> larr = new ArrayList<>();
			for (File f : files)
				if (f.isFile() && f.getName().endsWith(".js"))
					larr.add(FileUtils.dropExtension(f.getName()));
			String[] names = larr.toArray(new String[larr.size()]);
			uploadFiles(setdir, "packages/js/" + name + "/" + version + subdir, ret, names, "text/javascript");
		}
		return ret;
	}

	/**
	 * A null path lets uploadFile ask for an object named after the file; otherwise the object is
	 * created at toExplicitPath/<name>.js.
	 */
	private void uploadFiles(File dir, String toExplicitPath, List<ContentObject> cos, String[] files, String ct) throws TimeoutException, ClientProtocolException, IOException {
		for (String s : files) {
			String path = null;
			if (toExplicitPath != null)
				path = toExplicitPath + "/" + s + ".js";
			logger.info("uploading file " +s+  " to content store");
			uploadFile(cos ,path, new File(dir, s + ".js"), ct);
		}
	}
	
	@SuppressWarnings("resource")
	private void uploadFile(List<ContentObject> cos, String toExplicitPath, File file, String ct) throws TimeoutException, ClientProtocolException, IOException {
		LatchedContentProvider cp = new LatchedContentProvider();
		if (toExplicitPath == null)
			contentstore.newObject(cx, new Object[] {file.getName(), ct, cp});
		else
			contentstore.objectPath(cx, new Object[] {toExplicitPath, ct, cp});
		cp.waitFor(MS_TIMEOUT, TimeUnit.MILLISECONDS);
		cos.add(cp.co);
		if (cp.co == null)
			throw new CantHappenException("there was no CO returned");
		String sendTo = cp.co.writeUrl();
		HttpPut put = new HttpPut(sendTo);
		put.setEntity(new FileEntity(file));
		HttpAnswer resp = execute(put);
		if (resp != null) {
			resp.assertSuccess();
			ByteArrayOutputStream s = new ByteArrayOutputStream();
			resp.writeTo(s);
			if (s.size() > 0)
				System.out.println(new String(s.toByteArray()));
		}
	}

	// This can be a directory, a valid zip archive, or something that can't be zipped up
	public void storeWebZip(List<ContentObject> cos, File wz) throws TimeoutException {
		// The object is always requested as text/plain under the source's own name, whichever of
		// the three body forms below is sent.
		LatchedContentProvider cp = new LatchedContentProvider();
		contentstore.newObject(cx, new Object[] {wz.getName(), "text/plain", cp});
		logger.info("creating new webzip file " + wz);
		cp.waitFor(MS_TIMEOUT, TimeUnit.MILLISECONDS);
		cos.add(cp.co);
		if (cp.co == null)
			throw new CantHappenException("there was no CO returned");
		String sendTo = cp.co.writeUrl();
		if (sendTo == null)
			throw new CantHappenException("CO did not have a valid writeTo address " + cp.co);
		logger.info("uploading webzip to " + sendTo);
		HttpPut put = new HttpPut(sendTo);
		try {
			HttpEntity entity;
			// The archive is built in memory. Paths from findFilesUnderMatching are resolved
			// against wz and used as entry names, and directories are skipped, so only file
			// entries appear.
			if (wz.isDirectory()) {
				logger.info("assembling zip from directory " + wz);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				@SuppressWarnings("resource")
				ZipOutputStream zos = new ZipOutputStream(baos);
				for (File f : FileUtils.findFilesUnderMatching(wz, "*")) {
					File wzf = new File(wz, f.getPath());
					if (wzf.isDirectory())
						continue;
					logger.info("including " + f.getPath() + " of size " + wzf.length());
					zos.putNextEntry(new ZipEntry(f.getPath()));
					FileUtils.copyFileToStream(wzf, zos);
				}
				// Closing writes the zip's central directory, so the bytes must be taken only
				// after this call.
				zos.close();
				entity = new ByteArrayEntity(baos.toByteArray());
			} else if (wz.canRead()) {
				// A readable file is sent unchanged, without checking that it is a zip.
				entity = new FileEntity(wz);
			} else {
				// not readable: upload an empty zip instead
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				@SuppressWarnings("resource")
				ZipOutputStream zos = new ZipOutputStream(os);
				zos.close();
				entity = new ByteArrayEntity(os.toByteArray());
			}
			logger.info("streaming " + entity + " of size " + entity.getContentLength());
			put.setEntity(entity);
			HttpAnswer resp = execute(put);
			if (resp == null)
				throw new CantHappenException("null response received");
			resp.assertSuccess();
		} catch (IOException e) {
			throw new RallavanHttpException("Unable to upload " + sendTo);
		}
	}

	private HttpAnswer execute(HttpUriRequest put) throws ClientProtocolException, IOException {
		if (cli == null)
			cli = new HttpClientExecutor();
		return cli.exec(put);
	}

	/**
	 * Registers the package version with its module names and dependencies, and blocks until the
	 * service confirms it.
	 */
	public void createPackage(String pkg, String version, List<String> modules, List<String> deps) throws TimeoutException {
		LatchedHandler ih = new LatchedHandler();
		uploader.newPackage(cx, new Object[] {pkg, version, modules, deps, ih});
		ih.waitFor(MS_TIMEOUT, TimeUnit.MILLISECONDS);
	}

	/**
	 * Attaches the web-zip content objects stored earlier to this package version.
	 */
	public void uploadWebZips(String pkg, String version, List<ContentObject> cos) throws TimeoutException {
		LatchedHandler ih = new LatchedHandler();
		uploader.webzips(cx, new Object[] {pkg, version, cos, ih});
		ih.waitFor(MS_TIMEOUT, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Files are sent one at a time; each waits for its target object before the next starts.
	 */
	private void upload(String packageName, String version, String kind, List<ContentObject> files) throws TimeoutException {
		for (ContentObject co : files) {
			uploadFile(packageName, version, kind, co);
		}
	}

	@SuppressWarnings("resource")
	private void uploadFile(String packageName, String version, String kind, ContentObject co) throws TimeoutException {
		Uploaded fp = new Uploaded();
		logger.info("providing " + packageName + ":" + version);
		uploader.provideFile(cx, new Object[] {packageName, version, kind, co.key(), fp});
		fp.waitFor(MS_TIMEOUT, TimeUnit.MILLISECONDS);
		if (fp.uploadTo == null)
			throw new CantHappenException("there was no CO returned");
		logger.info("uploading " + packageName + ":" + version);
		String sendTo = fp.uploadTo.writeUrl();
		HttpPut put = new HttpPut(sendTo);
		try {
			put.setEntity(new StringEntity(co.asString()));
			HttpAnswer resp = execute(put);
			if (resp == null)
				throw new CantHappenException("null response received");
			resp.assertSuccess();
		} catch (IOException e) {
			throw new RallavanHttpException("Unable to upload " + co.key());
		}
	}

	public void deploy(String pkg, String version) throws TimeoutException {
		LatchedHandler ih = new LatchedHandler();
		logger.info("deploying " + pkg + ":" + version);
		uploader.deploy(cx, new Object[] {pkg, version, ih});
		// Deployment is allowed sixty seconds, four times the usual MS_TIMEOUT.
		ih.waitFor(60, TimeUnit.SECONDS);
	}

	@Override
	public void close() throws Exception {
		if (broker != null)
			broker.close();
	}
}
