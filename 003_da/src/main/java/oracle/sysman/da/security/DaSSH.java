package oracle.sysman.da.security;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;

/**
 * DaSSH runs commands on, and copies files from, a remote host over SSH
 * (password authentication, Apache SSHD client).<br>
 * A host is "name" (port 22) or "name:port".<br>
 * Each call opens its own session and closes it; the user and password of the
 * last connection are kept for the calls that do not name them.
 */
public class DaSSH {

  private static final int DEFAULT_PORT = 22;
  private static final long CONNECT_TIMEOUT_MS = 30000L;

  private String user = null;
  private String pass = null;
  private String host = null;

  public DaSSH() {
  }

  /**
   * Connects to the host to check the login, and keeps it for executeSshCommand.
   * @throws SshException if the session can not be made
   */
  public DaSSH(String user, String pass, String host) throws SshException {
    this.user = user;
    this.pass = pass;
    this.host = host;
    SshClient client = startClient();
    try {
      openSession(client).close();
    } catch (IOException e) {
      throw new SshException("Problem creating SSH session: " + e.getMessage(), e);
    } finally {
      stopClient(client);
    }
  }

  /**
   * Runs cmd on host as user and returns what it printed (stdout, then stderr).
   * @param timeout seconds to wait for the command
   */
  public String executeCMD(String user, String pass, String host, int timeout, String cmd)
      throws SshException, IOException {
    this.user = user;
    this.pass = pass;
    this.host = host;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    exec(cmd, timeout, out, err);
    return out.toString() + err.toString();
  }

  /**
   * Runs cmd on host with the user and password given to the constructor,
   * and writes its output to outFile.
   * @return true if the command ended with exit status 0
   */
  public boolean executeSshCommand(String host, String cmd, String outFile) throws SshException, IOException {
    this.host = host;
    File f = new File(outFile);
    if (f.getParentFile() != null) {
      f.getParentFile().mkdirs();
    }
    OutputStream out = new FileOutputStream(f);
    try {
      Integer status = exec(cmd, 0, out, out);
      return status != null && status.intValue() == 0;
    } finally {
      out.close();
    }
  }

  /**
   * Copies remoteFile of the last host to the local file localFile (sftp).
   * @return a line telling what was copied
   */
  public String scpGet(String remoteFile, String localFile) throws SshException, IOException {
    SshClient client = startClient();
    try {
      ClientSession session = openSession(client);
      try {
        SftpClient sftp = SftpClientFactory.instance().createSftpClient(session);
        try {
          InputStream in = sftp.read(remoteFile);
          OutputStream out = new FileOutputStream(localFile);
          long n = 0;
          try {
            byte[] buf = new byte[32768];
            int r;
            while ((r = in.read(buf)) > 0) {
              out.write(buf, 0, r);
              n += r;
            }
          } finally {
            out.close();
            in.close();
          }
          return "\nCopied " + host + ":" + remoteFile + " to " + localFile + " (" + n + " bytes)\n";
        } finally {
          sftp.close();
        }
      } finally {
        session.close();
      }
    } finally {
      stopClient(client);
    }
  }

  private Integer exec(String cmd, int timeout, OutputStream out, OutputStream err) throws SshException, IOException {
    SshClient client = startClient();
    try {
      ClientSession session = openSession(client);
      try {
        ChannelExec channel;
        try {
          channel = session.createExecChannel(cmd);
          channel.setOut(out);
          channel.setErr(err);
          channel.open().verify(CONNECT_TIMEOUT_MS);
        } catch (IOException e) {
          throw new SshException("Problem creating SSH channel or writing output: " + e.getMessage(), e);
        }
        long waitMs = timeout > 0 ? TimeUnit.SECONDS.toMillis(timeout) : 0L;
        channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), waitMs);
        Integer status = channel.getExitStatus();
        channel.close(false);
        out.flush();
        err.flush();
        return status;
      } finally {
        session.close();
      }
    } finally {
      stopClient(client);
    }
  }

  private SshClient startClient() {
    SshClient client = SshClient.setUpDefaultClient();
    client.start();
    return client;
  }

  private void stopClient(SshClient client) {
    try {
      client.stop();
    } catch (Exception e) {
      // nothing more to do
    }
  }

  private ClientSession openSession(SshClient client) throws SshException {
    if (host == null || host.length() == 0) {
      throw new SshException("Problem creating SSH session: no host");
    }
    String name = host;
    int port = DEFAULT_PORT;
    int colon = host.lastIndexOf(':');
    if (colon > 0 && host.indexOf(':') == colon) {
      name = host.substring(0, colon);
      port = Integer.parseInt(host.substring(colon + 1));
    }
    ClientSession session;
    try {
      session = client.connect(user, name, port).verify(CONNECT_TIMEOUT_MS).getSession();
    } catch (IOException e) {
      throw new SshException("Problem creating SSH session: " + e, e);
    }
    try {
      session.addPasswordIdentity(pass == null ? "" : pass);
      session.auth().verify(CONNECT_TIMEOUT_MS);
    } catch (IOException e) {
      try {
        session.close();
      } catch (IOException e2) {
        // already broken
      }
      throw new SshException("Problem creating SSH session: " + e.getMessage(), e);
    }
    return session;
  }
}
