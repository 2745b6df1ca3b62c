// Stand-in for the maker's zinutils LockingCounter: counts the work in hand (lock/release, by label) so that a test can wait until it is all done
package org.zinutils.sync;

public class LockingCounter {
	private int count;

	public synchronized void lock(String label) {
		count++;
	}

	public synchronized void release(String label) {
		count--;
		if (count <= 0)
			notifyAll();
	}

	// true when nothing is in hand, false when the time is up first
	public synchronized boolean waitForZero(long ms) throws InterruptedException {
		long until = System.currentTimeMillis() + ms;
		while (count > 0) {
			long left = until - System.currentTimeMillis();
			if (left <= 0)
				return false;
			wait(left);
		}
		return true;
	}
}
