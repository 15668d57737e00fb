package oracle.sysman.da.plugin.java;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * JavaDaInterface - a Java plugin the Java collector loads by class name.
 */
public interface JavaDaInterface {

    public boolean setRequestDetails(HashMap requestDetails);

    public StringBuffer executeRequest();

    /** the ErrorObj list of the last request */
    public ArrayList getErrorDetailsList();
}
