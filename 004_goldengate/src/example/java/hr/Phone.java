package hr;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/** A phone of an {@link Employee}: a row of EMPLOYEE_PHONE. */
@Embeddable
public class Phone implements Serializable {
    @Column(name = "PHONE_TYPE")
    private String type;

    @Column(name = "PHONE_NUMBER")
    private String number;

    @Override
    public String toString() {
        return type + ":" + number;
    }
}
