/*
 * Keeps entities, links and subscriptions in memory for the storage interface. Each entity is a
 * JSON string with a version number, held in a sorted map keyed by its id, and IMLoader converts
 * objects to and from that JSON. The map can be seeded from a zip named by the
 * org.rallavan.memory.zip property, from a data directory, from domain files, or per user through
 * bindUserID. Retrieve, create, upsert and the link calls run later on the main executor, while
 * update and delete change the map at once and hand only the callback to the unit-of-work
 * executor. An update succeeds only while the caller's record version still matches the stored
 * one.
 */
package org.rallavan.storage.memory;

import com.fasterxml.jackson.core.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executor;

import org.flasck.jvm.FLEvalContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.common.ZiIdURLFactory;
import org.rallavan.coreimpl.ServerEnvironment;
import org.rallavan.coreimpl.RallavanClassLoader;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.paas.interfaces.EntityLink;
import org.rallavan.tdastore.NotifySubscriber;
import org.rallavan.tdastore.StorageOptions;
import org.rallavan.tdastore.TDAStorage;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.tdastore.lowlevel.ExistingRecord;
import org.rallavan.tdastore.lowlevel.TDACreateHandler;
import org.rallavan.tdastore.lowlevel.TDADeleteHandler;
import org.rallavan.tdastore.lowlevel.TDALinkHandler;
import org.rallavan.tdastore.lowlevel.TDALinkProvider;
import org.rallavan.tdastore.lowlevel.TDARetrieveHandler;
import org.rallavan.tdastore.lowlevel.TDATouchHandler;
import org.rallavan.tdastore.lowlevel.TDAUpdateHandler;
import org.rallavan.tdastore.lowlevel.TDAUpsertHandler;
import org.rallavan.tdastore.support.CommonStorage;
import org.rallavan.tdastore.support.ThreadAwareUOW;
import org.rallavan.tdastore.support.UOWExecutor;
import org.rallavan.ziwsh.intf.DessicatableHandler;
import org.rallavan.ziwsh.intf.Dessication;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.HandlerNameProvider;
import org.rallavan.ziwsh.intf.IdempotentHandler;
import org.rallavan.ziwsh.intf.Param;
import org.rallavan.ziwsh.intf.ProvideIDOnCreate;
import org.rallavan.ziwsh.intf.WebSocketFinder;
import org.rallavan.ziwsh.intf.ZiwshBroker;
import org.rallavan.ziwsh.jvm.HandlerCreator;
import org.zinutils.collections.ListMap;
import org.zinutils.collections.MapMap;
import org.zinutils.collections.SetMap;
import org.zinutils.exceptions.CantHappenException;
import org.zinutils.exceptions.InvalidUsageException;
import org.zinutils.exceptions.NotImplementedException;
import org.zinutils.exceptions.WrappedException;
import org.zinutils.utils.ZUJarEntry;
import org.zinutils.utils.ZUJarFile;

public class IMStorage extends CommonStorage implements TDAStorage {
	/**
	 * One stored entity: its flattened JSON and a version that starts at 1 and rises by one on
	 * every update or upsert of the same key.
	 */
	public static class DictEntry {
		long version;
		String json;

		public DictEntry(String json) {
			this.version = 1;
			this.json = json;
		}

		// records the version following the one given
		public DictEntry(long version, String json) {
			// Upsert passes 0 for a new key, which gives version 1, the same as the one-argument
			// constructor.
			this.version = version + 1;
			this.json = json;
		}

		@Override
		public String toString() {
			return "Record[" + version + ":" + json + "]";
		}
	}

	final static Logger logger = LoggerFactory.getLogger("RallavanTI");
	private final Executor exec;
	private final HandlerNameProvider nameProvider;
	/**
	 * Entity store keyed by id, kept sorted, and guarded by synchronizing on the map itself in the
	 * methods that lock it.
	 */
	private final Map<String, DictEntry> dict = new TreeMap<>();
	/**
	 * User name to bound id, filled by bindUserID.
	 */
	private final Map<String, String> users = new TreeMap<>(); 
	/**
	 * Per user, a name-to-file table whose files bindUserID reads into dict once the user's id is
	 * known.
	 */
	private final MapMap<String, String, File> mys = new MapMap<>();
	/**
	 * Links grouped by table name, each held as a LinkThing with its flattened JSON, and guarded
	 * by locking on this map.
	 */
	private final ListMap<String, LinkThing> links = new ListMap<>();
	/**
	 * Entity id to the dessicated handlers to notify, filled by subscribe.
	 */
	private final SetMap<String, Dessication> subscriptions = new SetMap<>();
	final ZiwshBroker broker;
	private final UOWExecutor uowexec;
	private IMLoader imloader;
	private WebSocketFinder wsf;
	ClassLoader loader;
	private HandlerCreator creator;
	private ZiIdURLFactory ziidFactory;

	public IMStorage(ServerEnvironment env) {
		// The environment form uses the fixed role "test", so a reload zip contributes only its
		// entries under "test/".
		this("test", env.getLoader(), env.getBroker(), env.getWebSocketFinder(), env.getUOWExec(), env.getNameProvider(), env.getZiidFactory());
	}
	
	public IMStorage(@Param("role") String role,
			@Param("broker") ZiwshBroker ziwshBroker,
			@Param("webSocketFinder") WebSocketFinder webSocketFinder,
			@Param("uowexec") UOWExecutor uowExecutor,
			@Param("handlerNameProvider") HandlerNameProvider nameProvider,
			@Param("ziidProvider") ZiIdURLFactory ziidFactory) {
		this(role, ziwshBroker.getClassLoader(), ziwshBroker, webSocketFinder, uowExecutor, nameProvider, ziidFactory);
	}
	
	private IMStorage(String role, ClassLoader loader, ZiwshBroker ziwshBroker, WebSocketFinder webSocketFinder, UOWExecutor uowExecutor,
			HandlerNameProvider nameProvider, ZiIdURLFactory ziidFactory) {
		logger.info("loader = " + loader);
		this.broker = ziwshBroker;
		this.loader = loader;
		this.wsf = webSocketFinder;
		this.uowexec = uowExecutor;
		this.exec = uowExecutor.getMain();
		this.nameProvider = nameProvider;
		this.ziidFactory = ziidFactory;
		// IMLoader gets the same dict, mys and links maps, so whatever it loads lands directly in
		// this store.
		imloader = new IMLoader(broker, loader, dict, mys, links, ziidFactory);
		// Seeding from a zip happens only if this system property names an existing regular file;
		// otherwise the store starts empty.
		String reload = System.getProperty("org.rallavan.memory.zip");
		if (reload != null) {
			File f = new File(reload);
			if (f.isFile()) {
				loadFromZip(f, role);
			}
		}
	}
	
	public void provideLoader(RallavanClassLoader zcl) {
		this.loader = zcl;
		// Rebuilt so that later inflate and flatten calls use the new loader; the shared maps are
		// passed again, so stored data is kept.
		imloader = new IMLoader(broker, loader, dict, mys, links, ziidFactory);
		// The handler creator needs both a loader and a web-socket finder, so whichever of
		// provideLoader or provideWebSocketFinder supplies the second one builds it.
		if (wsf != null) {
			this.creator = new HandlerCreator(wsf, broker.getDispatcher(), broker, loader, nameProvider);
		}
	}
	
	public void provideWebSocketFinder(WebSocketFinder wsf) {
		this.wsf = wsf;
		if (loader != null) {
			this.creator = new HandlerCreator(wsf, broker.getDispatcher(), broker, loader, nameProvider);
		}
	}
	
	public void loadFrom(File datadir) {
		// A missing path or a plain file is ignored without error.
		if (!datadir.isDirectory())
			return;
		imloader.loadFrom(datadir);
	}

	@Override
	public void configureDomain(ZiIdFactory ziidFactory, UnitOfWork uow, String domain, File domainFile) {
		try {
			// A domain without a file is skipped, and any failure from the loader is rethrown
			// wrapped as unchecked.
			if (!domainFile.exists())
				return;
			imloader.configureDomain(ziidFactory, uow, domain, domainFile);
		} catch (Throwable t) {
			throw WrappedException.wrap(t);
		}
	}
	
	public void bindUserID(String user, String id) {
		try {
			users.put(user, id);
			// Each file registered for this user is stored under its name plus the bound id as a
			// fresh version-1 entry that replaces any existing one; for example, name "profile"
			// and id "u17" give key "profile/u17".
			if (mys.contains(user)) {
				for (String s : mys.key2Set(user)) {
					File f = mys.get(user, s);
					String key = s+"/"+id;
					String fc = imloader.readObject(f);
					dict.put(key, new DictEntry(fc));
				}
			}
		} catch (Exception ex) {
			throw WrappedException.wrap(ex);
		}
	}
	
	private void loadFromZip(File f, String role) {
		logger.info("Loading IMStorage from " + f + " for role " + role);
		try (ZUJarFile jf = new ZUJarFile(f)) {
			for (ZUJarEntry p : jf) {
				// Only entries under the role's folder are loaded, and the key is the path after
				// the first slash, so "test/user/42" for role "test" becomes "user/42".
				if (!p.getName().startsWith(role+"/"))
					continue;
				String name = p.getName().substring(p.getName().indexOf('/')+1);
				logger.info("  loading " + name);
				try {
					ziidFactory.taken(name);
					// An encoding failure is logged and only that entry is skipped; the rest of
					// the zip still loads.
					dict.put(name, new DictEntry(new String(p.getBytes(), "UTF-8")));
				} catch (UnsupportedEncodingException e) {
					logger.error("  failed to load " + name);
				}
			}
		}
	}
	
	public void retrieve(UnitOfWork uow, String id, TDARetrieveHandler h) {
		// Checked before scheduling, so a null id fails in the caller's thread rather than on the
		// executor.
		if (id == null)
			throw new CantHappenException("id is null in retrieve");
		exec.execute(() -> {
			DictEntry entry;
			// Only the lookup holds the lock; inflating the JSON happens after the lock is
			// released.
			synchronized (dict) {
				entry = dict.get(id);
			}
			if (entry != null) {
				Object ret;
				try {
					ret = imloader.inflate(uow, entry.json);
				} catch (Exception ex) {
					ex.printStackTrace(System.out);
					h.error(ex);
					return;
				}
				// The id is pushed into the inflated object so it knows the key it was stored
				// under.
				if (ret instanceof ProvideIDOnCreate) {
					((ProvideIDOnCreate)ret).provideID(id);
				}
				// The returned record carries the version read here, which update later compares
				// against the stored version.
				h.found(new IMRecord<>(ret, entry.version));
			} else
				h.notfound();
		});
	}

	@Override
	public void create(UnitOfWork uow, String id, Object obj, StorageOptions options, TDACreateHandler h) {
		exec.execute(() -> {
			// The check and the insert happen under one lock, so of two creates for the same id
			// only one succeeds and the other gets alreadyExists; the handler is called while the
			// lock is still held.
			synchronized (dict) {
				if (dict.containsKey(id)) {
					h.alreadyExists();
				} else {
					// The id is given to the object before flattening, so the stored JSON is made
					// from the object after it has its id.
					if (obj instanceof ProvideIDOnCreate)
						((ProvideIDOnCreate)obj).provideID(id);
					try {
						dict.put(id, new DictEntry(imloader.flatten(uow, obj)));
						logger.info("id = " + id + " obj = " + dict.get(id));
					} catch (Exception ex) {
						// On a flatten failure nothing is stored and success is not reported.
						h.error(ex);
						return;
					}
					h.success();
				}
			}
		});
	}

	/**
	 * Compare-and-set update: the record passed as cas must be an IMRecord and the unit of work a
	 * ThreadAwareUOW. It runs in the caller's thread under the dict lock, and only the handler
	 * callback is handed to the unit-of-work executor. Example: two callers both retrieve version
	 * 1; the first update stores version 2, and the second then sees 2 against its 1 and gets
	 * sinceChanged.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> void update(UnitOfWork uow, String id, ExistingRecord cas, Object obj, TDAUpdateHandler h) {
		ThreadAwareUOW gu = (ThreadAwareUOW) uow;
		IMRecord<T> rec = (IMRecord<T>) cas;
		logger.info("Updating with current version expected to be " + rec.getVersion());
		synchronized (dict) {
			if (!dict.containsKey(id)) {
				uowexec.execute(gu, false, () -> h.error(new InvalidUsageException("there is no object " + id + " to update")));
				return;
			}
			DictEntry de = dict.get(id);
			if (de.version != rec.getVersion()) {
				logger.info("mismatched version; is now " + de.version);
				uowexec.execute(gu, false, () -> h.sinceChanged());
				return;
			}
			// If flattening fails, the old entry stays in place and the handler gets the error.
			try {
				dict.put(id, new DictEntry(de.version, imloader.flatten(uow, obj)));
				logger.info("updated " + id + " to " + dict.get(id));
				uowexec.execute(gu, false, () -> h.updated());
			} catch (Throwable t) {
				uowexec.execute(gu, false, () -> h.error(t));
			}
		}
	}

	@Override
	public void delete(UnitOfWork uow, String id, TDADeleteHandler h) {
		// Removal happens at once in the caller's thread, and only the callback goes to the
		// unit-of-work executor; a missing id is reported as an error rather than ignored.
		ThreadAwareUOW gu = (ThreadAwareUOW) uow;
		synchronized (dict) {
			if (!dict.containsKey(id)) {
				uowexec.execute(gu, false, () -> h.error(new InvalidUsageException("there is no object " + id + " to delete")));
				return;
			}
			dict.remove(id);
			uowexec.execute(gu, false, () -> h.success());
		}
	}

	@Override
	public void upsert(UnitOfWork uow, String id, Object obj, TDAUpsertHandler h) {
		logger.info("requested upsert of " + id);
		exec.execute(() -> {
			synchronized (dict) {
				try {
					// Starting from 0 makes a new key version 1, while an existing key at version
					// n becomes n+1, so update's version check keeps working across upserts.
					long version = 0;
					if (dict.containsKey(id))
						version = dict.get(id).version;
					dict.put(id, new DictEntry(version, imloader.flatten(uow, obj)));
					logger.info("id = " + id + " obj = " + dict.get(id));
				} catch (Exception ex) {
					h.error(ex);
					return;
				}
				h.success();
			}
		});
	}

	@Override
	public void touch(UnitOfWork uow, String id, StorageOptions options, TDATouchHandler h) {
		throw new NotImplementedException("touch " + id);
	}

	/**
	 * Each call returns a fresh options object.
	 */
	public StorageOptions storageOptions() {
		return new IMStorageOptions();
	}

	/**
	 * Stores the object at once, without locking or an executor, as a new version-1 entry that
	 * replaces whatever was under the same id; failures are printed and rethrown wrapped.
	 */
	public void shove(EvalContext uow, ZiId simple, Object obj) {
		try {
			String id = simple.toString();
			dict.put(id, new DictEntry(imloader.flatten(uow, obj)));
			logger.info("id = " + id + " obj = " + dict.get(id));
		} catch (Exception ex) {
			System.out.println("Failed");
			ex.printStackTrace(System.out);
			throw WrappedException.wrap(ex);
		}
	}

	/**
	 * Returns the raw stored JSON, or null when the key is absent.
	 */
	public String getJson(String key) {
		if (!dict.containsKey(key))
			return null;
		return dict.get(key).json;
	}

	/**
	 * Synchronous read that inflates the stored JSON; an unknown id is logged together with every
	 * current key and thrown as InvalidUsageException.
	 */
	public Object probe(EvalContext uow, Object ziid) throws JsonParseException, ClassNotFoundException, IOException {
		String id = ziid.toString();
		if (!dict.containsKey(id)) {
			logger.info("cannot find " + ziid + " in dict, keys are: " + dict.keySet());
			throw new InvalidUsageException("there is no entry " + ziid);
		}
		return imloader.inflate(uow, dict.get(id).json);
	}

	@Override
	public void link(UnitOfWork uow, EntityLink link, TDALinkHandler h) {
		logger.info("Want to create link on " + link.table());
		exec.execute(() -> {
			logger.info("Creating link on " + link.table());
			synchronized (links) {
				try {
					// Links are appended and never replaced, so adding the same table, hash and
					// range twice keeps both.
					links.add(link.table(), new LinkThing(link.table(), link.hash(), link.range(), imloader.flatten(uow, link)));
				} catch (ClassNotFoundException | IOException e) {
					logger.error("could not flatten link" +link, e);
				}
			}
			h.success();
		});
	}

	@Override
	public void links(UnitOfWork uow, String table, String hash, TDALinkProvider h) {
		// A null table or hash fails in the caller's thread before anything is scheduled.
		if (table == null)
			throw new CantHappenException("table is null in links");
		if (hash == null)
			throw new CantHappenException("hash is null in links");
		exec.execute(() -> {
			List<LinkThing> list = new ArrayList<>();
			// The table's list is copied under the lock so that filtering and inflating run
			// without holding it.
			synchronized (links) {
				if (links.contains(table)) {
					list = new ArrayList<>(links.get(table));
				}
			}
			for (LinkThing l : list) {
				// Only the hash is compared here, so every link with that hash is returned
				// whatever its range.
				if (l.hash(hash)) {
					try {
						h.next((EntityLink) imloader.inflate(uow, l.json));
					} catch (ClassNotFoundException | IOException e) {
						// A link that fails to inflate is logged and skipped; complete is still
						// called after the loop.
						logger.error("could not inflate link" +l.json, e);
					}
				}
			}
			h.complete();
		});
	}

	@Override
	public void subscribe(UnitOfWork uow, String id, IdempotentHandler ih) {
		// The handler must be a DessicatableHandler; it is kept only in dessicated form and
		// rebuilt when a notification is sent.
		Dessication dess = ((DessicatableHandler)ih)._dessication();
		if (dess == null) {
			logger.info("null dessication, so does not want to subscribe");
			return;
		}
		logger.info("want to subscribe to " + id + " with " + ih + " stored as " + dess);
		subscriptions.add(id, dess);
		logger.info("subscriptions = " + subscriptions);
	}
	
	@Override
	public void unsubscribe(UnitOfWork uow, String id, IdempotentHandler ih) {
		throw new NotImplementedException();
	}
	
	public void notifySubscribers(UnitOfWork uow, String id, NotifySubscriber ns) {
		logger.error("want to notify about " + id + " with current subscriptions " + subscriptions);
		// An id with no subscriptions is a no-op.
		if (!subscriptions.contains(id)) {
			logger.debug("there is no key " + id);
			return;
		}
		Set<Dessication> subs = subscriptions.get(id);
		logger.info("subs = " + subs);
		for (Dessication s : subs) {
			try {
				logger.info("need to notify " + s);
				// Each subscriber is rebuilt through the handler creator, which exists only after
				// both a loader and a web-socket finder were supplied; any failure is logged and
				// the loop moves on to the next subscriber.
				ns.tellSubscriber(uow, id, creator.hydrate(s));
			} catch (Exception ex) {
				logger.error("Could not notify " + s, ex);
			}
		}
	}

	public Set<String> allKeys() {
		synchronized (dict) {
			// Returns a sorted copy, so the caller's set does not change as the store does.
			return new TreeSet<>(dict.keySet());
		}
	}

	/**
	 * Returns the first link in the table that matches both hash and range, or null if none does
	 * or the table is unknown; a link that fails to inflate is logged and the search continues.
	 */
	public EntityLink obtainLinkMember(FLEvalContext cx, String table, String hash, String range) {
		if (!links.contains(table))
			return null;
		for (LinkThing lt : links.get(table)) {
			if (lt.matches(hash, range)) {
				try {
					return (EntityLink) imloader.inflate(cx, lt.json);
				} catch (ClassNotFoundException | IOException e) {
					logger.error("could not inflate link" + lt.json, e);
				}
			}
		}
		return null;
	}

	/**
	 * Prints entities, then links per table, then subscriptions per id, all while holding the dict
	 * lock.
	 */
	public void dump() {
		synchronized (dict) {
			System.out.println("Entities");
			for (Map.Entry<String, DictEntry> e : dict.entrySet()) {
				System.out.println("  " + e.getKey() + " => " + e.getValue());
			}
			for (String l : links) {
				System.out.println("Links " + l);
				for (LinkThing le : links.get(l)) {
					System.out.println("  " + le);
				}
			}
			System.out.println("Subscriptions");
			for (String to : subscriptions) {
				System.out.println("  " + to);
				for (Dessication h : subscriptions.get(to)) {
					System.out.println("    " + h);
				}
			}
		}
	}
}
