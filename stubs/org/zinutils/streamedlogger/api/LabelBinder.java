// Stand-in for the maker's streamed logger: what names the log stream of the current thread
package org.zinutils.streamedlogger.api;

public interface LabelBinder {
	void bindLabelToThread(String label);
}
