package org.rallavan.ziwsh.intf;

// the handler of a contract call: told once of success or failure
public interface IdempotentHandler {
	void success(EvalContext cx);
	void failure(EvalContext cx, Object error);
	Object name();
}
