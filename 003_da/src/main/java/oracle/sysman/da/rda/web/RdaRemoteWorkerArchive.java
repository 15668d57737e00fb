package oracle.sysman.da.rda.web;

/**
 * An RDA archive (package) a worker serves to a session: its path, the hash RDA
 * gave it ("empty" until known) and when it was last used (seconds).
 */
public class RdaRemoteWorkerArchive {

	String hash = "empty";
	String path;
	private final String sessionId;
	private long lastUsedTime = System.currentTimeMillis() / 1000L;

	public RdaRemoteWorkerArchive(String sessionId, String path) {
		this.sessionId = sessionId;
		this.path = path;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getPath() {
		return path;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setLastUsedTime(long seconds) {
		this.lastUsedTime = seconds;
	}
}
