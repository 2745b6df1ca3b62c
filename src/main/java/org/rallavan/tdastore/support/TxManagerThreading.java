/*
 * Holds a label prefix and an optional LabelBinder that transaction managers use to tag threads by
 * unit id.
 */
package org.rallavan.tdastore.support;

import org.zinutils.streamedlogger.api.LabelBinder;

public abstract class TxManagerThreading implements ThreadAwareTxManager {
	private final String pfx;
	private LabelBinder labeller;

	public TxManagerThreading(String pfx, int base) {
		this.pfx = pfx;
	}

	@Override
	public void labeller(LabelBinder labeller) {
		this.labeller = labeller;
	}

	@Override
	public void bindThread(String uowId) {
		// With no labeller set, binding does nothing; with prefix "tx" and unit "42", the label is
		// "tx:42".
		if (labeller != null)
			labeller.bindLabelToThread(pfx + ":" + uowId);
	}
}
