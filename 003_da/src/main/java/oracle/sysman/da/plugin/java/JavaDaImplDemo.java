package oracle.sysman.da.plugin.java;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import oracle.sysman.da.model.ErrorObj;
import oracle.sysman.da.utils.StringUtils;

/**
 * <p>Title: The Implementation methods of JavaDaMain</p>
 * <p>Description: Demo example of a Java Diagnostic Plugin
 * 			using implementation detail in an external java class   
 * </p>
 *
 */

public class JavaDaImplDemo implements JavaDaInterface {
	
	private ArrayList errorDetails;
	private HashMap requestDetails; 

	public void setErrorDetailsList(ArrayList errorDetails) {
		this.errorDetails = errorDetails;
	}
	
	/**
	 * The list is created lazily, so callers always get a non-null list.
	 */
	@Override
	public ArrayList getErrorDetailsList() 
	{
		if(errorDetails == null)
		{
			errorDetails = new ArrayList();
		}
		
		return errorDetails;
	}
	
	
	/**
	 *  An example diagnostic function for the DiagAssistant
	 *  This example uses the java.util.Properties.
	 *  
	 * @param matchProperty
	 * @return
	 */
	public String javaProperties(String matchProperty)
	{
		StringBuffer sb = new StringBuffer("");
		Properties javaProps = System.getProperties();		
		Enumeration keys = javaProps.propertyNames();
		boolean foundAMatch = false;
		int cnt = 0;
		while(keys.hasMoreElements())
		{
			cnt++;

			String key = (String)keys.nextElement();
			// The argument is a regular expression that has to match the whole key. An empty
			// string lists every property.
			if(key.matches(matchProperty) || 
					(matchProperty != null && matchProperty.length() == 0))
			{
				foundAMatch = true;
				String value = (String)javaProps.get(key);
				// do something as simple as print out the value.
				sb.append(key + "=" + value + "\n");
			}
		}
			
		return sb.toString();
	}
	
	@Override
	public StringBuffer executeRequest()
	{		
		String results = "";
		String matchProperty = "";
		StringBuffer sb = new StringBuffer("");
		
		// With no stored details, every property is listed.
		if(this.requestDetails != null)
		{
			
			// The stored map is checked again because setupHashMapfromArgs stores it without
			// validation. An invalid map gives an empty buffer.
			boolean validRequest = this.setRequestDetails(this.requestDetails);
			
			if(validRequest)
			{
				matchProperty = (String) this.requestDetails.get("match_property");
				
			} else
			{
				return sb;
			}

		} // end test if HashMap exists

		// Execute implementation
		results = "";
		
		// A map without "match_property" gives null here, which lists everything.
		if (matchProperty != null)
        {
            results = this.javaProperties(matchProperty);            
        }
        else
        {
            // return all the properties
            results = this.javaProperties("");
        }
		
		// Just print out the properties to the output screen.
		sb.append(results);
		
		return sb;
	}
	
	
	public String makeString(String[] args)
    {
    	String results = "";
    	int cnt = 0;
    	// Joins with single spaces, for example {"a","b"} becomes "a b". An empty array gives "".
    	for(String para: args)
    	{
    		cnt++;
    		if(cnt == 1)
    		{
    			results = para;
    		}else
    		{
    			results = results + " " + para;
    		}
    	}
    	
    	return results;
    }
	
	
	
	@Override
	public boolean setRequestDetails(HashMap requestDetails)
	{
		if(requestDetails == null)
			return false;
		
		// The "action" key must be present. If "match_property" is present, its value must be
		// non-null.
		if(!requestDetails.containsKey("action"))
			return false;
		
		if(requestDetails.containsKey("match_property"))
		{
			if( requestDetails.get("match_property") == null)
				return false;
		}

		// The map is stored only when it passes both checks.
		this.requestDetails = requestDetails;
		return true;		
	}
	
	
	 /**
	  * Convert args into a HashMap of request details.
	  * 
	  * @param args
	  */
	public void setupHashMapfromArgs(String args)
	{
		StringBuffer sb = new StringBuffer("");
		
		System.out.println("setupHashMapfromArgs=" + args);
		String cxt = "";
		String tmp = StringUtils.getCommandLine(args);
		String script = "";
		script = StringUtils.getCommandScript(args);
		// An empty command line replaces any earlier error list with DA_ARU-00004, but the map is
		// still built from it below.
		if(StringUtils.isEmpty(tmp))
		{
			ArrayList errors = new ArrayList();
			ErrorObj err = null;
			
			err = new ErrorObj();
			err.setId(1);
			err.setErrorCode("DA_ARU-00004");
			err.setErrorMessage("Error with input args passed in to build hashtable");
			errors.add(err);
			
			this.setErrorDetailsList(errors);
		}
		
		// Return a hash map of the command line arguments
		this.requestDetails = StringUtils.makeArgsHashmap(tmp);
		System.out.println("MatchProperty:  " + this.requestDetails.get("match_property"));
		
	}
	
	    
} //end of class
