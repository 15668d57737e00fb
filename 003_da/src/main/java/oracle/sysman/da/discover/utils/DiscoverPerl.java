/*
 * Builds a script fragment that records where a Perl interpreter was found and sets the Perl
 * library search variables. discoverPerl is the single entry point: on Windows it emits REM and
 * set lines, and elsewhere it emits shell assignments and an export line. Candidate locations are
 * tried in a fixed order, and each later probe runs only while every earlier one has failed.
 * backupWallet wraps each colon-separated part of a Unix value in double quotes before it is
 * written. The DiscoverManager instance fetched in the constructor supplies the output directory
 * whose downloads subfolder ends PERL5LIB.
 */
package oracle.sysman.da.discover.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import oracle.sysman.da.discover.DiscoverManager;
import oracle.sysman.da.discover.WindowsCommands;

public class DiscoverPerl extends DiscoverUtils {

	/**
	 * Registry key whose BinDir value is read on Windows only when no file under OH held a
	 * readable Perl.
	 */
	private final String perlRegistryKey = "\\HKEY_LOCAL_MACHINE\\SOFTWARE\\Perl";

	// Platform line separator used for the generated script lines
	String lineSeparator=System.getProperty("line.separator");

	// Define a DiscoverManager instance.
	private DiscoverManager discoverManager10 = null;

	// Get the Logger.
	private Logger logger33 = Logger.getLogger(DiscoverPerl.class.getName());

	/**
	 * Creates a Perl discovery helper.
	 * 
	 */

	public DiscoverPerl() {
		// discoverPerl calls getDA_OUTPUT on this instance, so the field must be set before any
		// discovery runs.
		discoverManager10 = DiscoverManager.getInstance();
	}

	// Wraps every colon-separated part of the path in double quotes.
	private String backupWallet( String dir ) {
		String newDir = "";
		// For example "/u01/a:/u02/b" splits into two parts; i=0 gives "\"/u01/a\"" and i=1
		// appends ":\"/u02/b\"". String.split drops trailing empty parts, so "a:" becomes just
		// "\"a\"".
		String [] newCRSHomeSlices = dir.split( ":" );
		for ( int i=0; i<(newCRSHomeSlices.length); i++ ) {
			if ( i == 0 ) { newDir = "\"" + newCRSHomeSlices[i] + "\""; }
			else { newDir = newDir + ":" + "\"" + newCRSHomeSlices[i] + "\""; }
		}
		return newDir;
	}

	/**
	 * <code>discoverPerl</code> performs Perl discovery.
	 * 
	 * @param OH
	 *            - Oracle Home directory
	 * @return StringBuilder - retVal
	 * 
	 */
	public StringBuilder discoverPerl(final String OH) {

		// Downloads folder under the discovery output directory, appended last to PERL5LIB on both
		// platforms.
		final String downloads = discoverManager10.getDA_OUTPUT() + FS + "downloads";

		boolean foundPerl=false;
		StringBuilder retVal = new StringBuilder();
		String perlCmd = "";
		String perl5Inc = "";
		// List order is the search order on Windows, so 5.00503 is probed first and wins over
		// later versions.
		List<String> list=new ArrayList<String>();
		list.add("5.00503");
		list.add("5.6.1");
		list.add("5.8.3");
		File perlExePath = null;
		// Existing PERL5LIB from the environment is kept and placed ahead of the discovered
		// library paths.
		String libPerl5 = getOsEnvVal("PERL5LIB");

		// Windows Perl discovery algorithm is slightly different than UNIX.
		// Look for Perl relative to Oracle Home first, then get the value
		// from the Windows registry, and if all that fails, get it from the
		// 'path'.
		if (isWindows) {

			// Check if perl directory in Oracle home contains Perl!
			retVal.append("REM Windows Perl Discovery" + lineSeparator);
			// First Windows probe: a perl\bin directory under OH holding a readable perl.exe.
			final File perlDirPath = new File(OH + FS + "perl" + FS + "bin");
			if (perlDirPath.isDirectory()) {
				perlExePath = new File(OH + FS + "perl" + FS + "bin" + FS + "perl.exe");
				// If perl.exe is not found in standard place then try to determine
				// path based on Perl version.
				if (perlExePath.getAbsoluteFile().canRead()) {
					foundPerl=true;
				}
			}

			// For each version the x86, x64 and IA64 subdirectories are tried in turn; the first
			// readable perl.exe sets perl5Inc to its arch lib plus the common lib and breaks out,
			// so no later version is checked.
			if (!foundPerl) {
				for (final String perlVer : list) {
					retVal.append("REM Checking for version: " + perlVer + lineSeparator);
					if (perlVer.equals("5.00503")) {
						// Version 5.00503 is looked for under OH\Apache\perl, with both its exe
						// and lib paths there.
						perlExePath = new File(OH + "\\Apache\\perl\\" + perlVer + "\\bin\\MSWin32-x86\\perl.exe");
						if (perlExePath.getAbsoluteFile().canRead()) {
							foundPerl=true;
							final String perlDir = OH + "\\Apache\\perl\\" + perlVer + "\\bin\\MSWin32-x86\\perl.exe";
							perl5Inc = "-I%" + OH + "\\Apache\\perl\\" + perlVer + "\\lib\\MSWin32-x86 -I" + OH + "\\Apache\\perl\\" + perlVer + "\\lib";
							break;
						} else {
							perlExePath = new File(OH + "\\Apache\\perl\\" + perlVer + "\\bin\\MSWin32-x64\\perl.exe");
							if (perlExePath.getAbsoluteFile().canRead()) {
								foundPerl=true;
								final String perlDir = OH + "\\Apache\\perl\\" + perlVer + "\\bin\\MSWin32-x64\\perl.exe";
								perl5Inc = "-I%" + OH + "\\Apache\\perl\\" + perlVer + "\\lib\\MSWin32-x64 -I" + OH + "\\Apache\\perl\\" + perlVer + "\\lib";
								break;
							} else {
								perlExePath = new File(OH + "\\Apache\\perl\\" + perlVer + "\\bin\\MSWin32-IA64\\perl.exe");
								if (perlExePath.getAbsoluteFile().canRead()) {
									foundPerl=true;
									final String perlDir = OH + "\\Apache\\perl\\" + perlVer + "\\bin\\MSWin32-IA64\\perl.exe";
									perl5Inc = "-I%" + OH + "\\Apache\\perl\\" + perlVer + "\\lib\\MSWin32-IA64 -I" + OH + "\\Apache\\perl\\" + perlVer + "\\lib";
									break;
								}
							}
						}
					} else if (perlVer.equals("5.6.1")) {
						// For 5.6.1 the x86 exe is probed under Apache\perl, while the x64 and
						// IA64 probes and every perl5Inc path use OH\perl.
						perlExePath = new File(OH + "\\Apache\\perl\\" + perlVer + "\\bin\\MSWin32-x86\\perl.exe");
						if (perlExePath.getAbsoluteFile().canRead()) {
							logger33.finer("Found Perl At:" + perlExePath);
							foundPerl=true;
							final String perlDir = OH + "\\perl\\" + perlVer + "\\bin\\MSWin32-x86\\perl.exe";
							perl5Inc = "-I%" + OH + "\\perl\\" + perlVer + "\\lib\\MSWin32-x86 -I" + OH + "\\perl\\" + perlVer + "\\lib";
							break;
						} else {
							perlExePath = new File(OH + "\\perl\\" + perlVer + "\\bin\\MSWin32-x64\\perl.exe");
							if (perlExePath.getAbsoluteFile().canRead()) {
								foundPerl=true;
								final String perlDir = OH + "\\perl\\" + perlVer + "\\bin\\MSWin32-x64\\perl.exe";
								perl5Inc = "-I%" + OH + "\\perl\\" + perlVer + "\\lib\\MSWin32-x64 -I" + OH + "\\perl\\" + perlVer + "\\lib";
								break;
							} else {
								perlExePath = new File(OH + "\\perl\\" + perlVer + "\\bin\\MSWin32-IA64\\perl.exe");
								if (perlExePath.getAbsoluteFile().canRead()) {
									foundPerl=true;
									final String perlDir = OH + "\\perl\\" + perlVer + "\\bin\\MSWin32-IA64\\perl.exe";
									perl5Inc = "-I%" + OH + "\\perl\\" + perlVer + "\\lib\\MSWin32-IA64 -I" + OH + "\\perl\\" + perlVer + "\\lib";
									break;
								}
							}
						}
					} else if (perlVer.equals("5.8.3")) {
						// Version 5.8.3 uses the multi-thread arch directories, again x86, then
						// x64, then IA64.
						perlExePath = new File(OH + "\\perl\\" + perlVer + "\\bin\\MSWin32-x86-multi-thread\\perl.exe");
						if (perlExePath.getAbsoluteFile().canRead()) {
							logger33.finer("Found Perl At:" + perlExePath);
							foundPerl=true;
							final String perlDir = OH + "\\perl\\" + perlVer + "\\bin\\MSWin32-x86-multi-thread\\perl.exe";
							perl5Inc = "-I%" + OH + "\\perl\\" + perlVer + "\\lib\\MSWin32-x86-multi-thread -I" + OH + "\\perl\\" + perlVer + "\\lib";
							break;
						} else {
							perlExePath = new File(OH + "\\perl\\" + perlVer + "\\bin\\MSWin32-x64-multi-thread\\perl.exe");
							if (perlExePath.getAbsoluteFile().canRead()) {
								logger33.finer("Found Perl At:" + perlExePath);
								foundPerl=true;
								final String perlDir = OH + "\\perl\\" + perlVer + "\\bin\\MSWin32-x64-multi-thread\\perl.exe";
								perl5Inc = "-I%" + OH + "\\perl\\" + perlVer + "\\lib\\MSWin32-x64-multi-thread -I" + OH + "\\perl\\" + perlVer + "\\lib";
								break;
							} else {
								perlExePath = new File(OH + "\\perl\\" + perlVer + "\\bin\\MSWin32-IA64-multi-thread\\perl.exe");
								if (perlExePath.getAbsoluteFile().canRead()) {
									logger33.finer("Found Perl At:" + perlExePath);
									foundPerl=true;
									final String perlDir = OH + "\\perl\\" + perlVer + "\\bin\\MSWin32-IA64-multi-thread\\perl.exe";
									perl5Inc = "-I%" + OH + "\\perl\\" + perlVer + "\\lib\\MSWin32-IA64-multi-thread -I" + OH + "\\perl\\" + perlVer + "\\lib";
									break;
								}
							}
						}
					}
				} // end for loop
			} else {
				// Perl exe exists in ORACLE_HOME!
				perl5Inc = OH + FS + "perl" + FS + "lib;" + OH + FS + "perl" + FS + "site" + FS + "lib";
			}

			// Reading From Registry
			retVal.append("REM Checking for OS version: " + lineSeparator);
			// Registry fallback: the value is accepted only when non-empty and readable as a file;
			// perl5Inc stays empty here, so no PERL5INC line is written later.
			if (!foundPerl) {
				final String rawPerl = WindowsCommands.getValueFromRegistryKey(perlRegistryKey, "BinDir");
				logger33.finer("getValueFromRegistryKey(" + perlRegistryKey + "):" + rawPerl);
				if ((notEmpty(rawPerl)) && (new File(rawPerl).canRead())) {
					foundPerl=true;
					perlExePath = new File(rawPerl);
				}
			}

			// Last Windows fallback asks the shell where perl and takes the first path it prints.
			if (!foundPerl) {
				// Now in cmd shell, execute where perl cmd. Paths will be in list
				// format and will just use the first in the list.
				perlCmd = runCommand("where perl");
				logger33.finer("runCommand: where perl: " + perlCmd);
				if (notEmpty(perlCmd)) {
					perlCmd = perlCmd.trim();
					final String[] tarArray = perlCmd.split(CR);
					logger33.finer("Perl Paths from where:" + Arrays.toString(tarArray));
					// Only the first line of the output is checked; if it is not readable, no
					// later entries are tried and Perl stays not found.
					if ((notEmpty(tarArray[0])) && (new File(tarArray[0]).canRead())) {
						foundPerl=true;
						perlExePath = new File(tarArray[0]);
					}
				}
			}

			// When nothing was found, no set lines are written and the fragment holds only the REM
			// lines and a trailing blank line.
			if ((foundPerl) && (notEmpty(perlExePath.getPath()))) {
				retVal.append("set PERL_FOUND=" + foundPerl + lineSeparator);
				retVal.append("set PERL_EXE=" + perlExePath + lineSeparator);
				// PERL5LIB is built from up to four parts separated by ';': for example libPerl5
				// "C:\lib" and perl5Inc "X" give "set PERL5LIB=.;C:\lib;X;.\lib\includes;"
				// followed by the downloads path.
				if (notEmpty( perl5Inc)) {
					retVal.append("set PERL5INC=" + perl5Inc + lineSeparator);
					if (notEmpty(libPerl5)) {
						retVal.append("set PERL5LIB=.;" + libPerl5 + ";" + perl5Inc + ";.\\lib\\includes;" + downloads + lineSeparator);
					} else {
						retVal.append("set PERL5LIB=.;" + perl5Inc + ";.\\lib\\includes;" + downloads + lineSeparator);
					}
				} else {
					if (notEmpty(libPerl5)) {
						retVal.append("set PERL5LIB=.;" + libPerl5 + ";.\\lib\\includes;" + downloads + lineSeparator);
					} else {
						retVal.append("set PERL5LIB=.;.\\lib\\includes;" + downloads + lineSeparator);
					}
				}
			}
			// Blank line ends the Windows section.
			retVal.append(lineSeparator);
		} else {
			// Unix
			retVal.append("# Perl Unix Discovery" + "\n");

			// Unix first honours a PERL_EXE already set in the environment.
			final String perlExe = getOsEnvVal("PERL_EXE");
			final File tmpPerlFile = new File(perlExe);
			if (tmpPerlFile.canRead()) {
				foundPerl=true;
				retVal.append("PERL_EXE=" + backupWallet(perlExe) + lineSeparator);
				// PERL SHL calculation, if not in standard location
				final File tmpFile = new File(tmpPerlFile.getAbsolutePath());

				// PERL5INC is the grandparent directory plus lib, so /usr/local/bin/perl yields
				// /usr/local/lib; PERL_SHL is the exe path itself with FS and lib appended.
				retVal.append("PERL5INC=" + backupWallet(tmpFile.getParentFile().getParentFile().getAbsolutePath() + FS + "lib") + lineSeparator);
				retVal.append("PERL_SHL=" + backupWallet(tmpPerlFile.getAbsolutePath() + FS + "lib") + lineSeparator);
			}

			if (!foundPerl) {
				// Next the fixed location perl/bin/perl under OH, with PERL5INC at OH/perl/lib and
				// PERL_SHL at OH/lib.
				final String commonPerl = OH + FS + "perl" + FS + "bin" + FS + "perl";
				if (new File(commonPerl).canRead()) {
					foundPerl=true;

					retVal.append("# FOUND: PERL_EXE=" + commonPerl + "\n");

					retVal.append("PERL_EXE=" + backupWallet(commonPerl) + lineSeparator);

					retVal.append("PERL5INC=" + backupWallet(OH + FS + "perl" + FS + "lib") + lineSeparator);
					retVal.append("PERL_SHL=" + backupWallet(OH + FS + "lib") + lineSeparator);

				}
			}

			if (!foundPerl) {
				// Every match returned by getFileList appends its own three assignments; when
				// several match, the shell keeps the last one written.
				final ArrayList<String> myPerls = getFileList(OH + FS + "perl", "perl", true, true, true, true);
				logger33.finer("MATCH ORACLE_HOME PERLS: ");
				for (final String myPerl : myPerls) {
					foundPerl=true;
					logger33.finer("## Find All perl under ORACLE_HOME/perl: " + myPerl);
					retVal.append("PERL_EXE=" + backupWallet(myPerl) + lineSeparator);
					final File tmpFile = new File(myPerl);

					retVal.append("PERL5INC=" + backupWallet(tmpFile.getParentFile().getParentFile().getAbsolutePath() + FS + "lib") + lineSeparator);
					retVal.append("PERL_SHL=" + backupWallet(myPerl + FS + "lib") + lineSeparator);

				}
			}

			if (!foundPerl) {
				logger33.finer("MATCH APACHE ORACLE_HOME PERLS: ");
				// Same scan as above, but under OH/Apache/perl.
				final ArrayList<String> myOHPerls = getFileList(OH + FS + "Apache" + FS + "perl", "perl", true, true, true, true);
				for (final String myPerl : myOHPerls) {
					foundPerl=true;
					logger33.finer("## Find All perl under ORACLE_HOME/Apache/perl: " + myPerl);
					retVal.append("PERL_EXE=" + backupWallet(myPerl) + lineSeparator);

					final File tmpFile = new File(myPerl);
					retVal.append("PERL5INC=" + backupWallet(tmpFile.getParentFile().getParentFile().getAbsolutePath() + FS + "lib") + lineSeparator);
					retVal.append("PERL_SHL=" + backupWallet(myPerl + FS + "lib") + lineSeparator);

				}
			}

			if (!foundPerl) {
				// Final Unix fallback uses the trimmed output of which perl as the interpreter
				// path.
				final String fpCmd = runCommand("which perl");
				if (notEmpty(fpCmd)) {
					final File tmpFile = new File(fpCmd.trim());
					if (tmpFile.canRead()) {
						foundPerl=true;
						logger33.finer("## Find by which perl command: " + tmpFile.getAbsolutePath());
						retVal.append("PERL_EXE=" + backupWallet(tmpFile.getAbsolutePath()) + lineSeparator);

						// PERL SHL calculation, if not standard location
						final File perlExeFile = new File(tmpFile.getAbsolutePath());
						File perlLib = null;
						// Both null checks cover paths too short to have a grandparent directory,
						// such as a file directly under the root.
						if ((perlExeFile.getParentFile() != null) && (perlExeFile.getParentFile().getParentFile() != null)) {
							perlLib = new File(perlExeFile.getParentFile().getParentFile().getAbsolutePath() + FS + "lib");
						}
						if ((perlLib != null) && (perlLib.canRead())) {
							retVal.append("PERL5INC=" + backupWallet(perlExeFile.getParentFile().getParentFile().getAbsolutePath() + FS + "lib") + lineSeparator);
						} else {
							// PERL5INC is still written, but empty, so the later $PERL5INC
							// reference expands to nothing.
							retVal.append("PERL5INC=" + lineSeparator);
						}
						retVal.append("PERL_SHL=" + backupWallet(tmpFile.getAbsolutePath() + FS + "lib") + lineSeparator);

					}
				}
			}

			// PERL5LIB refers to $PERL5INC and $PERL_SHL by name, so the shell expands the values
			// assigned above; parts are joined with ':' as in
			// ".:\"/opt/lib\":$PERL5INC:$PERL_SHL:./lib/includes:" then the downloads path.
			if (foundPerl) {
				if (notEmpty(libPerl5)) {
					retVal.append("PERL5LIB=.:" + backupWallet(libPerl5) + ":$PERL5INC:$PERL_SHL:./lib/includes:" + backupWallet(downloads) + lineSeparator);
				} else {
					retVal.append("PERL5LIB=.:$PERL5INC:$PERL_SHL:./lib/includes:" + backupWallet(downloads) + lineSeparator);
				}
				// Exporting makes all four variables visible to Perl processes started by the
				// generated script.
				retVal.append("export PERL_EXE PERL5INC PERL_SHL PERL5LIB" + lineSeparator);
				retVal.append(lineSeparator);
			}

		}

		// The builder is returned unfinished for the caller to append to; on Unix it holds only
		// the header line when no Perl was found.
		return retVal;
	}

}
