package com.tangosol.coherence.servlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs WebPluginInstaller's main on stand-in container installations that the
 * test makes itself: a directory with a small library jar of the classes the
 * patches name (sources and manifest of the Resin stand-in under stubs/resin).
 */
public class WebPluginInstallerTest
    {
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    // ----- job 1: usage, no container -----------------------------------

    @Test
    public void wrongArgumentsPrintUsageAndNoContainerIsReported()
            throws Exception
        {
        File dirEmpty = m_tmp.newFolder("empty");

        assertTrue(run("only-one-arg").contains("Usage instructions:"));
        assertTrue(run(dirEmpty.getPath(), "-remove").contains("Usage instructions:"));
        assertTrue(run(m_tmp.newFile("plain").getPath(), "-install").contains("is not a directory"));
        assertTrue(run(dirEmpty.getPath(), "-install")
                .contains("Unable to find a supported web container installation"));
        }

    // ----- job 2: install -------------------------------------------------

    @Test
    public void installBacksUpRewritesClassesAndWritesTheDescriptor()
            throws Exception
        {
        File   dirInst  = makeResin();
        File   fileLib  = new File(dirInst, "lib/resin.jar");
        byte[] abOrig   = Files.readAllBytes(fileLib.toPath());

        String sOut = run(dirInst.getPath(), "-install");
        assertTrue(sOut, sOut.contains("Detected an installation of Resin 3.1"));

        // the original library is the backup
        File fileBackup = new File(dirInst, "lib/resin.jar.001");
        assertArrayEquals(abOrig, Files.readAllBytes(fileBackup.toPath()));

        String sXml = new String(Files.readAllBytes(
                new File(dirInst, "lib/coherence-web-plugin.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(sXml, sXml.contains("urn:tangosol:coherence:web:plugin"));
        assertTrue(sXml, sXml.matches("(?s).*<server>\\s*Resin 3\\.1\\s*</server>.*"));
        assertTrue(sXml, sXml.matches("(?s).*<backup-name>\\s*resin\\.jar\\.001\\s*</backup-name>.*"));

        // the un-finaled classes can be subclassed: the formerly final
        // methods are overridden, SessionManager got a no-arg constructor
        File dirApp = m_tmp.newFolder("app");
        File fileSrc = new File(dirApp, "app/Sub.java");
        fileSrc.getParentFile().mkdirs();
        Files.write(fileSrc.toPath(), (
                "package app;\n"
              + "public class Sub {\n"
              + "  public static class Session extends com.caucho.server.session.SessionImpl {\n"
              + "    public Object getAttribute(String s) { return \"sub\"; } }\n"
              + "  public static class Manager extends com.caucho.server.session.SessionManager {\n"
              + "    public String getName() { return \"sub\"; } }\n"
              + "}\n").getBytes(StandardCharsets.UTF_8));
        compile(dirApp, fileLib.getPath(), Arrays.asList(fileSrc));

        URLClassLoader loader = new URLClassLoader(
                new URL[] {fileLib.toURI().toURL(), dirApp.toURI().toURL()},
                getClass().getClassLoader());
        try
            {
            Object oSub = loader.loadClass("app.Sub$Session").getConstructor().newInstance();
            assertEquals("sub", oSub.getClass().getMethod("getAttribute", String.class).invoke(oSub, "a"));
            Object oMgr = loader.loadClass("app.Sub$Manager").getConstructor().newInstance();
            assertEquals("sub", oMgr.getClass().getMethod("getName").invoke(oMgr));

            // the delegate forwards to its delegate
            Class  clzSession = loader.loadClass("com.caucho.server.session.SessionImpl");
            Object oSession   = clzSession.getConstructor(String.class).newInstance("id1");
            clzSession.getMethod("setAttribute", String.class, Object.class).invoke(oSession, "a", "v");

            Class  clzDelegate = loader.loadClass("com.caucho.server.session.CoherenceSessionImplDelegate");
            Object oDelegate   = clzDelegate.getConstructor(clzSession).newInstance(oSession);
            assertEquals("v",   call(oDelegate, "getAttribute", new Class[] {String.class}, "a"));
            assertEquals("id1", call(oDelegate, "getId", new Class[0]));
            call(oDelegate, "access", new Class[] {long.class}, 42L);
            call(oDelegate, "setMaxInactiveInterval", new Class[] {int.class}, 60);
            assertEquals(42L, call(oSession, "getLastAccessedTime", new Class[0]));
            assertEquals(60,  call(oSession, "getMaxInactiveInterval", new Class[0]));
            }
        finally
            {
            loader.close();
            }

        // a second install changes nothing
        byte[] abPatched = Files.readAllBytes(fileLib.toPath());
        sOut = run(dirInst.getPath(), "-install");
        assertTrue(sOut, sOut.contains("already been processed"));
        assertArrayEquals(abPatched, Files.readAllBytes(fileLib.toPath()));
        assertFalse(new File(dirInst, "lib/resin.jar.002").exists());
        }

    @Test
    public void failedInstallRestoresTheLibrary()
            throws Exception
        {
        // a Resin 3.1 library whose session class is not a class file
        File dirCls  = m_tmp.newFolder();
        File fileCls = new File(dirCls, "com/caucho/server/session/SessionImpl.class");
        fileCls.getParentFile().mkdirs();
        Files.write(fileCls.toPath(), "not a class".getBytes(StandardCharsets.UTF_8));
        File dirInst = m_tmp.newFolder();
        File fileLib = new File(dirInst, "lib/resin.jar");
        writeJar(fileLib, manifest("3.1.9"), dirCls);
        byte[] abOrig = Files.readAllBytes(fileLib.toPath());

        String sOut = run(dirInst.getPath(), "-install");
        assertTrue(sOut, sOut.contains("An unexpected exception occurred"));
        assertArrayEquals(abOrig, Files.readAllBytes(fileLib.toPath()));
        assertFalse(new File(dirInst, "lib/resin.jar.001").exists());
        }

    // ----- job 3: uninstall -----------------------------------------------

    @Test
    public void uninstallRestoresTheOriginalLibrary()
            throws Exception
        {
        File   dirInst = makeResin();
        File   fileLib = new File(dirInst, "lib/resin.jar");
        byte[] abOrig  = Files.readAllBytes(fileLib.toPath());

        run(dirInst.getPath(), "-install");
        assertFalse(Arrays.equals(abOrig, Files.readAllBytes(fileLib.toPath())));

        String sOut = run(dirInst.getPath(), "-uninstall");
        assertTrue(sOut, sOut.contains("Restoring"));
        assertArrayEquals(abOrig, Files.readAllBytes(fileLib.toPath()));
        assertFalse(new File(dirInst, "lib/resin.jar.001").exists());
        }

    // ----- the patches' recognition rules ---------------------------------

    @Test
    public void eachPatchRecognisesItsLibraryByPathAndVersion()
            throws Exception
        {
        String[][] aasCase =
            {
            {"j2ee/home/oc4j.jar",       "10.1.2.0.2", "Oracle Application Server 10.1.2 (OC4J)"},
            {"lib/resin.jar",            "3.0.28",     "Resin 3.0"},
            {"lib/resin.jar",            "3.1.9",      "Resin 3.1"},
            {"server/lib/weblogic.jar",  "10.3.6.0",   "WebLogic Server 10.3"},
            {"lib/resin.jar",            "4.0.1",      null},
            {"lib/weblogic.jar",         "10.3.6.0",   null},
            };
        for (String[] asCase : aasCase)
            {
            File dirInst = m_tmp.newFolder();
            writeJar(new File(dirInst, asCase[0]), manifest(asCase[1]), null);

            // -uninstall of an unprocessed library only reports what it found
            String sOut = run(dirInst.getPath(), "-uninstall");
            if (asCase[2] == null)
                {
                assertTrue(sOut, sOut.contains("Unable to find a supported web container installation"));
                }
            else
                {
                assertTrue(sOut, sOut.contains("Detected an installation of " + asCase[2] + " under"));
                assertTrue(sOut, sOut.contains("has not been processed"));
                }
            }
        }

    // ----- helpers --------------------------------------------------------

    /**
    * Make a stand-in Resin 3.1 installation: lib/resin.jar with the session
    * classes compiled from stubs/resin.
    */
    private File makeResin()
            throws Exception
        {
        File dirRes = new File("../stubs/resin");
        File dirSrc = new File(dirRes, "com/caucho/server/session");
        File dirCls = m_tmp.newFolder();
        compile(dirCls, null, Arrays.asList(dirSrc.listFiles()));

        File dirInst = m_tmp.newFolder();
        Manifest manifest;
        try (InputStream in = new FileInputStream(new File(dirRes, "MANIFEST.MF")))
            {
            manifest = new Manifest(in);
            }
        writeJar(new File(dirInst, "lib/resin.jar"), manifest, dirCls);
        return dirInst;
        }

    private static Manifest manifest(String sVersion)
        {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        manifest.getMainAttributes().putValue("Implementation-Version", sVersion);
        return manifest;
        }

    private static void writeJar(File fileJar, Manifest manifest, File dirCls)
            throws IOException
        {
        fileJar.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(fileJar), manifest))
            {
            if (dirCls != null)
                {
                for (File file : listFiles(dirCls, new ArrayList<File>()))
                    {
                    String sName = dirCls.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
                    out.putNextEntry(new JarEntry(sName));
                    out.write(Files.readAllBytes(file.toPath()));
                    out.closeEntry();
                    }
                }
            }
        }

    private static List<File> listFiles(File dir, List<File> list)
        {
        for (File file : dir.listFiles())
            {
            if (file.isDirectory())
                {
                listFiles(file, list);
                }
            else
                {
                list.add(file);
                }
            }
        return list;
        }

    private static void compile(File dirOut, String sClasspath, List<File> listSrc)
        {
        List<String> listArg = new ArrayList<String>(Arrays.asList("-nowarn", "-d", dirOut.getPath()));
        if (sClasspath != null)
            {
            listArg.add("-cp");
            listArg.add(sClasspath);
            }
        for (File file : listSrc)
            {
            listArg.add(file.getPath());
            }
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                listArg.toArray(new String[0])));
        }

    private static Object call(Object o, String sMethod, Class[] aclzParam, Object... aoArg)
            throws Exception
        {
        Method method = o.getClass().getMethod(sMethod, aclzParam);
        return method.invoke(o, aoArg);
        }

    /**
    * Run WebPluginInstaller's main and return what it printed (out and err).
    */
    private static String run(String... asArgs)
        {
        PrintStream           outOrig = System.out;
        PrintStream           errOrig = System.err;
        ByteArrayOutputStream buf     = new ByteArrayOutputStream();
        PrintStream           out     = new PrintStream(buf, true);
        System.setOut(out);
        System.setErr(out);
        try
            {
            WebPluginInstaller.main(asArgs);
            }
        finally
            {
            System.setOut(outOrig);
            System.setErr(errOrig);
            }
        return new String(buf.toByteArray());
        }
    }
