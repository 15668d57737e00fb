package oracle.sysman.da.apps;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * DiagassistApps - a DA collector (command_type): ExecutionEngine loads the
 * class named by the property collector.<type> and runs the request through it.
 */
public interface DiagassistApps {

    /** takes the request (command arguments and settings); false if they are not usable */
    public boolean setRequestDetails(HashMap requestDetails);

    /** checks that the tool the collector drives is there */
    public boolean validateRequirements();

    /** runs the request given by setRequestDetails */
    public StringBuffer executeRequest();

    /** runs a command line of the collector's own (its cli) */
    public String runApplication(String args);

    public String getHelp();

    public String getExtendedHelp(String topic);

    public String getDocumentation(String topic);

    public String getSummary(String summaryType);

    public String getVersion();

    /** the ErrorObj list of the last request */
    public ArrayList getErrorDetailsList();
}
