package oracle.sysman.da.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.sysman.da.DaHome;

import org.junit.Test;

/**
 * SSH hosts: the OS collector's "SSH" commands (DaSSH), the oracle_sftp= system
 * command (SftpCli, to sftp.oracle.com:2021 mapped to 127.0.0.1) and Rda2Jsch,
 * all against the Apache SSHD stand-in.
 */
public class SshJobTest {

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void osSshRunsTheCommandOnTheHostAndAWrongPasswordIsRefused() throws Exception {
        try (SshHost host = new SshHost(0).user("scott", "tiger")) {
            DaHome home = new DaHome();
            String node = "scott@127.0.0.1:" + host.port();
            String menu = Remote.menu(home, "ssh", "OS", "SSH tiger " + node + " echo hello from $(basename /x/remote)",
                "OS", "SSH wrong " + node + " echo never");
            List<String> out = Remote.runMenu(home, null, menu, 2);
            assertTrue(out.get(0), out.get(0).contains("# Processing command on: 127.0.0.1:" + host.port()));
            assertTrue(out.get(0), out.get(0).contains("hello from remote"));
            assertTrue(out.get(1), out.get(1).contains("DA_OS-00002"));
            assertTrue(out.get(1), out.get(1).contains("SSH login failed for user scott"));
        }
    }

    @Test
    public void remoteFileListRunsOnEachServer() throws Exception {
        try (SshHost one = new SshHost(0).user("scott", "tiger"); SshHost two = new SshHost(0).user("scott", "tiger")) {
            DaHome home = new DaHome();
            File dir = Files.createTempDirectory("rfi").toFile();
            Remote.write(new File(dir, "a.log"), "hello\n");
            String menu = Remote.menu(home, "rfi", "Java", "da_class=oracle.sysman.da.plugin.da.RemoteFileImpl server=127.0.0.1:"
                + one.port() + ",127.0.0.1:" + two.port() + " user=scott pass=tiger mode=view list=" + dir + ",a.log");
            String out = Remote.runMenu(home, null, menu, 1).get(0);
            assertTrue(out, out.contains("Host:127.0.0.1:" + one.port()));
            assertTrue(out, out.contains("Host:127.0.0.1:" + two.port()));
        }
    }

    @Test
    public void oracleSftpUploadsAndDownloads() throws Exception {
        try (SshHost host = new SshHost(2021).user("mos.user@example.com", "secret")) {
            DaHome home = new DaHome();
            File remote = Files.createTempDirectory("sftphost").toFile();
            File local = Files.createTempDirectory("sftplocal").toFile();
            Remote.write(new File(local, "up.txt"), "from DA\n");
            Remote.write(new File(remote, "down.txt"), "from the host\n");
            Remote.write(home.file("output/config/user.properties"), "DA.mos_userid=mos.user@example.com\nDA.mos_password=secret\n");
            String menu = Remote.menu(home, "sftp",
                "System", "oracle_sftp=upload upload_file_from=" + local + "/up.txt upload_file_to=" + remote + "/up.txt",
                "System", "oracle_sftp=download download_file_from=" + remote + "/down.txt download_file_to=" + local + "/down.txt");
            Map<String, String> env = new HashMap<String, String>();
            env.put("JAVA_TOOL_OPTIONS", Remote.hostsOption());
            List<String> out = Remote.runMenu(home, env, menu, 2);
            assertTrue(out.get(0), out.get(0).contains("User: mos.user@example.com  connecting on port: 2021"));
            assertEquals("from DA\n", read(new File(remote, "up.txt")));
            assertEquals("from the host\n", read(new File(local, "down.txt")));
        }
    }

    @Test
    public void rda2JschLoginExecPutGetLogout() throws Exception {
        try (SshHost host = new SshHost(0).user("scott", "tiger")) {
            DaHome home = new DaHome();
            File w = Files.createTempDirectory("rda2jsch").toFile();
            File remote = Files.createTempDirectory("rdahost").toFile();
            Remote.write(new File(w, "local.txt"), "put by rda\n");
            Remote.write(new File(remote, "remote.txt"), "got by rda\n");
            String in = "WRK='" + w + "/0.tmp'\nHST='127.0.0.1'\nPRT='" + host.port() + "'\nUSR='scott'\nPWD='tiger'\n/DEFAULT\n"
                + req(w, 1) + "/OPEN\n"
                + req(w, 2) + "/LOGIN\n"
                + req(w, 3) + "CMD='echo on the host; cat " + remote + "/remote.txt'\n/EXEC\n"
                + req(w, 4) + "SRC='" + w + "/local.txt'\nRDR='" + remote + "'\nRNM='put.txt'\n/PUT\n"
                + req(w, 5) + "FIL='" + remote + "/remote.txt'\nDST='" + w + "'\n/GET\n"
                + req(w, 6) + "/LOGOUT\n/QUIT\n";
            DaHome.Run run = home.start(null, "oracle.sysman.da.rda.Rda2Jsch");
            run.send(in);
            run.end();
            for (int i = 1; i <= 6; i++) {
                assertEquals("request " + i, "Exit:0\n", read(new File(w, "e" + i + ".tmp")));
            }
            assertEquals("on the host\ngot by rda\n", read(new File(w, "w3.txt")));
            assertEquals("put by rda\n", read(new File(remote, "put.txt")));
            assertEquals("got by rda\n", read(new File(w, "remote.txt")));
        }
    }

    @Test
    public void rda2JschCollectEndsAtTheShellPrompt() throws Exception {
        try (SshHost host = new SshHost(0).user("scott", "tiger")) {
            DaHome home = new DaHome();
            File w = Files.createTempDirectory("rda2jsch").toFile();
            String in = "WRK='" + w + "/0.tmp'\nHST='127.0.0.1'\nPRT='" + host.port() + "'\nUSR='scott'\nPWD='tiger'\n/DEFAULT\n"
                + req(w, 1) + "/OPEN\n"
                + req(w, 2) + "/LOGIN\n"
                + req(w, 3) + "CMD='echo collected'\nLIM='10'\n/COLLECT\n"
                + req(w, 4) + "/LOGOUT\n/QUIT\n";
            DaHome.Run run = home.start(null, "oracle.sysman.da.rda.Rda2Jsch");
            run.send(in);
            run.end();
            assertEquals("Exit:0\n", read(new File(w, "e3.tmp")));
            assertTrue(read(new File(w, "w3.txt")).contains("collected"));
        }
    }

    /** the work and status files of request n, with a status report */
    private static String req(File w, int n) {
        return "WRK='" + w + "/w" + n + ".tmp'\nERR='" + w + "/e" + n + ".tmp'\nSTA='1'\n";
    }
}
