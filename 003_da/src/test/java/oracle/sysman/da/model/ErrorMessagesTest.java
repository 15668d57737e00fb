package oracle.sysman.da.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import oracle.sysman.da.DaHome;
import oracle.sysman.da.common.Constants;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The error messages: codes of the ErrorMsg bundle with their {i} arguments.
 */
public class ErrorMessagesTest {

    @BeforeClass
    public static void output() throws Exception {
        Constants.resetDA_OUTPUT(Files.createTempDirectory("daout").toString());
    }

    @Test
    public void translatedErrorFillsArgumentsAndUnknownCodeGivesDA00000() {
        PropertiesManager pm = PropertiesManager.getInstance();
        assertEquals("Command os_date was not found in menu file demo.xml.",
            pm.getTranslatedError("DA_CLI-00001", "os_date", "demo.xml"));
        assertEquals("Unknown error message code: DA_XYZ-99999", pm.getTranslatedError("DA_XYZ-99999", "ignored"));
        assertEquals("Unknown error message code: DA_XYZ-99999", pm.getTranslatedError("DA_XYZ-99999"));
    }

    @Test
    public void fileCollectorRequestWithoutItsArgumentAnswersWithItsMessage() throws Exception {
        String out = new DaHome().run(null, "oracle.sysman.da.cli.FileCli", "-get_files_by_date");
        assertTrue(out, out.contains("DA_FILE-00012: The directory parameter (path=) is not provided."));
    }
}
