/*
 * Owns one DaCommandClient, started with a WEB.INIT message while the worker is built and stopped
 * by destroy with WEB.EXIT. The servlet takes lock before using the client from getInstance, and a
 * destroyed worker returns null from getInstance.
 */
package oracle.sysman.da.rda.web;

import da.DaCommandClient;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

public class RdaRemoteWorker {
	private DaCommandClient remoteObject = null;
	private String poolName = null;

	protected volatile int arcIdx = -1;
	protected volatile int lastScore = 0;
	protected volatile String sessionId = "empty"; 	
	/**
	 * The servlet holds this for the length of one request, so only one request talks to this
	 * client at a time.
	 */
	protected Lock lock = new ReentrantLock();
	
	static final Logger logger = Logger.getLogger("RdaRemoteWorker.class");
    String contextPath;
	/**
	 * <b>RdaRemoteWorker</b> class constructor
	 * @param daLike
	 * @param poolName
	 * @param pItem
	 * @throws Exception
	 */
	RdaRemoteWorker(String daLike, String poolName, RdaRemotePoolItem pItem) throws Exception {
		new RdaRemoteCustomSingleton();
		contextPath = (String) RdaRemoteCustomSingleton.getInstance().getContextAttribute("CTX_PATH");
		this.poolName = pItem.name;
		remoteObject = new DaCommandClient(daLike, poolName, this.poolName);
		initialize(contextPath);
	}
	/**
	 * Same as the other constructor except that a vector instead of a single string is passed to
	 * DaCommandClient; in both, the poolName field and the third client argument come from
	 * pItem.name, while the poolName parameter is passed second.
	 */
	RdaRemoteWorker(Vector<String> daLike, String poolName, RdaRemotePoolItem pItem) throws Exception {
		new RdaRemoteCustomSingleton();
		contextPath = (String) RdaRemoteCustomSingleton.getInstance().getContextAttribute("CTX_PATH");
		this.poolName = pItem.name;
		remoteObject = new DaCommandClient(daLike, poolName, this.poolName);
		initialize(contextPath);
	}

	/**
	 * Sends INIT command to RDA
	 * @throws Exception
	 */
	private void initialize(String context_path) throws Exception {
		String initreq;
		if (remoteObject == null) {
			System.exit(1);
		}
		remoteObject.setTimeout(0);
    // A context path of exactly /rdaviewer is dropped so the prefix becomes /rdaviewer rather than
    // /rdaviewer/rdaviewer; any other path, such as /ctx, gives /ctx/rdaviewer.
    if (context_path.matches("/rdaviewer")) context_path="";
		
		initreq = "REQ 1/1 WEB.INIT\n" +
		"private=\"1\"\n" + 
		"services=(\"package\",\"rda\",\"explorer\",\"system\",\"tool\",\"help\",\"display\")\n" +
		"notice=\"NOTICE\"\n" +
		"prefix=\""+context_path+"/rdaviewer\"\n";
		logger.info("\nMessage sent to rda:" + "\n" + initreq);
		remoteObject.sendRequest(initreq);
		ArrayList<String> rdaStatus = remoteObject.readStatus();
		logger.finer("\nRda worker status:" + rdaStatus);

		logger.finer("RemoteObject: " + remoteObject.toString());
	}

	protected DaCommandClient getInstance() {
		return remoteObject;
	}
	
	/**
	 * Sends EXIT command to RDA
	 * @throws Exception
	 */

	protected void destroy() throws Exception {
		String exit = "REQ 2/2 WEB.EXIT\n";
		logger.finer("\n" + exit);
		remoteObject.sendRequest(exit);
		remoteObject.shutdown();
		// Clearing the reference makes getInstance return null, which the servlet answers with an
		// error page.
		this.remoteObject = null;
		
	}
}
