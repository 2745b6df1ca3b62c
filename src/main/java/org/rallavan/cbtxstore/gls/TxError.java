package org.rallavan.cbtxstore.gls;

// why a unit of work did not commit
@SuppressWarnings("serial")
public class TxError extends Exception {
	public TxError(String msg) {
		super(msg);
	}

	public TxError(Throwable cause) {
		super(cause.toString(), cause);
	}
}
