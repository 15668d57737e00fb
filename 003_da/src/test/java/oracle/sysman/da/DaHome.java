package oracle.sysman.da;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/**
 * A DA_HOME for a test: a copy of the shipped skeleton (003_da/home) in a
 * temporary directory, with lib/dacore.jar holding the manifest the build
 * gives it. DA programs run in it as child JVMs (DA_HOME is their working
 * directory), their stdin fed a line at a time.
 */
public class DaHome {
    public final File dir;

    public DaHome() throws IOException {
        this.dir = Files.createTempDirectory("dahome").toFile();
        copy(new File("home").toPath(), this.dir.toPath());
        File lib = new File(this.dir, "lib");
        lib.mkdirs();
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, System.getProperty("da.version", "test"));
        mf.getMainAttributes().putValue("Built-Date", System.getProperty("da.built", "test"));
        new JarOutputStream(new FileOutputStream(new File(lib, "dacore.jar")), mf).close();
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                String rel = from.relativize(p).toString();
                if (rel.startsWith("lib") || rel.startsWith("output")) {
                    continue;   // what the build and runs put in the skeleton
                }
                Path dest = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(dest);
                } else {
                    Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    public File file(String path) {
        return new File(this.dir, path);
    }

    public String read(String path) throws IOException {
        return new String(Files.readAllBytes(file(path).toPath()), StandardCharsets.UTF_8);
    }

    /** Starts a DA main in this DA_HOME. */
    public Run start(Map<String, String> env, String mainClass, String... args) throws IOException {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(mainClass);
        for (String a : args) {
            cmd.add(a);
        }
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(this.dir).redirectErrorStream(true);
        pb.environment().remove("DA_HOME");
        pb.environment().remove("DA_OUTPUT");
        pb.environment().remove("ORACLE_HOME");
        pb.environment().remove("ORACLE_SID");
        if (env != null) {
            pb.environment().putAll(env);
        }
        return new Run(pb.start());
    }

    /** Runs a DA main in this DA_HOME with no input and returns its output. */
    public String run(Map<String, String> env, String mainClass, String... args) throws Exception {
        Run run = start(env, mainClass, args);
        run.process.getOutputStream().close();
        return run.end();
    }

    /** A running DA program: its output so far, and its stdin a line at a time. */
    public static class Run {
        final Process process;
        final StringBuffer out = new StringBuffer();
        private int mark = 0;

        Run(Process process) {
            this.process = process;
            Thread reader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    char[] buf = new char[4096];
                    int n;
                    while ((n = r.read(buf)) != -1) {
                        this.out.append(buf, 0, n);
                    }
                } catch (IOException e) {
                    // the process ended
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        /** Waits until the output after the last wait holds the text, and returns that output. */
        public String waitFor(String text) throws InterruptedException {
            long end = System.currentTimeMillis() + 60000;
            while (System.currentTimeMillis() < end) {
                int i = this.out.indexOf(text, this.mark);
                if (i >= 0) {
                    String seen = this.out.substring(this.mark, i + text.length());
                    this.mark = i + text.length();
                    return seen;
                }
                Thread.sleep(50);
            }
            throw new AssertionError("no \"" + text + "\" in output:\n" + this.out.substring(this.mark));
        }

        /** Types a line. */
        public void send(String line) throws IOException {
            OutputStream in = this.process.getOutputStream();
            in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            in.flush();
        }

        /** Waits for the end of the program and returns its whole output. */
        public String end() throws Exception {
            if (!this.process.waitFor(60, TimeUnit.SECONDS)) {
                this.process.destroyForcibly();
                throw new AssertionError("did not end:\n" + this.out);
            }
            Thread.sleep(100);
            return this.out.toString();
        }
    }
}
