/*
 * Loads server configuration from an S3 bucket named by environment settings and builds the HTTP
 * and WebSocket path trees that create request handlers. begin must run before makeHTTPHandler,
 * populateParameters or makeWSHandler, because the trees are null until it does. begin stores any
 * failure instead of throwing it; callers fetch it through initializationException, and main
 * rethrows it. Logging is set up once per JVM with a static stream that every instance shares and
 * that is bound into the configuration as "streamer". lambdaId passes each request id to every
 * AWSTxManager the configuration produced.
 */
package org.rallavan.server.main.aws;

import java.io.File;
import java.util.Properties;
import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.awstxstore.AWSTxManager;
import org.rallavan.coreimpl.RallavanServer;
import org.rallavan.server.main.RallavanStreams;
import org.rallavan.server.main.config.ConfigurationOptions;
import org.rallavan.server.path.NoHandlerException;
import org.rallavan.server.path.PathTree;
import org.rallavan.server.path.SimplePathTree;
import org.rallavan.servlet.tda.RequestPathParameters;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.TDAConfiguration;
import org.rallavan.ziwsh.intf.WSProcessor;
import org.zinutils.streamedlogger.StreamedLoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;

public class AWSTDAServer implements TDAConfiguration {
	/**
	 * Created once by startLogging. The constructor calls startLogging, so the stream already
	 * exists when begin binds it.
	 */
	private static RallavanStreams streamer;
	protected final Logger logger;
	private final Environment env;
	private final AwsCredentialsProvider creds;
	/**
	 * Holds whatever begin caught. Null means begin succeeded or has not run.
	 */
	private Throwable captureEx;
	private PathTree<RequestProcessor> httpMappingTree;
	private PathTree<WSProcessor> webSocketMappingTree;
	private S3Client s3;
	private String bucket;
	private Set<AWSTxManager> mgrs;
	private File cacheConfigs;

	public static void main(String[] args) throws Throwable {
		startLogging();
		// The credentials profile name comes from the AWS_PROFILE environment variable.
		AwsCredentialsProvider provider = ProfileCredentialsProvider.builder().profileName(System.getenv("AWS_PROFILE")).build();
		AWSTDAServer server = new AWSTDAServer(provider, new AWSLiveEnvironment(), new File("/tmp/configs"));
		server.begin();
		if (server.captureEx != null)
			throw server.captureEx;
	}
	
	public AWSTDAServer(AwsCredentialsProvider creds, Environment env, File cacheConfigs) {
		this.creds = creds;
		this.env = env;
		this.cacheConfigs = cacheConfigs;
		startLogging();
		logger = LoggerFactory.getLogger("tdaserver");
	}

	public void begin() {
		logger.info("In config");
		try {
			// CONFIG_BUCKET can specify the bucket to read files from
			bucket = env.getenv("CONFIG_BUCKET");
			if (bucket == null)
				throw new RuntimeException("Must specify CONFIG_BUCKET");
			// CONFIG_ARGS_KEY is an S3 file that contains JSON listing the config files that are to be used
			String args = env.getenv("CONFIG_ARGS_KEY");
			if (args == null)
				throw new RuntimeException("Must specify CONFIG_ARGS_KEY");
			// CONFIG_STAGE is the stage (prod, dev, etc) and is used to find the <stage>.json and aws-<stage>.json files
			String stage = env.getenv("CONFIG_STAGE");
			if (stage == null)
				throw new RuntimeException("Must specify CONFIG_STAGE");
			// CONFIG_USE_MAPPINGS is the "profile" that this installation is running under
			String useMappings = env.getenv("CONFIG_USE_MAPPINGS");
			if (useMappings == null)
				throw new RuntimeException("Must specify CONFIG_USE_MAPPINGS");
			logger.info("Bucket = " + bucket + " key = " + args + " stage = " + stage + " mappings = " + useMappings);
			// The region is fixed, whatever the bucket.
			s3 = S3Client.builder().credentialsProvider(creds).region(Region.US_EAST_1).build();
			// The reader lists the bucket once and caches objects under cacheConfigs. An unlisted
			// key reads as an empty string.
			CopyReader r = new CopyReader(s3, bucket, cacheConfigs);
			String str = r.read(args);
			JSONArray ja = new JSONArray(str);
			// With CONFIG_STAGE "dev" and an args file of ["--x","y"], the array is
			// ["--s3Config","dev.json","--s3Config","aws-dev.json","--x","y"]. The four stage
			// entries always come first.
			String[] arr = new String[ja.length() + 4];
			arr[0] = "--s3Config";
			arr[1] = stage+".json";
			arr[2] = "--s3Config";
			arr[3] = "aws-"+stage+".json";
			for (int i=0;i<ja.length();i++)
				arr[i+4] = ja.getString(i);

			httpMappingTree = new SimplePathTree<RequestProcessor>();
			webSocketMappingTree = new SimplePathTree<WSProcessor>();
			@SuppressWarnings("resource")
			ConfigurationOptions config = new ConfigurationOptions(r, arr);
			// The bindings must come before doConfiguration so that configured items can refer to
			// them.
			config.bind("streamer", streamer);
			config.bind("appLoader", getClass().getClassLoader());
			config.doConfiguration();
			// A value such as "a:b" calls getMappings twice, and both calls add into the same two
			// trees.
			String[] mappings = useMappings.split(":");
			for (int i=0;i<mappings.length;i++)
				config.getMappings(mappings[i], httpMappingTree, webSocketMappingTree);
			mgrs = config.getItemsOfClass(AWSTxManager.class);
			logger.info("bound txmgr to " + mgrs);
		} catch (Throwable t) {
			// Catching Throwable means begin never throws. Fields assigned after the point of
			// failure stay null.
			captureEx = t;
		}
	}

	/**
	 * Copies system properties and adds defaults only for keys left unset: WARN for DI and INFO
	 * otherwise. init runs only once per JVM, so properties set after the first call have no
	 * effect.
	 */
	public static void startLogging() {
		if (streamer == null)
			streamer = new RallavanStreams();
		Properties sys = System.getProperties();
		Properties props = new Properties();
		props.putAll(sys);
		if (!props.containsKey("streamlogger.levelOf.DI"))
			props.setProperty("streamlogger.levelOf.DI", "WARN");
		if (!props.containsKey("streamlogger.defaultLevel"))
			props.setProperty("streamlogger.defaultLevel", "INFO");
		if (!StreamedLoggerFactory.isInit())
			StreamedLoggerFactory.init(props, streamer);
	}

	public Throwable initializationException() {
		return captureEx;
	}
	
	public RequestProcessor makeHTTPHandler(String path) throws Exception {
		return httpMappingTree.makeHandler(this, path);
	}

	public void populateParameters(RequestProcessor instance, String path) {
		httpMappingTree.populate((RequestPathParameters) instance, path);
	}
	
	/**
	 * Requires one unique handler. A NoHandlerException is logged and rethrown unchanged.
	 */
	public WSProcessor makeWSHandler() throws Exception {
		try {
			return webSocketMappingTree.makeUniqueHandler(this);
		} catch (NoHandlerException ex) {
			logger.error("could not create the unique handler for / in makeWSHandler");
			throw ex;
		}
	}
	
	public void lambdaId(String awsRequestId) {
		// mgrs is null if begin failed before reaching it, and then the id is dropped.
		if (mgrs != null) {
			for (AWSTxManager mgr : mgrs)
				mgr.lambdaId(awsRequestId);
		}
	}
	
	public void destroy() {
		RallavanServer.destroy();
	}
}
