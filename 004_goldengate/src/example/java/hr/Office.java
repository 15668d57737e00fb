package hr;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

import oracle.spatial.geometry.JGeometry;
import oracle.toplink.goldengate.spatial.GoldenGateJGeometryConverter;

import org.eclipse.persistence.annotations.Convert;
import org.eclipse.persistence.annotations.Converter;

/**
 * An office and where it is: table OFFICE, whose LOCATION is an SDO_GEOMETRY
 * that GoldenGate hands on in its XML form.
 */
@Entity
@Converter(name = "geometry", converterClass = GoldenGateJGeometryConverter.class)
public class Office implements Serializable {
    @Id
    private long id;

    private String name;

    @Convert("geometry")
    @Column(columnDefinition = "VARCHAR(4000)")
    private JGeometry location;

    public JGeometry getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return "Office[" + id + " " + name + ", " + location + "]";
    }
}
