// Stand-in for the maker's FLAS JVM client environment: a broker to connect to Rallavan, and the context client code runs in.
package org.flasck.jvm.fl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.flasck.jvm.FLEvalContext;
import org.flasck.jvm.container.FLASBroker;
import org.flasck.jvm.container.FLEnvironment;
import org.flasck.jvm.rallavan.ContentObject;
import org.rallavan.ziwsh.intf.HandlerNameProvider;
import org.rallavan.ziwsh.intf.ObjectMarshalling;
import org.rallavan.ziwsh.intf.WebSocketFinder;
import org.rallavan.ziwsh.intf.Wireable;

public class ClientEnvironment implements FLEnvironment, FLEvalContext {
	private final FLASBroker broker = new FLASBroker(this);

	public FLEvalContext create() {
		return this;
	}

	@Override
	public FLASBroker getBroker() {
		return broker;
	}

	@Override
	public ClassLoader getLoader() {
		return ClientEnvironment.class.getClassLoader();
	}

	@Override
	public WebSocketFinder getWebSocketFinder() {
		return null;
	}

	@Override
	public HandlerNameProvider getNameProvider() {
		return null;
	}

	@Override
	public FLEvalContext bindSubContext(Object to) {
		return this;
	}

	// a content object of the server: its key and where to read and write it
	@Override
	public Wireable fromWire(ClassLoader loader, ObjectMarshalling om, Map<String, Object> fields) {
		return new Content((String) fields.get("key"), (String) fields.get("publicGet"), (String) fields.get("publicPut"), null);
	}

	// a content object known here: its key, its URLs, maybe its bytes; it goes to the server by its key
	public static class Content implements ContentObject, Wireable {
		private final String key, url, writeUrl;
		private final byte[] bs;

		public Content(String key, String url, String writeUrl, byte[] bs) {
			this.key = key;
			this.url = url;
			this.writeUrl = writeUrl;
			this.bs = bs;
		}

		public String key() { return key; }
		public String url() { return url; }
		public String writeUrl() { return writeUrl; }
		public long length() { return bs.length; }
		public String asString() { return new String(bs, StandardCharsets.UTF_8); }
		public byte[] asByteArray() { return bs; }
		public InputStream asStream() { return new ByteArrayInputStream(bs); }
		public String contentType() { return null; }

		@Override
		public Map<String, Object> fields() {
			Map<String, Object> ret = new TreeMap<>();
			ret.put("_wireable", "contentObject");
			ret.put("key", key);
			return ret;
		}

		@Override
		public String toString() {
			return "Content[" + key + "]";
		}
	}
}
