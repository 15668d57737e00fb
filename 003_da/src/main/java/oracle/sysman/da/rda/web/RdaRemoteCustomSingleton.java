package oracle.sysman.da.rda.web;

/**
 * Holds the one RdaRemoteContextListener of the RDA viewer, so that DaWebCli,
 * the servlet and the workers reach the listener the servlet container created.
 */
public class RdaRemoteCustomSingleton {

	private static RdaRemoteContextListener instance = null;

	public RdaRemoteCustomSingleton() {
	}

	public void set(RdaRemoteContextListener listener) {
		synchronized (RdaRemoteCustomSingleton.class) {
			instance = listener;
		}
	}

	public static RdaRemoteContextListener getInstance() {
		synchronized (RdaRemoteCustomSingleton.class) {
			return instance;
		}
	}
}
