package oracle.sysman.da.utils;

import da.StreamGobbler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Array;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import oracle.sysman.da.apps.RdaApplicationImpl;
import oracle.sysman.da.common.Constants;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.model.RunOSCommandObj;

/**
 * System utilities to execute external os commands and provide other tailor made
 * functions dealing with the operating system.
 */
public class OsUtils extends Constants {


	/**
	 * OsUtils Object.
	 *
	 */
	public OsUtils(){
		// do nothing
	}
	private static String logLevel = System.getProperty("LOG_LEVEL");

	/**
	 * Every run*Command method clears and returns this one shared instance. A returned result is
	 * overwritten by the next command from any caller, so read its fields before another command
	 * starts.
	 */
	private static RunOSCommandObj lastCommandResult = new RunOSCommandObj();

	/**
	 * Static, although it is set through instance setters. Setting it on any OsUtils changes how
	 * every later Unix command is started. Windows ignores it and always goes through cmd.exe /C.
	 */
	public static boolean useShell = false;

	/**
	 * Set waitBreak value for forcible timeout of OS Process. 
	 * @param waitBreak
	 */
	public void setWaitBreak(int waitBreak) {
		OsUtils.waitBreak = waitBreak;
	}

	/**
	 * Get waitBreak value for forcible timeout of OS Process. 
	 * @return waitBreak
	 */
	public int getWaitBreak() {
		return waitBreak;
	}

	/**
	 * Setting whether to run through shell /bin/sh -c "command".
	 * Default is false, Shell commands are more system dependent.
	 * Note: use shell if you need input redirection < or wildcard * 
	 * When set to false, then input redirection to command or 
	 * wildcard * will fail.
	 * 
	 * @param useShell
	 */
	public void setUseShell(boolean useShell) {
		OsUtils.useShell = useShell;
	}

	/**
	 * Get useShell value.
	 * Setting of whether to run through shell /bin/sh -c "command".
	 * @return useShell
	 */
	public boolean isUseShell() {
		return useShell;
	}



	/**
	 * Seconds a command may run before it counts as timed out. The run methods turn 0 into 60.
	 * Static, so setWaitBreak on one instance affects every later command.
	 */
	private static int waitBreak = 60; // default 1 minute

	private static Charset charset = Charset.forName("ISO-8859-15");
	/**
	 * Single-byte charset used by grep to decode the mapped file. This one decoder instance is
	 * shared by all grep calls.
	 */
	private static CharsetDecoder decoder = charset.newDecoder();

	/**
	 * Determine is string is not empty.
	 *
	 * @param str
	 * @return boolean - is string not empty.
	 */
	public static boolean notEmpty(final String str) {
		// Whitespace-only text counts as empty.
		return ((str != null) && (str.trim().length() > 0));
	}

	/**
	 * Appending string to end of existing/new file specified by "fileName", and
	 * return.
	 *
	 * @param fileName
	 *            name of the file
	 * @param content
	 *            file content
	 * @throws IOException
	 */
	public static void appendToFile(final String fileName, final String content) throws IOException {
		appendToFile(fileName, content, false);
	}

	/**
	 * Simple method appends a String to a file, builds on
	 * FileWriter(filename,true).
	 *
	 * @param fileName
	 *            file and path to append String to
	 * @param content
	 *            String to write to file
	 * @param createFileDirIfNotPresent
	 *            - should create directory and file automatically or not
	 * @throws IOException
	 */
	public static void appendToFile(final String fileName, final String content, final Boolean createFileDirIfNotPresent)
			throws IOException {
		BufferedWriter bw = null;
		File fileObj = null;

		try {

			// Auto-unboxed, so a null flag throws NullPointerException. FileWriter in append mode
			// creates a missing file itself, so this branch matters mainly for missing parent
			// directories.
			if (createFileDirIfNotPresent) {
				fileObj = new File(fileName).getCanonicalFile();
				if (!fileObj.exists()) {
					fileObj.getParentFile().mkdirs();
					fileObj.createNewFile();
				}
			}

			bw = new BufferedWriter(new FileWriter(fileName, true));
			bw.write(content);
			bw.flush();
			bw.close();

		} catch (final IOException ex) {
			// The cause is dropped; the message names only the file.
			throw new IOException("ERROR: Appending to file: " + fileName);
		} finally {
			try {
				if (bw != null) {
					bw.close();
				}
			} catch (final IOException ex) {
				throw new IOException("ERROR: Appending to file: " + fileName);
			}
		}

	}

	/**
	 * Return joined string of path segments by concatenating with OS dependant
	 * File.separator, building one path String.
	 *
	 * @param args
	 *            Array Strings of path segments.
	 * @return File Path as single String.
	 */
	public static final String makePath(final String[] args) {

		final StringBuilder buf = new StringBuilder();

		// Null or empty leading segments are skipped, and a separator is added only when one is
		// missing. The last segment is appended as given. On Unix {"a", "", "b/", "c"} gives
		// "a/b/c"; args needs at least one element.
		for (int i = 0; i < (args.length - 1); i++) {
			if ((args[i] != null) && (args[i].length() > 0)) {
				buf.append(args[i]);
				if (!args[i].endsWith(File.separator)) {
					buf.append(File.separator);
				}
			}
		}
		buf.append(args[args.length - 1]);
		return buf.toString();
	}

	/**
	 * Read next line form input stream.
	 *
	 * @param stdin
	 * @return the line read
	 * @throws IOException
	 */

	public static String readInLine(final InputStream stdin) throws IOException {

		int c = 0;
		final StringBuilder sb = new StringBuilder();

		// Stops at the first \n or \r and consumes it. A CRLF line leaves the \n for the next
		// call, which then returns "". End of stream and an empty line both return "", and each
		// byte becomes one char without decoding.
		while (((c = stdin.read()) != -1) && (c != '\n') && (c != '\r')) {
			sb.append((char) c);

		}

		return sb.toString();

	}

	/**
	 * Load properties defaults Loads either Windows files config\da.properties
	 * or unix config/da.properties. If the file can't be read, config/da.properties
	 * is loaded from the class resources and installed as the system properties.
	 *
	 * @param file
	 *            file to load.
	 * @return Properties object that was loaded.
	 * @throws IOException
	 */
	public static Properties LoadProperties(final String file) throws IOException {

		FileInputStream in = null;
		Properties props = null;
		String propFile = file; // i.e. config/da.properties
		InputStream inS = null;
		URLConnection urlConnection;

		try {
			if ((propFile == null) && Constants.isUnix) {
				propFile = "config/da.properties";
			} else if (propFile == null) {
				propFile = "config\\da.properties";
			}

			// A readable file is loaded on its own and leaves the system properties untouched.
			if ((new File(propFile)).canRead()) {
				in = new FileInputStream(propFile);

				props = new Properties();
				props.load(in);

			} else {
				// A relative resource name resolves against this class's package, so this looks
				// for config/da.properties beside OsUtils on the class path. The loaded values
				// then replace the system properties, with the previous ones as defaults.
				propFile = "config/da.properties";
				props = new Properties(System.getProperties());

				urlConnection = OsUtils.class.getResource(propFile).openConnection();
				urlConnection.setDoOutput(true);
				urlConnection.setDoInput(true);
				inS = urlConnection.getInputStream();

				props.load(inS);

				System.setProperties(props);

			}

			return props;

		} catch (final Exception ae) {
			// Any failure, a missing resource included, is reported only with the file name.
			throw new IOException("ERROR: opening properties file: " + propFile);
		}

	}

	/**
	 * Dumps input string values as ASCII/binary dump output Dump uses byte
	 * values that can be greater for UTF-16 encoding, therefore limited use. As
	 * a rule of thum just displays single byte non printable values, ie DLE, nl,
	 * etc.
	 *
	 * @param strval
	 * @param range
	 * @return
	 */
	public static StringBuffer od(final String strval, final int range) {
		final StringBuffer sb = new StringBuffer();

		sb.append("### DUMP: showing only ascii() < range: " + range + " ####" + "\n");
		for (int i = 0; i < strval.length(); i++) {
			// Chars below range are followed by their code: od("a\n", 32) appends "a" then "\n(10)
			// ".
			if (strval.charAt(i) < range) {
				sb.append("" + strval.charAt(i) + "(" + (int) strval.charAt(i) + ") ");
			} else {
				sb.append("" + strval.charAt(i));
			}

		}

		return sb;
	}

	/**
	 * Writes array of string to a file.
	 *
	 * @param file
	 *            The file to write the string to
	 * @param arrayvals
	 *            array of lines to write to file
	 * @return number of lines added.
	 * @throws IOException
	 */
	public static int writeFile(final String file, final String[] arrayvals) throws IOException {
		int count = 0;
		final StringBuilder buf = new StringBuilder();

		if (arrayvals == null) {
			return 0;
		}

		// Every element, the last included, is followed by "\n". A null array returns 0 without
		// touching the file.
		for (int i = 0; i < arrayvals.length; i++) {
			buf.append(arrayvals[i] + "\n");
			count++;
		}

		writeFile(file, buf.toString());
		return count;
	}

	/**
	 * Writes a string to a file.
	 *
	 * @param file
	 *            The file to write the string to;
	 * @param strval
	 *            The string to write to the file;
	 * @return void
	 * @throws IOException
	 */
	public static void writeFile(final String file, final String strval) throws IOException {

		BufferedWriter out = null;
		File f = null;
		final String contents = strval;

		try {
			f = new File(file);
			if (f.getParent() != null) {
				final File p = new File(f.getParent());
				if (p != null) {
					// canWrite is false for a missing directory, so missing parents get created.
					// The file is then truncated and rewritten.
					if (!p.canWrite()) {
						p.mkdirs();
					}
				}
			}

			out = new BufferedWriter(new FileWriter(file));
			out.write(contents);
			out.close();

		} catch (final IOException ae) {
			throw new IOException("ERROR: writing file: " + file);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (final IOException ae) {
				throw new IOException("ERROR: Unable to close file " + file);
			}
		}

	}

	public void writeToFile(final String test,final boolean isAppend, final File file) throws IOException {
		FileWriter writer = null;
		final int BUF_SIZE = 8192;
		try {
			writer = new FileWriter(file.getAbsolutePath(),isAppend);
			final StringReader reader = new StringReader(test);
			final char[] buff = new char[BUF_SIZE];
			int n = 0;
			while ((n = reader.read(buff)) != -1) {
				writer.write(buff, 0, n);
			}
			writer.flush();
		}
		finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	/**
	 * Writes a string to a file.
	 *
	 * @param file
	 *            The file to write the string to;
	 * @param strval
	 *            The string to write to the file;
	 * @return void
	 * @throws IOException
	 */
	public static void touchFile(final String file, final String strval) throws IOException {

		File f = null;
		BufferedWriter out = null;
		final String contents = strval;

		try {
			f = new File(file);
			if (f.getParent() != null) {
				final File p = new File(f.getParent());
				if (p != null) {
					if (!p.canWrite()) {
						p.mkdirs();
					}
				}
			}

			// Truncates and writes strval as writeFile does; a failed close is ignored.
			out = new BufferedWriter(new FileWriter(file));
			out.write(contents);
			out.close();

		} catch (final IOException ae) {
			throw new IOException("ERROR: touching file: " + file);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (final IOException ae) {
			}
		}

	}

	/**
	 * Goes through all the files in a given directory, including subdirectories,
	 * and returns the total number of bytes used in that directory.
	 *
	 * @param dirly
	 *            Directory to sum up
	 * @param regex
	 *            file name pattern; null, empty or "all" match every file
	 * @return total bytes of the matching files
	 */
	public long getBytesUsed(final String dirly, String regex) {

		long size = 0;
		// Null, empty and "all" become "*", which getFileList treats as match-all. The walk
		// recurses and counts files only.
		if ((regex == null) || "all".equals(regex) || "".equals(regex)) {
			regex = "*";
		}

		final ArrayList bytesList = getFileList(dirly, regex, true, true, true, true);
		for (int i = 0; i < bytesList.size(); i++) {
			final File infile = new File((String) bytesList.get(i));
			final long fileBytes = infile.length();
			final Date lastMod = new Date(infile.lastModified());
			size = size + fileBytes;
		}

		return size;
	}

	/**
	 * Convert bytes value to units.
	 *
	 * @param val
	 * @return
	 */
	public static String convertToBytesUnits(final long val) {
		double bytesDouble = 0.00;
		long units = 0;
		long metrics = 0;
		String unitsTag = "B";
		String buf = "";
		final DecimalFormat g = new DecimalFormat("#.#");

		// Binary steps with strict limits: exactly 1024 stays "1024B". K and M are truncated by
		// integer division (1536 gives "1K"), while G keeps one decimal (1610612736 gives "1.5G").
		// 1.073741824E9 is 1024 cubed.
		if (val > (1024 * 1024 * 1024)) {
			bytesDouble = val / 1.073741824E9;
			buf = g.format(bytesDouble) + "G";
		}
		else if (val > (1024 * 1024)) {
			units = val / (1024 * 1024);
			buf = units + "M";
		} else if (val > (1024)) {
			units = val / (1024);
			buf = units + "K";
		} else {
			units = val; // default of bytes already set
			buf = units + "B";
		}

		return buf;
	}
	
	/**
	 * Convert kilobytes value to units.
	 *
	 * @param val
	 * @return
	 */
	public static String convertKbytesToBytesUnits(final long val) {
		double bytesDouble = 0.00;
		long units = 0;
		long metrics = 0;
		String unitsTag = "B";
		String buf = "";
		final DecimalFormat g = new DecimalFormat("#.#");

		// Input is in kilobytes and the steps are decimal: 1500 gives "1M", 2500000 gives "2.5G",
		// 999 gives "999K". 0 and 1 fall to the last branch and get a B suffix.
		if (val > (1000 * 1000)) {
			bytesDouble = val / (1000 * 1000.00);
			buf = g.format(bytesDouble) + "G";
		}
		else if (val > (1000)) {
			units = val / (1000);
			buf = units + "M";
		} else if (val > (1)) {
			units = val / (1);
			buf = units + "K";
		} else {
			units = val; // default of bytes already set
			buf = units + "B";
		}

		return buf;
	}
	
/**
 * Get bytes used and free from DIR command.
 * @param dirly
 * @param verbose
 * @return
 * @throws IOException
 * @throws Exception
 */
	public static Hashtable getWindowsBytesFree(final String dirly,final boolean verbose ) throws IOException, Exception {
		final Hashtable map = new Hashtable();
		String debugLog = null;
		String cmdOutbuf = null;

		final OsUtils osu = new OsUtils();

		final File f = new File(dirly);

		// DIR is a cmd.exe built-in and runs because Windows commands are always wrapped in
		// cmd.exe /C. /-C leaves out thousands separators, so the byte counts parse as Long.
		final String[] params1 = { "DIR /-C " + f.getCanonicalPath() };

		RunOSCommandObj result1;
		
		osu.setUseShell(false);
		// Both setters change static fields. useShell false and a 20-second limit stay in effect
		// for later commands from any instance.
		osu.setWaitBreak(20);
		try {
			result1 = osu.runOSCommand(params1, null);
		} catch (final IOException ae) {
			throw new IOException("ERROR: IO Issue on DIR command:  e= " + ae.toString());
		}

		if (result1.getExitvalue() == 0) {

			cmdOutbuf = result1.getStdOut();
			
			// the last two lines of the DIR output hold the totals
			final String[] splitVal = cmdOutbuf.split("[\n]");
			// split drops trailing empty strings, so the last two entries are real summary lines.
			// Leading spaces make the first token empty, so index 3 is the count: "   16 File(s)
			// 56452341 bytes" gives 56452341. A trailing \r ends up on the last token, not on
			// index 3.
			final String bytesUsedLine = splitVal[splitVal.length - 2];
			
			//16 File(s)     56,452,341 bytes
			final String[] bytesUsed = bytesUsedLine.split("[ ]+");
			String str = convertToBytesUnits( new Long(bytesUsed[3]));
			debugLog = "DA_OUTPUT_DIR_BYTES_USED=" + str;
			if(verbose)
				System.out.println(debugLog);
			map.put("DA_OUTPUT_DIR_BYTES_USED", str);
			
			final String freeDiskLine = splitVal[splitVal.length - 1];
			//             4 Dir(s)  23,434,350,592 bytes free
			final String[] freeDisk = freeDiskLine.split("[ ]+");
			str = convertToBytesUnits( new Long(freeDisk[3]));
			debugLog = "DA_OUTPUT_FREE_SPACE=" + str;
			if(verbose)
				System.out.println(debugLog);
			map.put("DA_OUTPUT_FREE_SPACE", str);

		} else {
			throw new IOException("ERROR: IO Issue on DIR_BYTES command: " + result1.getErrorMsg());
		}

		return map;
	}

	public static Hashtable getUnixBytesFree(final String dirly,final boolean verbose) throws IOException, Exception {

		final Hashtable map = new Hashtable();
		String ucase = null;
		String debugLog = null;
		RunOSCommandObj result1 = null;
		String str = null;
		String cmdOutbuf = null;
		final OsUtils osu = new OsUtils();
		String execLine = null;

		// P flag implies uses output for each line... otherwise only
		// filesystem name
		if (isSolaris || isSunOs) {
			execLine = "df -k " + dirly;
		} else {
			execLine = "df -kP " + dirly;
		}
		final String[] params1 = { execLine };

		osu.setUseShell(false);
		osu.setWaitBreak(20);
		try {
			// The command runs through /bin/sh -c. The flag is static and stays true for later
			// commands from any instance.
			osu.setUseShell(true);
			result1 = osu.runOSCommand(params1, null);
		} catch (final IOException ae) {
			throw new IOException("ERROR: IO Issue on DIR command: " + ae.toString());
		}

		if (result1.getExitvalue() == 0) {

			cmdOutbuf = result1.getStdOut();

			final String[] splitVal = cmdOutbuf.split("[\n]");
			
			if (splitVal != null) {

				// Header plus one data line. Split on runs of spaces, index 3 is the available KB
				// and index 4 the Use% column: "/dev/sda4 82711000208 67650612144 10889851360 87%
				// /u05" gives 10889851360 and "87%".
				if (splitVal.length == 2) {
					//  /dev/sda4             82711000208 67650612144 10889851360      87% /u05
					final String diskLine = splitVal[splitVal.length - 1];
					final String[] diskUsed = diskLine.split("[ ]+");

					str = convertKbytesToBytesUnits(new Long(diskUsed[3]));
					map.put("DA_OUTPUT_FREE_SPACE", str);
					map.put("DA_PERCENT_USED_SPACE", diskUsed[4]);

				}
				else if (splitVal.length == 3) {
					// a long filesystem name wraps, so the figures are on a line of their own
					// Filesystem           1K-blocks      Used Available Use% Mounted on
					// <filesystem name>
					//                     82711000208 67650755664 10889707840      87% /vob/mcg
					
					final String diskName = splitVal[splitVal.length - 2];
					final String diskLine = splitVal[splitVal.length - 1];
					// The wrapped data line starts with spaces, so split yields an empty first
					// token and indexes 3 and 4 again hold available KB and Use%. Any other line
					// count returns the map without these keys.
					final String[] diskUsed = diskLine.split("[ ]+");

					if (diskUsed.length > 3) {
						if(verbose)
							System.out.println(" disk="+diskName+" used="+diskUsed[2]+",  free="+diskUsed[3]+",  percent="+diskUsed[4]);
						str = convertKbytesToBytesUnits(new Long(diskUsed[3]));
						map.put("DA_OUTPUT_FREE_SPACE", str);
						map.put("DA_PERCENT_USED_SPACE", diskUsed[4]);
					}

				}
				
			} else {
				throw new IOException("ERROR: IO Issue on unix df command: " + result1.getErrorMsg());
			}

		} else {
			throw new IOException("ERROR: IO Issue on unix df command: " + result1.getErrorMsg());
		}

		return map;
	}

	/**
	 * Chanel I/O copy. Works much faster by avoiding serialized stream read/writes within
	 * JVM, so copies directly as a bit copy.
	 */
    public static void ChannelCopy(final ReadableByteChannel src, final WritableByteChannel dest) throws IOException {
        final ByteBuffer buffer = ByteBuffer.allocateDirect(16 * 1024);
        while (src.read(buffer) != -1) {
            buffer.flip();
            dest.write(buffer);
            // write may leave bytes in the buffer; compact keeps them for the next round.
            buffer.compact();
        }
        // After end of input the leftover bytes are drained. The loop is needed because one write
        // may not take them all.
        buffer.flip();
        while (buffer.hasRemaining()) {
            dest.write(buffer);
        }
    }

	/**
	 * Stream Copy method - read input stream, write output stream.
	 *
	 * @param input
	 * @param output
	 * @return number of bytes copied, -1 if more than Integer.MAX_VALUE
	 * @throws IOException
	 */
    public static int copy(final InputStream input, final OutputStream output) throws IOException {
        final long count = copyLarge(input, output);
        // When -1 is returned, the bytes have already been copied and only the count is lost.
        // Neither stream is closed here.
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }
    
    /**
     * Stream Copy method large file method, 
     * read input stream, write output stream.
     *
     * @param input
     * @param output
     * @return number of bytes copied
     * @throws IOException
     */
   public static long copyLarge(final InputStream input, final OutputStream output) throws IOException {
        final byte[] buffer = new byte[4096];
        long count = 0;
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
            // Output is flushed after every 4096-byte chunk.
            output.flush();
        }
        return count;
    }
    
   public static void copyThenClose(InputStream inS, OutputStream outS) throws IOException{
	   // The streams are closed only when the copy does not throw.
	   copy(inS,outS);
	   inS.close();
	   outS.close();
  
   }
   /**
    * Stream Copy method and CLOSE externally passed stream objects.  
    *
    * @param input
    * @param output
    * @return number of bytes copied, -1 (streams left open) if more than Integer.MAX_VALUE
    * @throws IOException
    */
   public static long copyClose(final InputStream input, final OutputStream output) throws IOException {
       final byte[] buffer = new byte[4096];
       long count = 0;
       int n = 0;
       while (-1 != (n = input.read(buffer))) {
           output.write(buffer, 0, n);
           count += n;
       }
       if (count > Integer.MAX_VALUE) {
           return -1;
       }
       input.close();
       output.close();
       return (int) count;
   }

	/**
	 * Read contents of File and return a string.
	 *
	 * @param aFile
	 * @return returns file contents
	 * @throws IOException
	 *
	 */
	public static String getContents(final File aFile) throws IOException {
		final StringBuilder contents = new StringBuilder();

		try {
			final BufferedReader input = new BufferedReader(new FileReader(aFile));
			try {
				String line = null;
				while ((line = input.readLine()) != null) {
					contents.append(line);
					// Lines are rejoined with the platform separator. Original line ends are
					// replaced, and a separator follows the last line even when the file had none.
					contents.append(System.getProperty("line.separator"));
				}
			} finally {
				input.close();
			}
		} catch (final IOException ioe) {
			// Only the message and the first frame's method name survive.
			throw new IOException("ERROR: IOException: " + ioe.getMessage() + " with stack: "
					+ ioe.getStackTrace()[0].getMethodName());
		}

		return contents.toString();
	}

	/**
	 * Find Regex patterns within the input file.
	 * Input file must be a production log type file with single lines and newline.
	 * Uses buffered channel read to handle large input files.
	 * @param fName input path file name to search.
	 * @param grepPattern search string pattern, which can be regex to search with.
	 * @param retLineNumber add line numbers if true.
	 * @return ArrayList of single line strings matching input regex grep search String
	 * @throws Exception
	 */
	public static ArrayList grep(final String fName, final String grepPattern, final boolean retLineNumber)
			throws Exception {
		// Create line separator regular expression
		final Pattern linePattern = Pattern.compile("^.*$", Pattern.MULTILINE);
		// Create phrase regular expression for supplied words.
		Pattern phrasePattern = null;
		final ArrayList retBuf = new ArrayList();
		

		try {
			// An invalid pattern is reported as a plain Exception carrying the syntax message.
			phrasePattern = Pattern.compile(grepPattern);
		} catch (final PatternSyntaxException ae) {
			throw new Exception("ERROR:PatternSyntaxException:  e= " + ae.getMessage());
		}

		try {

			final File fin = new File(fName);
			final FileInputStream fis = new FileInputStream(fin);

			// Get file channel in read-only mode
			final FileChannel fc = fis.getChannel();

			// Get direct byte buffer access using channel.map() operation
			// Notice you shouldn't really map the whole file if doesn't fit in
			// RAM, since even though you're memory mapping a file, it still
			// maps it to memory.
			final int sz = (int) fc.size();
			// The mapped size is an int, so the file must be smaller than 2 GB.
			final MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, sz);

			// Decode the file into a char buffer
			final CharBuffer cb = decoder.decode(bb);

			// Perform the search
			final Matcher lineMatcher = linePattern.matcher(cb);
			Matcher phraseMatcher = null;
			int lineCount = 0;
			// Each find returns one line without its terminator. lineCount includes empty lines,
			// so [n] is the 1-based line number in the file.
			while (lineMatcher.find()) {

				lineCount++;
				final CharSequence line = lineMatcher.group(); // The current
																// line
				if (phraseMatcher == null) {
					phraseMatcher = phrasePattern.matcher(line);
				} else {
					phraseMatcher.reset(line);
				}

				// find rather than matches, so the pattern may hit anywhere in the line.
				if (phraseMatcher.find()) {
					if (retLineNumber) {
						retBuf.add("[" + lineCount + "]: " + line);
					} else {
						retBuf.add(line);
					}
				}

				if (lineMatcher.end() == cb.limit()) {
					break;
				}
			}
			fc.close();
		} catch (final FileNotFoundException ae) {
			throw new Exception("ERROR: File Not Found Exception: " + ae.getMessage());
		} catch (final IOException ae) {
			throw new Exception("ERROR: IOException: " + ae.getMessage());
		}

		return retBuf;

	}
    
    public static boolean copy(final File src, final File dest) throws IOException {

        long bytesCopied = 0;
        final long bytesToCopy = src.length();
        InputStream in = null;
        OutputStream out = null;
        int read = 0;
        boolean bytesCopiedBoolean = false;
        final byte[] data = new byte[1024];

        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);

            while ((read = in.read(data)) > 0) {
                bytesCopied += read;
                out.write(data, 0, read);
            }

        } catch (final FileNotFoundException e) {
            throw new IOException(e);
        } catch (final IOException e) {
            throw new IOException(e);
        } finally {
            FileUtils.closeQuietly(in);
            FileUtils.closeQuietly(out);
        }

        // The expected length is read before copying. A source that changes size meanwhile reports
        // false even though every byte read was written.
        if (bytesCopied == bytesToCopy) {
            bytesCopiedBoolean = true;
        }

        return bytesCopiedBoolean;

    }
    
    public static long copyFileBytes(final File src, final File dest) throws IOException {

        long bytesCopied = 0;
        final long bytesToCopy = src.length();
        InputStream in = null;
        OutputStream out = null;
        int read = 0;
        boolean bytesCopiedBoolean = false;
        boolean safeToRead = true;
        final byte[] data = new byte[1024];
        

        try {
        	// An unreadable source is not an error: nothing is opened and 0 is returned.
        	if(src!=null && src.canRead()){
	            in = new FileInputStream(src);
	            out = new FileOutputStream(dest);
	
	            while ((read = in.read(data)) > 0) {
	                bytesCopied += read;
	                out.write(data, 0, read);
	                out.flush();
	            }
        	}else{
        		safeToRead = false;
        	}

        } catch (final FileNotFoundException e) {
            throw new IOException(e);
        } catch (final IOException e) {
            throw new IOException(e);
        } finally {
            FileUtils.closeQuietly(in);
            FileUtils.closeQuietly(out);
        }

        // a partial copy or an unreadable source reports 0 bytes
        if (bytesCopied == bytesToCopy) {
            bytesCopiedBoolean = true;
        }else if(safeToRead){
        	bytesCopied = 0;
        }else if(!safeToRead){
        	bytesCopied = 0;
        	
        }

        return bytesCopied;

    }

    public static boolean copyFile(final File src, final File dst) throws IOException {

        long Transferred = 0;
        long SourceSize = 0;
        boolean bytesCopiedBoolean = false;

        // Missing parent directories and an empty dst are created first. An existing dst is
        // truncated by the output stream.
        if (!dst.exists()) {
            dst.getParentFile().mkdirs();
            dst.createNewFile();
        }

        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        FileChannel source = null;
        FileChannel destination = null;

        try {
            inStream = new FileInputStream(src);
            source = inStream.getChannel();
            outStream = new FileOutputStream(dst);
            destination = outStream.getChannel();
            Transferred = 0;
            SourceSize = source.size();
            // transferFrom may move fewer bytes than asked, so it repeats from the running offset
            // until SourceSize bytes are copied.
            while (Transferred < SourceSize) {
                Transferred += destination.transferFrom(source, Transferred, SourceSize - Transferred);
                destination.position(Transferred);

            }

        } finally {

            // Closing a FileChannel also closes the stream it came from. A stream is closed
            // directly only when its channel was never obtained.
            if (source != null) {
                source.close();
            } else if (inStream != null) {
                inStream.close();
            }

            if (destination != null) {
                destination.close();
            } else if (outStream != null) {
                outStream.close();
            }

        }

        if (SourceSize == Transferred) {
            bytesCopiedBoolean = true;
        }

        return bytesCopiedBoolean;

    }

    public static boolean copy(final String srcPath, final String destPath) throws IOException {

        return copy(new File(srcPath), new File(destPath));

    }

    /**
     * Checks whether a path can be read.
     *
     * @param pathName
     *            path to check
     *
     * @return true if the path is not empty and readable.
     *
     */
    public static boolean canReadPath(final String pathName) {

        if (StringUtils.isEmpty(pathName)) {
            return false;
        }

        boolean canReadPath = false;

        final File f = new File(pathName);
        if (f.canRead()) {
            canReadPath = true;
        }

        return canReadPath;

    }
    
public static Hashtable getUnixBytesUsed(final String dirly,final boolean verbose ) throws IOException, Exception {
		
		Hashtable map = new Hashtable();
		String ucase = null;
		String debugLog = null;
		RunOSCommandObj result1 = null;
		String str = null;
		String cmdOutbuf = null;
		OsUtils osu = new OsUtils();
		String execLine = null;
		
		execLine = "du -sk "+dirly+"| "+ "awk '{print $1}' ";
		
		String[] params1 = {execLine};
		
		// the pipe needs the shell
		osu.setUseShell(true);
		// Both setters change static fields. The shell stays on and the limit stays at 20 seconds
		// for every later command.
		osu.setWaitBreak(20);
		try {
			osu.setUseShell(true);
			result1 = osu.runOSCommand(params1, null);
		} catch (final IOException ae) {
			throw new IOException("ERROR: IO Issue on unix du command: " + ae.getMessage());
		}
		
		
		if(result1.getExitvalue() == 0) {   

			cmdOutbuf = result1.getStdOut();

			final String[] splitVal = cmdOutbuf.split("[\n]");
			if (splitVal!=null)
			{
				// du reports kilobytes, hence the kilobyte converter. Only the first output line
				// is read.
				str = convertKbytesToBytesUnits(new Long(splitVal[0]));
				map.put("DA_OUTPUT_DIR_BYTES_USED", str);
			}
		}		
		else{
			throw new IOException("ERROR: IO Issue on du command: " + result1.getErrorMsg());
		}
		
		return map;
	}



	/**
	 * Lists the files (and directories) below a directory.
	 *
     * @param dirName directory to list
     * @param pattern case insensitive file name regex; "all", "*" or "%" match every file
     * @param recurse descend into sub-directories
     * @param debug not used
     * @param filesOnly if false, directory names are listed too
     * @param absPath list absolute path names; otherwise an empty string is listed per entry
     * @return ArrayList of the listed names
     */
    public static ArrayList getFileList( final String dirName,
                                         final String pattern,
                                         final boolean recurse,
                                         final boolean debug,
                                         boolean filesOnly,
                                         final boolean absPath) {

        String[] dirList = null;
        long startTime = System.currentTimeMillis();
        long timeDiff = 0;
        final String FS = System.getProperty("file.separator");
        String dirly = dirName + FS;
        String fileNameOnly = "";
        int touchedTimes = 0;
        final ArrayList dirFiles = new ArrayList();
        final ArrayList dirsVisited = new ArrayList();
        final File rootDir = new File(dirly);
        String currentDirName = "";
        // A missing root or a plain file returns an empty list rather than an error. Unreadable
        // subdirectories are skipped silently.
        if (!rootDir.exists() || !rootDir.isDirectory()) {
            return dirFiles;
        }

        dirsVisited.add(dirly);
        long totalDirs = 0;
        long totalFiles = 0;

        boolean matchAllFiles = false;
        // "all", "*" and "%" bypass the regex. Any other pattern is a case-insensitive regex that
        // must match the whole name, so ".*\\.log" matches "A.LOG" but "log" does not. The pattern
        // must not be null, and an invalid one throws PatternSyntaxException.
        if (pattern.equals("all") || pattern.equals("*") || pattern.equals("%")) {
            matchAllFiles = true;
        }
        File file;
        if (!filesOnly) {
            filesOnly = false;
        }
        // dirsVisited works as a stack, so the tree is walked depth first from the most recently
        // found directory. Result order follows that and File.list(), and is not sorted.
        while (dirsVisited.size() > 0) {

            // The order of files from the list() method is not guaranteed, so
            // sort alphabetically if required by your application.
            file = new File((String) dirsVisited.get(dirsVisited.size() - 1));
            dirsVisited.remove(dirsVisited.size() - 1);

            if (file.isDirectory() & file.canRead() & file.list() != null) {

                dirList = null;
                dirList = file.list();
                File subFile = null;
                currentDirName = file.getPath();
                totalFiles = totalFiles + dirList.length;
                for (int i = 0; i < dirList.length; i++)
                {

                    fileNameOnly = dirList[i];
                    subFile = new File(currentDirName + FS + fileNameOnly);
                    final boolean matched = matchAllFiles
                            || (Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(fileNameOnly)).matches();

                    if (matched && subFile.isFile()) {
                        touchedTimes += 1;
                        // With absPath false only bare names are collected. The same name from
                        // different subdirectories appears more than once, with no path to tell
                        // them apart.
                        if (!absPath) {
                            dirFiles.add(fileNameOnly);
                        } else {
                            dirFiles.add(subFile.getAbsolutePath());
                        }
                    } else if (subFile.isDirectory()) {
                        // directories are listed and descended whether or not they match
                        touchedTimes += 1;
                        totalDirs = totalDirs + 1;

                        if (!filesOnly) {
                            if (!absPath) {
                                dirFiles.add(fileNameOnly);
                            } else {
                                dirFiles.add(subFile.getAbsolutePath());
                            }
                        }
                        if (recurse) {
                            dirsVisited.add(currentDirName + FS + dirList[i] + FS);
                        }
                    }

                    subFile = null;

                } // end of for
            }

        } // end of while dirsVisited size > 0

        timeDiff = System.currentTimeMillis() - startTime;

        final String runtimeMsg = "Directory: " + dirly + " Regex: " + pattern + " RUNTIME[" + timeDiff + " ms]";
        return dirFiles;

    }

    public static String extractNextWord(final String textline, final String match) {
    	String[] splitVal = null;
        String extractVal = null;

        if (textline != null && textline.length() > 1) {
            // Split is on single spaces, so doubled spaces give empty tokens, and the last
            // occurrence of match wins. ("size is 10 MB", "is") returns "10". A match in the final
            // position, or text shorter than 2 chars, returns null.
            splitVal = SplitData(textline, " ");
            for (int i = 0; i < splitVal.length - 1; i++) {
                if (splitVal[i].equals(match)) {
                    extractVal = splitVal[i + 1];
                }
            }
        }

        return extractVal;
    }
    
	/**
	  * <p>Appends an array to the end of another array, creating a new array
	  * which has the component type of the first array.</p>
	  *
	  * <p>The new array contains all of the element of <code>array1</code>
	  * followed by all of the elements <code>array2</code>. When an array
	  * is returned, it is always a new array.</p>
	  * 
	  * <pre>
	  * addAll(null, null)     = null
	  * addAll(array1, null)   = cloned copy of array1
	  * addAll(null, array2)   = cloned copy of array2
	  * addAll([], [])         = []
	  * addAll([null], [null]) = [null, null]
	  * addAll(["a", "b", "c"], ["1", "2", "3"]) = ["a", "b", "c", "1", "2", "3"]
	  * </pre>
	  * 
	  * @param array1  the first array whose elements are added to the new array, may be <code>null</code>
	  * @param array2  the second array whose elements are added to the new array, may be <code>null</code>
	  * @return The new array, <code>null</code> if both arrays are <code>null</code>.
	  *  The type of the new array is the type of the first array,
	  *  unless the first array is null, in which case the type is the same as the second array.
	  * @throws ArrayStoreException if the array types are incompatible
	  */
       public static Object[] addAll(final Object[] array1, final Object[] array2) {
           if (array1 == null) {
               return clone(array2);
           } else if (array2 == null) {
               return clone(array1);
           }
           final Object[] joinedArray = (Object[]) Array.newInstance(array1.getClass().getComponentType(),
                   array1.length + array2.length);
           System.arraycopy(array1, 0, joinedArray, 0, array1.length);
           System.arraycopy(array2, 0, joinedArray, array1.length, array2.length);
           return joinedArray;
       }
       
       /**
        * <p>Shallow clones an array returning a typecast result and handling
        * <code>null</code>.</p>
        * 
        * <p>The objects in the array are not cloned, thus there is no special 
        * handling for multi-dimensional arrays.</p>
        *
        * <p>This method returns <code>null</code> for a <code>null</code> input array.</p>
        * 
        * @param array  the array to shallow clone, may be <code>null</code>
        * @return the cloned array, <code>null</code> if <code>null</code> input
        * @see java.lang.Object#clone()
        */
       public static Object[] clone(final Object[] array) {
           if (array == null) {
               return null;
           }
           return array.clone();
       }
       
       public static String[] concatStrArray(final String[] arr1, final String[] arr2){
    	   final String[] arrCat = new String[ arr1.length + arr2.length];
    	   System.arraycopy( arr1, 0, arrCat, 0, arr1.length );
    	   System.arraycopy( arr2, 0, arrCat, arr1.length, arr2.length );
    	   return arrCat;
       }
       
	public static StringBuffer arrayToStringBuffer(final String[] arrayItems) {
		final StringBuffer buf = new StringBuffer("");
		for(int i=0; i< arrayItems.length; i++){
			buf.append(arrayItems[i]);
			buf.append("\n");
		}
		return buf;
	}
	
public static String[] linesToArray(final String linesVals){
		
		String[]lineMB = new String[0];
		boolean mbInvalid = true;
		
		// Splits on \n when there is one, otherwise on \r. Text with neither returns an empty
		// array, not a one-element array. CRLF text keeps a \r at the end of each line, and
		// trailing empty lines are dropped by split.
		if(linesVals.indexOf("\n")>=0){
			mbInvalid = false;
			lineMB = linesVals.split("[\n]");		}
		
		if( mbInvalid && linesVals.indexOf("\r")>=0){
			mbInvalid = false;
			lineMB = linesVals.split("[\r]");
			}
		
		return lineMB;
}

	public static String readTxtFile(final String fileName) throws Exception {
		String logLine = null;
		final StringBuffer fileLines = new StringBuffer("");
		final String lineSep = System.getProperty("line.separator");
		BufferedReader brTxt = null;
		final File txtIn = new File(fileName);
		// An unreadable or empty file returns "" without an exception. Lines are rejoined with the
		// platform separator.
		if ((txtIn.canRead()) && (txtIn.length() >= 1)) {

			try {
				brTxt = new BufferedReader(new FileReader(fileName));
				while ((logLine = brTxt.readLine()) != null) {

					fileLines.append(logLine + lineSep);
				}
			} catch (final FileNotFoundException ae) {
				throw new Exception("ERROR: file not found: " + fileName);
			} catch (final IOException ae) {
				throw new Exception("ERROR: IOException file: " + fileName);
			} finally {
				try {
					if (brTxt != null) {
						brTxt.close();
					}
				} catch (final IOException ae) {
				}
			}
		}

		return fileLines.toString();
	}
	/**
	 * Read a txt file in and return lines as ArrayList.
	 *
	 * @param fileName input file name to read
	 * @return ArrayList line output
	 * @throws Exception
	 */
	public static ArrayList readFileLines(final String fileName) throws Exception {
		return OsUtils.readFileLines(fileName, false, null);
	}
	/**
	 * Read a txt file in and return lines as ArrayList.
	 *
	 * @param fileName input file name to read
	 * @param addLineNumbers not used; lines are returned without numbers
	 * @return ArrayList line output
	 * @throws Exception
	 */
	public static ArrayList readFileLines(final String fileName, final boolean addLineNumbers) throws Exception {
		return OsUtils.readFileLines(fileName, false, null);
	}
	
	/**
	 * Read a txt file in and return lines as ArrayList.
	 *
	 * @param fileName input file name to read
	 * @param isAddLineNumbers add line numbers if true
	 * @param excludeLinesStartWith lines starting with this string are skipped
	 * @return ArrayList line output
	 * @throws Exception
	 */
	public static ArrayList readFileLines(final String fileName, final boolean isAddLineNumbers,
			final String excludeLinesStartWith) throws Exception {

		String logLine = null;
		BufferedReader rdaLogReader = null;
		FileInputStream fss = null;
		final ArrayList al = new ArrayList();
		long lineCount = 0;

		try {
			fss = new FileInputStream(fileName);
			final DataInputStream inStream = new DataInputStream(fss);
			rdaLogReader = new BufferedReader(new InputStreamReader(inStream));
			while ((logLine = rdaLogReader.readLine()) != null) {
				// Excluded lines are counted too, so the numbers stay those of the file. A blank
				// or whitespace-only prefix excludes nothing, and the file is read in the platform
				// default charset.
				lineCount++;
				if (notEmpty(excludeLinesStartWith) && logLine.startsWith(excludeLinesStartWith)) {

				} else {
					if (isAddLineNumbers) {
						al.add("[" + lineCount + "] " + logLine);
					} else {
						al.add(logLine);
					}

				}
			}
			inStream.close();
		} catch (final FileNotFoundException ae) {
			throw new Exception("ERROR: file not found: " + fileName);
		} catch (final IOException ae) {
			throw new Exception("ERROR: IOException file: " + fileName);
		} finally {
			try {
				if (rdaLogReader != null) {
					rdaLogReader.close();
				}
				if (fss != null) {
					fss.close();
				}
			} catch (final IOException ae) {
			}
		}

		return al;
	}
	
	/**
	 * Read a txt file in and return and load Map object with lines.
	 * Each line pair split array must be greater than 1.  i.e. key|purpose
	 * Separating character is expected to "|"
	 * @param fileName input file name to read
	 * @return Map in file order
	 * @throws Exception
	 */
	public static Map readFileLinesToMap(final String fileName ) throws Exception {

		String logLine = null;
		BufferedReader rdaLogReader = null;

		final Map map = new LinkedHashMap();

		try {

			final String sep = "\\|";
			rdaLogReader = new BufferedReader(new FileReader(fileName));
			while ((logLine = rdaLogReader.readLine()) != null) {
				if(!logLine.startsWith("#")){
					// A line starting with "|" is skipped, and so is "key|", because split drops
					// the empty trailing field. Only two fields are kept, so "key|purpose|x" maps
					// key to purpose. A repeated key keeps its first position but takes the later
					// value.
					if(logLine.indexOf("|")>0){
						final String[] lineVal =logLine.split("["+sep+"]");
						if(lineVal.length>1)
							map.put(lineVal[0], lineVal[1]);
						}
					
				}
			}


		} catch (final FileNotFoundException ae) {
			throw new Exception("ERROR: file not found: " + fileName);
		} catch (final IOException ae) {
			throw new Exception("ERROR: IOException file: " + fileName);
		} finally {
			try {
				if (rdaLogReader != null) {
					rdaLogReader.close();
				}
			} catch (final IOException ae) {
			}
		}

		return map;
	}
	
	/**
	 * Reads last lines of file.
	 *
	 * @param fileName
	 * @param lineCount
	 * @return
	 * @throws Exception
	 */
	@Deprecated
    public static ArrayList tailFile(final String fileName, final int lineCount) throws Exception {
    	final ArrayList al = new ArrayList();

if(lineCount<=0){
	return al;
}

		if ((new File(fileName)).canRead()) {

			final ArrayList alFull = readFileLines(fileName);

			// file ends - lineCount -- for ex. 20, to capture last 20 lines.
			int tailStart = alFull.size() - lineCount;
			if (tailStart < 0) {
				tailStart = 0;
				return alFull; // file too small, return entire contents, instead
								// of 1 line.
			}
			for (int i = tailStart; i < alFull.size(); i++) {
				al.add(alFull.get(i));

			}

		}

		return al;

	}
	
	  /**
     * Read a specific line from a file.
     *
     * @param fileName
     * @param lineCount
     * @return
     * @throws Exception
     */
    public static String readFileLine(final String fileName, final int lineCount)
            throws Exception {

        String lineTxt = null;
        String lineReturn = "";
        int currLine = 0;
        RandomAccessFile fileHandler = null;

        try {
            fileHandler = new RandomAccessFile(fileName, "r");
            // lineCount is 1-based and the whole file is read each time; an out-of-range count
            // returns "". RandomAccessFile.readLine turns each byte into one char.
            while ((lineTxt = fileHandler.readLine()) != null) {
                currLine++;
                if (currLine == lineCount) {
                    lineReturn = lineTxt;
                }
            }

        }

        catch (final FileNotFoundException ae) {
            throw new Exception("ERROR: file not found: " + fileName);
        } catch (final IOException ae) {
            throw new Exception("ERROR: IOException file: " + fileName);
        } finally {
            try {
                if (fileHandler != null) {
                    fileHandler.close();
                }
            } catch (final IOException ae) {
            }
        }

        return lineReturn;

    }

	/**
	 * Returns Index enteries from production index log.
	 * For each line holding "[[" fields, the third "][" separated field
	 * is added, without its "]]".
	 *
	 * @param fileName
	 * @return
	 * @throws Exception
	 */
	public static String getRdaIndexFileSummary(final String fileName) throws Exception {
		String line = null;
		final StringBuilder buf = new StringBuilder("");
		final String lineSep = System.getProperty("line.separator");
		RandomAccessFile fileHandler = null;
		String[] lineData = null;
		String s1 = null;

		try {
			fileHandler = new RandomAccessFile(fileName, "r");
			while ((line = fileHandler.readLine()) != null) {

				// indexOf must be above 0, so "[[" in the first column does not count.
				if (line.indexOf("[[") > 0) {

					// "x [[a][b][c]]" splits into "x [[a", "b" and "c]]", and "c" is added.
					lineData = SplitData(line, "\\]\\[");
					for (int i = 0; i < lineData.length; i++) {

						if (i == 2) {
							s1 = lineData[i].replaceAll("]]", "");
							buf.append("  " + s1 + lineSep);
						}

					}
				}
			}
		} catch (final FileNotFoundException ae) {
			throw new Exception("ERROR: file not found: " + fileName);
		} catch (final IOException ae) {
			throw new Exception("ERROR: IOException file: " + fileName);
		}

		return buf.toString();
	}

	/**
	 * We hope to use same class for split to limit exposure and
	 * define in one place, for instance tab character...
	 *
	 * @param strBuffer
	 * @param delim
	 * @return
	 */
	public static String[] SplitData(final String strBuffer, final String delim) {
		String sDelim = "";
		String[] strArray = new String[0];

		// delim is a regular expression. An empty one uses the default set, so "a-b/c" gives a, b
		// and c.
		if (delim.equals("")) {
			sDelim = "[-/%$ ]"; // typical column delims
		} else {
			sDelim = delim;
		}

		if (StringUtils.notEmpty(strBuffer)) {
			if ((strBuffer.split(sDelim) != null)) {
				strArray = strBuffer.split(sDelim);
			}
		}

		return strArray;
	}
	
	/**
	 * Trim ending / or \ char so unix and windows consistent.
	 * @param val
	 * @return
	 */
	public static String trimEndingPathChar(final String val) {
		if (val == null) {
			return "";
		}
		// Only one trailing separator is removed: "a//" becomes "a/".
		if (val != null && (val.endsWith("/") || val.endsWith("\\"))) {
			return val.substring(0, val.length() - 1);
		}
		return val;
	}

	
	/**
	 * Split by spaces that are outside of double quotes.
	 * @param val
	 * @return
	 */
	public static String[] splitByQuotesAndSpaces(final String val) {


		int quoteCount = 0;
		int storagePointer = 0;
		int lastFoundIndex=0;
		final char singleQuote='"';
		final char space = ' ';
		// One slot per input char; unused slots stay null and quotes stay in the tokens. cmd "a b"
		// c gives cmd, "a b" and c followed by eight nulls. val must not be empty.
		final String[] re = new String[val.length()];

		for (int i=0; i<val.length();i++){
			if(val.charAt(i)==singleQuote) 
				quoteCount++;
			// Parity: 0 outside quotes, 1 inside.
			quoteCount = quoteCount %2;
			if(val.charAt(i)==space){
				if(quoteCount==0){  // a space has been found outside of the quotes
					re[storagePointer]=val.substring(lastFoundIndex, i);
					lastFoundIndex=i+1;
					storagePointer++;
				}
			}
		}
		re[storagePointer]=val.substring(lastFoundIndex);
		return re;
	}
	
	public static int countOccurrences(final String val, final char ch) {
		int count = 0;

		for (int i=0; i < val.length(); i++) {
			if (val.charAt(i) == ch) {
				count++;
			}
		}

		return count;
	}
	

	
	/**
	 * Looks through array for an element starting with
	 * token followed by "=" and returns the value after the "=".
	 * The last match wins; returns empty string for nomatch.
	 *  
	 * @param linesArray
	 * @param tokenToFind
	 * @return
	 */
	public static String arrayLookup(final String[] linesArray, final String tokenToFind) {
		String tokenValue = "";
		int indexKey = 0;
		for(int i=0; i< linesArray.length;i++){
			if(linesArray[i].startsWith(tokenToFind+"=")){
				indexKey = linesArray[i].indexOf("=");
				if(indexKey>=1){
					tokenValue = linesArray[i].substring( indexKey+1 );
				}
			}
		}
		return tokenValue;
	}
	
	/**
	 * Replace old key variable values with new key
	 * by token index scanning.  Look through each element
	 * for old key, then replace with new.
	 * @param linesArray
	 * @param keyNameToReplace
	 * @param newKeyValue
	 * @return
	 */
	public static String[] replaceArrayValue(final String[] linesArray, final String keyNameToReplace, final String newKeyValue) {
		// Same array, so the caller's array is changed in place.
		final String[] retArray = linesArray;
		for(int i=0; i< linesArray.length;i++){
			if(linesArray[i].startsWith(keyNameToReplace+"=")){
				retArray[i] = keyNameToReplace+"="+newKeyValue;
			}
		}
		return retArray;
	}
	
	public static String[] addArrayElement(final String[] arrayIn,final String name_val, final String valCombo){
		final int curLength = arrayIn.length;
		final String[] biggerArray = new String[curLength+1];
		for(int i=0; i< arrayIn.length;i++){
			biggerArray[i]=arrayIn[i];
		}
		biggerArray[curLength]=name_val+"="+valCombo;
		return  biggerArray;
	}
	
	 public static String getSystemProperties(final String propName) {
	    	
	    	final StringBuilder s= new StringBuilder("");;
	    	final Properties pp = System.getProperties();
	    	final Enumeration xx = pp.propertyNames();
	    	while (xx.hasMoreElements()) {
					final String elev = (String)xx.nextElement();
					// A single named property comes back without a newline. Null or "*" lists all
					// of them, one per line.
					if (propName != null && !propName.equals("*")){
						if (elev.equals(propName))
							s.append(elev+"="+pp.getProperty(elev));
					}else
						s.append(elev+"="+ pp.getProperty(elev)+"\n");
	    	}
			
			return s.toString();
	       
	    }
	 
	 /**
	     * Loads properties file based on properties provided in this
	     * classes resource path.
	     * Returns Java properties file.
	     * @param file
	     * @return
	     * @throws FileNotFoundException 
	     * @throws IOException 
	     */
	    public static Properties getPropertiesFile(final String file) throws FileNotFoundException, IOException {

	        FileInputStream in = null;
	        Properties p = new Properties();
	        InputStream inS = null;
	        URLConnection urlConnection;

	        try {
	            
	            // first try working directory (alternate config not in java jar)...
	            if ((new File(file)).canRead()) {
	                in = new FileInputStream(file);
	                p.load(in);
	            }
	            // finally try java resource of default properties (config in java jar)
	            else {
	                // If neither the file nor the resource exists, an empty Properties is returned
	                // whose defaults are the system properties. getProperty still answers from
	                // those.
	                p = new Properties(System.getProperties());
	                // Resolved relative to this class's package unless the name starts with "/".
	                final URL url = OsUtils.class.getResource(file);
	                if (url != null) {
	                    urlConnection = url.openConnection();
	                    urlConnection.setDoOutput(true);
	                    urlConnection.setDoInput(true);
	                    inS = urlConnection.getInputStream();

	                    p.load(inS);
	                }
	            }

	        } catch (final FileNotFoundException ae) {
	        	throw ae;
	        }catch (final IOException ae) {
	        	throw ae;
	        } finally {
	                try {
	                        if (inS != null) { inS.close();
	                        }
	                } catch (final IOException oe) {
	                }
	               
	        }
	        return p;

	    }
	    
	   /**
	     * Runs a command line through the platform shell (cmd.exe /c or /bin/sh -c)
	     * and returns its standard output, or an error text.
	     * @param ojbInput command line to run
	     * @return
	     */
	    public static String runCommand(final String ojbInput )
	    {
	    	// Number of one-second sleeps spent waiting for the first output before giving up.
	    	final int iterator = 60; // seconds 
	        Process proc = null;
	        String tmpBuf = "";
	        InputStream stderr = null;
	        InputStream stdin = null;
	        StringBuilder errBuf = new StringBuilder("");
	        InputStreamReader isr = null;
	        InputStreamReader isrs = null;
	        BufferedReader br = null;
	        BufferedReader brs = null;
	        final String[] cmd = new String[3];
	        String re ="";
	        boolean timedOut = false;
	        // Runs through the platform shell, so pipes, redirection and wildcards in ojbInput are
	        // interpreted by it.
	        if (isWindows) {
	            cmd[0] = "cmd.exe";
	            cmd[1] = "/c";
	            cmd[2] = ojbInput;
	        } else {
	            cmd[0] = "/bin/sh";
	            cmd[1] = "-c";
	            cmd[2] = ojbInput;
	        }

	        try {

	            proc = Runtime.getRuntime().exec(cmd);

	            stderr = proc.getErrorStream();
	            stdin = proc.getInputStream();
	            isr = new InputStreamReader(stderr);
	            isrs = new InputStreamReader(stdin);

	            br = new BufferedReader(isr);
	            brs = new BufferedReader(isrs);
	            int i = 0;
	            int j = 0;
	            while (i >= 0) { //main loop checks all streams for br and brs
	                if ( (brs.ready()) || (br.ready()) ) {
	                    // do stderr first
	                    if (j > 0) {
	                        errBuf.append("STDERR::" + System.getProperty("line.separator"));
	                        while ( (tmpBuf = br.readLine()) != null) {
	                        errBuf.append(tmpBuf + System.getProperty("line.separator"));
	                    }
	                        re = errBuf.toString();
	                   	break;
	                } else {
	                        // Stderr is drained on its own thread while stdout is read here to its
	                        // end, so a child writing much to stderr cannot stall. Stderr text is
	                        // appended after stdout under a STDERR:: line.
	                        final StreamGobbler errGobbler = new StreamGobbler(stderr, "ERROR");
	                        errGobbler.start();
	                        errBuf.append("" + System.getProperty("line.separator"));
	                        while ( (tmpBuf = brs.readLine()) != null) {
	                        	errBuf.append(tmpBuf + System.getProperty("line.separator"));
	                        }
	                        while (errGobbler.isAlive()) {
	                        	Thread.sleep(10);
	                        }
	                        if (notEmpty(errGobbler.getOutput())) {
	                        	errBuf.append("STDERR::" + System.getProperty("line.separator") + errGobbler.getOutput());
	                        }
	                        re = errBuf.toString();
	                    	break;
		                     
	                }
	            } else {
	                try {
	                    // exitValue throws IllegalThreadStateException while the child runs. Once
	                    // it has exited with nothing ready to read, the text collected so far is
	                    // returned; if output is ready, continue goes back to read it.
	                    proc.exitValue();
	                    if (!brs.ready() && !br.ready()) {
	                        re = errBuf.toString();
	                        break;
	                    }
	                    continue;
	                } catch (final IllegalThreadStateException running) {
	                    // process still running
	                }
	                Thread.sleep(1000 * 1); // sleep
	                //timeout loop
	                if (++i == iterator) {
	                    System.out.println("SLEEPING: 1 Second ... if > 10 fail out.");
	                    errBuf.append("ERROR: Failed to read output after max seconds waiting: "+iterator+"");
	                    re =errBuf.toString();
	                    timedOut = true;
	                    break;
	                }
	            }//end status of command if

	        }

		
	        } //end try
	        catch (final NullPointerException se) {
	            // Failures are turned into short ERROR texts in the returned String rather than
	            // thrown. Output and errors share one return value.
	            re = "ERROR: npe";
	        } catch (final IOException se) {
	            re = "ERROR: io";
	        }
	        
	        catch (final Throwable ae) {
	           re =  "ERROR: t";
	        }
	        finally {
	            try {
	                if (stdin != null) { stdin.close();
	                }
	                if (stderr != null) { stderr.close();
	                }
	                if (isr != null) { isr.close();
	                }
	                if (isrs != null) { isrs.close();
	                }
	                if (br != null) { br.close();
	                }
	                if (brs != null) { brs.close();
	                }
	            } catch (final IOException ae) {
	                // a timeout message is kept even if closing fails
	                if (!timedOut) {
	                    re =  "ERROR: io";
	                }
	             
	            }
	        }
	        
	        return re;

	    }

	    	
		public RunOSCommandObj runOSCommand(final String[] params, final String workingDir) throws IOException, Exception {

		return this.runOSCommand(params,null,workingDir );
	}
	
	public RunOSCommandObj runOSCommand(final String[] params,final String[] envParms, final String workingDir) throws IOException, Exception {

		Process proc = null;
		int exitVal = 0;
		boolean literalVal = true;
		String res = "nada";

		long elapsedTime = 0;
		long t1 = System.currentTimeMillis();
		long t2 = 0;
		long runtime = 0;
		String cmdWithExitCode = "";
		final StringBuilder strB = new StringBuilder("");
		String errMsg = null;
		int i = 0;

		Debug("runOSCommand, >> Start OS Command: " + params[0] + " in runOSCommand, in path: " + workingDir + " platform: " + OS_NAME );
		if(OsUtils.waitBreak == 0){
			OsUtils.waitBreak = 60;
		}

		String[] runP = null;
		// Only the exit value and error message are cleared. Stdout and stderr size keep the
		// previous command's values until a branch below sets them, and the -99 path never does.
		lastCommandResult.setExitvalue(0);
		lastCommandResult.setErrorMsg(null);
		
		
		int paramLg = 0;

		
		// Only elements before the first null count. Anything after a null entry is ignored on
		// every platform.
		while( i < params.length &&  params[i] != null ){
			paramLg++;
			i++;
		}
		
		String curPath = workingDir;

		// On Windows all params are joined with single spaces and run through cmd.exe /C. useShell
		// and the wildcard check apply only on Unix.
		if (isWindows) {

			if (curPath == null || curPath.equals("") || workingDir.equals(".")){
				curPath = "\\.";
			}

			runP = new String[3];
			runP[0] = "cmd.exe";
			runP[1] = "/C";

			String addBuffer = "";
			i = 0;
			while( i < params.length &&  params[i] != null ){
				if(i == 0){
					strB.append(params[i]);
				}else{
					strB.append(" "+params[i]);
				}
				i++;
			}
			addBuffer = strB.toString();	
			runP[2] = addBuffer;

		} else {

			Debug("runOSCommand, in Unix Platform OS Command: ");

			if (curPath == null || curPath.equals("")){
				curPath = "."; // stands for present working directory
			}

			// With the shell, only params[0] is passed to /bin/sh -c and any further elements are
			// ignored. The whole command line, pipes and redirections included, must be in the
			// first element.
			if (useShell) {
				runP = new String[3];
				runP[0] = "/bin/sh";
				runP[1] = "-c";
				runP[2] = params[0];
				strB.append(params[0]);
			} else {
				runP = new String[paramLg];

                i=0;
                while( i < runP.length &&  params[i] != null ){
                
					if (i == 0) {
						runP[i] = params[i];
						strB.append(params[i]);
					} else {
						runP[i] = params[i];
						strB.append(" " + params[i]);
					}
					
					// Without a shell nothing expands *. Any argument containing one stops the
					// command before it starts, and the result gets exit value -99.
					if(params[i].indexOf("*")>=0){
						literalVal = false;
					}
					i++;
				}
				
			}
		}

		if (literalVal) {

			Debug("OsUtils.runOSCommand(), Running: \"" + strB.toString() + "\",  MAX TIME: " + waitBreak	+ " from: " + curPath);

			long startMem = 0;
			long endMem = 0;

			int waitTime = 0;
			int secTime = 0;

			Process process = null;
			StreamGobbler errGobbler = null;
			StreamGobbler outGobbler = null;

			try {

				startMem = System.currentTimeMillis();

				final Runtime rt = java.lang.Runtime.getRuntime();
				// A null envParms makes the child inherit this process's environment. A null,
				// empty or "." working directory has already become \. on Windows or "." on Unix.
				process = rt.exec(runP, envParms, new File(curPath));

				final long memoryStart = rt.freeMemory();

				
				errGobbler = new StreamGobbler(process.getErrorStream(), "ERROR");
				outGobbler = new StreamGobbler(process.getInputStream(), "OUTPUT");

				errGobbler.start();
				outGobbler.start();
				
				waitTime = 0;
				secTime = 0;
				// Polls every 10 ms while either reader thread is alive. secTime counts whole
				// seconds, so with waitBreak 20 the loop gives up after the 21st second and sets
				// exitVal to -1.
				while ((outGobbler.isAlive() || errGobbler.isAlive())
						&& (secTime <= OsUtils.waitBreak)) {

					Thread.sleep(10);

					waitTime = waitTime + 10;
					if (waitTime % 1000 == 0) {
						waitTime = 0;
						secTime++;
					}

					
					
					//timeout failover --- check count of waitTime and secTime for milestones every 5000 secs.
					if ((secTime % 5000 == 0) && (waitTime % 1000 == 0)) {
						// waitTime is 0 only right after secTime advances, so this fires when
						// secTime reaches 5000. It acts as a cap only when waitBreak is 5000 or
						// more, and the caller sees it as an IOException carrying the command
						// text.
						throw new IOException("ERROR: OSUtils.runOSCommand() ... WAIT_LOOP: " + secTime + ", STDOUT bytes: " + outGobbler.getOutputSize()+  ", STDERR bytes:" + errGobbler.getOutputSize());
					}

					if (secTime > waitBreak) {

						final long wtime1 = System.currentTimeMillis();

						exitVal = -1;

						break;
					}

				}

				t2 = System.currentTimeMillis();
				elapsedTime = t2 - t1;

				
				if (exitVal == 0) {
					
					// After the streams close, the exit value is polled once per second. With
					// waitBreak 60 that is up to 62 attempts before exitVal becomes -1.
					final int retryLimit = waitBreak;
					int i2 = 0;
					// process.exitValue() throws IllegalThreadStateException while the process
					// is still running, so retry a limited number of times.
					do{
						try{
							exitVal = process.exitValue();
							break; 
						}catch(final IllegalThreadStateException ie){
							Debug("OSUtils.runOSCommandWhile running "+strB.toString()+", Caught IllegalThreadStateException counter="+i2+" of "+retryLimit+" tries. Exception: "+ie);
							if(i2> retryLimit){
								Debug("OSUtils.runOSCommandWhile running "+strB.toString()+", Caught IllegalThreadStateException too many times counter="+i2+" of "+retryLimit+" tries -- exitValue never worked");
								exitVal = -1;
								break;
							}
							Thread.sleep(1000);
							i2++;
						}
						

					}while(true);
				
				} // end of if exitvalue = 0
				
				

				// From here on -1 means a timeout, so a process that itself exits with -1 is
				// reported the same way. Stdout gets a timeout prefix plus the output read so far,
				// and the process is destroyed.
				if(exitVal == -1 ){ 
					final java.util.Date today = new java.util.Date();
					final String shortTime = today.toString();
					errMsg = "ERROR: exitValue=" + exitVal + ", Timeout occurred after " + elapsedTime + " ms, waitBreak="
							+ OsUtils.waitBreak + ", Command: " + strB.toString();
					final String errStdOut = outGobbler.getOutput();
					lastCommandResult.setStdOut("ERROR: Timeout occured after "+elapsedTime+ " ms\nOutput up until time out:\n"+outGobbler.getOutput());
					Debug("OSUtils.runOSCommand status: " + errMsg);
					process.destroy();
					lastCommandResult.setExitvalue(-1);
					return lastCommandResult; 
				}

				// no timeout has occurred at this point
				final java.util.Date today = new java.util.Date();
				final String shortTime = today.toString();
				endMem = System.currentTimeMillis();

				// Stderr text is stored as the error message on both the failure and the success
				// path. Callers tell them apart by the exit value.
				if (exitVal > 0) {
					errMsg = "ERROR: exitVal=" + exitVal + " returned, Std.Error: " + errGobbler.getOutput() + ", Command: " + strB.toString();
					Debug("OSUtils.runOSCommand status: " + errMsg);
					lastCommandResult.setExitvalue(exitVal);
					lastCommandResult.setStdErrSize(errGobbler.getOutputSize());
					lastCommandResult.setStdOut(outGobbler.getOutput());
					lastCommandResult.setErrorMsg(errGobbler.getOutput());


				} else {// exit value == 0 (normal exit/completion)
					
					
					
					final java.util.Date todayB = new java.util.Date();
					final String shortTimeB = todayB.toString();
					endMem = System.currentTimeMillis();
					final long mfree = rt.freeMemory();

					final String rtInfo = "#RUNTIME INFO# START_MEMORY: " + memoryStart + " USED_MEMORY: "	+ (memoryStart - mfree) + " AVAILABLE_MEMORY: " + mfree + " TOTAL_RT_MEMORY: " + rt.totalMemory();
					errMsg = "SUCCESS: exitValue=" + exitVal + "," +" Ran Command: " + strB.toString() + ", Std.Out Size: "+ outGobbler.getOutputSize() +", Std.Err Size: "
							+ errGobbler.getOutputSize() + " RUNTIME[" + elapsedTime + " ms" + "]";

					
					Debug("OSUtils.runOSCommand status: " + errMsg);
					lastCommandResult.setExitvalue(exitVal);
					lastCommandResult.setStdErrSize(errGobbler.getOutputSize());
					lastCommandResult.setErrorMsg(errGobbler.getOutput());
					lastCommandResult.setStdOut(outGobbler.getOutput());

					

				}// end of if exitVal

			 return lastCommandResult;//end of try 

			} catch (final IOException ie) {
				// Only the command text survives; the original exception and its message are
				// dropped.
				throw new IOException("ERROR: "+strB.toString());
			} catch (final InterruptedException ie) {
						throw new Exception ("ERROR: OSUtils.runOSCommand status: ERROR: " + exitVal
								+ " Interrupted on Command: "+ strB.toString());
			} catch (final IllegalThreadStateException ie) {
				
					throw new Exception ("ERROR: OSUtils.runOSCommand status: ERROR: " + exitVal
							+ " IllegalThreadStateException on Command "+ strB.toString());
					
			} finally {

				if (outGobbler != null) {
					outGobbler.setStopped(true);
				}

			

				if (errGobbler != null) {
					errGobbler.setStopped(true);
				}

				if (process != null) {
					
					process.destroy(); // this closes input/output streams opened
				}

			} // end of finally

		} else { 
			// a * wildcard can't be used with direct process execution
			Debug("OsUtils.runOSCommand(), ERROR: Cant process wild card commands unless setting shell option: \""+ strB.toString() +"\" ");
			lastCommandResult.setExitvalue(-99);
			return lastCommandResult;
		}

	}
	
	

		public RunOSCommandObj runStreamOneOSCommand(final String params, final String[] envParms,
				final String workingDir, final String strIn) throws IOException, Exception {
			final String[] strArray = new String[1];
			strArray[0] = params;
			return this.runStreamOneOSCommand(strArray, envParms, workingDir, strIn);
		}
		
		public RunOSCommandObj runStreamOneOSCommand(final String[] params, final String[] envParms,
				final String workingDir, final String strIn) throws IOException, Exception {
			
			Process proc = null;
			int exitVal = 0;
			boolean literalVal = true;
			String res = "nada";
			
			long elapsedTime = 0;
			long t1 = System.currentTimeMillis();
			long t2 = 0;
			long runtime = 0;
			String cmdWithExitCode = "";
			final StringBuilder strB = new StringBuilder("");
			String errMsg = null;
			int i = 0;

			Debug("OsUtils.runOSCommand(), params[0]=" + params[0]
			                                                         + " platform: "
			                                                         + Constants.OS_NAME);

			if(OsUtils.waitBreak == 0){
				OsUtils.waitBreak = 60;
			}

			String[] runP = null;
			lastCommandResult.setExitvalue(0);
			lastCommandResult.setErrorMsg(null);
			
			
			int paramLg = 0;
			
			while( i < params.length &&  params[i] != null ){
				paramLg++;
				i++;
			}


			String curPath = workingDir;

			if (Constants.isWindows) {

				if (curPath == null || curPath.equals("")
						|| workingDir.equals("."))
					curPath = "\\.";

				runP = new String[3];
				runP[0] = "cmd.exe";
				runP[1] = "/C";

				String addBuffer = "";

				i = 0;

				while( i < params.length &&  params[i] != null ){
					if(i == 0)
					{
						strB.append(params[i]);
					}
					else{
						strB.append(" "+params[i]);
					}

					i++;	
				}
					
				addBuffer = strB.toString();

				runP[2] = addBuffer;

			} else {

				if (curPath == null || curPath.equals("")){
					curPath = "."; // stands for present working directory
				}	
				
				if (useShell) {
					runP = new String[3];
					runP[0] = "/bin/sh";
					runP[1] = "-c";
					runP[2] = params[0];
					strB.append(params[0]);
				} else {
					
					runP = new String[paramLg];
				
					i = 0;

					while( i < runP.length &&  params[i] != null ){
						if (i == 0) {
							runP[i] = params[i];
							strB.append(params[i]);
						} else {
							runP[i] = params[i];
							strB.append(" " + params[i]);
						}
						if (params[i].indexOf("*") >= 0) {
							literalVal = false;
						}
						i++;
					}
				}
			}

			
			if (literalVal) {

				Debug("OsUtils.runOSCommand(), Running: \"" + strB.toString()
						+ "\",  MAX TIME: " + OsUtils.waitBreak + " from: "
						+ curPath);

				long startMem = 0;
				long endMem = 0;

				OutputStream outS = null;

				int waitTime = 0;
				int secTime = 0;

				Process process = null;
				StreamGobbler errGobbler = null;
				StreamGobbler outGobbler = null;

				try {

					startMem = System.currentTimeMillis();

					final Runtime rt = java.lang.Runtime.getRuntime();
					process = rt.exec(runP, envParms, new File(curPath));

					final long memoryStart = rt.freeMemory();

					errGobbler = new StreamGobbler(process.getErrorStream(), "ERROR");
					outGobbler = new StreamGobbler(process.getInputStream(), "OUTPUT");

					errGobbler.start();
					outGobbler.start();
					

					// Input is written only after both reader threads are running, so output
					// produced meanwhile is drained. strIn must not be null; two newlines follow
					// it, and stdin stays open until the finally block.
					outS = process.getOutputStream();
					outS.write(strIn.getBytes());
					final String newLine = "\n";
					outS.write(newLine.getBytes());
					outS.write(newLine.getBytes());
					outS.flush();

					waitTime = 0;
					secTime = 0;
					while ((outGobbler.isAlive() || errGobbler.isAlive())
							&& (secTime <= OsUtils.waitBreak)) {

						Thread.sleep(10);

						waitTime = waitTime + 10;
						if (waitTime % 1000 == 0) {
							waitTime = 0;
							secTime++;
						}

						// timeout failover --- check count of waitTime and
						// secTime for milestones every 5000 secs.
						if ((secTime % 5000 == 0) && (waitTime % 1000 == 0)) {
							// Fires when secTime reaches 5000. This plain Exception is not caught
							// by the catch blocks below, so it reaches the caller.
							throw new Exception(
									"ERROR: InterruptedException OSUtils.runStreamOneOSCommand() ... WAIT_LOOP: "
											+ secTime + ", STDOUT bytes: "
											+ outGobbler.getOutputSize()
											+ ", STDERR bytes:"
											+ errGobbler.getOutputSize());
						}

						if (secTime > waitBreak) {

							final long wtime1 = System.currentTimeMillis();

							exitVal = -1;

							break;
						}

					}
					
					t2 = System.currentTimeMillis();
					elapsedTime = t2 - t1;

					
					if (exitVal == 0) {
						
						final int retryLimit = waitBreak;
						int i2 = 0;
						// process.exitValue() throws IllegalThreadStateException while the process
						// is still running, so retry a limited number of times.
						do{
							try{
								exitVal = process.exitValue();
								break; 
							}catch(final IllegalThreadStateException ie){
								Debug("OSUtils.runOSCommandWhile running "+strB.toString()+", Caught IllegalThreadStateException counter="+i2+" of "+retryLimit+" tries. Exception: "+ie);
								if(i2> retryLimit){
									Debug("OSUtils.runOSCommandWhile running "+strB.toString()+", Caught IllegalThreadStateException too many times counter="+i2+" of "+retryLimit+" tries -- exitValue never worked");
									exitVal = -1;
									break;
								}
								Thread.sleep(1000);
								i2++;
							}
							

						}while(true);// end of loop

					}

					
					
					if (exitVal == -1) {
						final java.util.Date today = new java.util.Date();
						final String shortTime = today.toString();
						errMsg = "ERROR: exitValue=" + exitVal
								+ ", Timeout occurred after " + elapsedTime
								+ " ms, waitBreak=" + OsUtils.waitBreak
								+ ", Command: " + strB.toString();

						final String errStdOut = outGobbler.getOutput();

						Debug("OSUtils.runOSCommand status: " + errMsg);

						process.destroy();
						lastCommandResult.setExitvalue(-1);
						return lastCommandResult;
					}

					final java.util.Date today = new java.util.Date();
					final String shortTime = today.toString();
					endMem = System.currentTimeMillis();

					if (exitVal > 0) {
						errMsg = "ERROR: exitVal=" + exitVal
								+ " returned, Std.Error: " + errGobbler.getOutput()
								+ ", Command: " + strB.toString();
						Debug("OSUtils.runOSCommand status: " + errMsg);
						lastCommandResult.setExitvalue(exitVal);
						lastCommandResult.setStdErrSize(errGobbler.getOutputSize());
						lastCommandResult.setStdOut(outGobbler.getOutput());
						lastCommandResult.setErrorMsg(errGobbler.getOutput());

					} else {// exit value == 0 (normal exit/completion)

						final java.util.Date todayB = new java.util.Date();
						final String shortTimeB = todayB.toString();
						endMem = System.currentTimeMillis();
						final long mfree = rt.freeMemory();

						final String rtInfo = "#RUNTIME INFO# START_MEMORY: "
								+ memoryStart + " USED_MEMORY: "
								+ (memoryStart - mfree) + " AVAILABLE_MEMORY: "
								+ mfree + " TOTAL_RT_MEMORY: "
								+ rt.totalMemory();
						errMsg = "SUCCESS: exitValue=" + exitVal
								+ "," + " Ran Command: "
								+ strB.toString() + ", Std.Out Size: "
								+ outGobbler.getOutputSize() + ", Std.Err Size: "
								+ errGobbler.getOutputSize() + " RUNTIME[" + elapsedTime
								+ " ms" + "]";

						Debug("OSUtils.runOSCommand status: " + errMsg);
						lastCommandResult.setExitvalue(exitVal);
						lastCommandResult.setStdErrSize(errGobbler.getOutputSize());
						lastCommandResult.setErrorMsg(errGobbler.getOutput());
						lastCommandResult.setStdOut(outGobbler.getOutput());

					}

					return lastCommandResult;

				} catch (final java.io.IOException ie) {
					// Unlike runOSCommand, failures here are recorded in the shared result as exit
					// value -1 with a message, and the method returns normally. An
					// IllegalThreadStateException leaves the exit value as it was.
					Debug("OSUtils.runOSCommand status: ERROR: " + exitVal
							+ " Command not found: " + strB.toString());
					lastCommandResult.setExitvalue(-1);
					lastCommandResult.setErrorMsg("ERROR: Command not found: " + strB.toString());
				} catch (final java.lang.InterruptedException ie) {
					Debug("OSUtils.runOSCommand status: ERROR: " + exitVal
							+ " Interrupted on Command: " + strB.toString());
					lastCommandResult.setExitvalue(-1);
					lastCommandResult.setErrorMsg("ERROR: Interrupted on Command: " + strB.toString());
				} catch (final java.lang.IllegalThreadStateException ie) {
					Debug("OSUtils.runOSCommand status: ERROR: " + exitVal
							+ " IllegalThreadStateException on Command "
							+ strB.toString());
				} finally {

					if (outGobbler != null)
						outGobbler.setStopped(true);

					if (errGobbler != null)
						errGobbler.setStopped(true);

					if (process != null) {
						process.destroy(); // this closes input/output streams
											// opened
					}
					if (outS != null) {
						outS.close();
					}

				}

			} else { // literalVal..if a * is used as wildcard, can't use direct
						// process execution with exec.
				Debug("OsUtils.runOSCommand(), ERROR: Cant process wild card commands unless setting shell option: \""
						+ strB.toString() + "\" ");
				lastCommandResult.setExitvalue(-99);
				return lastCommandResult;
			}

			// Reached only after one of the catch blocks has recorded an error.
			return lastCommandResult;

		}
		
		
		
		public RunOSCommandObj runStreamUploadOSCommand(final String sr_number, final String sr_file_path_name,final String sr_up_loadImage, final String sr_up_loadComment) throws IOException {

			Process proc = null;
			int exitVal = 0;
			boolean literalVal = true;
			String res = "nada";
			
			long elapsedTime = 0;
			long t1 = System.currentTimeMillis();
			long t2 = 0;
			long runtime = 0;
			String cmdWithExitCode = "";
			final StringBuilder strB = new StringBuilder("");
			String errMsg = null;
			int i = 0;
			
			String envParms[] = null;			

			final String oracleHome =PropertiesManager.getInstance().getOracle_home();
			String curPath = oracleHome;
			final String[] params;
			if (Constants.isUnix){
				params = new String[]{ oracleHome+File.separator+"ccr"+File.separator+"bin"+File.separator+"emCCR upload -diagnostic=SR="+sr_number+",FILE="+sr_file_path_name };
			}else{
				params = new String[]{ oracleHome+File.separator+"ccr"+File.separator+"bin"+File.separator+"emCCR.bat upload -diagnostic=SR="+sr_number+",FILE="+sr_file_path_name };
			}

			Debug("OsUtils.runOSCommand(), params[0]=" + params[0]
			                                                         + " platform: "
			                                                         + Constants.OS_NAME);

			if(OsUtils.waitBreak == 0){
				OsUtils.waitBreak = 60;
			}

			String[] runP = null;
			lastCommandResult.setExitvalue(0);
			lastCommandResult.setErrorMsg(null);
			
			if (Constants.isWindows) {

				if (curPath == null || curPath.equals("")
						|| curPath.equals("."))
					curPath = "\\.";

				runP = new String[3];
				runP[0] = "cmd.exe";
				runP[1] = "/C";

				String addBuffer = "";

				i = 0;

				while( i < params.length &&  params[i] != null ){
					if(i == 0)
					{
						strB.append(params[i]);
					}
					else{
						strB.append(" "+params[i]);
					}

					i++;	
				}
					
				addBuffer = strB.toString();

				runP[2] = addBuffer;

			} else {

				if (curPath == null || curPath.equals(""))
					curPath = "."; // stands for present working directory
				

				if (useShell) {
					runP = new String[3];
					runP[0] = "/bin/sh";
					runP[1] = "-c";
					runP[2] = params[0];
					strB.append(params[0]);
				} else {
					// Without a shell the command line is split on single spaces. An oracle home,
					// SR number or file path containing a space becomes several arguments.
					runP = params[0].split(" ");
					i = 0;
					while( i < runP.length &&  runP[i] != null ){
						if (i == 0) {
							strB.append(runP[i]);
						} else {
							strB.append(" " + runP[i]);
						}
						if (runP[i].indexOf("*") >= 0) {
							literalVal = false;
						}
						i++;
					}
				}
			}

			
			if (literalVal) {

				Debug("OsUtils.runOSCommand(), Running: \"" + strB.toString()
						+ "\",  MAX TIME: " + OsUtils.waitBreak + " from: "
						+ curPath);

				long startMem = 0;
				long endMem = 0;

				OutputStream outS = null;

				int secTime = 0;

				Process process = null;
				StreamGobbler errGobbler = null;
				StreamGobbler outGobbler = null;

				try {

					startMem = System.currentTimeMillis();

					final Runtime rt = java.lang.Runtime.getRuntime();
					process = rt.exec(runP, envParms, new File(oracleHome));

					final long memoryStart = rt.freeMemory();

					errGobbler = new StreamGobbler(process.getErrorStream(), "ERROR");
					outGobbler = new StreamGobbler(process.getInputStream(), "OUTPUT");

					errGobbler.start();
					outGobbler.start();
					
					
					outS = process.getOutputStream();
					int callStats = 0;
					// Here each pass sleeps a whole second and counts it first, so the timeout
					// comes after waitBreak + 1 passes, as in the other methods.
					while ((outGobbler.isAlive() || errGobbler.isAlive())
							&& (secTime <= OsUtils.waitBreak)) {

						secTime++;
						Thread.sleep(1000);
						callStats++;

						if (outGobbler.getOutput() != null) {
							outGobbler.getOutput();
						}
						if (errGobbler.getOutput() != null) {
							errGobbler.getOutput();
						}

						// on the first pass answer the two prompts of the upload tool
						if (callStats == 1) {
							// The answers are written exactly as given, with no newline added, so
							// any line end must already be in the strings. The image goes out
							// about 1 s after start and the comment about 3 s later.
							outS.write(sr_up_loadImage.getBytes());
							outS.flush();
							Thread.sleep(3000);
							if (outGobbler.getOutput() != null) {
								outGobbler.getOutput();
							}
							if (errGobbler.getOutput() != null) {
								errGobbler.getOutput();
							}
							outS.write(sr_up_loadComment.getBytes());
							Thread.sleep(1000);
							outS.flush();
							if (outGobbler.getOutput() != null) {
								outGobbler.getOutput();
							}
							if (errGobbler.getOutput() != null) {
								errGobbler.getOutput();
							}
						}

						if (secTime > waitBreak) {

							final long wtime1 = System.currentTimeMillis();

							exitVal = -1;

							break;
						}

					}
					
					t2 = System.currentTimeMillis();
					elapsedTime = t2 - t1;

					
					if (exitVal == 0) {
						
						final int retryLimit = waitBreak;
						int i2 = 0;
						// process.exitValue() throws IllegalThreadStateException while the process
						// is still running, so retry a limited number of times.
						do{
							try{
								exitVal = process.exitValue();
								break; 
							}catch(final IllegalThreadStateException ie){
								Debug("OSUtils.runOSCommandWhile running "+strB.toString()+", Caught IllegalThreadStateException counter="+i2+" of "+retryLimit+" tries. Exception: "+ie);
								if(i2> retryLimit){
									Debug("OSUtils.runOSCommandWhile running "+strB.toString()+", Caught IllegalThreadStateException too many times counter="+i2+" of "+retryLimit+" tries -- exitValue never worked");
									exitVal = -1;
									break;
								}
								Thread.sleep(1000);
								i2++;
							}
							

						}while(true);// end of loop
						
					}

					
					
					if (exitVal == -1) {
						final java.util.Date today = new java.util.Date();
						final String shortTime = today.toString();
						errMsg = "ERROR: exitValue=" + exitVal
								+ ", Timeout occurred after " + elapsedTime
								+ " ms, waitBreak=" + OsUtils.waitBreak
								+ ", Command: " + strB.toString();

						final String errStdOut = outGobbler.getOutput();

						Debug("OSUtils.runOSCommand status: " + errMsg);

						process.destroy();
						lastCommandResult.setExitvalue(-1);
						return lastCommandResult;
					}

					final java.util.Date today = new java.util.Date();
					final String shortTime = today.toString();
					endMem = System.currentTimeMillis();

					if (exitVal > 0) {
						errMsg = "ERROR: exitVal=" + exitVal
								+ " returned, Std.Error: " + errGobbler.getOutput()
								+ ", Command: " + strB.toString();
						Debug("OSUtils.runOSCommand status: " + errMsg);
						lastCommandResult.setExitvalue(exitVal);
						lastCommandResult.setStdErrSize(errGobbler.getOutputSize());
						lastCommandResult.setStdOut(outGobbler.getOutput());
						lastCommandResult.setErrorMsg(errGobbler.getOutput());

					} else {// exit value == 0 (normal exit/completion)

						final java.util.Date todayB = new java.util.Date();
						final String shortTimeB = todayB.toString();
						endMem = System.currentTimeMillis();
						final long mfree = rt.freeMemory();

						final String rtInfo = "#RUNTIME INFO# START_MEMORY: "
								+ memoryStart + " USED_MEMORY: "
								+ (memoryStart - mfree) + " AVAILABLE_MEMORY: "
								+ mfree + " TOTAL_RT_MEMORY: "
								+ rt.totalMemory();
						errMsg = "SUCCESS: exitValue=" + exitVal
								+ "," + " Ran Command: "
								+ strB.toString() + ", Std.Out Size: "
								+ outGobbler.getOutputSize() + ", Std.Err Size: "
								+ errGobbler.getOutputSize() + " RUNTIME[" + elapsedTime
								+ " ms" + "]";

						Debug("OSUtils.runOSCommand status: " + errMsg);
						lastCommandResult.setExitvalue(exitVal);
						lastCommandResult.setStdErrSize(errGobbler.getOutputSize());
						lastCommandResult.setErrorMsg(errGobbler.getOutput());
						lastCommandResult.setStdOut(outGobbler.getOutput());

					}

					return lastCommandResult;

				} catch (final java.io.IOException ie) {
					Debug("##### EXIT IOException exitVal, then dumpIOExcept: " + exitVal + " Command: " + strB.toString() + " " + ie.getMessage());
					lastCommandResult.setExitvalue(-1);
					lastCommandResult.setErrorMsg("ERROR: " + ie.getMessage());
					
				} catch (final java.lang.InterruptedException ie) {
					Debug("OSUtils.runOSCommand status: ERROR: " + exitVal
							+ " Interrupted on Command: " + strB.toString());
					lastCommandResult.setExitvalue(-1);
					lastCommandResult.setErrorMsg("ERROR: Interrupted on Command: " + strB.toString());
				} catch (final java.lang.IllegalThreadStateException ie) {
					Debug("OSUtils.runOSCommand status: ERROR: " + exitVal
							+ " IllegalThreadStateException on Command "
							+ strB.toString());
				} finally {

					if (outGobbler != null)
						outGobbler.setStopped(true);

					if (errGobbler != null)
						errGobbler.setStopped(true);

					if (process != null) {
						process.destroy(); // this closes input/output streams
											// opened
					}
					if (outS != null) {
						outS.close();
					}

				}

			} else { // literalVal..if a * is used as wildcard, can't use direct
						// process execution with exec.
				Debug("OsUtils.runOSCommand(), ERROR: Cant process wild card commands unless setting shell option: \""
						+ strB.toString() + "\" ");
				lastCommandResult.setExitvalue(-99);
				return lastCommandResult;
			}
			
			// Reached only after a catch block has stored exit value -1 or left the exit value
			// unchanged.
			System.out.println("... about to return to main ");
			return lastCommandResult;

		}
		
	public RunOSCommandObj runStreamOSCommand(final String[] params, final String[] envParms,
			final String workingDir, final Hashtable prompts) throws IOException, Exception {

		Process proc = null;
		int exitVal = 0;
		boolean literalVal = true;
		String res = "nada";
		String strIn = "";
		long elapsedTime = 0;

		final java.util.Date today = new java.util.Date();
		final String shortTimeStart = today.toString();
		final long t1 = System.currentTimeMillis();

		long t2 = 0;
		long runtime = 0;
		String cmdWithExitCode = "";
		final StringBuilder strB = new StringBuilder("");
		String errMsg = null;

		int i = 0;

		String[] runP = null;

		Debug("OsUtils.runOSCommand(), params[0]=" + params[0]
		   	 + " platform: " + OS_NAME);

		if(OsUtils.waitBreak == 0){
			OsUtils.waitBreak = 60;
		}
		
		lastCommandResult.setExitvalue(0);
		lastCommandResult.setErrorMsg(null);
		
		
		
		int paramLg = 0;

		while( i < params.length &&  params[i] != null ){
			paramLg++;
			i++;
		}

		String curPath = workingDir;

		if (isWindows) {

			if (curPath == null || curPath.equals("")
					|| workingDir.equals(".")) {
				curPath = "\\.";
			}
			runP = new String[3];
			runP[0] = "cmd.exe";
			runP[1] = "/C";

			String addBuffer = "";

			i = 0;

			while( i < params.length &&  params[i] != null ){
				if(i == 0)
					strB.append(params[i]);
				else
					strB.append(" "+params[i]);

				i++;	
			}

			addBuffer = strB.toString();

			runP[2] = addBuffer;

		} else {

			if (curPath == null || curPath.equals("")) {
				curPath = "."; // stands for present working directory
			}

			if (useShell) {
				runP = new String[3];
				runP[0] = "/bin/sh";
				runP[1] = "-c";
				runP[2] = params[0];
				strB.append(params[0]);
			} 
			else {
				
				runP = new String[paramLg];

				i = 0;

				while( i < runP.length &&  params[i] != null ){
					if (i == 0) {
						runP[i] = params[i];
						strB.append(params[i]);
					} else {
						runP[i] = params[i];
						strB.append(" " + params[i]);
					}
					if (params[i].indexOf("*") >= 0) {
						literalVal = false;
					}
					i++;
				}
			}
		}

		if (literalVal) {

			Debug("OsUtils.runOSCommand(), Running: \"" + strB.toString()
					+ "\",  MAX TIME: " + OsUtils.waitBreak + " from: "
					+ curPath);

			long startMem = 0;
			long endMem = 0;

			int waitTime = 0;
			int secTime = 0;

			Process process = null;
			StreamGobbler errGobbler = null;
			StreamGobbler outGobbler = null;
            OutputStream outS = null;
            int answeredUpTo = 0;

			try {

				startMem = System.currentTimeMillis();

				final Runtime rt = java.lang.Runtime.getRuntime();
				process = rt.exec(runP, envParms, new File(curPath));

				final long memoryStart = rt.freeMemory();

                errGobbler = new StreamGobbler(process.getErrorStream(), "ERROR");
                outGobbler = new StreamGobbler(process.getInputStream(), "OUTPUT");
				
				errGobbler.start();
				outGobbler.start();
				
    		    outS = process.getOutputStream();
    		    // One newline is sent as soon as the readers start, before any prompt has been
    		    // seen.
    		    outS.write("\n".getBytes());
    		    outS.flush();

				
				waitTime = 0;
				secTime = 0;
				while ((outGobbler.isAlive() || errGobbler.isAlive())
						&& (secTime <= OsUtils.waitBreak)) {

					Thread.sleep(10);

					waitTime = waitTime + 10;
				    if ( waitTime % 1000 == 0 ) {
				            waitTime = 0;
				            secTime++;
				        }
				    
					
				    //timeout failover --- check count of waitTime and secTime for milestones every 5000 secs.
				    if ( (secTime % 5000 == 0) && (waitTime % 1000 == 0)  ) {
    					 throw new Exception("ERROR: InterruptedException OSUtils.runStreamOSCommand() ... WAIT_LOOP: "+secTime+", STDOUT bytes: "+outGobbler.getOutputSize()+  ", STDERR bytes:"+errGobbler.getOutputSize());
				    }

					
					final String prompt="enter tablename:";
					final String matchPattern="USER_OBJECTS\n";
					int i2=0;
					
					int promptLengthStart = 0, promptLength=0;
					int sizeOut = prompts.size();
	    		    // Hashtable enumeration has no fixed order. When several prompts sit in the
	    		    // same tail, they are answered in no guaranteed order, and each answer goes
	    		    // out without an added newline.
	    		    final Enumeration keyN = prompts.keys();

	    		    // answer every prompt that shows up near the end of the output
	    		    while (keyN.hasMoreElements()) {
	    		        final String key = (String) keyN.nextElement();
	    		        // Only the tail of the output is searched: all of it while under 200
	    		        // chars, otherwise the last 100. The search never starts before
	    		        // answeredUpTo, so answered text is not matched again. At 450 chars with
	    		        // nothing answered the search starts at 350; after an answer answeredUpTo
	    		        // is 450.
	    		        promptLength = outGobbler.getOutput().length();
	    		        promptLengthStart =0;
	    		        if(promptLength <200){
	    		        	promptLengthStart = 0;
	    		        }else{
	    		        	promptLengthStart = promptLength - 100 ;
	    		        }
	    		        if (promptLengthStart < answeredUpTo) {
	    		        	promptLengthStart = answeredUpTo;
	    		        }
	                    if (outGobbler.getOutput().substring(promptLengthStart).indexOf(key)>=0){

	                            System.out.println("MATCH" +outGobbler.getOutput());

	                            Debug("KEY: "+key+"="+((String)(prompts.get(key))));
	                            final String prInput = (String)(prompts.get(key));
	                            System.out.println("######## Prompted, therefore SENDING... "+prInput);
		    		    		outS.write(prInput.getBytes());
		    		    		outS.flush();
		    		    		answeredUpTo = promptLength;
		    		    		Thread.sleep(200);
	                    }

	                    }
	
						// timeout failover --- check count of waitTime and
						// secTime for milestones every 2000 secs.
						if ((secTime % 2000 == 0) && (waitTime % 1000 == 0)) {
							// This 2000-second check fires before the 5000-second one above, so it
							// is the effective cap here. The plain Exception it throws passes the
							// catch blocks below unchanged.
							throw new Exception("ERROR: OSUtils.runStreamOSCommand() ... WAIT_LOOP: "+ secTime + ", STDOUT bytes: "+ outGobbler.getOutputSize()
									+ ", STDERR bytes:"+ errGobbler.getOutputSize());
						}

					if (secTime > waitBreak) {

						final long wtime1 = System.currentTimeMillis();

						exitVal = -1;

						break;
					}

				}
				
				
				t2 = System.currentTimeMillis();

				elapsedTime = t2 - t1;

				if (exitVal == 0) {
					
					final int retryLimit = waitBreak;
					int i2 = 0;
					// process.exitValue() throws IllegalThreadStateException while the process
					// is still running, so retry a limited number of times.
					do{
						try{
							exitVal = process.exitValue();
							break; 
						}catch(final IllegalThreadStateException ie){
							Debug("OSUtils.runOSCommandWhile running "+strB.toString()+", Caught IllegalThreadStateException counter="+i2+" of "+retryLimit+" tries. Exception: "+ie);
							if(i2> retryLimit){
								Debug("OSUtils.runOSCommandWhile running "+strB.toString()+", Caught IllegalThreadStateException too many times counter="+i2+" of "+retryLimit+" tries -- exitValue never worked");
								exitVal = -1;
								break;
							}
							Thread.sleep(1000);
							i2++;
						}
						

					}while(true);

				}

				if (exitVal == -1) {
					final java.util.Date today1 = new java.util.Date();
					final String shortTime = today1.toString();
					errMsg = "ERROR: exitValue=" + exitVal
							+ ", Timeout occurred after " + elapsedTime
							+ " ms, waitBreak=" + OsUtils.waitBreak
							+ ", Command: " + strB.toString();

					final String errStdOut = outGobbler.getOutput();
					

					Debug("OSUtils.runOSCommand status: " + errMsg);

					process.destroy();
					lastCommandResult.setExitvalue(-1);
					return lastCommandResult;
				}

				final java.util.Date today1 = new java.util.Date();
				final String shortTime = today1.toString();
				endMem = System.currentTimeMillis();

				if (exitVal > 0) {
					errMsg = "ERROR: exitVal=" + exitVal
							+ " returned, Std.Error: " + errGobbler.getOutput()
							+ ", Command: " + strB.toString();
					Debug("OSUtils.runOSCommand status: " + errMsg);
					lastCommandResult.setExitvalue(exitVal);
					lastCommandResult.setStdErrSize(errGobbler.getOutputSize());
					lastCommandResult.setStdOut(outGobbler.getOutput());
					lastCommandResult.setErrorMsg(errGobbler.getOutput());

				} else {// exit value == 0 (normal exit/completion)

					final java.util.Date todayB = new java.util.Date();
					final String shortTimeB = todayB.toString();
					endMem = System.currentTimeMillis();
					final long mfree = rt.freeMemory();

					final String rtInfo = "#RUNTIME INFO# START_MEMORY: "
							+ memoryStart + " USED_MEMORY: "
							+ (memoryStart - mfree) + " AVAILABLE_MEMORY: "
							+ mfree + " TOTAL_RT_MEMORY: " + rt.totalMemory();
					errMsg = "SUCCESS: exitValue=" + exitVal
							+ ", Ran Command: " + strB.toString()
							+ ", Std.Out Size: " + outGobbler.getOutputSize()
							+ ", Std.Err Size: " + errGobbler.getOutputSize()
							+ " RUNTIME[" + elapsedTime + " ms" + "]";

					Debug("OSUtils.runOSCommand status: " + errMsg);
					lastCommandResult.setExitvalue(exitVal);
					lastCommandResult.setStdErrSize(errGobbler.getOutputSize());
					lastCommandResult.setErrorMsg(errGobbler.getOutput());
					lastCommandResult.setStdOut(outGobbler.getOutput());

				}

				return lastCommandResult;

			} catch (final java.io.IOException ie) {
				// Rethrown with the first stack frame's method name; the original exception is not
				// attached.
				throw new IOException(
						"ERROR: IOException: exitVal="+exitVal+"IOException:: " + ie.getMessage()+" with stack: "+ie.getStackTrace()[0].getMethodName());
			} catch (final java.lang.InterruptedException ie) {
				throw new Exception("ERROR: InterruptedException: exitVal="+exitVal+"IOException:: " + ie.getMessage()+" with stack: "+ie.getStackTrace()[0].getMethodName()+"on Command: "+strB.toString());
			} catch (final java.lang.IllegalThreadStateException ie) {
				throw new Exception("ERROR: IllegalThreadStateException: exitVal="+exitVal+"IOException:: " + ie.getMessage()+" with stack: "+ie.getStackTrace()[0].getMethodName()+"on Command: "+strB.toString());
			} finally {

				if (outGobbler != null)
					outGobbler.setStopped(true);

			

				if (errGobbler != null)
					errGobbler.setStopped(true);

				if (process != null) {
					process.destroy(); // this closes input/output streams
										// opened
				}
				
				if (outS != null) {
					outS.close();
				}

			}

		} else { // literalVal..if a * is used as wildcard, can't use direct
					// process execution with exec.
			Debug("OsUtils.runOSCommand(), ERROR: Cant process wild card commands unless setting shell option: \""
					+ strB.toString() + "\" ");
			lastCommandResult.setExitvalue(-99);
			return lastCommandResult;
		}

	}
	public static String getRdaProfileForm(final String searchVal){

		final RdaApplicationImpl rda = new RdaApplicationImpl();
		String mbuf = rda.runApplication("get_profile_list");
		final String[] lineMB = linesToArray(mbuf);
		final StringBuilder htmBuf = new StringBuilder();
		
		String runit = "";
		String profile = "";
		String comment = "";
		int i = 0;
		// The first and last output lines are skipped. Columns are fixed: chars 2 to 23 hold the
		// profile, the rest the comment, and lines of 24 chars or fewer are ignored.
		for( i=1; i<lineMB.length - 1; i++){

			if(lineMB[i].length() > 24){
				profile = lineMB[i].substring(2,24);
				comment = lineMB[i].substring(24);
				runit = "<img border=\"0\" src=\"/ui/images/run.png\" alt=\"Click to run RDA Module: \"+profile+\"\"><a href=\"/main?action=rda_run_profile&p_profile="+profile+"\">" + profile.trim() + "</a>";

				if(null != searchVal){

					// The search ignores case, but indexOf must be above 0, so a match at the very
					// start of the line is not shown.
					if(lineMB[i].toUpperCase().indexOf(searchVal.toUpperCase())>0)
						htmBuf.append("\t<TR><TD class=\"OraTableCellText\">"+profile.trim()+"</TD><TD class=\"OraTableCellText\">"+comment.trim()+"</TD><TD>"+runit+"</TD></TR>\n");
				
				}
				else{
					htmBuf.append("\t<TR><TD class=\"OraTableCellText\">"+profile.trim()+"</TD><TD class=\"OraTableCellText\">"+comment.trim()+"</TD><TD class=\"OraTableCellText\">"+runit+"</TD></TR>\n");
				}
			
			}
		}
		

		return htmBuf.toString();

	}
	
	public static String getRdaModuleForm(final String searchVal){

		final RdaApplicationImpl rda = new RdaApplicationImpl();
		String mbuf = rda.runApplication("get_module_list");
		final String[] lineMB = linesToArray(mbuf);
		final StringBuilder htmBuf = new StringBuilder();
		
		String runit = "";
		String modname = "";
		String comment = "";
		int i = 0;
		// Fixed columns: chars 2 to 7 hold the module name, the rest the comment. Lines of 8 chars
		// or fewer are ignored.
		for( i=1; i<lineMB.length - 1; i++){

			if(lineMB[i].length() > 8){
				modname = lineMB[i].substring(2,8);
				comment = lineMB[i].substring(8);
				runit = "<img border=\"0\" src=\"/ui/images/run.png\" alt=\"Click to run RDA Module: \"+module+\"\"><a href=\"/main?action=rda_run_module&p_modules="+modname+"\">" + modname.trim() + "</a>";

				if(null != searchVal){

					if(lineMB[i].toUpperCase().indexOf(searchVal.toUpperCase())>0)
						htmBuf.append("\t<TR> <TD class=\"OraTableCellText\"><input type=\"checkbox\" name=\"p_module_list\" value=\""+modname.trim()+"\" />&nbsp;"+modname.trim()+"</TD><TD class=\"OraTableCellText\">"+comment.trim()+"</TD><TD class=\"OraTableCellText\">"+runit+"</TD></TR>\n");
				
				}else{
					htmBuf.append("\t<TR> <TD class=\"OraTableCellText\"><input type=\"checkbox\" name=\"p_module_list\" value=\""+modname.trim()+"\" />&nbsp;"+modname.trim()+"</TD><TD class=\"OraTableCellText\">"+comment.trim()+"</TD><TD class=\"OraTableCellText\">"+runit+"</TD></TR>\n");
				}
			}
		}
		
		
		return htmBuf.toString();

	}

	public static String getAdrIncidentsHtmlRows(final String mbuf, final String searchVal){

		final String[] lineMB = linesToArray(mbuf);
		final StringBuilder htmBuf = new StringBuilder();
		String viewLink = "";
		String name = "";
		String comment = "";
		String incid = "";
		int i = 0;

		
		//---------------------------------------------------------------------------------------------------------------------------------------------------
		//	INCIDENT TABLE
		//---------------------------------------------------------------------------------------------------------------------------------------------------
		//	INCIDENT_ID               PROBLEM_KEY                                                               CREATE_TIME
		//--------------------          --------------------------------------------------------------------      ----------------------------------------
		//	6807                      ORA 40 [logical standby] [][] [] [] [] []                                 2012-09-16 04:40:50,110 GMT-07:00
		//	1                         rda                                                                       2012-09-16 04:40:50,110 GMT-07:00
		//	324                       ORA 307028 [][][][][]                                                     2012-09-16 06:19:58,770 GMT-07:00
		//
		for( i=5; i<lineMB.length - 1; i++){
		
			// Starts after the five header lines and skips the last line. Rows over 117 chars are
			// cut at fixed columns: 0 to 19 id, 21 to 63 problem key, 65 on create time.
			if(lineMB[i].length() > 117){ //Minimum value to keep only valid rows
			
				incid = lineMB[i].substring(0,20).trim();			
				name = lineMB[i].substring(21,64).trim();					
				comment = lineMB[i].substring(65).trim();
					
				viewLink = "<img border=\"0\" src=\"/ui/images/run.png\" +alt=\"Click to view incident details in next step for incident_id: "+incid+"\"><a href=\"/main?action=exa_trace_flow&p_page=2&p_parm="+incid+"\">" + incid + "</a>";
	
				if(null != searchVal){
	
					if(lineMB[i].toUpperCase().indexOf(searchVal.toUpperCase())>0)
						htmBuf.append("\t<TR><TD class=\"OraTableCellText\">"+viewLink+"</TD><TD class=\"OraTableCellText\">"+name+"</TD><TD class=\"OraTableCellText\">"+comment+"</TD></TR>\n");
				
				}else{
					htmBuf.append("\t<TR><TD class=\"OraTableCellText\">"+viewLink+"</TD><TD class=\"OraTableCellText\">"+name+"</TD><TD class=\"OraTableCellText\">"+comment+"</TD></TR>\n");
				}
			}
		}
		return htmBuf.toString();

	}
	
	public static String makeAdrIncidentsTraceLinks(final String mbuf){

		final String[] lineMB = linesToArray(mbuf);
		final StringBuilder htmBuf = new StringBuilder();
		int i = 0;
		String viewLink = "";
		String rda_trace_dir = "";
		for( i=5; i<lineMB.length - 1; i++){

			// Lines before index 5 and the last line are not copied. INCIDENT_FILE lines lose
			// their first 17 chars and all spaces to form the link value.
			if(lineMB[i].indexOf("INCIDENT_FILE")>=0){

				rda_trace_dir = lineMB[i].substring(17).trim().replaceAll(" ", "");
				viewLink = "<img border=\"0\" src=\"/ui/images/run.png\" +alt=\"Click to view rda trace file analysis details in next step for incident "+rda_trace_dir+"\"><a href=\"/main?action=exa_trace_flow&p_page=3&p_parm="+rda_trace_dir+"\">INCIDENT_FILE</a>";
				htmBuf.append(viewLink+"&nbsp;&nbsp;&nbsp;"+rda_trace_dir+"\n");
			}else{
				htmBuf.append(lineMB[i]+"\n");
			}

		}
		return htmBuf.toString();

	}
	
	
	public static String makeRdaIncidentsTraceLinks(final String mbuf){

		final String[] lineMB = linesToArray(mbuf);
		final StringBuilder htmBuf = new StringBuilder();
		int i = 0;
		String viewLink = "";
		String rda_trace_dir = "";
		for( i=0; i<lineMB.length - 1; i++){

			// Stopping one line early keeps lineMB[i+1] in range. The line after "Summary file:"
			// is taken as the path and is copied again on the next pass.
			if(lineMB[i].indexOf("Summary file:")>=0 ||lineMB[i].indexOf("Summary file:")>=0  ){
				htmBuf.append(lineMB[i+1].trim()+"\n");
				rda_trace_dir = lineMB[i+1].trim();
				viewLink = "<img border=\"0\" src=\"/ui/images/run.png\" +alt=\"Click to view rda trace file analysis details in next step for incident \"><a href=\"/file/"+rda_trace_dir+"\">rda_html_file</a>";
				htmBuf.append("&nbsp;&nbsp;&nbsp;"+viewLink+"\n");
			}else{
				htmBuf.append(lineMB[i]+"\n");
			}

		}
		return htmBuf.toString();

	}
	
public static boolean isFileOlder(final File fin, final int year, final int month, final int day, final int hour, final int min)
    {
        final GregorianCalendar dstGreg = new GregorianCalendar();
        // month is 0-based as in GregorianCalendar. Seconds and milliseconds keep the current
        // time's values, because set does not clear them.
        dstGreg.set(year, month, day, hour, min);
        final Date dest = new Date(fin.lastModified());
        final long destLong = dstGreg.getTimeInMillis();
        // Check parameters
        if (fin == null) {
            throw new IllegalArgumentException ("No specified file");
        }
        // A missing file is never older.
        if (!fin.exists()) {
            return false;
        }
        return fin.lastModified() < destLong;
    }
	
	
public static boolean isFileNewer(final File fin, final int year, final int month, final int day, final int hour, final int min)
{
    final GregorianCalendar dstGreg = new GregorianCalendar();
    // Same calendar rules as isFileOlder: 0-based month, current seconds and milliseconds.
    dstGreg.set(year, month, day, hour, min);
    final long destLong = dstGreg.getTimeInMillis();
    final Date dest = new Date(fin.lastModified());
    // Check parameters
    if (fin == null) {
        throw new IllegalArgumentException ("No specified file");
        }
    if (!fin.exists()) {
            return false;
        }
     return fin.lastModified() > destLong;
    }

/**
 * Returns true if the source file last modifed date is newer than
 * the destination file.
 * 
 * @param nf the source file
 * @param of the destination file
 * @return true if source file modified date is newer than dest file
 * @throws NullPointerException if one of the files is passed null
 * @throws IllegalArgumentException if either file does not exist
 */

public static boolean isFileNewer(final String nf, final String of) {

	final File fi1 = new File(nf);
	final File fi2 = new File(of);

	if (fi1.exists() && fi2.exists()) {
    	// Strictly newer; equal timestamps give false.
    	return fi1.lastModified() > fi2.lastModified();
    }
    
    throw new IllegalArgumentException("Specified file doesn't exist");
}

@Deprecated
public static String getNewestFile(final String effPath){
	
	String fileName = "";
	String file = "";
	String fileNameOnly = "";
	String[] split = null;

	if(isWindows){
		split = effPath.split("\\\\");
	}else{
		split = effPath.split("/");
	}

	int flSys = 0;
	if (split.length > 1){
		// Every component but the last is prefixed with the separator. On Unix "/var/log/a.log"
		// gives directory "//var/log" and name "a.log". A one-component path returns "".
		for(int i=0; i< split.length; i++){
			flSys++;
			if(i<split.length-1)
					file += FS + split[i];
		}
		
		if( flSys > 0 ){
			fileNameOnly = split[flSys-1];
			fileName = getNewestFile(file,fileNameOnly );
		}
	}
	return fileName;
	
}


	/**
	 * Returns File Name matching newest last modified file with effPath pattern
	 *
	 * @param effDir directory to search
	 * @param effPath file name pattern
	 * @return File Name matching newest last modified file with effPath
	 */
@Deprecated
public static String getNewestFile(final String effDir, final String effPath){

		String fileName = "";
		String file = "";
		String fileNameOnly = "";
		
		File newestLy = null;
		
		if(effPath==null || "".equals(effPath)){
			file="*";
		}else{
			file = effPath;
		}
		
		// Not recursive, files only, absolute paths. Ties keep the earlier entry.
		final ArrayList logsReturned = getFileList(effDir, file, false, false, true, true);
		
		if(logsReturned.size()>0){
			fileName = (String)logsReturned.get(0);
			for(int i=1;i<logsReturned.size();i++){
				if(isFileNewer((String)logsReturned.get(i), fileName)){
					fileName = (String)logsReturned.get(i);
				}
			}
		}
				
		return fileName;
	}


/**
 * Returns File Name matching oldest last modified File  
 *
 * @param effDir directory to search
 * @param effPath file name pattern
 * @return File Name matching oldest last modified file with effPath pattern
 */
public static String getOldestFile(final String effDir, final String effPath){

	String fileName = "";
	String file = "";
	String fileNameOnly = "";
	
	File newestLy = null;
	
	if(effPath==null || "".equals(effPath)){
		file="*";
	}else{
		file = effPath;
	}
	
	final ArrayList logsReturned = getFileList(effDir, file, false, false, true, true);
	
	if(logsReturned.size()>0){
		fileName = (String)logsReturned.get(0);
		for(int i=1;i<logsReturned.size();i++){
			// Uses not-newer, so among equal timestamps the later entry wins.
			if(!isFileNewer((String)logsReturned.get(i), fileName)){
				fileName = (String)logsReturned.get(i);
			}
		}
	}
			
	return fileName;
}

public static boolean isFileSizeGT(final File fin, final long bytesL){
    // Check parameters
    if (fin == null) {
         throw new IllegalArgumentException ("No specified file");
     }
    // A missing file gives false.
    if (!fin.exists()) {
        return false;
    }
    return fin.length() > bytesL;
}


public static boolean isFileSizeLT(final File fin, final long bytesL){
    // Check parameters
    if (fin == null) {
         throw new IllegalArgumentException ("No specified file");
     }
    // A missing file gives false here as well, so GT and LT can both be false.
    if (!fin.exists()) {
        return false;
    }
    return fin.length() < bytesL;
}

public static void deleteFile(final String delFile) throws Exception{

		File file = new File(delFile);
		
		if (!file.exists()) {
			throw new Exception("Delete: no such file or directory: " + delFile);
		}

		if (!file.canWrite()) {
			throw new Exception("Delete: write protected: "	+ delFile);
		}

		// Non-empty directories are refused; only files and empty directories are deleted.
		if (file.isDirectory() && file.list().length > 0) {
			throw new Exception("Delete: directory not empty: " + delFile);
		}
		
		boolean success = file.delete();
		if (!success) {
			throw new Exception("Delete: deletion failed");
		}	
		
		file = null;		
		
	}

/**
 * Parse command with parms parses out single command element, returning
 * the value as a string.  If the comamnd has enclosing quotes, then parms
 * are treated as space separated fields within the double quoted value.
 * if not within double quotes, then values are returned by space separation
 * as well.  if paramIndex is 0, the first values is always the actual adrci
 * command, with any other parameters following in successive order. 
 * 
 * @param command
 * @param paramIndex
 * @return
 */
public static String buildCmdWithParams(final String command, final int paramIndex){

	
	int quoteCount = 0;
	String re = "";
	String[] paramarr  = null; 
	quoteCount = countOccurrences(command, '"');
	if(quoteCount==0){
		paramarr = SplitData(command," ");
	}else{
		paramarr = splitByQuotesAndSpaces(command);
	}
	// With quotes the array has one slot per char, so an index past the real tokens but below the
	// command length returns null, not the error text. For a "b c" (7 chars), index 3 gives null.
	if(paramIndex < paramarr.length) 
		 re = paramarr[paramIndex];
	else
		re = "Error: Invalid parmIndex";
	return re;
	
}

public static String tar(final String retTarAction, final String retTarFileName, final String destinationDir){

		final StringBuilder strB = new StringBuilder();
		String runCmd = "tar ";
		
			if("extract".equals(retTarAction) || "extract_silent".equals(retTarAction)){
				
				if("extract_silent".equals(retTarAction))
					runCmd = "tar fx "+retTarFileName;
				else
					runCmd = "tar fvx "+retTarFileName;

				 if(StringUtils.notEmpty(destinationDir)){
					 final File outDir = new File(destinationDir );
					 
					 if((outDir.canWrite()||outDir.mkdirs())){
						
						 runCmd += " -C "+destinationDir;
					 }

				 }

			}else if("create".equals(retTarAction) || "create_silent".equals(retTarAction)){
				if("create_silent".equals(retTarAction))
					runCmd = "tar -cf "+retTarFileName;
				else
					runCmd = "tar -cvf "+retTarFileName;

			}else if("list".equals(retTarAction) || "list_short".equals(retTarAction)){
				if("list_short".equals(retTarAction))
					runCmd = "tar -tf "+retTarFileName;
				else
					runCmd = "tar -tvf "+retTarFileName;

			}
			else if("raw".equals(retTarAction)){
				runCmd = retTarFileName;
			}
			

	
		// The built line runs through the platform shell. An unknown action runs "tar " alone, and
		// "raw" runs retTarFileName as the whole command. -C is added only when the directory can
		// be written or created.
		strB.append(OsUtils.runCommand(runCmd));

		return strB.toString();
	
}

/**
	 * Return current process ID.
	 * @return process ID as a string
	 */
	public static String getPid() {
	
		// Expects the runtime name as pid@host. Any other form makes parsePid return null and
		// intValue throw NullPointerException.
		return Integer.toString(parsePid(ManagementFactory.getRuntimeMXBean().getName()).intValue());
	}
	
	/**
	 * Parse process ID from ManagementFactory.getRuntimeMXBean().getName().
	 * @param val
	 * @return
	 */
	private static Integer parsePid(final String val) {
	    Integer re = null;
	    final Matcher mat = Pattern.compile("^([0-9]+)@.+$", Pattern.CASE_INSENSITIVE).matcher(val);
	    if (mat.matches()) {
	        re = new Integer(Integer.parseInt(mat.group(1)));
	    }
	    return re;
	}
	
	public static void waitFor(final Integer seconds){
		
		try {
			// An interrupt ends the wait early and is not reported to the caller.
			TimeUnit.SECONDS.sleep(seconds.intValue());
		} catch (final InterruptedException e) {
			
		}
		
		
		return;

	}
	
	/**
	 * get disk space for Current Running machine.
	 * Shows free space on the output dir, bytes used and % utilization.
	 * @param dirName
	 * @param verbose
	 * @return
	 */
	public Hashtable getDiskUsage(final String dirName, final boolean verbose){

		Debug("---BEGIN getDiskUsage, dirname="+dirName+" verbose="+verbose);
		
		final Stopwatch sw = new Stopwatch();
		sw.start();
		
		long bytesUsed = 0;
		Hashtable map = new Hashtable();
		String str = "";
		if(isWindows){
			Debug("OS : Windows");
			
			// On Windows bytes used come from walking the directory. This value replaces the one
			// DIR reported.
			str = convertToBytesUnits(getBytesUsed(dirName, null));
			if(verbose){
				System.out.println("OUTPUT: "+dirName);
				System.out.println("getBytesUsed() DA_OUTPUT_DIR_BYTES_USED: "+str);
			}
			
			try {
				map = getWindowsBytesFree(dirName,verbose);
			} catch (final IOException ae) {
				// Failures are only logged; the map may then lack the free-space keys.
				Debug("IO Exception:"+ae.getMessage()+" with stack: "+ae.getStackTrace()[0].getMethodName());
			} catch (final Exception ae) {
				Debug(" Exception:"+ae.getMessage()+" with stack: "+ae.getStackTrace()[0].getMethodName());
			}
			
			map.put("DA_OUTPUT_DIR_BYTES_USED", str+"");
			if(verbose){
				System.out.println("dos DA_OUTPUT_DIR_BYTES_USED="+map.get("DA_OUTPUT_DIR_BYTES_USED"));
				System.out.println("dos DA_OUTPUT_FREE_SPACE="+map.get("DA_OUTPUT_FREE_SPACE"));
			}
			
	}
	else if(isUnix){
		Debug("OS : Unix");
		try {
			// If df fails the map stays empty. If du fails after it, the free-space keys remain
			// without bytes used; this method never throws.
			map = getUnixBytesFree(dirName,verbose);
			map.put("DA_OUTPUT_DIR_BYTES_USED", getUnixBytesUsed(dirName,verbose).get("DA_OUTPUT_DIR_BYTES_USED"));
		} catch (final IOException ae) {
			Debug("IO Exception:"+ae.getMessage()+" with stack: "+ae.getStackTrace()[0].getMethodName());
		} catch (final Exception ae) {
			Debug(" Exception:"+ae.getMessage()+" with stack: "+ae.getStackTrace()[0].getMethodName());
		}
		if(verbose){
			System.out.println("unix DA_OUTPUT_DIR_BYTES_USED="+map.get("DA_OUTPUT_DIR_BYTES_USED"));
			System.out.println("unix DA_OUTPUT_FREE_SPACE="+map.get("DA_OUTPUT_FREE_SPACE"));
			System.out.println("unix DA_PERCENT_USED_SPACE="+map.get("DA_PERCENT_USED_SPACE"));
		}
	}
	
	Debug("htSpace="+map);
	return map;
}
}
