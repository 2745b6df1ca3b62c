package org.rallavan.ziwsh.intf;

// One end of a ziwsh connection: it acts on the JSON messages that arrive over the connection; replies go to replyTo
public interface Beachhead {
	void dispatch(EvalContext cx, String json, WSResponder replyTo);
}
