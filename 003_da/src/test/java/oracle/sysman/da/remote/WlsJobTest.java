package oracle.sysman.da.remote;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.sysman.da.DaHome;

import org.junit.Test;

/**
 * WebLogic: the Wls collector runs WLST offline (the WLSTInterpreter stand-in on
 * Jython reads the domain's config/config.xml), and the System command wls_lovs
 * (WlsComponentsObj) finds the domains of the middleware home and their servers.
 */
public class WlsJobTest {

    @Test
    public void readDomainListsTheServersAndTheDomainsAndServersAreFound() throws Exception {
        File mw = Files.createTempDirectory("mw").toFile();
        File wl = new File(mw, "wlserver");
        File domain = new File(mw, "user_projects/domains/base_domain");
        Remote.write(new File(wl, "server/bin/setWLSEnv.sh"), "#!/bin/sh\nWL_HOME=" + wl + "\nexport WL_HOME\n");
        Remote.write(new File(mw, "domain-registry.xml"), "<?xml version=\"1.0\"?>\n"
            + "<domain-registry xmlns=\"http://xmlns.oracle.com/weblogic/domain-registry\">\n"
            + "  <domain location=\"" + domain + "\"/>\n</domain-registry>\n");
        Remote.write(new File(domain, "config/config.xml"), "<?xml version=\"1.0\"?>\n"
            + "<domain xmlns=\"http://xmlns.oracle.com/weblogic/domain\">\n  <name>base_domain</name>\n"
            + "  <server><name>AdminServer</name><listen-port>7001</listen-port></server>\n"
            + "  <server><name>ms1</name><listen-port>8001</listen-port></server>\n"
            + "  <admin-server-name>AdminServer</admin-server-name>\n</domain>\n");
        Map<String, String> env = new HashMap<String, String>();
        // as discovery's daenv.sh gives them
        env.put("PRODUCT_FAMILY_LIST", "2");
        env.put("APPLICATION_SERVER_WEBLOGIC_J2EESERVER_MW_HOME", mw.getPath());
        env.put("APPLICATION_SERVER_WEBLOGIC_J2EESERVER_WL_HOME", wl.getPath());
        env.put("MW_HOME", mw.getPath());
        env.put("WL_HOME", wl.getPath());

        DaHome home = new DaHome();
        String menu = Remote.menu(home, "wls", "Wls", "wls_cmds\ncd('Servers')\nls()", "Wls", "wls_cmds\nconnect('weblogic','pw','t3://127.0.0.1:7001')",
            "System", "wls_lovs domains", "System", "wls_lovs servers domain=base_domain");
        List<String> out = Remote.runMenu(home, env, menu, 4);
        assertTrue(out.get(0), out.get(0).contains("Domain base_domain read from " + domain + "/config/config.xml"));
        assertTrue(out.get(0), out.get(0).contains("dr--   AdminServer\ndr--   ms1"));
        assertTrue(out.get(1), out.get(1).contains("online WLST needs a running WebLogic server"));
        assertTrue(out.get(2), out.get(2).contains("base_domain=" + domain));
        assertTrue(out.get(3), out.get(3).contains("AdminServer=base_domain@AdminServer\nms1=base_domain@ms1"));
    }
}
