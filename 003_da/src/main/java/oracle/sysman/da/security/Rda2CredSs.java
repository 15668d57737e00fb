package oracle.sysman.da.security;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Rda2CredSs - the work of Rda2Cred, the credential helper between RDA and the
 * DA wallet (the secret store).<br>
 * runRda(): runs RDA (key "rda": the rda.sh command and its arguments) in the
 * RDA home (key "dir"), tracing at level "lvl".<br>
 * manageRequest("/CMD"): one request on the wallet, with the keys read before it:
 * KEY (the credential name), PWD (its secret, for SET) and WRK (the work file:
 * written as given, then renamed from .tmp to .txt; standard output without it).
 * GET writes PWD='secret', TEST writes FOUND='true|false'; SET and DEL store and remove.
 * The result is 0 when done, 1 when the credential is missing or the wallet
 * refused, 2 for an unknown request.
 */
public class Rda2CredSs {

  private final Hashtable<String, Object> args;
  private int traceLevel = 0;

  public Rda2CredSs(Hashtable<String, Object> args) {
    this.args = args;
    if (args.get("lvl") instanceof Integer) {
      this.traceLevel = ((Integer) args.get("lvl")).intValue();
    }
  }

  /**
   * Runs RDA and waits for it.
   * @return the RDA exit code
   */
  public int runRda() throws IOException, InterruptedException {
    String[] rda = (String[]) args.get("rda");
    String dir = (String) args.get("dir");
    File home = dir == null ? new File(".") : new File(dir);
    String[] cmd = rda.clone();
    File script = new File(home, cmd[0]);
    if (script.exists()) {
      cmd[0] = script.getPath();
    }
    trace("Running " + Arrays.asList(cmd) + " in " + home.getPath());
    ProcessBuilder pb = new ProcessBuilder(cmd);
    pb.directory(home);
    pb.inheritIO();
    int rc = pb.start().waitFor();
    trace("RDA exit code: " + rc);
    return rc;
  }

  /**
   * Does one wallet request.
   * @param line the request line, "/GET", "/SET", "/DEL" or "/TEST"
   */
  public int manageRequest(String line) throws Exception {
    String request = line.substring(1).trim();
    String key = (String) args.get("KEY");
    trace("Request " + request + " for " + key);
    if (key == null || key.length() == 0) {
      return 2;
    }
    DaWallet wallet;
    if ("GET".equals(request)) {
      wallet = DaWallet.getInstance();
      String value = wallet.getProperty(key);
      if (value == null) {
        return 1;
      }
      answer("PWD='" + value + "'");
      return 0;
    } else if ("SET".equals(request)) {
      String value = (String) args.get("PWD");
      if (value == null) {
        return 2;
      }
      wallet = DaWallet.getInstance();
      return wallet.setProperty(key, value) == 0 ? 0 : 1;
    } else if ("DEL".equals(request)) {
      wallet = DaWallet.getInstance();
      return wallet.removeProperty(key) == 0 ? 0 : 1;
    } else if ("TEST".equals(request)) {
      wallet = DaWallet.getInstance();
      boolean found = wallet.isPropertyExist(key);
      answer("FOUND='" + found + "'");
      return found ? 0 : 1;
    }
    return 2;
  }

  private void answer(String text) throws IOException {
    String work = (String) args.get("WRK");
    if (work == null) {
      System.out.println(text);
      return;
    }
    File f = new File(work);
    PrintStream ps = new PrintStream(new FileOutputStream(f));
    try {
      ps.println(text);
    } finally {
      ps.close();
    }
    if (work.endsWith(".tmp") && !f.renameTo(new File(work.replaceAll("tmp$", "txt")))) {
      throw new IOException("Cannot rename the work file");
    }
  }

  private void trace(String msg) {
    if (traceLevel > 0) {
      System.err.println("Rda2Cred: " + msg);
    }
  }
}
