package hr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToMany;

/** A project and its members: table PROJECT, joined to EMPLOYEE by EMPLOYEE_PROJECT. */
@Entity
public class Project implements Serializable {
    @Id
    private long id;

    private String name;

    @ManyToMany(mappedBy = "projects")
    private List<Employee> members = new ArrayList<Employee>();

    @Override
    public String toString() {
        return "Project[" + id + " " + name + "]";
    }
}
