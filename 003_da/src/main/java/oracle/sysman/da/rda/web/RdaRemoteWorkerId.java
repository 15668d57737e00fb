package oracle.sysman.da.rda.web;

/**
 * Gives the ids of the workers of a pool: radix followed by a number,
 * at most max of them.
 */
public class RdaRemoteWorkerId {

	private final int max;
	private final String radix;
	private int next = 0;

	public RdaRemoteWorkerId(int min, int max, String radix) {
		this.max = Math.max(min, max);
		this.radix = radix;
	}

	/** the next worker id, e.g. "worker1" */
	public synchronized String get() {
		if (next >= max) {
			throw new IllegalStateException("No more than " + max + " workers in the pool " + radix);
		}
		next++;
		return radix + next;
	}
}
