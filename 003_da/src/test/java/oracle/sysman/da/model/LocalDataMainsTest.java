package oracle.sysman.da.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import oracle.sysman.da.DaHome;

import org.junit.Test;

/**
 * The mains that work on local data: DaTargetProducts (the product CSV),
 * AruWebData (its ARU samples), Rda2Cred -V and Rda2Jsch's /META request.
 */
public class LocalDataMainsTest {

    @Test
    public void productsAruSamplesAndRdaHelpers() throws Exception {
        DaHome home = new DaHome();
        String out = home.run(null, "oracle.sysman.da.model.DaTargetProducts");
        assertTrue(out, out.contains("Populated List size with DaTargetProducts: 3"));
        assertTrue(out, out.contains("DaTargetProducts: 3 | oracle_database | Oracle Database | Oracle Database Server"));
        assertTrue(out, out.contains("DaTargetProducts: 5 | oracle_emd | Enterprise Manager | Enterprise Manager, Agent"));

        out = home.run(null, "oracle.sysman.da.apps.aru.AruWebData");
        assertTrue(out, out.contains("5346874 \n5325561 \n"));
        assertTrue(out, out.contains("bug=6880880\n") && out.contains("size=32542337"));
        assertTrue(out, out.contains("... bug: 13420532 baseon: A"));

        assertEquals("2.12.44", home.run(null, "oracle.sysman.da.rda.Rda2Cred", "-V").trim().replaceAll("(?s).*\n", ""));
        File wrk = new File(Files.createTempDirectory("rda").toFile(), "meta.tmp");
        DaHome.Run run = home.start(null, "oracle.sysman.da.rda.Rda2Jsch");
        run.send("WRK='" + wrk + "'");
        run.send("/META");
        run.send("/QUIT");
        run.end();
        assertEquals("-api='1.42'\n", new String(Files.readAllBytes(new File(wrk.getParent(), "meta.txt").toPath())));
    }
}
