package oracle.sysman.da.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import oracle.sysman.da.DaHome;

import org.junit.Test;

/**
 * The saved output of a command: XHTML made through menus/xhtml_out.xsl, the
 * rows a command_save_format asks for, and the XML of a typed host command
 * (shown through menus/output.xsl).
 */
public class OutputFormatsTest {

    private static String saved(DaHome home, String prefix, String suffix) throws Exception {
        File[] files = home.file("output/spool").listFiles((d, n) -> n.startsWith(prefix) && n.endsWith(suffix));
        assertEquals(1, files.length);
        return new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void savedFormats() throws Exception {
        DaHome home = new DaHome();
        home.run(null, "oracle.sysman.da.cli.DaSystemCli", "-run", "host.xml", "os_uname");
        String html = saved(home, "host_os_uname_", ".html");
        assertTrue(html, html.contains("<title>OS name and release</title>"));
        assertTrue(html, html.contains("<td>\nuname -a\n</td>"));
        assertTrue(html, html.contains("<pre>\n" + CollectorsTest.uname("-a")));
        assertTrue(home.file("output/spool/da.css").isFile());

        // command_save_format: fields=mode,links,owner,group,size output_format=xml skip_lines=0
        home.run(null, "oracle.sysman.da.cli.DaSystemCli", "-run", "host.xml", "os_menus_table");
        html = saved(home, "host_os_menus_table_", ".html");
        assertTrue(html, html.contains("&lt;ROWSET&gt;"));
        assertTrue(html, html.contains("&lt;owner&gt;" + System.getProperty("user.name") + "&lt;/owner&gt;"));
        assertTrue(html, !html.contains("total "));

        // host at the prompt saves XML, which output.xsl shows as HTML
        DaHome.Run da = home.start(CollectorsTest.NO_PAGING, "oracle.sysman.da.cli.DaCli");
        da.waitFor("DA> ");
        da.send("host echo xml-out");
        da.waitFor("DA> ");
        da.send("E");
        da.end();
        String xml = saved(home, "dacli_", ".xml");
        assertTrue(xml, xml.contains("<?xml-stylesheet type=\"text/xsl\" href=\"output.xsl\"?>"));
        StringWriter shown = new StringWriter();
        TransformerFactory.newInstance().newTransformer(new StreamSource(home.file("menus/output.xsl")))
            .transform(new StreamSource(new StringReader(xml)), new StreamResult(shown));
        assertTrue(shown.toString(), shown.toString().contains("<h2>echo xml-out</h2>"));
        assertTrue(shown.toString(), shown.toString().contains("<pre>xml-out"));
    }

    @Test
    public void savedRowsSkipOnlyTheLinesAsked() throws Exception {
        DaHome home = new DaHome();
        Files.write(home.file("menus/rows.xml").toPath(), ("<menus><menu><menu_name>main</menu_name><menu_title>Rows</menu_title>"
            + "<menu_text>(1) All (2) Some</menu_text><menu_map>1:command:rows_all</menu_map><menu_map>2:command:rows_some</menu_map></menu>"
            + "<commands><command><command_menu>rows_all</command_menu><command_title>All rows</command_title><command_type>OS</command_type>"
            + "<command_args>seq 4</command_args><command_save_format>fields=n output_format=csv</command_save_format></command>"
            + "<command><command_menu>rows_some</command_menu><command_title>Some rows</command_title><command_type>OS</command_type>"
            + "<command_args>seq 6</command_args><command_save_format>fields=n output_format=csv skip_lines=1,3</command_save_format></command>"
            + "</commands></menus>").getBytes());
        home.run(null, "oracle.sysman.da.cli.DaSystemCli", "-run", "rows.xml", "rows_all");
        String html = saved(home, "rows_rows_all_", ".html");
        assertTrue(html, html.contains("<pre>\nn\n1, \n2, \n3, \n4, \n"));
        home.run(null, "oracle.sysman.da.cli.DaSystemCli", "-run", "rows.xml", "rows_some");
        html = saved(home, "rows_rows_some_", ".html");
        assertTrue(html, html.contains("<pre>\nn\n1, \n3, \n5, \n6, \n\n</pre>"));
    }
}
