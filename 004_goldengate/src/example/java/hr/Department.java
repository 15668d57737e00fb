package hr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;

/** A department and its employees: table DEPARTMENT, referenced by EMPLOYEE.DEPT_ID. */
@Entity
public class Department implements Serializable {
    @Id
    private long id;

    private String name;

    @OneToMany(mappedBy = "department")
    private List<Employee> employees = new ArrayList<Employee>();

    @Override
    public String toString() {
        return "Department[" + id + " " + name + "]";
    }
}
