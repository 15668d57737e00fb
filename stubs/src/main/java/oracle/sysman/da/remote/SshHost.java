package oracle.sysman.da.remote;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Stand-in for a remote SSH host: an Apache SSHD server on 127.0.0.1 with password
 * login, commands run by /bin/sh -c, an interactive shell (its errors and prompt on its output, as on a terminal) and SFTP on the
 * local file system. java oracle.sysman.da.remote.SshHost PORT USER PASSWORD
 * starts one with that login.
 */
public class SshHost implements AutoCloseable {
    private final SshServer server;
    private final Map<String, String> users = new HashMap<String, String>();

    /** @param port the port, 0 for any free one */
    public SshHost(int port) throws IOException {
        File keyDir = Files.createTempDirectory("sshhost").toFile();
        this.server = SshServer.setUpDefaultServer();
        this.server.setHost("127.0.0.1");
        this.server.setPort(port);
        this.server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(keyDir, "hostkey.ser").toPath()));
        this.server.setPasswordAuthenticator((user, password, session) -> password.equals(this.users.get(user)));
        this.server.setCommandFactory((channel, command) ->
            new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
        // a login shell on a terminal shows its prompt and errors with its output
        this.server.setShellFactory(new ProcessShellFactory("sh", "/bin/sh", "-c", "exec /bin/sh -i 2>&1"));
        this.server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        this.server.start();
    }

    public static void main(String[] args) throws Exception {
        SshHost host = new SshHost(Integer.parseInt(args[0])).user(args[1], args[2]);
        System.out.println("SSH stand-in on 127.0.0.1:" + host.port() + " for " + args[1]);
        Thread.currentThread().join();   // the server's threads are daemons
    }

    public SshHost user(String name, String password) {
        this.users.put(name, password);
        return this;
    }

    public int port() {
        return this.server.getPort();
    }

    @Override
    public void close() throws IOException {
        this.server.stop(true);
    }
}
