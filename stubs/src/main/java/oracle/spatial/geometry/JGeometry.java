// Stand-in for Oracle Spatial's oracle.spatial.geometry.JGeometry (not served by any registry):
// written from our callers only.
package oracle.spatial.geometry;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Objects;

import oracle.sql.STRUCT;

/**
 * A geometry as Oracle's SDO_GEOMETRY type holds it: the geometry type
 * (GTYPE, e.g. 2001 a 2-D point, 3003 a 3-D polygon), the spatial reference
 * id (SRID, 0 for none), an optional point and the element info and
 * ordinate arrays.
 */
public class JGeometry implements Serializable {
    private final int gtype;
    private final int srid;
    private final double[] point;
    private final int[] elemInfo;
    private final double[] ordinates;

    /** A geometry given by its element info and ordinates. */
    public JGeometry(int gtype, int srid, int[] elemInfo, double[] ordinates) {
        this(gtype, srid, null, elemInfo, ordinates);
    }

    /** A 2-D point. */
    public JGeometry(double x, double y, int srid) {
        this(2001, srid, new double[] {x, y}, null, null);
    }

    /** A geometry with a point (z is NaN for a 2-D point) and optional element info and ordinates. */
    public JGeometry(int gtype, int srid, double x, double y, double z, int[] elemInfo, double[] ordinates) {
        this(gtype, srid, Double.isNaN(z) ? new double[] {x, y} : new double[] {x, y, z}, elemInfo, ordinates);
    }

    private JGeometry(int gtype, int srid, double[] point, int[] elemInfo, double[] ordinates) {
        this.gtype = gtype;
        this.srid = srid;
        this.point = point;
        this.elemInfo = elemInfo;
        this.ordinates = ordinates;
    }

    /**
     * Builds the SDO_GEOMETRY value of a geometry:
     * {SDO_GTYPE, SDO_SRID, SDO_POINT {X, Y, Z}, SDO_ELEM_INFO, SDO_ORDINATES}.
     */
    public static STRUCT store(JGeometry geometry, Connection connection) throws SQLException {
        STRUCT point = null;
        if (geometry.point != null) {
            point = new STRUCT("MDSYS.SDO_POINT_TYPE", new Object[] {
                geometry.point[0], geometry.point[1], geometry.point.length > 2 ? geometry.point[2] : null});
        }
        return new STRUCT("MDSYS.SDO_GEOMETRY", new Object[] {
            geometry.gtype, geometry.srid == 0 ? null : geometry.srid, point,
            geometry.elemInfo == null ? null : geometry.elemInfo.clone(),
            geometry.ordinates == null ? null : geometry.ordinates.clone()});
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof JGeometry)) {
            return false;
        }
        JGeometry that = (JGeometry) o;
        return gtype == that.gtype && srid == that.srid && Arrays.equals(point, that.point)
            && Arrays.equals(elemInfo, that.elemInfo) && Arrays.equals(ordinates, that.ordinates);
    }

    @Override
    public int hashCode() {
        return Objects.hash(gtype, srid, Arrays.hashCode(point), Arrays.hashCode(elemInfo), Arrays.hashCode(ordinates));
    }

    @Override
    public String toString() {
        return "JGeometry[gtype=" + gtype + ", srid=" + srid
            + (point == null ? "" : ", point=" + Arrays.toString(point))
            + (elemInfo == null ? "" : ", elemInfo=" + Arrays.toString(elemInfo))
            + (ordinates == null ? "" : ", ordinates=" + Arrays.toString(ordinates)) + "]";
    }
}
