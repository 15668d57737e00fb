package oracle.sysman.da.rda.web;

import da.DaCommandClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One worker of the RDA pool: the worker, the archives it serves and its load.
 * client is the worker as the archive sweeper uses it: the worker's lock and
 * its command client.
 */
public class RdaRemotePoolItem {

	public String id;
	public String name;
	public String workerId;
	public RdaRemoteWorker worker;
	public final Client client = new Client();
	public ArrayList<RdaRemoteWorkerArchive> archives = new ArrayList<RdaRemoteWorkerArchive>();
	public int count = 0;

	/** adds n to the number of requests served */
	public synchronized void addLoad(int n) {
		count += n;
	}

	/**
	 * Removes from item the archives whose hashes RDA expired.
	 */
	public void poolRemove(RdaRemotePoolItem item, ArrayList<String> hashes) {
		synchronized (item) {
			for (Iterator<RdaRemoteWorkerArchive> it = item.archives.iterator(); it.hasNext();) {
				if (hashes.contains(it.next().getHash())) {
					it.remove();
				}
			}
		}
	}

	/** the worker of the item, seen through its lock and its command client */
	public class Client {

		/** the worker's own lock */
		public final ReentrantLock lock = new ReentrantLock() {
			private static final long serialVersionUID = 1L;

			private ReentrantLock target() {
				return (ReentrantLock) worker.lock;
			}

			@Override
			public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
				return target().tryLock(time, unit);
			}

			@Override
			public void unlock() {
				target().unlock();
			}

			@Override
			public boolean isLocked() {
				return target().isLocked();
			}

			@Override
			public boolean isHeldByCurrentThread() {
				return target().isHeldByCurrentThread();
			}

			@Override
			public int getHoldCount() {
				return target().getHoldCount();
			}
		};

		public DaCommandClient getInstance() {
			return worker.getInstance();
		}
	}
}
