// Stand-in for the maker's FLAS compiler: reads a type reference and hands it to the consumer (nothing when there is no type name).
package org.flasck.flas.parser;

import java.util.function.Consumer;

import org.flasck.flas.blockForm.InputPosition;
import org.flasck.flas.errors.ErrorReporter;
import org.flasck.flas.parsedForm.TypeReference;
import org.flasck.flas.parser.ut.TestStepNamer;
import org.flasck.flas.tokenizers.Tokenizable;
import org.flasck.flas.tokenizers.TypeNameToken;

public class TDATypeReferenceParser implements TDAParsing {
	private final ErrorReporter errors;
	private final Consumer<TypeReference> consumer;

	public TDATypeReferenceParser(ErrorReporter errors, TestStepNamer namer, Consumer<TypeReference> consumer, TopLevelDefinitionConsumer topLevel) {
		this.errors = errors;
		this.consumer = consumer;
	}

	@Override
	public TDAParsing tryParsing(Tokenizable toks) {
		TypeNameToken tn = TypeNameToken.qualified(errors, toks);
		if (tn == null)
			return null;
		consumer.accept(new TypeReference(tn.location, tn.text));
		return new NoNestingParser(errors);
	}

	@Override
	public void scopeComplete(InputPosition location) {
	}
}
