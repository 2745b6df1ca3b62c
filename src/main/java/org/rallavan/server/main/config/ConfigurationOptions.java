/*
 * Reads command-line options and JSON configuration into a map of named items, registering every
 * instantiable entry in a dependency graph. doConfiguration turns references into graph links and
 * instantiates dependencies before their dependents. It then runs the provide and onWired passes,
 * configures the TDA servers found, and creates the domains and users given by --user. onceStarted
 * then uploads runtime, module and imported flim packages into each domain's app arena. Problems
 * are collected in one sorted error set and reported together as a single exception. The expected
 * call order is the constructor, any bind calls, doConfiguration, then onceStarted.
 */
package org.rallavan.server.main.config;

import java.io.File;
import java.io.PrintWriter;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.flasck.flas.errors.ErrorResult;
import org.flasck.flas.repository.LoadBuiltins;
import org.flasck.flas.repository.Repository;
import org.flasck.flas.repository.flim.FlimReader;
import org.flasck.jvm.FLEvalContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.common.UOWHost;
import org.rallavan.core.concepts.Arena;
import org.rallavan.core.concepts.Domain;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.server.di.ConfigCascadeException;
import org.rallavan.server.di.ConfigException;
import org.rallavan.server.di.ConstantExtractor;
import org.rallavan.server.di.ConstantFormatter;
import org.rallavan.server.di.DehydratedHandler;
import org.rallavan.server.di.DirectSingleton;
import org.rallavan.server.di.GetFrom;
import org.rallavan.server.di.IgnoreException;
import org.rallavan.server.di.Instantiatable;
import org.rallavan.server.di.Instantiator;
import org.rallavan.server.di.OnWired;
import org.rallavan.server.di.ReferenceExtractor;
import org.rallavan.server.path.PathTree;
import org.rallavan.servlet.CompleteDomain;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.storage.memory.IMContentStorage;
import org.rallavan.tdastore.TxManager;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.WSProcessor;
import org.zinutils.collections.CollectionUtils;
import org.zinutils.collections.ListMap;
import org.zinutils.exceptions.CantHappenException;
import org.zinutils.exceptions.InvalidUsageException;
import org.zinutils.exceptions.UtilException;
import org.zinutils.exceptions.WrappedException;
import org.zinutils.graphs.DependencyGraph;
import org.zinutils.graphs.DirectedAcyclicGraph;
import org.zinutils.graphs.Node;
import org.zinutils.utils.FileUtils;

public class ConfigurationOptions {
	public static final Logger logger = LoggerFactory.getLogger("DI");
	/**
	 * Request and websocket processors are not built as singletons; they are kept here by name as
	 * dehydrated handlers and handed to servers and mappings objects.
	 */
	private final Map<String, DehydratedHandler<?>> processors = new HashMap<>();
	DependencyGraph<Instantiatable> graph = new DependencyGraph<>();
	/**
	 * Values may be instantiables, reference or constant strings, Files, EXPLICIT_NULL or plain
	 * JSON scalars; "root" is always present, because the constructor stores it first.
	 */
	Map<String, Object> items = new TreeMap<>();
	/**
	 * A sorted set, so repeated messages collapse and the final report comes out in a stable
	 * order.
	 */
	private TreeSet<String> errors = new TreeSet<>();
	private final List<RallavanTDAServer> servers = new ArrayList<>();
	private final Map<String, RallavanServerMappings> mappingList = new TreeMap<>();
	private final List<URI> users = new ArrayList<>();
	private final List<File> imports = new ArrayList<>();
	/**
	 * Stays null until createUsersAndDomains runs, and doImporting dereferences it, so onceStarted
	 * must follow doConfiguration.
	 */
	private TreeMap<String, Arena> appArenas;
	
	public ConfigurationOptions(S3Reader s3, String[] args) throws Exception {
		// EXPLICIT_NULL stands for "no root"; relative() compares against this exact object before
		// treating root as a File.
		Object root = JSONObject.EXPLICIT_NULL;
		items.put("root", root);
		for (int i=0;i<args.length;i++)
			if (args[i].equals("--root")) {
				root = new File(args[++i]);
				items.put("root", root);
			} else if (args[i].equals("--configFile")) {
				i++;
				String file = args[i];
				readConfig(FileUtils.readFile(relative(root, file)), file);
			} else if (args[i].equals("--config")) {
				i++;
				readConfig(args[i], "<argument>");
			} else if (args[i].equals("--s3Config")) {
				i++;
				String file = args[i];
				readConfig(s3.read(file), file);
			} else if (args[i].equals("--user")) {
				users.add(URI.create(args[++i]));
			} else if (args[i].equals("--import-flim")) {
				imports.add(new File(args[++i]));
			} else
				throw new RuntimeException("Invalid argument: "+args[i]);
		// Domains are created from --user hosts, so imported packages would have no arena to go
		// into.
		if (users.isEmpty() && !imports.isEmpty())
			errors.add("cannot import without specifying a domain via --user");
		// An import path that is not a directory as given is retried under root, and the list
		// entry is replaced with the resolved File so later readers see the working path.
		for (int i=0;i<imports.size();i++) {
			File impi = imports.get(i);
			if (!impi.isDirectory()) {
				File tmp = root instanceof File ? new File((File)root, impi.getPath()) : impi;
				if (!tmp.isDirectory()) {
					errors.add("there is no import directory "+impi);
					continue;
				}
				imports.set(i, tmp);
			}
		}
		// Collects errors from readConfig as well as from the import checks, so a bad
		// configuration fails at construction time with every message at once.
		if (!errors.isEmpty())
			throw new RuntimeException("errors in parsing configuration:\n"+String.join("\n", errors));
	}

	/**
	 * Tries the path as given first. Only if that fails, and a root is set and the path is
	 * relative, does it try root/file. Any other case throws.
	 */
	private File relative(Object root, String file) {
		File curr = new File(file);
		if (curr.exists())
			return curr;
		else if (root != JSONObject.EXPLICIT_NULL && !curr.isAbsolute()) {
			File tmp = new File((File)root, file);
			if (tmp.exists())
				return tmp;
			else
				throw new RuntimeException("There is no file " + curr +" or " + tmp);
		} else
			throw new RuntimeException("There is no file "+curr);
	}

	/**
	 * Registers an object that was built outside the configuration as a ready-made graph node.
	 * Configuration entries can then reference it by name, provided this is called before
	 * doConfiguration.
	 */
	public void bind(String name, Object actual) {
		DirectSingleton n = new DirectSingleton(name, actual);
		items.put(name, n);
		graph.ensure(n);
	}

	public void doConfiguration() throws Exception {
		try {
			configure();
			createServers();
			createUsersAndDomains();
		} catch (Exception ex) {
			// Once errors have been recorded, an exception is usually a consequence of them. It is
			// swallowed so that the full error list is thrown as a ConfigException instead.
			if (errors.isEmpty()) { // if we reported errors, we carry on to print them out below
				logger.error("unprocessed error in configuration", ex);
				throw ex;
			}
		}
		if (!errors.isEmpty())
			throw new ConfigException("errors in configuration:\n"+String.join("\n", errors));
	}

	/**
	 * URIs are grouped by host with the "rallavan." prefix removed. The first URI in each group
	 * creates the domain, and any further ones are added as users of it. For example, two users on
	 * host rallavan.acme give domain "acme": it is created with the first URI, and the second URI
	 * becomes a user. This needs a "completeDomain" item that is an Instantiator.
	 */
	private void createUsersAndDomains() {
		appArenas = new TreeMap<>();
		// appArenas is left empty rather than null, so doImporting returns at once.
		if (users.isEmpty())
			return;
		ListMap<String, URI> domains = new ListMap<>();
		CompleteDomain cd = (CompleteDomain) ((Instantiator)items.get("completeDomain")).instantiateSeparate(items);
		// first phase is to parse out all of the domains we are working with
		for (URI u : users) {
			String zd = u.getHost();
			if (!zd.startsWith("rallavan."))
				throw new ConfigException("user domain hosts must start with rallavan. not " + zd);
			domains.add(zd.replaceFirst("rallavan\\.", ""), u);
		}
		
		TxManager mgr = cd.getTxManager();
		UnitOfWork uow = mgr.newUnit();
		Relation r = uow.relation(null);
		
		for (String dom : domains) {
			Iterator<URI> it = domains.get(dom).iterator();
			// The host trait is set before each domain's entities are created, so they are
			// attributed to that domain.
			uow.trait(UOWHost.class, new UOWHost(dom));
			Domain domain = cd.createDomainOnDemand(uow, r, dom, it.next().toString());
			while (it.hasNext()) 
				cd.createUserInDomain(uow, r, domain, it.next().toString());
		}
		// The arenas are looked up by the name "apparena-<domain>" only after the unit of work has
		// been blocked on.
		uow.block();
		for (String dom : domains)
			appArenas.put(dom, r.obtain(Arena.class, "apparena-" + dom));
	}

	public void onceStarted() throws Exception {
		doImporting();
	}

	/**
	 * The package version is the current UTC date formatted as yyyyMMdd. For each domain, this
	 * creates a flascklib package from root/flascklib and one package per entry in root/modules.
	 * It then creates one package per flim package, in the dependency graph's post order.
	 */
	private void doImporting() throws Exception {
		// nothing to do if there are no domains
		if (appArenas.isEmpty())
			return;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String version = sdf.format(new Date());
		
		ZiIdFactory factory = (ZiIdFactory) ((Instantiator)items.get("urlidfactory")).getInstance();
		TxManager mgr = (TxManager) ((Instantiator)items.get("rallavanTxMgr")).getInstance();
		IMContentStorage cs = (IMContentStorage) ((Instantiator)items.get("contentStorage")).getInstance();
		UnitOfWork uow = mgr.newUnit();
		DirectedAcyclicGraph<String> dag = readImports();
		File flascklib = relative(items.get("root"), "flascklib");
		File[] modules = relative(items.get("root"), "modules").listFiles();
		// The unit of work doubles as the evaluation context needed by the package objects.
		FLEvalContext cx = (FLEvalContext) uow;
		
		// Do the setup
		for (Map.Entry<String, Arena> dom : appArenas.entrySet()) {
			ZiId aid = dom.getValue().ziid();
			InitializationLogic il = new InitializationLogic(factory, cs, cx, dom.getKey(), aid);
			Relation r = uow.relation(null);
			uow.trait(UOWHost.class, new UOWHost(dom.getKey()));
			InitializationLogic.CPP flcpp = il.createPackageVersion(r, "flascklib", version, new ArrayList<>());
			il.attach("runtime", flcpp.cpv, flascklib);
			for (File m : modules) {
				InitializationLogic.CPP cpp = il.createPackageVersion(r, m.getName(), version, new ArrayList<>());
				il.attach("modules/"+m.getName(), cpp.cpv, m);
			}
			
			// Each package takes its files only from the first import directory that has any file
			// for it, because of the break; later directories are ignored for that package. A
			// package found in no directory still gets a version, with no content.
			dag.postOrderTraverse(pkgNode -> {
				try {
					String pkg = pkgNode.getEntry();
					InitializationLogic.CPP cpp = il.createPackageVersion(r, pkg, version, new ArrayList<>());
					for (File f : imports) {
						String flim = null;
						String jar = null;
						List<String> mainjs = new ArrayList<>();
						List<String> testjs = new ArrayList<>(); // TODO: get these from the flim
						boolean found = false;
						// Matches pkg.js as main code, any name starting "pkg._" as test code, and
						// pkg.flim and pkg.jar as single uploads.
						for (String h : f.list()) {
							if (h.equals(pkg+".js")) {
								mainjs.add(h);
								found = true;
							} else if (h.startsWith(pkg+"._")) { 
								testjs.add(h);
								found = true;
							} else if (h.equals(pkg+".flim")) {
								flim = h;
								found = true;
							} else if (h.equals(pkg+".jar")) {
								jar = h;
								found = true;
							}
						}
						if (!found)
							continue;
						il.attachDirect(pkg, cpp.cpv, f, "main", mainjs);
						il.attachDirect(pkg, cpp.cpv, f, "test", testjs);
						if (flim != null) {
							il.upload("flim", pkg, cpp.cpv, f, flim, (List<Object>) cpp.cpv._field_flim(cx), "text/flim");
						}
						if (jar != null) {
							il.upload("jar", pkg, cpp.cpv, f, jar, (List<Object>) cpp.cpv._field_livejar(cx), "application/jar");
						}
						break;
					}
				} catch (Exception ex) {
					// The traversal callback cannot throw checked exceptions, so they are wrapped
					// in an unchecked one.
					throw WrappedException.wrap(ex);
				}
			});
		}
		uow.block();
	}

	/**
	 * Loads the built-in definitions into a fresh repository, then reads the flim files of every
	 * import directory into a package dependency graph. Any load error is printed to standard
	 * output and aborts the import.
	 */
	private DirectedAcyclicGraph<String> readImports() {
		ErrorResult er = new ErrorResult();
		Repository repository = new Repository();
		LoadBuiltins.applyTo(er, repository);
		FlimReader r = new FlimReader(er, repository);
		DirectedAcyclicGraph<String> pkgs = new DirectedAcyclicGraph<>();
		List<File> butnot = new ArrayList<>();
		for (File impdir : imports)
			r.read(pkgs, impdir, butnot);
		if (er.hasErrors()) {
			try {
				er.showTo(new PrintWriter(System.out), 0);
			} catch (Exception ex) {
			}
			throw new CantHappenException("failed to load imports");
		}
		return pkgs;
	}

	/**
	 * Each server configures itself against the shared error set and the processor handlers
	 * collected during instantiation.
	 */
	private void createServers() throws Exception {
		for (RallavanTDAServer s : servers)
			s.configure(errors, processors);
	}

	public List<RallavanTDAServer> servers() {
		return servers;
	}
	
	/**
	 * Returns null when there are no servers and throws when there is more than one.
	 */
	public RallavanTDAServer getUniqueServer() {
		if (servers.size() > 1)
			throw new UtilException("Cannot ask for unique server from "+servers);
		if (servers.isEmpty())
			return null;
		return servers.get(0);
	}

	/**
	 * Each top-level key becomes one item. A duplicate key is reported, but the new entry still
	 * replaces the old one. An object with "class" becomes an Instantiator, and one with "getfrom"
	 * becomes a GetFrom built from that reference and "method"; any other object is an error. An
	 * IgnoreException leaves the key unbound without any message.
	 */
	private void readConfig(String config, String file) throws Exception {
		logger.info("Reading configuration from "+file);
		JSONObject jo = new JSONObject(config);
		Iterator<String> it = jo.keys();
		while (it.hasNext()) {
			String k = it.next();
			if (items.containsKey(k))
				error("Duplicate entry " + k);
			Object val = jo.get(k);
			if (val instanceof JSONObject) {
				try {
					JSONObject cn = (JSONObject) val;
					Object o;
					if (cn.has("class"))
						o = new Instantiator(file, k, toMap(cn), items, msg -> error(msg));
					else if (cn.has("getfrom"))
						o = new GetFrom(k, new ReferenceExtractor(cn.getString("getfrom")), cn.getString("method"));
					else {
						error("Cannot handle "+k);
						continue;
					}
					items.put(k, o);
					((DependencyGraph)graph).ensure(o);
				} catch (IgnoreException ex) {
				} catch (Throwable t) {
					if (t instanceof NoClassDefFoundError)
						error("Could not find class: " + t.getMessage() + " when instantiating " + k);
					else if (t instanceof ClassNotFoundException)
						error("Could not find class: " + t.getMessage() + " when instantiating " + k);
					else
						error(t.getMessage() + " when instantiating " + k);
				}
			} else if (val instanceof JSONArray) {
				error("Cannot handle jsonarray as a value");
			} else if (val instanceof String) {
				// Strings starting with "%%" or "%" are bound as constants to be resolved later rather than as literal values
				logger.info("  setting property " + k + ": " + val + " [" + file + "]");
				String s = (String) val;
				// The "%%" test must come before "%", since every "%%" string also starts with
				// "%".
				if (s.startsWith("%%"))
					items.put(k, new ConstantFormatter(s));
				else if (s.startsWith("%"))
					items.put(k, new ConstantExtractor(s));
				else
					items.put(k, val);
			} else {
				logger.info("  setting property " + k + ": " + val + " [" + file + "]");
				items.put(k, val);
			}
			logger.info("bound item " + k + ": now have " + items.size());
		}
	}

	/**
	 * Copies the keys into a TreeMap, so the Instantiator sees its properties in sorted key order.
	 */
	private Map<String, Object> toMap(JSONObject cn) throws JSONException {
		Map<String, Object> ret = new TreeMap<>();
		Iterator<String> it = cn.keys();
		while (it.hasNext()) {
			String s = it.next();
			ret.put(s, cn.get(s));
		}
		return ret;
	}

	private void error(String string) {
		errors.add(string);
	}

	/** Take all the configuration that we have read and turn it into values.
	 * To do that, we first try to resolve all references and throw an exception
	 * if there is a reference we cannot resolve.  Then we pass over
	 * the graph in leaf-node first order instantiating all of the objects.
	 * 
	 * @throws Exception if any error or unresolved dependency is detected
	 */
	private void configure() throws Exception {
		// Atomic because it is set from lambdas, including the parallel instantiation workers.
		AtomicBoolean err = new AtomicBoolean(false);
		// String values of the form _name_ are followed as indirections. If a = "_b_" and b is an
		// Instantiator, a reference to a links to b. The seen set catches loops such as a = "_b_",
		// b = "_a_". Undefined references are recorded and checking continues, so all of them are
		// reported before the throw below.
		for (Instantiatable n : graph.nodes()) {
			for (ReferenceExtractor r : n.getReferences()) {
				Object ref = items.get(r.actualName());
				Set<String> seen = new HashSet<>();
				while (ref instanceof String) {
					String rr = (String)ref;
					if (!seen.add(rr))
						throw new ConfigException("Circular reference string: " + rr);
					if (rr.startsWith("_") && rr.endsWith("_"))
						ref = items.get(rr.substring(1, rr.length()-1));
					else
						throw new ConfigException("Invalid reference string: " + rr);
				}
				if (ref == null) {
					logger.error("There is no definition for " + r + " when defining " + n.getName());
					error("  undefined: '" + r + "'");
					err.set(true);
				} else if (ref == JSONObject.EXPLICIT_NULL)
					logger.info("Explicitly set definition for " + r + " to NULL");
				else if (ref instanceof File)
					continue; // we may yet try to read it, but we're done with this check
				else if (!(ref instanceof Instantiatable))
					throw new ConfigException(ref + " was not an Instantiable");
				else {
					Instantiatable rn = (Instantiatable) ref;
					// The link from n to its dependency rn makes the leaf-first traversal build rn
					// before n.
					graph.ensureLink(n, rn);
				}
			}
			n.assertValidity(items, e -> error(e));
		}
		if (err.get())
			throw new RuntimeException("errors in configuration");
		// instantiate is synchronized, so the 25 workers only overlap in the traversal
		// bookkeeping, not in the construction itself.
		ExecutorService exec = Executors.newFixedThreadPool(25);
		try {
			graph.leafFirstParallelTraversal(exec, node -> {
				if (instantiate(node.getEntry(), items))
					err.set(true);
			});
		} finally {
			exec.shutdown();
			exec.awaitTermination(5, TimeUnit.SECONDS);
		}
		if (err.get())
			throw new RuntimeException("errors in configuration");
		
		// At this point everything should be instantiated and the code for all instantiatables should be able to assert the existence of their own things.
		// But now I need to go through and look for anything that wants to partake of that thing and have it do so.
		graph.postOrderTraverse(node -> {
			if (node.getEntry().hasInstance())
				node.getEntry().provideMe(node.getEntry().getInstance(), items);
		});

		// Once the above is all done, we can do the "post-wiring" step
		// The theory here is that all connections have been made and all values set
		// and we now have to go do any final stuff that requires looking at multiple values
		// Instances not implementing OnWired will remain untouched
		graph.postOrderTraverse(node -> {
			if (node.getEntry().hasInstance() && node.getEntry().getInstance() instanceof OnWired)
				((OnWired)node.getEntry().getInstance()).onWired();
		});
	}

	/**
	 * Returns true only for an unexpected failure. A ConfigCascadeException is logged at debug
	 * level and not counted as a new failure. Synchronization keeps the HashMap of processors, the
	 * server list, the mappings map and the error set consistent across the traversal threads.
	 */
	private synchronized boolean instantiate(Instantiatable instantiatable, Map<String, Object> items) {
		try {
			// Processor types are only wrapped here; they are not instantiated as singletons.
			if (instantiatable.willBeA(RequestProcessor.class, items))
				processors.put(instantiatable.getName(), new DehydratedHandler<>(instantiatable, items));
			else if (instantiatable.willBeA(WSProcessor.class, items))
				processors.put(instantiatable.getName(), new DehydratedHandler<>(instantiatable, items));
			else {
				instantiatable.instantiateSingleton(items);
				if (instantiatable.getInstance() instanceof RallavanTDAServer) {
					RallavanTDAServer inst = (RallavanTDAServer) instantiatable.getInstance();
					logger.info("Creating TDA server " + inst);
					servers.add(inst);
				} else if (instantiatable.getInstance() instanceof RallavanServerMappings) {
					RallavanServerMappings inst = (RallavanServerMappings) instantiatable.getInstance();
					logger.info("Creating mappings object " + inst);
					mappingList.put(instantiatable.getName(), inst);
				}
			}
			return false;
		} catch (ConfigCascadeException cce) {
			logger.debug("Error creating " + instantiatable.getName(), cce);
			return false;
		} catch (Throwable ex) {
			error("Could not create " + instantiatable.getName() + ": " + ex.toString());
			logger.error("Error creating " + instantiatable.getName(), ex);
			return true;
		}
	}

	/**
	 * Fills the HTTP and websocket path trees from the named mappings object, using the dehydrated
	 * processors; an unknown key throws.
	 */
	public void getMappings(String key, PathTree<RequestProcessor> http, PathTree<WSProcessor> ws) throws JSONException {
		RallavanServerMappings mappings = mappingList.get(key);
		if (mappings == null)
			throw new UtilException("There is no mapping definition for " + key);
		mappings.processMappings(errors, processors, http, ws);
	}

	public Object getItem(String v) {
		return items.get(v);
	}

	/**
	 * Only instantiables that already have an instance are considered; plain values and unbuilt
	 * entries are skipped.
	 */
	public <T> Set<T> getItemsOfClass(Class<T> clz) {
		Set<T> ret = new HashSet<>();
		for (Object x : items.values()) {
			if (!(x instanceof Instantiatable))
				continue;
			Instantiatable ix = (Instantiatable) x;
			logger.info("Have " + ix.getName() + " " + ix.hasInstance() + ": " + clz.isInstance(x));
			if (!ix.hasInstance())
				continue;
			Object inst = ix.getInstance();
			logger.info("  => " + inst.getClass() + ": " + clz.isInstance(inst));
			if (clz.isInstance(inst))
				ret.add(clz.cast(inst));
		}
		return ret;
	}

	/**
	 * Requires exactly one graph node with that name; zero matches and several matches both throw.
	 */
	public Instantiatable get(String name) {
		Set<Node<Instantiatable>> set = graph.findAll(n -> n.getName().equals(name));
		if (set.size() != 1)
			throw new InvalidUsageException("There was no instantiable called " + name);
		return CollectionUtils.any(set).getEntry();
	}
}
