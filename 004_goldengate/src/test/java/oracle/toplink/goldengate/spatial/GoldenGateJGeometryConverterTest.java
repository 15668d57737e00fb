package oracle.toplink.goldengate.spatial;

import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;

import hr.Office;

import oracle.goldengate.datasource.TxOpMode;
import oracle.spatial.geometry.JGeometry;
import oracle.toplink.goldengate.HotCacheTestSupport;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * SDO_GEOMETRY columns as GoldenGate hands them on, read into {@link JGeometry}.
 */
public class GoldenGateJGeometryConverterTest extends HotCacheTestSupport {

    static String attr(String name, String value) {
        return value == null ? "<attr name=\"" + name + "\" null=\"y\"/>" : "<attr name=\"" + name + "\">" + value + "</attr>";
    }

    static String items(String... values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            sb.append("<item>").append(value).append("</item>");
        }
        return sb.toString();
    }

    static String geometry(String gtype, String srid, String point, String elemInfo, String ordinates) {
        return "<col>" + attr("SDO_GTYPE", gtype) + attr("SDO_SRID", srid) + attr("SDO_POINT", point)
            + attr("SDO_ELEM_INFO", elemInfo) + attr("SDO_ORDINATES", ordinates) + "</col>";
    }

    @Test
    public void locationsInTheXmlFormReachTheCache() {
        start(TxOpMode.op, "Evict", "spatial");
        String point2d = geometry("2001", "8307", attr("X", "-122.4") + attr("Y", "37.8") + attr("Z", null), null, null);
        String point3d = geometry("3001", null, attr("X", "1.5") + attr("Y", "2.5") + attr("Z", "3.5"), null, null);
        String polygon = geometry("2003", null, null, items("1", "1003", "1"), items("0", "0", "4", "0", "4", "3", "0", "0"));
        commit(op("INSERT", "HR.OFFICE", "ID", null, 1, "NAME", null, "HQ", "LOCATION", null, point2d),
               op("INSERT", "HR.OFFICE", "ID", null, 2, "NAME", null, "Lab", "LOCATION", null, point3d),
               op("INSERT", "HR.OFFICE", "ID", null, 3, "NAME", null, "Yard", "LOCATION", null, polygon));

        NamedCache offices = CacheFactory.getCache("Office");
        assertEquals(new JGeometry(-122.4, 37.8, 8307), ((Office) offices.get(1L)).getLocation());
        assertEquals(new JGeometry(3001, 0, 1.5, 2.5, 3.5, null, null), ((Office) offices.get(2L)).getLocation());
        assertEquals(new JGeometry(2003, 0, new int[] {1, 1003, 1}, new double[] {0, 0, 4, 0, 4, 3, 0, 0}),
                     ((Office) offices.get(3L)).getLocation());
        offices.clear();
    }

    @Test
    public void anOfficeWithoutLocationReachesTheCache() {
        start(TxOpMode.op, "Evict", "spatialNull");
        commit(op("INSERT", "HR.OFFICE", "ID", null, 4, "NAME", null, "Remote", "LOCATION", null, null));

        NamedCache offices = CacheFactory.getCache("Office");
        assertNull(((Office) offices.get(4L)).getLocation());
        offices.clear();
    }

    @Test
    public void attributeArraysAreReadToo() {
        start(TxOpMode.op, "Evict", "spatialArray");
        GoldenGateJGeometryConverter converter = new GoldenGateJGeometryConverter();
        Object polygon = new Object[] {3003, 4326, null, new Object[] {1, 1003, 1},
            new Object[] {0, 0, 1, 4, 0, 1, 4, 3, 1, 0, 0, 1}};
        assertEquals(new JGeometry(3003, 4326, new int[] {1, 1003, 1}, new double[] {0, 0, 1, 4, 0, 1, 4, 3, 1, 0, 0, 1}),
                     converter.convertDataValueToObjectValue(polygon, loader.getProject().getSession()));
        Object point = new Object[] {2001, null, new Object[] {5, 6, null}, null, null};
        assertEquals(new JGeometry(5, 6, 0), converter.convertDataValueToObjectValue(point, loader.getProject().getSession()));
    }
}
