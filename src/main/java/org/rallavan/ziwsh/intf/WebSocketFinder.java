package org.rallavan.ziwsh.intf;

// keeps the open connections by token
public interface WebSocketFinder {
	public interface Entry {
		Beachhead beachhead();
		WSResponder responder();
		void dispatch(EvalContext cx, String text);
		// finders that keep no secret leave the check to the open
		default boolean secretIs(String secret) {
			return true;
		}
	}

	void remember(EvalContext cx, String tok, EntryId mytok, String secret, WSResponder responder);
	Entry find(String tok, EntryId mytok);
}
