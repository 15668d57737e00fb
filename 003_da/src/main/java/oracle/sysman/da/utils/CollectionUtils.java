package oracle.sysman.da.utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class for common utility functions used when working with Collections.
 */
public class CollectionUtils {

	public static boolean DEBUG = false;

	/**
	 * Get the Hashtable pairs as a single String of "KEY=VALUE" entries, each preceded by a space.
	 * Params: Hashtable mapData
	 */
	public static String getHashTable(Hashtable mapData) {
		// Every entry, the first included, is written as " KEY=VALUE", because c holds the map
		// size and is above zero whenever the loop runs.
		StringBuilder sb = new StringBuilder("");
		String key;
		int i = 0;
		int c = mapData.size();
		Enumeration keys = mapData.keys();
		while(keys.hasMoreElements()) {
			// Keys must be Strings; any other key type throws ClassCastException here.
			key = (String) keys.nextElement();
			if (c > 0) {
				sb.append(" " + key + "=" + mapData.get(key));
			} else {
				sb.append(key + "=" + mapData.get(key));
			}
			i++;
		}
		return sb.toString();
	}

    public static Map sortByValue(Map map) {
        List list = new LinkedList(map.entrySet());
        // Values must be mutually Comparable, and a null value throws NullPointerException. The
        // sort is stable, so equal values keep the input map's iteration order.
        Collections.sort(list, new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((Comparable) ((Map.Entry) (o1)).getValue())
                    .compareTo(((Map.Entry) (o2)).getValue());
            }
        });

        // A LinkedHashMap is used so the returned map iterates in sorted order.
        Map result = new LinkedHashMap();
        for (Iterator it = list.iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }
	
    public static Map sortByKey(Map map) {
        List list = new LinkedList(map.entrySet());
        // Keys must be mutually Comparable; mixed key types throw ClassCastException.
        Collections.sort(list, new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((Comparable) ((Map.Entry) (o1)).getKey())
                    .compareTo(((Map.Entry) (o2)).getKey());
            }
        });

        Map result = new LinkedHashMap();
        for (Iterator it = list.iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

	public static String replaceKeyValue(String origLine, Hashtable keyData){
		int i = 0;
		int c = keyData.size();
		String key;
		String newLine = origLine;
		boolean foundKey = false;

		Enumeration<String> keys = keyData.keys();

		String mySlash,escapedSlash;
		mySlash = "\\";
		escapedSlash = "@@@";
		
		// Placeholders take the form %%key%%, and every occurrence is replaced. Hashtable
		// enumeration order is unspecified, so a value that itself contains %%otherKey%% may or
		// may not be expanded by a later key.
		while( keys.hasMoreElements()){
			key = keys.nextElement();
			if (newLine.indexOf("%%" + key + "%%") > -1){
				// We found the keyname
				newLine = newLine.replaceAll("\\" + mySlash, escapedSlash);
				String oVal = (String) keyData.get(key);
				oVal = oVal.replaceAll("\\" + mySlash, escapedSlash);
				
				newLine = newLine.replace("%%" + key + "%%", oVal);
				foundKey = true;
			}
		}							
		// Restore the backslashes that were masked before the replacement
		if (foundKey){
			newLine = newLine.replaceAll(escapedSlash, "\\" + mySlash);
		}
		
		return(newLine);
	}
	
	public static byte[] copyOfRange(byte[] original, int from, int to) {
		int newLength = to - from;
		if (newLength < 0)
			throw new IllegalArgumentException(from + " > " + to);
		byte[] copy = new byte[newLength];
		// For example, length 5, from 3, to 8 gives an 8-3=5 byte copy in which 2 bytes are copied
		// and the rest stay zero. If from is past the end, the negative count makes arraycopy
		// throw.
		System.arraycopy(original, from, copy, 0,
				Math.min(original.length - from, newLength));
		return copy;
	}
	
	public static byte[] copyOf(byte[] original, int newLength) {
        // The copy is zero-padded when newLength exceeds the original and truncated when it is
        // shorter. A negative newLength throws NegativeArraySizeException.
        byte[] copy = new byte[newLength];
        System.arraycopy(original, 0, copy, 0,
                         Math.min(original.length, newLength));
        return copy;
    }

	/**
	 * This function only handles a simple key=value pair from each element of
	 * the array.  It will create a new Hashtable and return it.
	 * Params: String[] String of key=value pairs
	 */
	public static Hashtable arrayToHashtable(String[] inData) {

		Hashtable htable = new Hashtable();

		for(int i=0; i < inData.length; i++){
			int pos = inData[i].indexOf("=");
			// Elements with no '=' or an empty key are skipped. The value is everything after the
			// first '=', so "a=b=c" gives key "a" and value "b=c". A later duplicate key
			// overwrites an earlier one.
			if (pos > 0){
				htable.put(inData[i].substring(0,pos), inData[i].substring(pos+1));
			}
		}

		return(htable);
	}

	/** This function dumps a Hashtable map to a String.
	 * Params: Hashtable theMap
	 */
	public static String dumpHashTableToString(Hashtable theMap){
		String mykey;
		int i=0, c=0;

		String tstr = "";
		if (theMap != null){
			c = theMap.size();
			tstr="dumpHashTableToString: Total Count: " + c + "\n";

			Enumeration<String> keys = theMap.keys();
			while( keys.hasMoreElements() ){
				mykey = keys.nextElement();
				tstr += "KEY: " + mykey + "=" + theMap.get(mykey) + "";
			}							
		} else {
			tstr = "dumpHashTable Total Count: " + c + ", Map is NULL!";		
		}

		return tstr;
	}
	
	/** This function dumps a Hashtable map.
	 * Params: Hashtable theMap
	 */
	public static void dumpHashTable(Hashtable theMap){
		dumpHashTable(theMap, "");
	}

	/** This function dumps a Hashtable map.
	 * Params: Hashtable theMap
	 */
	public static void dumpHashTable(Hashtable theMap, String title){
		String mykey;
		int i=0, c=0;
		String myTitle = "";

		if ((title != null) && (title.length() > 0)){
			myTitle = "  TITLE: " + title;
		}
		String tstr = "";
		if (theMap != null){
			c = theMap.size();
			System.out.println("dumpHashTable: " + myTitle + ", Total Count: " + c );

			Enumeration<String> keys = theMap.keys();
			while( keys.hasMoreElements() ){
				mykey = keys.nextElement();
				System.out.println("KEY: " + mykey + "=" + theMap.get(mykey));
			}							
		} else {
			System.out.println("dumpHashTable Total Count: " + c + ", Map is NULL!");		
		}

	}
	
	/** This function dumps a LinkedHashMap map to a string
	 * @param theMap The object to dump
	 */
	public static String getLinkedMap(Map theMap){
		Object mykey,myValue;
		int i=0, c=0;

		StringBuilder tstr = new StringBuilder("");
		c = theMap.size();
		
		//Get a Set of keys
		Set keyset = theMap.keySet();

		//Obtain an iterator for that Set
		Iterator itr = keyset.iterator();

		while (itr.hasNext()){
			mykey = itr.next();
			myValue = theMap.get(mykey);
			// c starts at the map size and only grows, so in a non-empty map every entry, the
			// first included, is prefixed with a newline.
			if (c > 0){
				tstr.append( "\n" + mykey + "=" + myValue);
			} else {
				tstr.append(mykey + "=" + myValue);
			}
			c++;
		}							
		return tstr.toString();
	}
	
	/** This function dumps a LinkedHashMap map
	 * @param theMap The object to dump
	 */
	public static void dumpLinkedMap(Map theMap){
		Object mykey,myValue;
		int i=0, c=0;

		StringBuilder tstr = new StringBuilder();
		c = theMap.size();
		System.out.println("Total Count: " + c);
		
		//Get a Set of keys
		Set keyset = theMap.keySet();

		//Obtain an iterator for that Set
		Iterator itr = keyset.iterator();

		while (itr.hasNext()){
			mykey = itr.next();
			myValue = theMap.get(mykey);
			System.out.println("KEY: " + mykey + "=" + myValue + "XXXX_END_XXXX");
			c++;
		}							
	}

	/** This function dumps an ArrayList
	 * @param theList The object to dump
	 */
	public static void dumpArrayList(ArrayList theList){
		for(int i=0; i < theList.size(); i++){
			System.out.println(i + "=" + theList.get(i));
		}							
	}

	public static void dumpMapOfMap(Map map){

		if (map != null && map.size() > 0){
			System.out.println("Outer map size: " + map.size());
			for (Iterator it = map.keySet().iterator(); it.hasNext(); ) {
				// Outer keys must be Strings and values must be Maps, or a ClassCastException is
				// thrown.
				String key = (String) it.next();
				dumpLinkedMap((Map) map.get(key));
			}		
		}
	}
	
	/**
	 * This function writes the Hashtable elements to a file.
	 * @param myHash The Hashtable
	 * @param filename The full path file name.
	 * @return a message describing what was written to the file
	 * @throws IOException
	 */
	public static String saveHashTable(Hashtable myHash, String filename) throws IOException{
		String keyname;
		Object value;
		int i=0, c=0;
		String tstr = "";
		StringBuilder sb = new StringBuilder();
		c = myHash.size();
		Enumeration enums = myHash.keys();
		while(enums.hasMoreElements()){
			keyname = (String) enums.nextElement();
			value = myHash.get(keyname);
			sb.append(keyname + "=" + value + "\n");
		}							
		// An empty table writes nothing, so an existing file is left as it was.
		if (c>0){
			OsUtils.writeFile(filename, sb.toString());
			tstr = "WROTE TO FILE: " + filename + " STRING:\n" + sb.toString();
		} else {
			tstr = "saveHashTable() - no Hashtable values to save to file.";
		}
		return tstr;

	}
	
	/**
	 * Loads a file of name=value pairs into a Hashtable. Duplicate entries are merged.
	 * @param existingHashTable optional existing hashtable, can be null
	 * @param filename full pathname to the file
	 * @return the new or updated Hashtable
	 * @throws FileNotFoundException, IOException
	 */
	public static Hashtable loadHashTable(Hashtable existingHashTable, String filename) throws FileNotFoundException, IOException{
		String keyname = null, value = null , str=null;
		int i=0, c=0;
		RandomAccessFile raf = null;

		// When a table is passed in, that same instance is filled and returned. Entries from the
		// file overwrite existing keys.
		Hashtable keyData = new Hashtable();
		
		if (existingHashTable != null){
			keyData = existingHashTable;
		}
		
		c = keyData.size();

		try {
			raf = new RandomAccessFile(filename,"r");
			// RandomAccessFile.readLine maps each byte to one char and does not decode multi-byte
			// encodings.
			while((str = raf.readLine()) != null){
				if ((str != null) && ((str.startsWith("#")) == false)){
					String[] splitData = OsUtils.SplitData(str, "[=]");
					// Only lines that SplitData breaks into exactly two parts are stored; any
					// other line is ignored.
					if (splitData.length == 2){
						keyname = splitData[0];
						value = splitData[1];
						keyData.put(keyname, value);
					}
				}
			}
		}finally{
			// The file is closed even when reading throws.
			if(raf != null){
				raf.close();
			}
		}
		return keyData;
	}
    public static boolean notEmpty ( List list )
    {
        if(list==null||list.size()<=0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    public static boolean notEmpty ( List list , boolean something)
    {
        if(notEmpty(list))
        {
            // Returns true only if at least one element is non-null.
            for ( int i = 0 ; i < list.size() ; i++ )
            {
                if (list.get(i)!=null)
                {
                    return true;
                }
            }
            return false;
        }
        else
        {
            return false;
        }
    }

    
    public static String join ( final List<String> lst , final  String connector )
    {
        StringBuilder sb=new StringBuilder();
        String conn="";
        // An empty list gives "". The connector goes only between items, and a null item is
        // appended as "null".
        for( final  String itm:lst)
        {
            sb.append(conn).append(itm);
            conn=connector;
        }
        return sb.toString();
    }
    
	public static String[] hashTableToArray(Hashtable inData){
		String[] arrayData;
		int i=0, c=0;
		String keyname;
		Object value;

		// The array is sized to the table. Entries follow Hashtable enumeration order, in the
		// "key=value" form arrayToHashtable reads.
		arrayData = new String[inData.size()];

		int x=0;
		Enumeration enums = inData.keys();
		while(enums.hasMoreElements()){
			keyname = (String) enums.nextElement();
			value = inData.get(keyname);
            arrayData[x++]=keyname+"="+value;
        }							

		return(arrayData);
	}
}
