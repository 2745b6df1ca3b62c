package org.rallavan.ziwsh.jvm;

import java.io.IOException;

import org.rallavan.ziwsh.intf.ZiwshBroker;

import com.fasterxml.jackson.core.JsonGenerator;

// writes the values an ObjectMarshaller walks through as JSON
public class JsonFieldsMarshaller {
	private final JsonGenerator gen;

	// the broker (may be null) and state are those of the pass; plain values need neither
	public JsonFieldsMarshaller(JsonGenerator gen, ZiwshBroker broker, CollectingState state) {
		this.gen = gen;
	}

	public void beginObject(String clz) throws IOException {
		gen.writeStartObject();
		if (clz != null)
			gen.writeStringField("_clz", clz);
	}

	public void field(String name) throws IOException {
		gen.writeFieldName(name);
	}

	public void endObject() throws IOException {
		gen.writeEndObject();
	}

	public void beginList() throws IOException {
		gen.writeStartArray();
	}

	public void endList() throws IOException {
		gen.writeEndArray();
	}

	public void string(String s) throws IOException {
		gen.writeString(s);
	}

	public void integer(long l) throws IOException {
		gen.writeNumber(l);
	}

	public void number(double d) throws IOException {
		gen.writeNumber(d);
	}

	public void bool(boolean b) throws IOException {
		gen.writeBoolean(b);
	}

	public void nullValue() throws IOException {
		gen.writeNull();
	}
}
