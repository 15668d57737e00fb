package hr;

import java.io.Serializable;

import javax.persistence.Embeddable;

/** The embedded address of an {@link Employee}: columns STREET and CITY. */
@Embeddable
public class Address implements Serializable {
    private String street;

    private String city;

    @Override
    public String toString() {
        return street + ", " + city;
    }
}
