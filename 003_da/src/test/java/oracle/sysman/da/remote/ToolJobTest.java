package oracle.sysman.da.remote;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import oracle.sysman.da.DaHome;
import oracle.sysman.da.utils.RdaToXml;

import org.junit.Test;

/**
 * The collectors that drive Oracle's command line tools, each through its stand-in
 * script: Adr (adrci) and AdrCli, Rda (rda.sh) and RdaCli, Ocm (emCCR).
 */
public class ToolJobTest {

    /** A made-up Oracle home with adrci, and an ADR base with a database home holding two incidents. */
    private static Map<String, String> adrEnv() throws Exception {
        File oh = Files.createTempDirectory("oh").toFile();
        File base = Files.createTempDirectory("adrbase").toFile();
        Remote.script(new File(oh, "bin"), "adrci");
        Remote.write(new File(oh, "log/diag/adrci_dir.mif"), base + "\n");
        File db = new File(base, "diag/rdbms/orcl/orcl");
        new File(db, "metadata").mkdirs();
        new File(base, "diag/tnslsnr/host1/listener/metadata").mkdirs();
        Remote.write(new File(db, "incident/incdir_41/problem_key"), "ORA 7445 [kgh]\n");
        Remote.write(new File(db, "incident/incdir_42/problem_key"), "ORA 600 [kcbz]\n");
        Remote.write(new File(db, "incident/incdir_42/orcl_ora_42.trc"), "trace of incident 42\n");
        Remote.write(new File(db, "trace/alert_orcl.log"), "alert\n");
        Map<String, String> env = new HashMap<String, String>();
        env.put("ORACLE_HOME", oh.getPath());
        env.put("ORACLE_SID", "orcl");
        env.put("PRODUCT_FAMILY_LIST", "3");
        env.put("ADR_BASE", base.getPath());
        env.put("ADR_HOME", "diag/rdbms/orcl/orcl");
        env.put("JAR", Remote.jdkTool("jar"));
        return env;
    }

    @Test
    public void adrHomesSummaryAndACollectionThroughAdrci() throws Exception {
        DaHome home = new DaHome();
        Map<String, String> env = adrEnv();
        String menu = Remote.menu(home, "adr", "Adr", "show_homes", "Adr", "summary");
        List<String> out = Remote.runMenu(home, env, menu, 2);
        assertTrue(out.get(0), out.get(0).contains("diag/rdbms/orcl/orcl\ndiag/tnslsnr/host1/listener"));
        assertTrue(out.get(1), out.get(1).contains("Incident ID: 42") && out.get(1).contains("Error: ORA-600"));

        // the collection packages the newest incident into output/adr
        String cli = home.run(env, "oracle.sysman.da.cli.AdrCli", "-collect");
        assertTrue(cli, cli.contains("Created package 1 based on incident id 42"));
        File[] zips = home.file("output/adr").listFiles((d, n) -> n.startsWith("IPSPKG_") && n.endsWith("_COM_1.zip"));
        assertTrue(cli, zips.length == 1 && cli.contains("DA_FILE_COLLECTED=" + zips[0]));
        try (ZipFile zip = new ZipFile(zips[0])) {
            assertTrue(zip.getEntry("orcl_ora_42.trc") != null);
        }

        // without ADR_BASE and ADR_HOME set, AdrCli takes them as arguments and checks them
        String base = env.remove("ADR_BASE");
        env.remove("ADR_HOME");
        String summary = home.run(env, "oracle.sysman.da.cli.AdrCli", "adrBase=" + base, "adrHome=diag/rdbms/orcl/orcl", "-summary");
        assertTrue(summary, summary.contains("ADR Summary") && summary.contains("Incident ID: 41"));
        String wrong = home.run(env, "oracle.sysman.da.cli.AdrCli", "adrBase=" + base, "adrHome=diag/rdbms/none/none", "-summary");
        assertTrue(wrong, wrong.contains("ERROR: Invalid combination of adrBase and adrHome parameters"));
    }

    @Test
    public void adrIpsCreateGenFinPackagesAnIncident() throws Exception {
        DaHome home = new DaHome();
        String menu = Remote.menu(home, "adr", "Adr", "ips_create_gen_fin 42");
        String out = Remote.runMenu(home, adrEnv(), menu, 1).get(0);
        File[] zips = home.file("output/adr").listFiles((d, n) -> n.startsWith("IPSPKG_") && n.endsWith("_COM_1.zip"));
        assertTrue(out, zips.length == 1 && out.contains("DA_FILE_COLLECTED=" + zips[0]) && !out.contains("DIA-"));
    }

    @Test
    public void rdaProfilesModulesAndARunThroughRdaSh() throws Exception {
        DaHome home = new DaHome();
        File rda = Files.createTempDirectory("rdahome").toFile();
        Remote.script(rda, "rda.sh");
        Remote.script(rda, "rda.pl");
        Remote.write(new File(rda, "modules/OS.mod"), "Operating system information\necho \"system: $(uname -s)\"\n");
        Remote.write(new File(rda, "modules/LOG.mod"), "Log files\necho \"logs: none\"\n");
        Remote.write(new File(rda, "profiles/Host_Basic.prf"), "Basic host collection\nOS,LOG\n");
        Map<String, String> env = new HashMap<String, String>();
        env.put("RDA_HOME", rda.getPath());
        env.put("JAR", Remote.jdkTool("jar"));

        String profiles = home.run(env, "oracle.sysman.da.cli.RdaCli", "-rda_profile_list");
        assertTrue(profiles, profiles.contains("Host_Basic                       Basic host collection"));
        String modules = home.run(env, "oracle.sysman.da.cli.RdaCli", "-rda_module_list");
        assertTrue(modules, modules.contains("LOG                              Log files"));

        String menu = Remote.menu(home, "rda", "Rda", "run_profile=Host_Basic", "Rda", "run_profile=No_Such");
        List<String> out = Remote.runMenu(home, env, menu, 2);
        assertTrue(out.get(0), out.get(0).contains("Processing OS module ...")
            && out.get(0).contains("DA_FILE_COLLECTED=" + home.file("output/rda/host_basic/RDA.host_basic.zip")));
        String report = home.read("output/rda/host_basic/host_basic/RDA_OS.txt");
        assertTrue(report, report.startsWith("system: "));
        assertTrue(out.get(1), out.get(1).contains("ERROR"));
    }

    @Test
    public void rdaRunWithAuthenticationNoneDoesNotLogTheDatabasePassword() throws Exception {
        DaHome home = new DaHome();
        File rda = Files.createTempDirectory("rdahome").toFile();
        Remote.script(rda, "rda.sh");
        Remote.script(rda, "rda.pl");
        Remote.write(new File(rda, "modules/OS.mod"), "Operating system information\necho \"system: $(uname -s)\"\n");
        Remote.write(new File(rda, "profiles/Host_Basic.prf"), "Basic host collection\nOS\n");
        File oh = Files.createTempDirectory("oh").toFile();
        Remote.write(new File(oh, "network/admin/sqlnet.ora"), "SQLNET.AUTHENTICATION_SERVICES = (NONE)\n");
        Remote.write(home.file("output/config/user.properties"), "ORACLE_DATABASE.DBPASSWORD=Secret12\n");
        Map<String, String> env = new HashMap<String, String>();
        env.put("RDA_HOME", rda.getPath());
        env.put("ORACLE_HOME", oh.getPath());
        env.put("ORACLE_SID", "orcl");
        env.put("JAR", Remote.jdkTool("jar"));

        String menu = Remote.menu(home, "rda", "Rda", "run_profile=Host_Basic");
        String out = Remote.runMenu(home, env, menu, 1).get(0);
        assertTrue(out, out.contains("Processing OS module ...") && !out.contains("Secret12"));
    }

    @Test
    public void ocmStatusAndCollectThroughEmCcr() throws Exception {
        DaHome home = new DaHome();
        File ccr = Files.createTempDirectory("ccr").toFile();
        Remote.script(new File(ccr, "bin"), "emCCR");
        Remote.write(new File(ccr, "config/collector.properties"), "ccr.mode=Disconnected\n");
        Map<String, String> env = new HashMap<String, String>();
        env.put("CCR_HOME", ccr.getPath());
        env.put("IS_OCM_SETUP", "true");
        env.put("JAR", Remote.jdkTool("jar"));
        String menu = Remote.menu(home, "ocm", "Ocm", "status", "Ocm", "collect", "Ocm", "register_test");
        List<String> out = Remote.runMenu(home, env, menu, 3);
        assertTrue(out.get(0), out.get(0).contains("Collector Mode           Disconnected"));
        assertTrue(out.get(1), out.get(1).contains("Collection and upload done.") && out.get(1).contains("targetMap.xml"));
        assertTrue(out.get(1), out.get(1).contains("DA_FILES_COLLECTED=") && out.get(1).contains("ocmconfig.jar"));
        assertTrue(out.get(2), out.get(2).contains("Problem Running OCM:") && out.get(2).contains("Unknown command: -register"));
    }

    @Test
    public void rdaReportsToXmlLeaveOutTheS3AndS10Groups() throws Exception {
        File dir = Files.createTempDirectory("rdaout").toFile();
        Remote.write(new File(dir, "RDA_S200DB_init.txt"), "|db_name|orcl|\n");
        Remote.write(new File(dir, "RDA_S105PROF_ulimit.txt"), "|open_files|1024|\n");
        Remote.write(new File(dir, "RDA_S300IAS_config.txt"), "|ias_name|ias1|\n");
        String xml = RdaToXml.getRdaXml(dir.getPath() + File.separator, false).toString();
        assertTrue(xml, xml.contains("orcl") && !xml.contains("1024") && !xml.contains("ias1"));
    }
}
