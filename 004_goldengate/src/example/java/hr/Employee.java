package hr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.ElementCollection;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Version;

/**
 * The entity of the persistence unit "hr" that HotCache keeps in the cache
 * "Employee": table EMPLOYEE, its phones in table EMPLOYEE_PHONE; its
 * department and projects are kept as keys with the TopLink Grid client.
 */
@Entity
public class Employee implements Serializable {
    @Id
    private long id;

    @Version
    private int version;

    private String name;

    @Embedded
    private Address address;

    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "EMPLOYEE_PHONE", joinColumns = @JoinColumn(name = "EMPLOYEE_ID"))
    private List<Phone> phones = new ArrayList<Phone>();

    @ManyToOne
    @JoinColumn(name = "DEPT_ID")
    private Department department;

    @ManyToMany
    @JoinTable(name = "EMPLOYEE_PROJECT", joinColumns = @JoinColumn(name = "EMPLOYEE_ID"),
               inverseJoinColumns = @JoinColumn(name = "PROJECT_ID"))
    private List<Project> projects = new ArrayList<Project>();

    public int getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Employee[" + id + " v" + version + " " + name + ", " + address + ", " + phones + "]";
    }
}
