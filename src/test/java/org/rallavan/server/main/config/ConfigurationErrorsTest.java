/*
 * Checks the messages ConfigurationOptions gives for bad command lines, and that JSON
 * configurations built from class names and _name_ references create their objects. error runs
 * doConfiguration and returns the message of the RuntimeException it is expected to throw. The
 * configurations are written with single quotes and made into JSON by swapping those for double
 * quotes.
 */
package org.rallavan.server.main.config;

import static org.junit.Assert.*;

import org.junit.Test;
import org.rallavan.server.di.ConfigException;
import org.rallavan.server.main.grizzly.RallavanGrizzlyServer;

import com.couchbase.client.java.Collection;

public class ConfigurationErrorsTest {
	private String error(String... args) throws Exception {
		try {
			new ConfigurationOptions(null, args).doConfiguration();
			// fail throws an AssertionError, which is not a RuntimeException, so it escapes the
			// catch; the return after it is never reached.
			fail();
			return null;
		} catch (RuntimeException ex) {
			return ex.getMessage();
		}
	}

	@Test
	public void importsNeedAUserAndADirectory() throws Exception {
		// --import-flim without --user fails even when a config is given. With a user but a
		// missing directory, the message names that directory.
		assertTrue(error("--config", "{}", "--import-flim", "/tmp").contains("cannot import without specifying a domain via --user"));
		assertTrue(error("--root", "/tmp", "--user", "https://rallavan.x.com/u", "--import-flim", "/no/such/dir").contains("there is no import directory /no/such/dir"));
	}

	@Test
	public void theCouchbaseFactoriesMakeClientsButNotFromAURL() throws Exception {
		// Values such as _env_ refer to another entry by name, so cluster depends on env, bucket
		// on cluster, and the collections and tx on those.
		String p = "org.rallavan.server.main.couchbase.";
		ConfigurationOptions c = new ConfigurationOptions(null, new String[] { "--config", ("{'env': {'class': '" + p + "CreateEnv', 'resolution': ''},"
			+ "'cluster': {'class': '" + p + "ConnectToCluster', 'env': '_env_', 'server': '127.0.0.1:11210:8091', 'user': 'u', 'password': 'p'},"
			+ "'url': {'class': '" + p + "ConnectToCluster', 'env': '_env_', 'server': 'couchbase://127.0.0.1', 'user': 'u', 'password': 'p'},"
			+ "'bucket': {'class': '" + p + "OpenBucket', 'cluster': '_cluster_', 'bucket': 'b'}, 'sync': {'class': '" + p + "SyncColl', 'bucket': '_bucket_'},"
			+ "'async': {'class': '" + p + "AsyncColl', 'bucket': '_bucket_'}, 'reactive': {'class': '" + p + "ReactiveColl', 'bucket': '_bucket_'},"
			+ "'tx': {'class': '" + p + "TxContext', 'cluster': '_cluster_'}}").replace('\'', '"') });
		try {
			c.doConfiguration();
			fail();
		} catch (ConfigException ex) {
			assertEquals("errors in configuration:\nCould not create url: java.lang.RuntimeException: I was expecting a CreateSeedNodes string (qv)", ex.getMessage());
		}
		assertTrue(c.get("sync").getInstance() instanceof Collection);
		assertNotNull(c.get("tx").getInstance());
	}

	@Test
	public void aServerWithARootButNoKeystoreServesItsOwnCertificate() throws Exception {
		// root is given while keystore and kspassword are null, and port 0 picks a free port.
		// doConfiguration must succeed, and the server is then stopped to free that port.
		ConfigurationOptions c = new ConfigurationOptions(null, new String[] { "--root", "/tmp", "--config", ("{'central': {'class': 'org.rallavan.server.grizzly.GrizzlyTDAWebSocketHandler'},"
			+ "'mappings': {'class': 'org.rallavan.server.main.config.RallavanServerMappings', 'mappings': []}, 'server': {'class': 'org.rallavan.server.main.grizzly.RallavanGrizzlyServer',"
			+ "'streamer': null, 'central': '_central_', 'port': 0, 'mappings': '_mappings_', 'root': '_root_', 'keystore': null, 'kspassword': null}}").replace('\'', '"') });
		c.doConfiguration();
		((RallavanGrizzlyServer) c.getUniqueServer()).stop();
	}
}
