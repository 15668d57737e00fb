package oracle.sysman.da.discover;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * <b>WindowsCommands</b> - reads the Windows registry with "reg query".<br>
 * The lines "reg query" prints are:<br>
 * &nbsp;&nbsp;HKEY_LOCAL_MACHINE\SOFTWARE\Oracle\KEY_OraDb19Home1  (a key)<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;ORACLE_HOME    REG_SZ    C:\app\product\19.0.0\dbhome_1  (a value of the key above)<br>
 * Elsewhere than Windows there is no registry: the methods find nothing.
 */
public class WindowsCommands
{
	private static Logger logger = Logger.getLogger(WindowsCommands.class.getName());

	/**
	 * Runs a command through cmd.exe and returns its output lines
	 * (none if it can not run)
	 */
	protected static List<String> runCmd(String command)
	{
		List<String> lines = new ArrayList<String>();
		try
		{
			ProcessBuilder pb = new ProcessBuilder("cmd", "/c", command);
			pb.redirectErrorStream(true);
			Process p = pb.start();
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = br.readLine()) != null)
			{
				lines.add(line);
			}
			br.close();
			p.waitFor();
		}
		catch (IOException e)
		{
			logger.finer("Could not run: " + command + " " + e);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		return lines;
	}

	/**
	 * Data of the value valueName of the registry key, "" if not found
	 */
	public static String getValueFromRegistryKey(String key, String valueName)
	{
		for (String line : runCmd("reg query \"" + key + "\" /v \"" + valueName + "\""))
		{
			String trimmed = line.trim();
			String[] fields = (trimmed.length() > valueName.length()
					&& trimmed.regionMatches(true, 0, valueName, 0, valueName.length())
					&& Character.isWhitespace(trimmed.charAt(valueName.length())))
				? trimmed.substring(valueName.length()).trim().split("\\s+", 2) : new String[0];
			if (fields.length == 2 && fields[0].startsWith("REG_"))
			{
				return fields[1].trim();
			}
		}
		return "";
	}

	/**
	 * With searchValues: the first line (under key and its sub keys) of the value named match,
	 * e.g. "PowerShellVersion    REG_SZ    2.0";<br>
	 * else: the name of the first sub key of key that starts with match.<br>
	 * "" if nothing matches.
	 */
	public static String getKeysFromRegistryKey(String key, String match, boolean searchValues)
	{
		if (searchValues)
		{
			for (String line : runCmd("reg query \"" + key + "\" /s"))
			{
				String trimmed = line.trim();
				if (trimmed.startsWith(match + " ") || trimmed.startsWith(match + "\t"))
					return trimmed;
			}
		}
		else
		{
			for (String line : runCmd("reg query \"" + key + "\""))
			{
				String trimmed = line.trim();
				int i = trimmed.lastIndexOf('\\');
				if (trimmed.toUpperCase().startsWith("HKEY_") && i > 0)
				{
					String subKey = trimmed.substring(i + 1);
					if (subKey.startsWith(match) && ! trimmed.equalsIgnoreCase(key))
						return subKey;
				}
			}
		}
		return "";
	}

	/**
	 * The values under key (and its sub keys if recursive) whose line matches valueRegex,
	 * each as "KEY_PATH|VALUE_LINE"
	 */
	public static ArrayList<String> findKeysValues(String key, String valueRegex, boolean recursive)
	{
		ArrayList<String> found = new ArrayList<String>();
		String currentKey = key;
		for (String line : runCmd("reg query \"" + key + "\"" + (recursive ? " /s" : "")))
		{
			String trimmed = line.trim();
			if (trimmed.length() == 0)
				continue;
			if (trimmed.toUpperCase().startsWith("HKEY_"))
			{
				currentKey = trimmed;
			}
			else if (trimmed.matches(valueRegex))
			{
				found.add(currentKey + "|" + trimmed);
			}
		}
		return found;
	}

	/**
	 * The entries of a findKeysValues list that contain match
	 */
	public ArrayList<String> filterStringList(ArrayList<String> regList, String match)
	{
		ArrayList<String> filtered = new ArrayList<String>();
		for (String entry : regList)
		{
			if (entry.indexOf(match) > -1)
				filtered.add(entry);
		}
		return filtered;
	}

	/**
	 * The values name=data of the entries of a findKeysValues list under the key keyPath
	 */
	public Map<String,String> filterRegList(ArrayList<String> regList, String keyPath)
	{
		Map<String,String> values = new LinkedHashMap<String,String>();
		for (String entry : regList)
		{
			int bar = entry.indexOf('|');
			if (bar < 0 || ! entry.substring(0, bar).trim().equalsIgnoreCase(keyPath))
				continue;
			String[] fields = entry.substring(bar + 1).trim().split("\\s+", 3);
			if (fields.length == 3)
				values.put(fields[0], fields[2].trim());
		}
		return values;
	}
}
