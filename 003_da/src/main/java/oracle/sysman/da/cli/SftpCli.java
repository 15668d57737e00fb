package oracle.sysman.da.cli;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;

/**
 * SftpCli - the sftp transfers of the system command oracle_sftp=
 * (download, upload, mkdir), over the Apache SSHD client with a password login.
 */
public class SftpCli {

    private static final long TIMEOUT_MS = 30000L;

    /**
     * Copies a file: "download" from the host's file "from" to the local "to",
     * "upload" from the local "from" to the host's "to".
     * @return the transfer log (with verbose, each step), or "ERROR: ..." when it failed
     */
    public String executeSft(String op, String user, String pass, String host, int port, String from, String to,
                             boolean verbose) {
        StringBuilder log = new StringBuilder();
        SshClient client = SshClient.setUpDefaultClient();
        client.start();
        try {
            SftpClient sftp = open(client, user, pass, host, port, log, verbose);
            try {
                long n;
                if ("download".equals(op)) {
                    File local = new File(to);
                    if (local.isDirectory()) {
                        local = new File(local, new File(from).getName());
                    }
                    InputStream in = sftp.read(from);
                    try {
                        n = Files.copy(in, local.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    } finally {
                        in.close();
                    }
                    log.append("Fetching ").append(from).append(" to ").append(local.getPath()).append('\n');
                } else if ("upload".equals(op)) {
                    String remote = to;
                    if (remote.endsWith("/")) {
                        remote = remote + new File(from).getName();
                    }
                    OutputStream out = sftp.write(remote);
                    try {
                        n = Files.copy(new File(from).toPath(), out);
                    } finally {
                        out.close();
                    }
                    log.append("Uploading ").append(from).append(" to ").append(remote).append('\n');
                } else {
                    return "ERROR: unknown sftp operation: " + op;
                }
                if (verbose) {
                    log.append(n).append(" bytes transferred\n");
                }
            } finally {
                sftp.close();
            }
        } catch (IOException e) {
            log.append("ERROR: ").append(e.toString()).append('\n');
        } finally {
            client.stop();
        }
        return log.toString();
    }

    /**
     * Runs one sftp command ("mkdir path") on the host.
     * @return "" when it worked, else the error (with verbose, also the connection steps)
     */
    public String runCmd(String cmd, String user, String pass, String host, int port, String path, boolean verbose) {
        StringBuilder log = new StringBuilder();
        SshClient client = SshClient.setUpDefaultClient();
        client.start();
        try {
            SftpClient sftp = open(client, user, pass, host, port, log, verbose);
            try {
                if ("mkdir".equals(cmd)) {
                    sftp.mkdir(path);
                    return "";
                }
                log.append("ERROR: unknown sftp command: ").append(cmd).append('\n');
            } finally {
                sftp.close();
            }
        } catch (IOException e) {
            log.append("ERROR: ").append(e.toString()).append('\n');
        } finally {
            client.stop();
        }
        return log.toString();
    }

    private SftpClient open(SshClient client, String user, String pass, String host, int port, StringBuilder log,
                            boolean verbose) throws IOException {
        if (verbose) {
            log.append("Connecting to ").append(host).append(" port ").append(port).append(" as ").append(user).append('\n');
        }
        ClientSession session = client.connect(user, host, port).verify(TIMEOUT_MS).getSession();
        session.addPasswordIdentity(pass == null ? "" : pass);
        session.auth().verify(TIMEOUT_MS);
        if (verbose) {
            log.append("Authenticated\n");
        }
        return SftpClientFactory.instance().createSftpClient(session).singleSessionInstance();
    }
}
