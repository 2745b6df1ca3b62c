package org.rallavan.coreimpl;

import org.flasck.jvm.FLEvalContext;
import org.rallavan.cbtxstore.gls.TxError;
import org.rallavan.tdastore.gls.UnitOfWork;

// a handler for a service call whose error fails the unit of work
public class FailUOWHandler {
	private final UnitOfWork uow;

	public FailUOWHandler(UnitOfWork uow) {
		this.uow = uow;
	}

	public void error(FLEvalContext cx, String msg) {
		uow.fatalError(new TxError(msg));
	}
}
