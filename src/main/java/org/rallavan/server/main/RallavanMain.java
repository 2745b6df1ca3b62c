/*
 * Boots the server process: it installs the SLF4J bridge and the Bouncy Castle provider, builds a
 * RallavanMain, configures it from the command-line arguments, starts every configured server, and
 * then blocks on a caller-supplied wait before stopping the servers. main waits until interrupted
 * and then exits the JVM. runUntil waits for a Future and lets the caller see the instance first.
 * configure must succeed before start or stop do anything. One RallavanStreams instance labels
 * threads for logging and for both transaction managers.
 */
package org.rallavan.server.main;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.Security;
import java.util.Properties;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;
import org.rallavan.server.main.config.ConfigurationOptions;
import org.rallavan.server.main.config.RallavanTDAServer;
import org.rallavan.server.main.grizzly.RallavanGrizzlyServer;
import org.rallavan.tdastore.support.ThreadAwareTxManager;
import org.zinutils.exceptions.WrappedException;
import org.zinutils.streamedlogger.StreamedLoggerFactory;
import org.zinutils.streamedlogger.impl.ConsoleStreamedLoggerConfig;

public class RallavanMain {
	protected static Logger logger;
	private ConfigurationOptions opts;
	private final RallavanStreams streamer;

	/**
	 * Logging is started before the logger is fetched; runUntil skips startLogging and relies on
	 * whatever logging setup already exists.
	 */
	public static void main(String ... args) {
		RallavanStreams zs = new RallavanStreams();
		startLogging(zs);
		logger = LoggerFactory.getLogger("tdaserver");
		// Sleeping for Long.MAX_VALUE milliseconds keeps the servers up until the thread is
		// interrupted, which doMain logs as an uncaught exception before stopping them.
		doMain(() -> Thread.sleep(Long.MAX_VALUE), null, zs, args);
		// doMain returns instead of throwing on failure, so the exit status is 0 whether or not
		// the servers ran.
		System.exit(0);
	}

	public static void runUntil(Future<Void> f, Consumer<RallavanMain> consumer, String ... args) {
		logger = LoggerFactory.getLogger("tdaserver");
		doMain(() -> f.get(), consumer, new RallavanStreams(), args);
	}

	private static void doMain(ThrowingRunnable r, Consumer<RallavanMain> consumer, RallavanStreams zs, String ... args) {
		// Removing the root JUL handlers before installing the bridge sends java.util.logging
		// records only through SLF4J.
		SLF4JBridgeHandler.removeHandlersForRootLogger();
        SLF4JBridgeHandler.install();

		Security.addProvider(new BouncyCastleProvider());


		RallavanMain main = new RallavanMain(zs);
		// The consumer runs before configure, so opts is still null when it sees the instance.
		if (consumer != null)
			consumer.accept(main);
		try {
			main.configure(args);
		} catch (Throwable t) {
			// A missing file is logged by name without a stack trace. Any other failure is logged
			// with its cause, and the method returns without starting or stopping servers.
			Throwable t1 = WrappedException.unwrapThrowable(t);
			if (t1 instanceof FileNotFoundException)
				logger.error("Could not find file " + t1.getMessage());
			else
				logger.error("configuration error", t1);
			return;
		}
		try {
			main.start();
			// onceStarted runs only if every server started without throwing.
			main.opts.onceStarted();
			r.run();
		} catch (Throwable t) {
			Throwable t1 = WrappedException.unwrapThrowable(t);
			logger.error("exception not caught", t1);
			return;
		} finally {
			// Runs after a failed start or wait as well, so servers that did start are stopped.
			main.stop();
		}
	}

	public static void startLogging(RallavanStreams zs) {
		Properties props = null;
		// If the named file cannot be opened or parsed, props is reset to null and the console
		// defaults below are used instead.
		String file = System.getProperty("streamlogger.read.file");
		if (file != null) {
			try (FileReader fr = new FileReader(new File(file))) {
				props = new Properties();
				props.load(fr);
			} catch (Exception ex) {
				props = null;
			}
		}
		if (props == null) {
			// These defaults are written into the live system properties, not into a copy.
			props = System.getProperties();
			props.put("streamlogger.config", ConsoleStreamedLoggerConfig.class.getName());
			props.put("streamlogger.usestreams", "false");
		}
		StreamedLoggerFactory.init(props, zs);
	}

	public RallavanMain(RallavanStreams zs) {
		streamer = zs;
		streamer.bindLabelToThread("Rallavan");
	}

	public void configure(String[] args) throws Exception {
		opts = new ConfigurationOptions(null, args);
		opts.bind("streamer", streamer);
		opts.bind("appLoader", this.getClass().getClassLoader());
		opts.doConfiguration();
		((ThreadAwareTxManager)opts.get("rallavanTxMgr").getInstance()).labeller(streamer);
		((ThreadAwareTxManager)opts.get("authTxMgr").getInstance()).labeller(streamer);
	}

	public RallavanStreams streamer() {
		return this.streamer;
	}

	public void start() throws IOException {
		if (opts == null)
			return;
		// Each configured server must be a RallavanGrizzlyServer, otherwise the cast throws
		// ClassCastException.
		for (RallavanTDAServer s : opts.servers())
			((RallavanGrizzlyServer)s).start();
	}

	public void stop() {
		if (opts == null)
			return;
		for (RallavanTDAServer s : opts.servers())
			((RallavanGrizzlyServer)s).stop();
	}
}
