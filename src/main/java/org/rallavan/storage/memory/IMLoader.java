/*
 * Builds the in-memory storage maps from a directory of text data files and converts objects to
 * and from JSON. loadFrom walks the directory, turns .ar arena files and .en entity files into
 * JSON strings with readArena and readObject, stores them in the shared dict, and records .my
 * files by path. configureDomain then applies a domain file to the domain object already in dict,
 * adding benches, link records and secondary-key entries. Each parser feeds numbered lines to a
 * Blocker whose consumer dispatches on depth and keyword, collecting problems in an ErrorResult
 * that is thrown as one wrapped exception after all lines are read.
 */
package org.rallavan.storage.memory;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.flasck.flas.blockForm.ContinuedLine;
import org.flasck.flas.blockForm.InputPosition;
import org.flasck.flas.blocker.BlockConsumer;
import org.flasck.flas.blocker.Blocker;
import org.flasck.flas.errors.ErrorResult;
import org.flasck.flas.tokenizers.KeywordToken;
import org.flasck.flas.tokenizers.NumberToken;
import org.flasck.flas.tokenizers.StringToken;
import org.flasck.flas.tokenizers.Tokenizable;
import org.flasck.flas.tokenizers.TypeNameToken;
import org.flasck.jvm.FLEvalContext;
import org.rallavan.DomainKey;
import org.rallavan.common.ZiIdURI;
import org.rallavan.common.ZiIdURLFactory;
import org.rallavan.core.fl.EntityOnBench;
import org.rallavan.core.fl.JVMArena;
import org.rallavan.core.fl.JVMBench;
import org.rallavan.core.fl.JVMSecondaryKeyEntry;
import org.rallavan.intf.ZiId;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.storage.memory.IMStorage.DictEntry;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.EvalContext;
import org.rallavan.ziwsh.intf.ZiwshBroker;
import org.rallavan.ziwsh.jvm.CollectingState;
import org.rallavan.ziwsh.jvm.JsonExtractor;
import org.rallavan.ziwsh.jvm.JsonFieldsMarshaller;
import org.rallavan.ziwsh.jvm.ListTraverser;
import org.rallavan.ziwsh.jvm.ObjectMarshaller;
import org.zinutils.collections.ListMap;
import org.zinutils.collections.MapMap;
import org.zinutils.exceptions.HaventConsideredThisException;
import org.zinutils.exceptions.InvalidUsageException;
import org.zinutils.exceptions.NotImplementedException;
import org.zinutils.exceptions.WrappedException;
import org.zinutils.utils.FileUtils;

public class IMLoader {
	/**
	 * One factory serves every generator made in flatten and every parser made in inflate.
	 */
	private final JsonFactory jf = new JsonFactory();
	private final Map<String, DictEntry> dict;
	/**
	 * Holds .my files as group, then key, then file, filled by loadFrom.
	 */
	private final MapMap<String, String, File> mys;
	/**
	 * Link records collected by configureDomain, listed under the table name each EntityOnBench
	 * reports.
	 */
	private final ListMap<String, LinkThing> links;
	private final ZiwshBroker broker;
	private final ClassLoader loader;
	private ZiIdURLFactory ziidFactory;

	public IMLoader(ZiwshBroker broker, ClassLoader loader, Map<String, DictEntry> dict, MapMap<String, String, File> mys, ListMap<String, LinkThing> links, ZiIdURLFactory ziidFactory) {
		this.broker = broker;
		this.loader = loader;
		this.dict = dict;
		this.mys = mys;
		this.links = links;
		this.ziidFactory = ziidFactory;
	}

	public void loadFrom(File datadir) {
		List<File> dfs = FileUtils.findFilesUnderMatching(datadir, "*");
		for (File f : dfs) {
			File path = new File(datadir, f.getPath());
			String ext = FileUtils.extension(f.getName());
			// Skips anything that is not a regular file, and an extensionless file named domain;
			// any other extensionless file falls to the default case and throws.
			if (ext == null && f.getName().equals("domain") || !path.isFile())
				continue;
			List<String> parts = FileUtils.pathElements(f);
			String serverName = parts.get(0);
			String name;
			String key;
			switch (ext == null ? "" : ext) {
			case ".ar": // an Arena and its Benches
			{
				// Only the second path element gives the arena name, with its extension dropped.
				name = FileUtils.dropExtension(parts.get(1));
				key = "data://"+serverName+"/arena/"+name;
				dict.put(key, new DictEntry(readArena(key, path)));
				break;
			}
			case ".en": // an Object of another class (the class is indicated within the file)
			{
				name = FileUtils.dropExtension(parts.get(1));
				key = "data://"+serverName+"/entity/"+name;
				dict.put(key, new DictEntry(readObject(path)));
				break;
			}
			case ".my": // a file recorded by its path, grouped under the second path element
			{
				// .my files sit one level deeper: the second element is the group and the third
				// gives the name.
				name = FileUtils.dropExtension(parts.get(2));
				key = "my://"+serverName+"/"+name;
				mys.add(parts.get(1), key, path);
				break;
			}
			// An unknown extension stops the whole load rather than being skipped.
			default: throw new HaventConsideredThisException("No extension " + ext + " for " + f);
			}
		}
	}

	/**
	 * Requires dict to already hold the domain object under its unique id, with a _benches array.
	 * Link records and secondary-key entries are written as each line is read; the updated domain
	 * object is stored back only when no line produced an error.
	 */
	public void configureDomain(ZiIdFactory ziidFactory, UnitOfWork uow, String domain, File domainFile) throws JSONException {
		ZiIdURI did = (ZiIdURI) ziidFactory.unique("rallavan", domain, "domain");
		JSONObject domObj = new JSONObject(dict.get(did.toString()).json);
		ErrorResult errors = new ErrorResult();
		System.out.println("domObj = " + domObj);
		Blocker blocker = new Blocker(errors, new BlockConsumer() {
			// This array is held inside domObj, so benches appended here appear in the JSON
			// written back at the end.
			JSONArray benches = domObj.getJSONArray("_benches");
			JSONObject currBench = null;

			@Override
			public void newFile() {
			}

			@Override
			public void line(int depth, ContinuedLine currline) {
				Tokenizable tw = new Tokenizable(currline);
				try {
					switch (depth) {
					case 1: {
						KeywordToken kw = KeywordToken.from(errors, tw);
						if (kw == null)
							errors.message(tw, "no keyword in " + tw);
						else {
							switch (kw.text) {
							case "bench": {
								String bench = StringToken.from(errors, tw);
								if (bench == null)
									errors.message(tw, "no string in " + tw);
								else {
									// A bench line selects the bench with that name by a linear
									// search and creates one, with an id derived from the domain
									// id, only when none matches, so repeating a bench name never
									// duplicates it.
									currBench = null;
									for (int i=0;i<benches.length();i++) {
										JSONObject b = benches.getJSONObject(i);
										if (b.getString("name").equals(bench)) {
											currBench = b;
											break;
										}
									}
									if (currBench == null) {
										ZiIdURI bid = did.makeType("bench").append(bench);
										currBench = new JSONObject();
										currBench.put("_clz", JVMBench.class.getName());
										currBench.put("_id", bid.toString());
										currBench.put("name", bench);
										benches.put(currBench);
									}
								}
								break;
							}
							default: {
								errors.message(tw, "unknown command: " + kw);
								break;
							}
							}
						}
						break;
					}
					case 2: {
						KeywordToken kw = KeywordToken.from(errors, tw);
						if (kw == null)
							errors.message(tw, "no keyword in " + tw);
						else {
							switch (kw.text) {
							case "entity": {
								InputPosition pos = tw.realinfo();
								String eid = StringToken.from(errors, tw);
								if (eid == null)
									errors.message(tw, "no entity name in " + tw);
								else if (currBench == null)
									errors.message(pos, "entity '"+eid+"' comes before any bench");
								else {
									// The entity must already be in dict under the id built from
									// the domain and its name, as loadFrom stores .en files.
									ZiId eurl = ziidFactory.simple("data", domain, "entity", eid);
									if (!dict.containsKey(eurl.toString())) {
										errors.message(pos, "there is no entity '"+eid+"'");
									} else {
										String refclz = new JSONObject(dict.get(eurl.toString()).json).getString("_clz");
										EntityOnBench eb = new EntityOnBench(ZiIdURI.fromString((String)currBench.get("_id")), eurl, did);
										// Records the bench-to-entity link under its table, with
										// its hash and range values and the flattened
										// EntityOnBench as payload.
										links.add(eb.table(), new LinkThing(eb.table(), eb.hash(), eb.range(), flatten(uow, eb)));
										// The secondary-key id combines the domain, DomainKey and
										// the entity's class, so each class may appear at most
										// once per domain; a second entity of the same class is
										// reported as a duplicate.
										String sk = did.makeScheme("seckey").append(DomainKey.class.getName()).append(refclz).toString();
										if (dict.containsKey(sk))
											errors.message(pos, "duplicate entry in DomainKey for " + refclz +  " in " + domain);
										else {
											// The entry points back to the entity id and is
											// flattened into dict like any other object.
											JVMSecondaryKeyEntry pt = new JVMSecondaryKeyEntry((FLEvalContext) uow, eurl.toString());
											pt.set("_id", sk);
											dict.put(sk, new DictEntry(flatten(uow, pt)));
										}
									}
								}
								break;
							}
							default: {
								errors.message(tw, "unknown command: " + kw);
								break;
							}
							}
						}
						break;
					}
					// Depths beyond two throw at once instead of being collected, since this
					// exception is not among those caught below.
					default:
						throw new HaventConsideredThisException("not handled " + currline + " for depth " + depth);
					}
				} catch (JSONException | ClassNotFoundException | IOException ex) {
					errors.message(tw, ex.toString());
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void comment(InputPosition pos, String text) {
			}
		});
		List<String> lines = FileUtils.readFileAsLines(domainFile);
		int ln = 1;
		for (String s : lines)
			blocker.present(domainFile.getName(), ln++, s);
		blocker.flush();
		// All collected errors are joined into one message and thrown wrapped, so domObj is not
		// stored back.
		if (errors.hasErrors()) {
			try {
				throw new InvalidUsageException(errors.singleString());
			} catch (Exception ex) {
				throw WrappedException.wrap(ex);
			}
		}
		dict.put(did.toString(), new DictEntry(domObj.toString()));
	}

	/**
	 * Parses an entity file into JSON text, starting from an empty _security object. A depth-1
	 * type line sets both _clz and type to the qualified name; each depth-2 line is a keyword, a
	 * field name and a value, so a number line for field age with 42 stores age as 42.0.
	 */
	public String readObject(File path) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("_security", new JSONObject());
		} catch (Exception ex) {
			throw WrappedException.wrap(ex);
		}
		ErrorResult errors = new ErrorResult();
		Blocker blocker = new Blocker(errors, new BlockConsumer() {
			@Override
			public void newFile() {}

			@Override
			public void line(int depth, ContinuedLine currline) {
				Tokenizable tw = new Tokenizable(currline);
				try {
					switch (depth) {
					case 1: {
						KeywordToken kw = KeywordToken.from(errors, tw);
						if (kw == null)
							errors.message(tw, "no keyword in " + tw);
						else {
							switch (kw.text) {
							case "type": {
								TypeNameToken st = TypeNameToken.qualified(errors, tw);
								if (st == null)
									errors.message(tw, "type must have a string");
								else if (tw.hasMoreContent(errors))
									errors.message(tw, "garbage at end of line");
								else {
									jo.put("_clz", st.text);
									jo.put("type", st.text);
								}
								break;
							}
							default: {
								errors.message(tw, "unknown command");
								break;
							}
							}
						}
						break;
					}
					case 2: {
						KeywordToken kw = KeywordToken.from(errors, tw);
						if (kw == null)
							errors.message(tw, "no keyword in " + tw);
						else {
							// The field name is read before the keyword is checked, so a line
							// missing it reports no field even when the keyword is unknown; this
							// break leaves the depth switch.
							String fld = StringToken.from(errors, tw);
							if (fld == null) {
								errors.message(tw, "no field in " + tw);
								break;
							}
							switch (kw.text) {
							case "string": {
								String s = StringToken.from(errors, tw);
								if (s == null)
									errors.message(tw, "no string in " + tw);
								else
									jo.put(fld, s);
								break;
							}
							case "number": {
								NumberToken nt = NumberToken.from(errors, tw);
								if (nt == null)
									errors.message(tw, "no number in " + tw);
								else
									jo.put(fld, Double.parseDouble(nt.text));
								break;
							}
							default: {
								errors.message(tw, "unknown command");
								break;
							}
							}
						}
						break;
					}
					default:
						throw new HaventConsideredThisException("not handled " + currline + " for depth " + depth);
					}
				} catch (JSONException ex) {
					errors.message(tw, ex.toString());
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void comment(InputPosition pos, String text) {
			}
		});
		List<String> lines = FileUtils.readFileAsLines(path);
		int ln = 1;
		for (String s : lines)
			blocker.present(path.getName(), ln++, s);
		blocker.flush();
		if (errors.hasErrors()) {
			try {
				throw new InvalidUsageException(errors.singleString());
			} catch (Exception ex) {
				throw WrappedException.wrap(ex);
			}
		}
		return jo.toString();
	}

	/**
	 * Parses an arena file into JSON text for the arena with the given id. An arena line sets _clz
	 * to JVMArena, the projection type name and a fresh _benches array; each later bench line
	 * appends a bench whose id is the arena id with type bench and the bench name appended.
	 */
	public String readArena(String id, File path) {
		ZiIdURI aid = ZiIdURI.fromString(id);
		JSONObject jo = new JSONObject();
		ErrorResult errors = new ErrorResult();
		Blocker blocker = new Blocker(errors, new BlockConsumer() {
			JSONArray benches = null;
			JSONObject currBench = null;

			@Override
			public void newFile() {}

			@Override
			public void line(int depth, ContinuedLine currline) {
				Tokenizable tw = new Tokenizable(currline);
				try {
					switch (depth) {
					case 1: {
						KeywordToken kw = KeywordToken.from(errors, tw);
						if (kw == null)
							errors.message(tw, "no keyword in " + tw);
						else {
							switch (kw.text) {
							case "arena": {
								TypeNameToken st = TypeNameToken.qualified(errors, tw);
								if (st == null)
									errors.message(tw, "arena must have a projection type name");
								else if (tw.hasMoreContent(errors))
									errors.message(tw, "garbage at end of line");
								else {
									// A repeated arena line replaces _benches with this new array,
									// dropping benches listed before it.
									this.benches = new JSONArray();
									this.currBench = null;
									jo.put("_clz", JVMArena.class.getName());
									jo.put("_projection", st.text);
									jo.put("_benches", benches);
								}
								break;
							}
							default: {
								errors.message(tw, "unknown command");
								break;
							}
							}
						}
						break;
					}
					case 2: {
						KeywordToken kw = KeywordToken.from(errors, tw);
						if (kw == null)
							errors.message(tw, "no keyword in " + tw);
						else {
							switch (kw.text) {
							case "bench": {
								String bench = StringToken.from(errors, tw);
								if (bench == null)
									errors.message(tw, "no string in " + tw);
								else if (benches == null)
									errors.message(tw, "bench '"+bench+"' comes before the arena");
								else {
									ZiIdURI bid = aid.makeType("bench").append(bench);
									currBench = new JSONObject();
									currBench.put("_clz", JVMBench.class.getName());
									currBench.put("_id", bid.toString());
									currBench.put("name", bench);
									benches.put(currBench);
								}
								break;
							}
							default: {
								errors.message(tw, "unknown command: " + kw);
								break;
							}
							}
						}
						break;
					}
					default:
						throw new HaventConsideredThisException("not handled " + currline + " for depth " + depth);
					}
				} catch (JSONException ex) {
					errors.message(tw, ex.toString());
				}
			}

			@Override
			public void flush() {}

			@Override
			public void comment(InputPosition pos, String text) {
			}
		});
		List<String> lines = FileUtils.readFileAsLines(path);
		int ln = 1;
		for (String s : lines)
			blocker.present(path.getName(), ln++, s);
		blocker.flush();
		if (errors.hasErrors()) {
			try {
				throw new InvalidUsageException(errors.singleString());
			} catch (Exception ex) {
				throw WrappedException.wrap(ex);
			}
		}
		return jo.toString();
	}

	/**
	 * Marshals obj into a JSON string through the broker-backed field marshaller.
	 */
	public String flatten(EvalContext cx, Object obj) throws IOException, ClassNotFoundException {
		StringWriter sw = new StringWriter();
		JsonGenerator gen = jf.createGenerator(sw);
		JsonFieldsMarshaller fm = new JsonFieldsMarshaller(gen, broker, new CollectingState());
		ObjectMarshaller om = new ObjectMarshaller(fm, true);
		om.marshal(cx, obj);
		// Closing the generator flushes its buffered output into the writer; reading sw before
		// this could give incomplete JSON.
		gen.close();
		return sw.toString();
	}

	/**
	 * Reverses flatten: a JSON object yields the single rebuilt object, the first item the
	 * traverser collected, while a JSON array yields the whole list; any other first token throws.
	 */
	public Object inflate(EvalContext uow, String json) throws IOException, JsonParseException, ClassNotFoundException {
		IMStorage.logger.info("Trying to inflate " + json);
		JsonParser jp = jf.createParser(json);
		switch (jp.nextToken()) {
		case START_OBJECT: {
			Map<String, Object> flds = JsonExtractor.readObject(jp);
			ListTraverser trav = new ListTraverser(uow, new CollectingState());
			JsonExtractor extractor = new JsonExtractor(loader, true);
			extractor.unmarshal(uow, trav, flds);
			return trav.asList().get(0);
		}
		case START_ARRAY: {
			List<Object> readList = JsonExtractor.readList(jp);
			ListTraverser trav = new ListTraverser(uow, new CollectingState());
			JsonExtractor extractor = new JsonExtractor(loader, true);
			extractor.unmarshal(uow, trav, readList);
			return trav.asList();
		}
		default:
			throw new NotImplementedException("cannot handle reading json: " + json);
		}
	}
}
