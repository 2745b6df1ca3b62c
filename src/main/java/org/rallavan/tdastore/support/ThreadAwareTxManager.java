package org.rallavan.tdastore.support;

import org.rallavan.tdastore.TxManager;
import org.zinutils.streamedlogger.api.LabelBinder;

// a TxManager that labels the threads its units run on, so their log lines can be told apart
public interface ThreadAwareTxManager extends TxManager {
	void labeller(LabelBinder labeller);
	void bindThread(String uowId);
}
