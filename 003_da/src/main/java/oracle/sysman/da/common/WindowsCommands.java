package oracle.sysman.da.common;

/**
 * <b>WindowsCommands</b> - the "windows wmic ..." and "windows registry ..."
 * built-in commands of the OS collector.
 */
public class WindowsCommands extends oracle.sysman.da.discover.WindowsCommands
{
	/**
	 * Runs a wmic command line, e.g. "wmic os get caption", and returns its output
	 */
	public String readWmic(String wmicCommand)
	{
		return join(runCmd(wmicCommand));
	}

	/**
	 * Runs "reg query" with the given arguments, e.g. "HKLM\SOFTWARE\Oracle" /s,
	 * and returns its output
	 */
	public String readRegistry(String regArgs)
	{
		return join(runCmd("reg query " + regArgs));
	}

	private String join(java.util.List<String> lines)
	{
		StringBuilder sb = new StringBuilder();
		for (String line : lines)
		{
			sb.append(line).append(System.getProperty("line.separator"));
		}
		return sb.toString();
	}
}
