/*
 * Converts SDO geometry column values into JGeometry objects and back. Reading accepts two shapes:
 * an Object[] of five attribute values, used only with a database session, or an XML string whose
 * col root holds attr elements in a fixed order (gtype, srid, point, elem info, ordinates) that a
 * pull reader walks tag by tag through the nextTagParse helpers. Both paths collect nullable boxed
 * parts and a private Point, then newJGeometry chooses a JGeometry constructor from them. Writing
 * stores a JGeometry through the session's JDBC connection. The number parsers and the XML factory
 * are static and shared by all instances.
 */
package oracle.toplink.goldengate.spatial;

import com.tangosol.util.Base;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

import org.eclipse.persistence.exceptions.ConversionException;
import org.eclipse.persistence.internal.sessions.AbstractSession;
import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.converters.Converter;
import org.eclipse.persistence.sessions.Session;

/**
 * A converter which handles {@link JGeometry} instances being persisted using
 * OGG.
 *
 * Data values are accepted either as an {@code Object[]} of SDO_GEOMETRY
 * attributes or as the XML String form of the column, and are converted to
 * JGeometry instances.
 */
public class GoldenGateJGeometryConverter implements Converter {

    // ---- constants ------------------------------------------------------

    private static final String ATTRIBUTE_NAME_NAME = "name";

    /**
     * Name of the optional second attribute that marks an attr as null; the point parser compares
     * with this constant while the number parsers compare with the same literal.
     */
    private static final String ATTRIBUTE_NAME_NULL = "null";

    /**
     * Marker value compared case-sensitively, so null="Y" is not treated as null and the element
     * text is parsed instead.
     */
    private static final String ATTRIBUTE_VALUE_LOWERCASE_Y = "y";

    private static final String ATTRIBUTE_VALUE_SDO_ELEM_INFO = "SDO_ELEM_INFO";

    /**
     * Expected value of the name attribute on the second attr under col, which carries the SRID.
     */
    private static final String ATTRIBUTE_VALUE_SDO_GRID = "SDO_SRID";

    private static final String ATTRIBUTE_VALUE_SDO_GTYPE = "SDO_GTYPE";

    private static final String ATTRIBUTE_VALUE_SDO_ORDINATES = "SDO_ORDINATES";

    private static final String ATTRIBUTE_VALUE_SDO_POINT = "SDO_POINT";

    /**
     * Names of the three attr children inside the point attr, which must appear in X, Y, Z order.
     */
    private static final String ATTRIBUTE_VALUE_UPPERCASE_X = "X";

    private static final String ATTRIBUTE_VALUE_UPPERCASE_Y = "Y";

    private static final String ATTRIBUTE_VALUE_UPPERCASE_Z = "Z";

    /**
     * Element names of the XML form: each geometry part is an attr inside col, and list parts hold
     * one item per number.
     */
    private static final String ELEMENT_NAME_ATTR = "attr";

    private static final String ELEMENT_NAME_COL = "col";

    private static final String ELEMENT_NAME_ITEM = "item";

    // ---- data members ---------------------------------------------------
    
    /**
     * The parsing methods of Integer and other Number types that need parsing.
     */
    private static Map<Class, Method> valueOfMethods;

    /**
     * Configured once in the static block below and used to create a new reader for every string
     * conversion.
     */
    private static XMLInputFactory xmlInputFactory;

    // static initialization of parsing methods
    static {
        try {
            // Only Double and Integer are registered; asking for any other class makes get return
            // null, and the resulting NullPointerException on invoke is caught by the parsers and
            // rethrown as XMLStreamException.
            valueOfMethods = new HashMap<Class, Method>();
            valueOfMethods.put(Double.class, Double.class.getMethod("valueOf", String.class));
            valueOfMethods.put(Integer.class, Integer.class.getMethod("valueOf", String.class));
         } catch (NoSuchMethodException ex) {
            // A lookup failure is only logged, leaving the map partly filled; parsing then fails
            // later, value by value.
            Base.log(ex);
        }
    }

    static {
        // Coalescing makes getElementText return one string even when the text arrives in pieces,
        // and with namespaces off the local names compare against plain strings such as attr and
        // col; external entities and validation are turned off.
        xmlInputFactory = XMLInputFactory.newInstance();
        xmlInputFactory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        xmlInputFactory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.FALSE);
        xmlInputFactory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.TRUE);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        xmlInputFactory.setProperty(XMLInputFactory.IS_VALIDATING, Boolean.FALSE);
    }
    
    // ---- instance data members ------------------------------------------

    /**
     * The mapping using this converter.
     */
    private DatabaseMapping databaseMapping;

    /**
     * The owning session.
     */
    private Session session;

    // ---- Converter interface implementation -----------------------------

    @Override
    public void initialize(DatabaseMapping databaseMapping, Session session) {
        this.databaseMapping = databaseMapping;
        this.session = session;
    }

    @Override
    public boolean isMutable() {
        // Reporting the value as immutable tells the mapping that converted geometries are not
        // changed in place, so it need not copy them.
        return false;
    }

    /**
     * Convert the field value to it's associated JGeometry instance.
     *
     * @param dataValue <code>Object[]</code> containing the following elements:
     * 
     * <ol>
     * <li> <code>java.lang.Number</code> SDO_GTYPE </li>
     * <li> <code>java.lang.Number</code> SDO_SRID </li>
     * <li> <code>Object[]</code> SDO_POINT containing the following elements: (optional - populated as required)
     * <ol>
     * <li> <code>java.lang.Number</code> SDO_POINT.X </li>
     * <li> <code>java.lang.Number</code> SDO_POINT.Y </li>
     * <li> <code>java.lang.Number</code> SDO_POINT.Z </li>
     * </ol>
     * </li>
     * <li> <code>Object[]</code> SDO_ELEM_INFO containing <code>java.lang.Number</code> elements: (optional - populated as required)</li>
     * <li> <code>Object[]</code> SDO_ORDINATES containing <code>java.lang.Number</code> elements: (optional - populated as required)</li>
     * </ol>
     *
     * @param session <code>Session</code> Session which owns the returned
     *                                     JGeometry.
     * @return <code>JGeometry</code> JGeometry instance for the returned STRUCT.
     */
    @Override
    public Object convertDataValueToObjectValue(Object dataValue, Session session) {
        // An Object[] is taken apart only with a non-null database session; with any other session
        // it falls through past the String and null checks to the final exception.
        if ((session != null) && session.isDatabaseSession() &&
            (dataValue instanceof Object[])) {

            // At least five entries are expected, or indexing throws; any entry that is not a
            // Number becomes null.
            Object[] array = (Object[]) dataValue;

            Integer gtype = (array[0] instanceof Number) ?
                            ((Number) array[0]).intValue() : null;

            Integer srid = (array[1] instanceof Number) ?
                           ((Number) array[1]).intValue() : null;

            Point point = null;

            // A non-null point entry must itself be an Object[] of at least three entries, or the
            // cast or indexing fails.
            if (array[2] != null) {
                Object[] points = (Object[]) array[2];

                Double x = (points[0] instanceof Number) ?
                           ((Number) points[0]).doubleValue() : null;

                Double y = (points[1] instanceof Number) ?
                           ((Number) points[1]).doubleValue() : null;

                Double z = (points[2] instanceof Number) ?
                           ((Number) points[2]).doubleValue() : null;

                point = new Point(x, y, z);
            }

            List<Integer> elemInfo = null;

            if (array[3] != null) {
                // Non-number items are kept as nulls here, and unboxing such a null in
                // newJGeometry throws NullPointerException.
                elemInfo = new ArrayList<>();

                Object[] elemInfoArray = (Object[]) array[3];

                for (int i = 0; i < elemInfoArray.length; i++) {
                    elemInfo.add((elemInfoArray[i] instanceof Number) ?
                                 ((Number) elemInfoArray[i]).intValue() : null );
                }
            }

            List<Double> ordinates = null;

            if (array[4] != null) {
                ordinates = new ArrayList<>();

                Object[] ordinatesArray = (Object[]) array[4];

                for (int i = 0; i < ordinatesArray.length; i++) {
                    ordinates.add((ordinatesArray[i] instanceof Number) ?
                                  ((Number) ordinatesArray[i]).doubleValue() : null);
                }
            }

            return newJGeometry(gtype, srid, point, elemInfo,  ordinates);

        } else if ((dataValue != null) && (dataValue instanceof String)) {

            String stringDataValue = (String) dataValue;

            try {
                XMLStreamReader xmlStreamReader = newXmlStreamReader(stringDataValue);

                // The root must be col; nextTag skips whitespace and comments and fails on any
                // other non-whitespace text.
                xmlStreamReader.require(XMLStreamReader.START_DOCUMENT, null, null);

                xmlStreamReader.nextTag();

                xmlStreamReader.require(XMLStreamReader.START_ELEMENT, null, ELEMENT_NAME_COL);

                // Each helper advances the reader to the next attr, so the parts must appear in
                // exactly this order; an attr out of place fails the name check with an
                // XMLStreamException naming the expected part.
                Integer gtype = nextTagParseNumberAttrElement(
                            xmlStreamReader, ATTRIBUTE_VALUE_SDO_GTYPE,
                            Integer.class);

                Integer srid = nextTagParseNumberAttrElement(
                            xmlStreamReader, ATTRIBUTE_VALUE_SDO_GRID,
                            Integer.class);

                Point point = nextTagParsePointAttrElement(
                            xmlStreamReader, ATTRIBUTE_VALUE_SDO_POINT);

                List<Integer> elemInfo = nextTagParseNumberListAttrElement(
                            xmlStreamReader, ATTRIBUTE_VALUE_SDO_ELEM_INFO,
                            Integer.class);

                List<Double> ordinates = nextTagParseNumberListAttrElement(
                            xmlStreamReader, ATTRIBUTE_VALUE_SDO_ORDINATES,
                            Double.class);

                // After the ordinates attr the next tag must close col; any extra attr makes
                // require throw.
                xmlStreamReader.nextTag();

                xmlStreamReader.require(XMLStreamReader.END_ELEMENT, null, ELEMENT_NAME_COL);

                 return newJGeometry(gtype, srid, point, elemInfo,  ordinates);

            } catch (XMLStreamException ex) {
                // The whole XML is placed in the message so that the failing value can be seen in
                // the log.
                String message = "Exception caught parsing the following XML:\n" + stringDataValue;
                throw new IllegalArgumentException(message, ex);
            }
        } else if (dataValue == null) {
            return null;
        } else {
            // Also reached for an Object[] given without a database session, even though the
            // message asks for a String.
            throw new IllegalArgumentException("non-null String expected");
        }
    }

    /**
     * Convert the <code>JGeometry</code> instance to a SQLData instance such as <code>STRUCT</code>.
     *
     * @param   objectValue the JGeometry instance.
     * @param   session the owning <code>Session</code>.
     * @return  <code>STRUCT</code> for the JGeometry.
     */
    @Override
    public Object convertObjectValueToDataValue(Object objectValue, Session session) {
        if (objectValue instanceof JGeometry) {
            try {
                // The session is cast to AbstractSession to reach its accessor's JDBC connection;
                // a SQLException is reported as a conversion failure to STRUCT.
                return JGeometry.store((JGeometry) objectValue, ((AbstractSession)session).getAccessor().getConnection());
            } catch (SQLException sqlException) {
                throw ConversionException.couldNotBeConverted(objectValue, STRUCT.class);
            }
        } else if (objectValue == null) {
            return null;
        } else {
            throw new UnsupportedOperationException();
        }
    }

    // ---- helper methods -------------------------------------------------

    private JGeometry newJGeometry(Integer gtype, Integer srid, Point point,
                                   List<Integer> elemInfo,
                                   List<Double> ordinates) {

        // Each list is unboxed into a primitive array; a null list stays a null array, while an
        // empty list gives an empty one.
        int[] elemInfoArray = null;

        if (elemInfo != null) {
            elemInfoArray = new int[elemInfo.size()];

            for (int i = 0; i < elemInfo.size(); i++) {
                elemInfoArray[i] = elemInfo.get(i);
            }
        }

        double[] ordinatesArray = null;

        if (ordinates != null) {
            ordinatesArray = new double[ordinates.size()];

            for (int i = 0; i < ordinates.size(); i++) {
                ordinatesArray[i] = ordinates.get(i);
            }
        }

        // Constructor choice: without a point, gtype, SRID and arrays are used; a point with null
        // z takes the two-dimensional point constructor, which ignores gtype, elem info and
        // ordinates; a point with z uses all parts. A null SRID becomes 0, whereas a null gtype in
        // the first or third branch throws NullPointerException. Example: x=1.5, y=2.0, z=null,
        // srid=null gives new JGeometry(1.5, 2.0, 0).
        if (point == null) {
            return new JGeometry(gtype.intValue(), (srid == null ? 0 : srid),
                                 elemInfoArray,  ordinatesArray);
        } else if (point.z == null) {
            return new JGeometry(point.x.doubleValue(), point.y.doubleValue(),
                                 (srid == null ? 0 : srid));
        } else {
            return new JGeometry(gtype.intValue(), (srid == null ? 0 : srid),
                                 point.x.doubleValue(), point.y.doubleValue(),
                                 point.z.doubleValue(), elemInfoArray,
                                 ordinatesArray);
        }
    }

    private XMLStreamReader newXmlStreamReader(String xmlString)
            throws XMLStreamException {
        return xmlInputFactory.createXMLStreamReader(new StringReader(xmlString));
    }

    /**
     * Advances to the next attr and checks that its first attribute is name with the expected
     * value. Example: an attr with name SDO_GTYPE and text 3 yields Integer 3, while the same attr
     * carrying null="y" yields null. The cast to N is unchecked, so numberClass must match the
     * type the caller assigns to.
     */
    private <N extends Number> N nextTagParseNumberAttrElement(
            XMLStreamReader xmlStreamReader, String expectedName,
            Class numberClass) throws XMLStreamException {

        xmlStreamReader.nextTag();

        xmlStreamReader.require(XMLStreamReader.START_ELEMENT, null,
                                ELEMENT_NAME_ATTR);

        if (!ATTRIBUTE_NAME_NAME.equals(xmlStreamReader.getAttributeLocalName(0)) ||
            !expectedName.equals(xmlStreamReader.getAttributeValue(0))) {

            throw new XMLStreamException("Expected first attribute named name with value " + expectedName);
        }

        N number = null;

        boolean nullValue = (xmlStreamReader.isAttributeSpecified(1) &&
                             "null".equals(xmlStreamReader.getAttributeLocalName(1)) &&
                             ATTRIBUTE_VALUE_LOWERCASE_Y.equals(xmlStreamReader.getAttributeValue(1)));

        if (!nullValue) {
            // getElementText consumes the text and leaves the reader on this attr's END_ELEMENT,
            // which is why no further nextTag follows in this branch.
            String numberString = xmlStreamReader.getElementText();

            try {
                number = (N) valueOfMethods.get(numberClass).invoke(null, numberString);
            } catch (Exception ex) {
                throw new XMLStreamException("Could not parse " +
                                             numberClass.getSimpleName() +
                                             " from " + numberString, ex);
            }

            // assume the END_ELEMENT event
        } else {
            // A null-marked attr must be empty: nextTag moves straight to its end tag, and any
            // text there makes nextTag throw.
            xmlStreamReader.nextTag();
        }
        return number;
    }

    /**
     * Reads one attr whose children are item elements, returning null for a null-marked attr and
     * an empty list for an attr with no items, so callers can tell an absent list from an empty
     * one. Example: items 1.0 and 2.5 under SDO_ORDINATES give [1.0, 2.5].
     */
    private <N extends Number> List<N> nextTagParseNumberListAttrElement(
            XMLStreamReader xmlStreamReader, String expectedName,
            Class numberClass) throws XMLStreamException {

        xmlStreamReader.nextTag();

        xmlStreamReader.require(XMLStreamReader.START_ELEMENT, null,
                                ELEMENT_NAME_ATTR);

        if (!ATTRIBUTE_NAME_NAME.equals(xmlStreamReader.getAttributeLocalName(0)) ||
            !expectedName.equals(xmlStreamReader.getAttributeValue(0))) {

            throw new XMLStreamException("Expected first attribute named name with value " + expectedName);
        }

        ArrayList<N> numberList = null;

        boolean nullList = (xmlStreamReader.isAttributeSpecified(1) &&
                             "null".equals(xmlStreamReader.getAttributeLocalName(1)) &&
                             ATTRIBUTE_VALUE_LOWERCASE_Y.equals(xmlStreamReader.getAttributeValue(1)));

        if (nullList) {
            xmlStreamReader.nextTag();

            xmlStreamReader.require(XMLStreamReader.END_ELEMENT, null,
                                    ELEMENT_NAME_ATTR);
        } else {
            numberList = new ArrayList<N>();

            xmlStreamReader.nextTag();

            // The loop stops at the first tag that is not an item start; require then demands this
            // attr's end tag, so any other child element fails.
            while (xmlStreamReader.isStartElement() &&
                   ELEMENT_NAME_ITEM.equals(xmlStreamReader.getLocalName())) {

                numberList.add(parseNumberItemElement(xmlStreamReader, numberClass));

                // parseNumberItemElement leaves the reader on the item's end tag, so this moves to
                // the next item or to the attr's end tag.
                xmlStreamReader.nextTag();
            }

            xmlStreamReader.require(XMLStreamReader.END_ELEMENT, null,
                                    ELEMENT_NAME_ATTR);
        }
        return numberList;
    }
    
    /**
     * Reads the point attr, which holds nested X, Y and Z attrs; each may be null-marked on its
     * own, so a null z produces a Point that newJGeometry treats as two-dimensional.
     */
    private Point nextTagParsePointAttrElement(
            XMLStreamReader xmlStreamReader, String expectedName)
            throws XMLStreamException {

        xmlStreamReader.nextTag();

        xmlStreamReader.require(XMLStreamReader.START_ELEMENT, null,
                                ELEMENT_NAME_ATTR);

        if (!ATTRIBUTE_NAME_NAME.equals(xmlStreamReader.getAttributeLocalName(0)) ||
            !expectedName.equals(xmlStreamReader.getAttributeValue(0))) {

            throw new XMLStreamException("Expected first attribute named name with value " + expectedName);
        }

        Point point = null;

        boolean nullPoint = (xmlStreamReader.isAttributeSpecified(1) &&
                             ATTRIBUTE_NAME_NULL.equals(xmlStreamReader.getAttributeLocalName(1)) &&
                             ATTRIBUTE_VALUE_LOWERCASE_Y.equals(xmlStreamReader.getAttributeValue(1)));

        if (!nullPoint) {

            Double x = nextTagParseNumberAttrElement(xmlStreamReader,
                                                     ATTRIBUTE_VALUE_UPPERCASE_X,
                                                     Double.class);

            Double y = nextTagParseNumberAttrElement(xmlStreamReader,
                                                     ATTRIBUTE_VALUE_UPPERCASE_Y,
                                                     Double.class);

            Double z = nextTagParseNumberAttrElement(xmlStreamReader,
                                                     ATTRIBUTE_VALUE_UPPERCASE_Z,
                                                     Double.class);

            point = new Point(x, y, z);
        }

        // Whether or not coordinates were read, the next tag must close the point attr, so a
        // null-marked point must have no children.
        xmlStreamReader.nextTag();

        xmlStreamReader.require(XMLStreamReader.END_ELEMENT, null,
                                ELEMENT_NAME_ATTR);
        return point;
    }

    /**
     * Parses one item; the reader must be on its start tag and is left on its end tag.
     */
    private <N extends Number> N parseNumberItemElement(
            XMLStreamReader xmlStreamReader, Class numberClass)
            throws XMLStreamException {

        xmlStreamReader.require(XMLStreamReader.START_ELEMENT, null,
                                ELEMENT_NAME_ITEM);

        String numberString = xmlStreamReader.getElementText();

        N number;

        try {
            // Parsing goes through the registered valueOf method, so text such as 2.0 for an
            // Integer fails inside invoke and is rethrown as XMLStreamException naming the class
            // and the text.
            number = (N) valueOfMethods.get(numberClass).invoke(null, numberString);
        } catch (Exception ex) {
            throw new XMLStreamException("Could not parse " +
                                         numberClass.getSimpleName() +
                                         " from " + numberString, ex);
        }

        // getElementText has already moved onto the end tag, so this only confirms it closes an
        // item.
        xmlStreamReader.require(XMLStreamReader.END_ELEMENT, null,
                                ELEMENT_NAME_ITEM);

        return number;
    }

    // ---- inner class Point ----------------------------------------------

    private class Point {

        /**
         * Coordinates are boxed so that each one can be absent; newJGeometry unboxes x and y, and
         * z only when it is present.
         */
        private Double x;
        
        private Double y;
        
        private Double z;
        
        private Point(Double x, Double y, Double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
