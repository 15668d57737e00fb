package oracle.sysman.da.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;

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
    public void errorListFormatsOneCodeAndMessagePerLine() {
        ErrorObj errorObj = new ErrorObj();
        ArrayList list = errorObj.addErrorEvent(new ArrayList(), "DA_FILE-00001", new Object[] { "/no/such/file" });
        list = errorObj.addErrorEvent(list, "DA_SQL-00009", new Object[] { "check the listener" }, "DA_SQL-00004", new Object[] { "sid" },
            null, null, null);
        assertEquals("DA_FILE-00001: The file cannot be read: /no/such/file\n"
            + "DA_SQL-00009: The database connection failed. check the listener\n", ErrorObj.formatErrorList(list).toString());
        assertEquals("SQL jdbc requires a sid: sid", errorObj.getErrorCause());
    }

    @Test
    public void fileCollectorRequestWithoutItsArgumentAnswersWithItsMessage() throws Exception {
        String out = new DaHome().run(null, "oracle.sysman.da.cli.FileCli", "-get_files_by_date");
        assertTrue(out, out.contains("DA_FILE-00012: The directory parameter (path=) is not provided."));
    }
}
