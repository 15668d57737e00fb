package oracle.sysman.da.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import oracle.sysman.da.model.RunOSCommandObj;

public class ZipUtils {


	/**
	 * This utility is for zip and compress files on the server side
	 * 
	 * 
	 */
	public static String FS     = System.getProperty("file.separator");
	public static String os_version = System.getProperty("os.version");
	public static String os_name    = System.getProperty("os.name");
	public static long stopTime = 0;
	public static long startTime = 0;
	public static long infileSize = 0;
	public static long compressedfileSize = 0;
	public static long totalfileSize = 0;
	public long fileSize = 0;
	public long outfileSize = 0;

	public void setFileSize(long size) {
		this.fileSize = size;
	}

	public long getFileSize() {
		return this.fileSize;
	}
	
	public void setOutfileSize(long size) {
		this.outfileSize = size;
	}

	public long getOutfileSize() {
		return this.outfileSize;
	}
	
	public  void setFile_Sizes(String infile, String outfile) {
		setFileSize(new File(infile).length());
		setOutfileSize(new File(outfile).length());
	}
	
	public void setLastOutput(StringBuilder lastOutput) {
		this.lastOutput = lastOutput;
	}
	public StringBuilder getLastOutput() {
		return this.lastOutput;
	}
	public static boolean DEBUG = false;  // no tracing=false output, show debug = true
	private StringBuilder lastOutput  = new StringBuilder();  // last operation output for debugging


	public void setDebug(boolean s)
	{
		DEBUG=s;
	}

	static void debugLog(String s)
	{
		if (DEBUG) {
			System.out.println("DEBUG:> " + s);
		}
	}

    /**
     * Removes a leading slash from an entry name, except on Windows.
     */
    private static String stripLeadingSlash(String name) {
        if (name.startsWith("/") && !System.getProperty("os.name").toLowerCase().startsWith("win")) 
        {
            name = name.substring(1);
        }
        return name;
    }    

    /**
     * Returns the target file if it lies inside the base directory, otherwise throws an IOException.
     */
    private static File checkedDestination(File baseDir, File target) throws IOException {
        String base = baseDir.getCanonicalPath();
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!path.equals(base) && !path.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target directory: " + target);
        }
        return target;
    }
    
	public static Boolean unZip( URL aZip, File aDestDir) throws IOException {

		if (!aDestDir.exists()) {
			aDestDir.mkdirs();
		}
		
		// ---- create input stream to url
		BufferedInputStream urlStream = new BufferedInputStream(aZip.openStream(), 1024);
		
		File zipFile = File.createTempFile("arc", ".zip",aDestDir);
		debugLog("File to Unzip:" + zipFile.getAbsolutePath());
		// ---- create output stream for temporary zip file
		OutputStream fos = new BufferedOutputStream(new FileOutputStream(zipFile));
		
		copyStream(urlStream,fos);	
		fos.close();
		return unZip(zipFile,aDestDir);
	}	
	
	
	/**
	 * Handle both File or URL
	 * @param source url or path to Zip
	 * @param destination path 
	 * @return true if OK
	 * @throws IOException
	 */
	public static Boolean unZip( String source, String destination) throws IOException {
		if (source.startsWith("http")) { 
			String aURL = UrlUtils.normalize(source);
			return unZip( new URL(aURL), new File(destination).getCanonicalFile() );
		} else {
			return unZip( new File(source), new File(destination).getCanonicalFile());
		}
	}
	

	/**
	 * Expand ZIP file to a destination directory.
	 * 
	 * @param aZip the ZIP file to expand.
	 * @param aDestDir the destination directory.
	 * @throws IOException when the zip cannot be expanded.
	 */

	public static Boolean unZip(File aZip, File aDestDir) throws IOException {

		Boolean retVal = true;

		if (!aZip.exists()) {
			retVal = false;
			throw new IOException(aZip.getAbsolutePath() + " does not exist");
		}

		if (!buildDirectory(aDestDir)) {
			retVal = false;
			throw new IOException("Could not create directory: " + aDestDir);
		}

		ZipFile zf = new ZipFile(aZip);

		if (zf.size() == 0) {
			retVal = false;
			throw new IOException(aZip.getAbsolutePath()
			+ " no entries in zip file.");
		}
		for (Enumeration entries = zf.entries(); entries.hasMoreElements();) {
			ZipEntry ze = (ZipEntry) entries.nextElement();
			File zef = checkedDestination(aDestDir, new File(aDestDir, File.separator + ze.getName()));

			if (!(buildDirectory(zef.getParentFile()))) {
				throw new IOException("Could not create directory: "
						+ zef.getParentFile());
			}

			if (!ze.isDirectory()) {
				copyStream(zf.getInputStream(ze), new BufferedOutputStream(
						new FileOutputStream(zef)));
			} else {
				if (!buildDirectory(zef)) {
					retVal = false;
					throw new IOException("Could not create directory: "
							+ zef);
				}        	  
			}

		}
		zf.close();
		return retVal;
	}


	/**
	 * Copy bytes from an InputStream to an OutputStream.
	 * 
	 * @param is the InputStream to read from.
	 * @param os the OutputStream to write to.
	 * @throws IOException when the streams cannot be copied.
	 */
	
	public static void copyStream(InputStream is, OutputStream os)
	throws IOException {

		byte[] buf = new byte[1024];
		for (int n = is.read(buf); n >= 0; n = is.read(buf)) {
			os.write(buf, 0, n);
		}
		is.close();
		os.close();
	}


	/**
	 * Create a directory tree.
	 * 
	 * @param aDirName the directory to build.
	 * @return true when the directory was successfully built.
	 */
	public static boolean buildDirectory(File aDirName) {

		return (aDirName.exists() || aDirName.mkdirs());

	}


	/**
	 * Get the name of the first directory entry of a ZIP file
	 * 
	 * @param aZipfile The zip file
	 * @return the directory entry name, or an empty string if there is none or the zip cannot be read
	 */
	public static String getRootDirectoryZip(String aZipfile) {
		String dirname = "";
		InputStream is = null;
		BufferedReader br = null;
		try {
			ZipFile zf = new ZipFile(aZipfile);
			for (Enumeration entries = zf.entries(); entries.hasMoreElements();) {
				ZipEntry ze = (ZipEntry) entries.nextElement();
				if (ze.isDirectory()) {
					dirname = ze.getName();
					break;
				}
	
			}
		} catch (IOException e) {
			return dirname;
		}
		return dirname;
	}
	
	
	/**
	 * Get a text file from the Zip  without writing it out to disk. We return a StringBuilder 
	 * @param zipPathedFilename
	 * @param zipEntryFileName must include relative path matching the Zip entry name exactly 
	 * @return append of all lines in the zip entry text file.
	 * @throws IOException 
	 * @throws ZipException 
	 */

	public StringBuilder readTextFileInsideZip(String zipPathedFilename, String zipEntryFileName) throws IOException, ZipException {
		StringBuilder retVal = new StringBuilder();
		ZipFile zipFile = null;
		InputStream is = null;
		BufferedReader br = null;

		try {
			zipFile 	= new ZipFile(zipPathedFilename);
			Enumeration entries = zipFile.entries();
			
			ZipEntry entry;
			debugLog("look for:" + zipEntryFileName);
			while (entries.hasMoreElements()) {
				entry = (ZipEntry) entries.nextElement();
				if(!entry.isDirectory()) {
					String cur = entry.getName();
					debugLog("Zip Entry:" + cur);
					if (cur.equals(zipEntryFileName)) { 
						is 		= zipFile.getInputStream(entry);
						br 		= new BufferedReader(new InputStreamReader(is, "UTF-8"));
						String line = "";
						while ((line = br.readLine()) != null) {
							retVal.append(line);  // text file parsed as one big string
						}
						br.close();
					}
				}
			}
		} catch (IllegalStateException e) {
			throw new ZipException("Issue to process zipfile");			
		} finally {
			if(br != null){ br.close();}
			if(zipFile != null){zipFile.close();}
		}
		return retVal;
	}	

	/*
	 * Create a ZIP from a specified directory defaulting to recursion
	 * @param sourcePath the FULL PATH of the directory to zip
	 * @param outPath the FULL PATH of the target zip to create
	 * @return boolean for SUCCESS or FAIL
	 */

	public boolean ZipDirectory(String sourcePath, String outPath) throws IOException, ZipException {
		List aList = null; 
		debugLog("\n## ZipDirectory to:  " + outPath + " from " + sourcePath);
		aList = getFileList(sourcePath, "*", true);	//get list of all files to be zipped
		if (aList != null) {
			return(zipFileList(outPath, aList, true, sourcePath));

		} else { return false;}

	}

	/**
	 * overload
	 */
	public boolean ZipDirectory(String sourcePath, String outPath, boolean excludeSourcePath) throws IOException, ZipException {
		List aList = null; 
		boolean rc = false;
		debugLog("\n## ZipDirectory to:  " + outPath + " from " + sourcePath);
		aList = getFileList(sourcePath, "*", true);	//get list of all files to be zipped
		if (aList != null) {

			rc= zipFileList(outPath, aList, excludeSourcePath, sourcePath);
		} 
		return rc;
	}

	/**
	 * List of File to zip
	 * 
	 * @param fList files and folders to zip
	 * @param zipPath name of zipped file
	 * @throws ZipException 
	 * @return int number of zip entries added
	 */
	public static int zipFilesFromList(List<File> fList, String zipPath) throws IOException, ZipException {
		ZipOutputStream zipOut = null;
		
        int  zipEntries = 0;
        
    	try {
            zipOut = new ZipOutputStream(new FileOutputStream(zipPath));
        	
        	for(File file : fList){
	            if(file.isDirectory()){
	            	zipEntries = zipEntries + addFolderToZip(file, file.getName(), zipOut);
	            } else {
	            	addFileToZip(file, zipOut);
	            	zipEntries++;
	            }
	        }

	        zipOut.flush();
    	} finally {
    		if(zipOut != null){zipOut.close();}
    	}
        return zipEntries;
	}
		
    private static int addFolderToZip(File folder, String tmpPath, ZipOutputStream zipOut) throws IOException, ZipException {
    	int  zipEntries = 0;
    	BufferedInputStream bis = null;
    	try {
	    	for(File sourceFile : folder.listFiles()){
	            zipEntries++;
	            if(sourceFile.isDirectory()){
	            	zipEntries= zipEntries + addFolderToZip(sourceFile, tmpPath + "/" + sourceFile.getName(), zipOut);
	            } else {
	            	zipOut.putNextEntry(new ZipEntry(tmpPath+"/"+sourceFile.getName()));
	                bis = new BufferedInputStream(new FileInputStream(sourceFile));

	                long c = 0;
			        byte[] readBuffer = new byte[4096];
			        int bytesIn = 0;
			        int read = 0;
			        while ((read = bis.read(readBuffer)) != -1) {
			        	zipOut.write(readBuffer, 0, read);
			        	c += read;
			        }
	                bis.close();
	                zipOut.closeEntry();
	            }
	        }
    	} catch (IllegalStateException e) {
			throw new ZipException("Issue to add folder to zip");			
		} finally {
			if(bis != null){bis.close();}
		}	            
        return zipEntries;
    }

	private static void addFileToZip(File file, ZipOutputStream zipOut) throws IOException, ZipException {

		BufferedInputStream bis = null;
		try {
			zipOut.putNextEntry(new ZipEntry(stripLeadingSlash(file.getName())));
					
			long c = 0;
			byte[] readBuffer = new byte[4096];
			int bytesIn = 0;
			int read = 0;
			bis = new BufferedInputStream(new FileInputStream(file));

			while ((read = bis.read(readBuffer)) != -1) {
				zipOut.write(readBuffer, 0, read);
				c += read;
			}
			zipOut.closeEntry();
		} catch (IllegalStateException e) {
			throw new ZipException("Issue to add foler to zip");			
		} finally {
			if(bis != null){ bis.close();}
		}
	}

	
	/**
	 * UNZIP zipFile into outPath 
	 * 
	 * @param zipFile the full path to the Zip file
	 * @param outPath the full path to the destination directory
	 * @param zipEntryFilter entry name filter with * and ? wildcards, "" or ALL for all entries
	 */
	public static boolean unZipIntoDirectory(String zipFile, String outPath, String zipEntryFilter) throws IOException, ZipException {

		debugLog("ZipFile:" + zipFile);
		debugLog("Output To:" + outPath);

		int BUFFER = 2048;

		boolean rc = true;
		ZipFile zf_retVal = null;
		String BUaddZip = "";
		BufferedInputStream bis = null;

		String strRegExF = ".*";
		if (!(zipEntryFilter.equals("") || zipEntryFilter.toUpperCase().equals("ALL"))) {
			strRegExF = "^\\Q" + zipEntryFilter.replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q") + "\\E$";
		}

		debugLog("Match Pattern:" + strRegExF);
		
		try {
			File f = new File(zipFile);
			if (!f.exists()) {
				debugLog("Can't find ZipFile:" + zipFile);
				throw new ZipException("Can't find ZipFile " + zipFile);
			} else {
				zf_retVal = new ZipFile(f);
			}


			File path = new File(outPath);
			path.mkdirs();

			Enumeration zipFileEntries = zf_retVal.entries();
			while (zipFileEntries.hasMoreElements()) {
				// grab a zip file entry.
				ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
				String currentEntry = entry.getName();
				debugLog("ZIP Entry::" + currentEntry);
					if(currentEntry.matches(strRegExF)) {
						String newPath = strRegExF.equals(".*") ? "" : zipEntryFilter.replace("*", "").replace("?", "");
						currentEntry = currentEntry.replace(newPath, "");
						File destFile = checkedDestination(path, new File(outPath, currentEntry));
						File destinationParent = destFile.getParentFile();
						debugLog("->newPath:" + newPath);
						debugLog("->currentEntry:" + currentEntry);
						debugLog("->destFile:" + destFile.toString());

						// create the parent directory structure if needed
						destinationParent.mkdirs();

						if (!entry.isDirectory()) {
							bis = new BufferedInputStream(zf_retVal.getInputStream(entry));
							int currentByte;
							// establish buffer for writing file
							byte data[] = new byte[BUFFER];

							// write the current file to disk
							FileOutputStream fos = new FileOutputStream(destFile);
							BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER);

							// read and write until last byte is encountered
							while ((currentByte = bis.read(data, 0, BUFFER)) != -1) {
								bos.write(data, 0, currentByte);
							}
							bos.flush();
							bos.close();
							bis.close();
						}

						if (currentEntry.endsWith(".zip")) {
							// found a zip file, try to open
							rc = unZipIntoDirectory(destFile.getAbsolutePath(), outPath, zipEntryFilter);
						}
					}

			}
		} catch (IllegalStateException e) {
			throw new ZipException("Issue to extract files from zip archive");			
		} finally {
			if (zf_retVal != null) { zf_retVal.close(); }
			if (bis != null) {bis.close();}
		}

		return rc;
	}


	/**
	 * Zip the files of a directory that match a pattern and print the Adler32 checksum of the written zip
	 * 
	 * @param outFileName
	 *            add in file path e.g. "c:\temp\test.zip"
	 * @param indir
	 *            add on the home path
	 * @param inFileStr
	 *            case-insensitive regular expression for the file names to compress
	 */
	public void ZipCheckSums(String outFileName, String indir, String inFileStr) throws IOException, ZipException {

		int BUFFER = 2048;
		BufferedInputStream origin = null;
		FileOutputStream dest1 = null;
		CheckedOutputStream checksum = null;
		FileInputStream fi = null;
		ZipOutputStream out = null;
		debugLog("\n## ZipCheckSums to:  " + outFileName + " from " + indir);

		try {
			dest1 = new FileOutputStream(outFileName);
			checksum = new CheckedOutputStream(dest1, new Adler32());
			out = new ZipOutputStream(new BufferedOutputStream(checksum));

			byte data[] = new byte[BUFFER];
			String[] inFileList = listMatchingFiles(indir, inFileStr);

			for (int i = 0; i < inFileList.length; i++) {
				if (new File(indir + inFileList[i]).isDirectory()) {
					continue;
				} else {
					fi = new FileInputStream(indir + inFileList[i]);
					origin = new BufferedInputStream(fi, BUFFER);
					ZipEntry entry = new ZipEntry(inFileList[i]);
					out.putNextEntry(entry);
					int count;
					while ((count = origin.read(data, 0, BUFFER)) != -1) {
						out.write(data, 0, count);
					}
				}
			}
			if (origin != null) { origin.close(); }
			if (fi != null) { fi.close(); }
			out.close();
			dest1.close();
			checksum.close();


			System.out.println("checksum: " + checksum.getChecksum().getValue());
		} catch (IllegalStateException e) {
			throw new ZipException("Issue to add files to checksum zip");			
		}finally {
			if(origin != null){origin.close();}
			if(dest1 != null){dest1.close();}
			if(fi != null){fi.close();}
			if(out != null){out.close();}
			if(checksum != null){checksum.close();}
		}
		
	}

	// list the names in a directory that match a case-insensitive regular expression

	private static String[] listMatchingFiles(String sourceInfo, final String pattern) {

		File srcFileFolder = new File(sourceInfo);
		String[] list = srcFileFolder.list(new FilenameFilter() {

		         @Override
		        public boolean accept(File dir, String name) {
		        
		            Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
		            Matcher m = p.matcher(name);

		            if (m.matches()) {
		                debugLog("MATCHED Pattern: " + pattern + " <= [" + name+"]\"");
		                return true;
		            }
		            debugLog("... NO MATCH on: [\"" + name+"]");
		            return false;
		        }
		    });
		return list;
	}
	
	public static void UnzipCheckSums(String zipFileName, String outPath) throws IOException, ZipException {
		int BUFFER = 2048;
		debugLog("\n## UnzipCheckSums on:  " + zipFileName + " to " + outPath);

		CheckedInputStream checksum = null;
		BufferedOutputStream dest = null;
		FileInputStream fis = null;
		ZipInputStream zis = null;
		try {
			fis = new FileInputStream(zipFileName);
			checksum = new CheckedInputStream(fis, new Adler32());
			zis = new ZipInputStream(new BufferedInputStream(
					checksum));
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				debugLog("Extracting: " + entry + " to: " + outPath);
				int count;
				byte data[] = new byte[BUFFER];
				// write the files to the disk
				File baseDir = new File(outPath);
				if (!(outPath.length() == 0 || outPath.endsWith("/") || outPath.endsWith(File.separator))) {
					baseDir = baseDir.getAbsoluteFile().getParentFile();
				}
				File sfile = checkedDestination(baseDir, new File(outPath + entry.getName()));
				File spath = sfile.getParentFile();
				spath.mkdirs(); // Create any necessary but nonexistent parent
				// directories of the specified destination abstract pathname.
				if (entry.isDirectory()) { sfile.mkdirs(); continue; }
				dest = new BufferedOutputStream(new FileOutputStream(
						sfile), BUFFER);
				while ((count = zis.read(data, 0, BUFFER)) != -1) {
					dest.write(data, 0, count);
					totalfileSize += count;
				}
				dest.flush();
				dest.close();
			}
			zis.close();
			fis.close();
			checksum.close();
			debugLog("## Checksum: " + checksum.getChecksum().getValue());
		} catch (IllegalStateException e) {
			throw new ZipException("Issue to extract files from checksum archive");			
		} finally {
			if(checksum != null){checksum.close();}
			if(fis != null){fis.close();}
			if(zis != null){zis.close();}
		}
	}

	/**
	 * Get the files under dirPath whose names match filePattern
	 * 
	 * @param dirPath directory to search
	 * @param filePattern regular expression for file names, null, * or all for every file
	 * @param subDir true=search subdirectories
	 * @param includeDirs true=also add dirPath to the list
	 * @return List of file paths
	 */
	public static List getFileList(String dirPath, String filePattern, boolean subDir, boolean includeDirs) {


		List matchedList = new ArrayList();

		dirPath += FS;
		String path = "";
		String fileList = "";
		int count = 0;
		int foundFileCount = 0;
		int dirIndex = 0;
		ArrayList dirs = new ArrayList();

		File searchDir = new File(dirPath);
		if (searchDir.isDirectory() && searchDir.canRead()) {
			dirs.add(dirPath);							// start the queue with dirPath as the first directory to be searched
			if (includeDirs) { matchedList.add(dirPath); }
		} else {
			debugLog("ERROR: - "+ dirPath + " either not directory or not readable");
			return matchedList;
		}

		boolean matched = false;
		if ((filePattern == null) || (filePattern.equals("*")) || (filePattern.equals("all")))
			filePattern = ".*";

		while (dirs.size() > 0) { 	//while there are directories  
			debugLog("getFileList()  DIR: " + dirs.get(dirs.size() - 1) + ", SUBDIRS: " + subDir + ", MATCH: " + filePattern);
			File aFile = new File((String) dirs.get(dirs.size() - 1));  // get the directory at the end of dirs - not touching the front
			dirs.remove(dirs.size() - 1); 								// remove the last directory in dirs

			if (aFile.isDirectory() && aFile.canRead() ) {
				String[] fileArray = aFile.list();
				path = aFile.getPath();
				debugLog("\ngetFileList() current DIR: " + path +  " with " + fileArray.length  + " files.");
				if (includeDirs && !aFile.equals(searchDir)) { matchedList.add(path + FS); }
						
				for (int i=0; i < fileArray.length; i++) {
					matched = fileArray[i].matches(filePattern);
					File tFile = new File(path + FS + fileArray[i]);
					if (tFile.isDirectory()) {
						if (subDir) {
							dirs.add(path + FS + fileArray[i] + FS );
							debugLog("...Found Subdirectory: " + path + FS + fileArray[i] + FS );
						} else {
							debugLog("...Skipping Subdirectory: " + path + FS + fileArray[i] + FS );
						}
					} else if (matched && tFile.isFile()) {
						foundFileCount++;
						String fname =path + FS + fileArray[i];
						matchedList.add(new String(fname));  // absolutepathed FILES
						debugLog("... Matched: "+ foundFileCount + " - " + path + FS + fileArray[i]);

					} else {
						debugLog("...No match: " + path + FS + fileArray[i]);
					}
					tFile = null;
				}
			}
		}

		if (DEBUG) {
			debugLog("#### getFileList() - TOTAL FILES MATCHED: " + matchedList.size());
			for (count=0; count < matchedList.size(); count++) {
				debugLog ("... matched: " + matchedList.get(count));
			}
		}
		return matchedList;
	}
	

	/** 
	 * Get a Files List, includeDirs is false 
	 * @param dirPath absolute path to search
	 * @param filePattern the Regular Expression to match 
	 * @param subDir true=include subdirectories, false=do not check subdirectories
	 * @return List of files with paths from dirPath  
	 */
	public static List getFileList(String dirPath, String filePattern, boolean subDir) {
		return(getFileList(dirPath,  filePattern,  subDir, false));
	}

	
	/**
	 * Get zip table of contents file list with relative path
	 * @param aZipfile zip file
	 * @return ArrayList of files with relative path 
	 * @throws IOException
	 * @throws ZipException 
	 */
	public static ArrayList<String> getZipToc(String aZipfile) throws IOException, ZipException {
		
		ArrayList<String> fileList = new ArrayList<String>();
		ZipFile zf = null;
		try {
			zf = new ZipFile(aZipfile);
			for (Enumeration entries = zf.entries(); entries.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) entries.nextElement();
				if(!entry.isDirectory()) {
			        String tmpstr = entry.getName();
			        fileList.add(tmpstr);
				}
			}
		} catch (IllegalStateException e) {
			throw new ZipException("Issue to extract file name from zip archive");			
		} finally {
			if(zf != null){zf.close();}
		}
		return fileList;
	}			


	/**
	 * Get the directories under anyPath whose names match dirPattern (case-insensitive)
	 * 
	 * @param anyPath directory to search
	 * @param dirPattern regular expression for directory names, null, * or all for every directory
	 * @param subDir true=search subdirectories
	 * @return List of canonical directory paths
	 */
	public static List getDirList(String anyPath, String dirPattern, boolean subDir) throws IOException {

		startTime = System.currentTimeMillis();
		
		List matchedList = new ArrayList();		// matched directories
		String dirFileList = "";

		String path = "";
		String fileList = "";
		int count = 0;
		int foundFileCount = 0;
		int dirIndex = 0;
		ArrayList dirs = new ArrayList();

		File searchDir = new File(anyPath);
		if (searchDir.isDirectory() && searchDir.canRead()) {
			dirs.add(anyPath);							// start the queue with anyPath as the first directory to be searched
		} else {
			debugLog("ERROR: - "+ anyPath + " either not directory or not readable");
			return matchedList;
		}

		boolean matched = false;
		if ((dirPattern == null) || (dirPattern.equals("*")) || (dirPattern.equals("all")))
			dirPattern = ".*";

		while (dirs.size() > 0) { 		//while there are directories  
			debugLog("getDirList()  DIR: " + dirs.get(dirs.size() - 1) + ", SUBDIRS: " + subDir + ", MATCH: " + dirPattern);
			File aFile = new File((String) dirs.get(dirs.size() - 1));  // get the directory at the end of dirs - not touching the front
			dirs.remove(dirs.size() - 1); 																// remove the last directory in dirs
			try {
				if (aFile.isDirectory() && aFile.canRead() ) {
					String[] fileArray = aFile.list();
					path = "";
					path = aFile.getCanonicalPath();
					debugLog("\ngetDirList() current DIR: " + path +  " with " + fileArray.length  + " files.");
							
					for (int i=0; i < fileArray.length; i++) {
						String entryName = fileArray[i];
						if (entryName.indexOf("metadata") >= 0) {
							debugLog("XXXXXXXX TRY TO MATCH: " + dirPattern);
						}
						Pattern p = null;  
						p = Pattern.compile(dirPattern, Pattern.CASE_INSENSITIVE);
						matched = p.matcher(fileArray[i]).matches();
						File tFile = null;
						tFile = new File(path + FS + fileArray[i]);
						
						if (tFile.isDirectory()) {
							if(matched) { 
								matchedList.add(new String(path + FS + fileArray[i])); // ADD directories to file list 
								foundFileCount++;
							} 
							if (subDir) {
								dirs.add(path + FS + fileArray[i] + FS );
								debugLog("...Found Subdirectory: " + path + FS +  fileArray[i] + FS );
							} else {
								debugLog("...Skipping Subdirectory: " + path + FS + fileArray[i] + FS  );
							}
						} else {
							debugLog("...No match: " + path + FS + fileArray[i]);
						}
						tFile = null;
					}
				}
			} catch (NullPointerException  e) {
				// skip directories that cannot be listed
			}
		}

		if (DEBUG) {
			debugLog("#### getFileList() - TOTAL DIRS MATCHED: " + matchedList.size());
			for (count=0; count < matchedList.size(); count++) {
				debugLog ("... matched: " + matchedList.get(count));
			}
		}
		
		stopTime = System.currentTimeMillis();
		long sumTime = 0;
		String decorator = "";
		if ((stopTime - startTime) > 0) {
			sumTime = (stopTime - startTime);
			decorator = Long.toString(stopTime - startTime);
		} else {
			sumTime = 1;
			decorator ="< 1";
		}
		debugLog("### getFileList() Actual elapsed time: " + decorator + " ms" +" or " + (foundFileCount/sumTime) + " files/ms, total matched: " + foundFileCount);
		return matchedList;
	}
	

	/**
	 * Zip a list of file paths
	 * 
	 * @param zName the zip to create
	 * @param fileList file paths to add
	 * @param excludeBaseDirPath strip the parent path of rootpath from the entry names
	 * @param rootpath the base directory of the files
	 * @return true when the zip was written, false for an empty list
	 */
	public static boolean zipFileList(String zName, List fileList, boolean excludeBaseDirPath, String rootpath) throws IOException, ZipException {


		startTime = System.currentTimeMillis();
		
		long foundDirCount = 0;
		FileInputStream fi = null;
		FileOutputStream dest1 = null;
		ZipOutputStream out = null;
		byte data[] = new byte[4096];
		int count;



		String path = "";
		ArrayList matchedList = new ArrayList();
		matchedList.add(rootpath);
		String progress = "reading zip";
		
		debugLog("\n### zipFileList creating zip: " + zName + " with: " + fileList.size() + " entries, and excludeBaseDirPath=" + excludeBaseDirPath);
		if (( fileList == null) ||(fileList.size() < 1))  {
			debugLog("Cant create a zip with no files... ");
			return false;
		}
		
		if (DEBUG) { for(int i=0; i < fileList.size(); i++) { debugLog("Creating zip of FileArray=" + fileList.get(i)); } }
		
		try {
			dest1 = new FileOutputStream(zName);
			out = new ZipOutputStream(dest1);
	
	
			for (int i=0; i < fileList.size(); i++) {
				progress = "adding file " + (String)fileList.get(i) + " to zip";
				fi = new FileInputStream((String)fileList.get(i));
	            String fn = (String)fileList.get(i);
	            
				if(excludeBaseDirPath && (rootpath.length() > 0)) {
						File file = new File(rootpath);
						if (file.canRead() && (file.getParentFile()).canRead()) {
							String rs = file.getParentFile().getName();
							int pathprefix=(file.getParent()).length()+1;  // +1 cut trailing slash in prefix path
							fn = (fn).substring(pathprefix);
						}
				}
				
				fn = stripLeadingSlash(fn);
				debugLog(" ... adding name: " + fn +" to zip"+ zName);

				ZipEntry entry = new ZipEntry(fn);
				out.putNextEntry(entry);
				foundDirCount++;
	
				while ((count = fi.read(data)) > 0) {
					out.write(data, 0, count);
				}
				out.closeEntry();
				fi.close();
			} // end writes here
	
		} catch (IllegalStateException e) {
			throw new ZipException("Issue to add files to zip archive");			
		} finally {
			if ((foundDirCount > 0) && (out != null)) { out.close(); }
			if (dest1 != null) { dest1.close(); }
			if (fi != null) {fi.close();}
		}
		stopTime = System.currentTimeMillis();
		long sumTime = 0;
		String decorator = "";
		if ((stopTime - startTime) > 0) {
			sumTime = (stopTime - startTime);
			decorator = Long.toString(stopTime - startTime);

		} else {
			sumTime = 1;
			decorator ="< 1";
		}
		String retVal = "";
		if (foundDirCount > sumTime) {
			retVal = (foundDirCount/sumTime) + " files/ms ";
		} else if (sumTime > 1000) {            		//rate per second 
			retVal = (foundDirCount/(sumTime/1000)) + " files/sec ";
		} else {
			retVal = foundDirCount + " loaded in " + (sumTime) + " ms";
		}
		debugLog("### zipFileList() Actual elapsed time: " + decorator + " ms" +" or " + retVal + ", total zipped: " + foundDirCount);

		debugLog("DEBUG... end");
		return true;
	}
	

	/**
	 * DEBUG 
	 * 
	 * @param fileList
	 *            results
	 */
	public static void dumpList(List fileList) {

		int chkSize = fileList.size();
		System.out.println("### dumpList()  Check Count: " + chkSize + ",  Last Value: " + fileList.get(chkSize-1));

		for(int i = 0; i < fileList.size(); i++) {
			System.out.println("   item[" + i + "]" + " Value: " + fileList.get(i));
		}
	}



	/** 
	 * use OS system command to zip a directory when possible
	 * THIS IS WORK IN PROGRESS - 
	 * 
	 * @param sourcePath absolute path to zip, all parents are thrown away
	 * @param backupPath the path and name to the output ZIP file
	 * @param filter files to be zipped, passed to the zip command
	 * @return true if the zip command succeeded  
	 * @throws ZipException 
	 */
	public boolean OsZipDirectory(String sourcePath, String backupPath, String filter) throws ZipException {

		int DEBUG = 0;
		boolean result = false;
		if ((filter == null) || ("".equals(filter))) filter="*";

		String zipcmd_a = null;
		File zc_a = new File("/bin/zip");
		if(zc_a.canExecute()) {
			zipcmd_a = "/bin/zip";
		} else {
			zc_a = new File("/usr/bin/zip");
			if (zc_a.canExecute()) {
				zipcmd_a = "/usr/bin/zip";
			} else {
				return false;
			}
		}
		OsUtils oscmd = new OsUtils();
		RunOSCommandObj rc = null;
		String[] zipcmdArray = new String[1];
		zipcmdArray[0] = zipcmd_a + " " + sourcePath + " "+ filter;
		oscmd.setUseShell(true);
		oscmd.setWaitBreak(60);
		try {
			rc = oscmd.runOSCommand(zipcmdArray, backupPath);
		} catch (Exception e) {
			throw new ZipException("Issue to run OS zip command");			
		}
		if (rc.getExitvalue() == 0) {
			result = true;
		} else {
			debugLog("##### STD.ERROR: " + rc.getErrorMsg());
			debugLog("#####   STD.OUT: " + rc.getStdOut());
		}

		return result;
	}




	/**
	 * Recursive Create a ZIP file from the specified source path into the
	 * destination zip file applying the optional filter
	 * 
	 * @param outFile
	 *            the output ZIP path
	 * @param vPathSource
	 *            the path to directory to zip
	 * @param vFilter regexp for file match
	 * @param vExSubdir
	 *           includes subdirectories
	 * @param keepPath
	 *            keeps the relative path in the Zip file(TRUE), or prefixes the source path  
	 * @return int: the number of files zipped
	 * @throws ZipException 
	 * @throws IOException 
	 */
	public int createZipFile(String outFile, String vPathSource, String vFilter, boolean vExSubdir, boolean keepPath) throws IOException, ZipException {



		FileInputStream fis = null;
		FileOutputStream fos = null;	
		ZipOutputStream out = null;

		String subDir = "";
		String dirPath = vPathSource + FS;

		String path = "";
		String fileList = "";
		int count = 0;
		int foundFileCount = 0;
		int dirIndex = 0;
		byte[] data = new byte[1024];

		ArrayList matchedList = new ArrayList();
		ArrayList dirFileList = new ArrayList();

		String strFile = "";
		ArrayList fList = new ArrayList();      				// objective is to get relative path path /mydir/myfile.txt

		dirFileList.add(".");  							//this is the directory the source path

		StringBuilder lastOutput = new StringBuilder();
		
		if ((vFilter == null) || (vFilter.equals("*")) || (vFilter.equals("all"))) vFilter = ".*";

		debugLog("Staring search dir: " + dirFileList.get(dirFileList.size() - 1) + "\n ... Check Sub Dir: " + vExSubdir +
				", Match: " + vFilter + "\n");
		lastOutput.append("Starting search dir: " + dirFileList.get(dirFileList.size() - 1) + "\n ... Check Sub Dir: " + vExSubdir +
				", Match: " + vFilter + "\n\n");


		while (dirFileList.size() > 0) { 		//while there are directories  
			debugLog("Searching directory: " + (String) dirFileList.get(dirFileList.size() - 1));
			lastOutput.append("Searching directory: " + (String) dirFileList.get(dirFileList.size() - 1) + "\n");

			String curr_path = (String) dirFileList.get(dirFileList.size() - 1);  // get the directory at the end of list - not touching the front
			dirFileList.remove(dirFileList.size() - 1); 										// remove the last directory in list
			File aFile = new File( dirPath + curr_path);

			if( aFile.isDirectory() ) {
				String[] fileArray = aFile.list();
				path = aFile.getPath();

				for (int i=0; i < fileArray.length; i++) {
					String fileName = fileArray[i];
					boolean matched = fileName.matches(vFilter);
					File tmpFile = null;
					boolean isDirectory = (new File(path + FS + fileArray[i])).isDirectory();
					if(isDirectory) {
						if(vExSubdir) {
							dirFileList.add(curr_path+FS+fileArray[i]);
						}
					} else if ((matched && (new File(path + FS + fileArray[i])).isFile()) || vFilter.equals("*")) {
						fList.add(  curr_path + FS + fileArray[i] );
						debugLog("... Matched: "+  curr_path + FS + fileArray[i]);
						lastOutput.append("... Matched: "+  curr_path + FS + fileArray[i] + "\n");
					}
					tmpFile = null;
				}
			}
		}

		fileList = "";
		Object[] oa = fList.toArray();

		String fullPath = "";


		debugLog("\nCreating zip: " + outFile + " with: " + oa.length + " entries.");
		lastOutput.append("\nCreating zip: " + outFile + " with: " + oa.length + " entries.\n");
		try {
			fos = new FileOutputStream(outFile);
			out = new ZipOutputStream(fos);
	
			for (int i=0; i < oa.length; i++) {
				strFile = (String)oa[i];
				fis = new FileInputStream(dirPath+ strFile);
				debugLog("FileArray : " + i + ": " + strFile);
	
				if(!keepPath) {
					fullPath = dirPath+strFile;
				} else {
					fullPath = strFile;
				}
				
				fullPath = stripLeadingSlash(fullPath);
	            debugLog(keepPath + " ZipEntry: " + fullPath);
	            
				ZipEntry entry_a = new ZipEntry(fullPath );

				out.putNextEntry(entry_a);

				while ((count = fis.read(data)) > 0) {
					out.write(data, 0, count);
				}
				out.closeEntry();
				fis.close();
				fis=null;
				foundFileCount++;
			} // end writes here

		} catch (IllegalStateException e) {
			throw new ZipException("Issue to add files to zip archive");			
		} finally {
			if ((out != null) && (foundFileCount > 0)) { out.close(); }
			if (fos != null) {fos.close();}
			if (fis != null) {fis.close();}
		}
		setLastOutput(lastOutput);
		return foundFileCount;

	}

	
	/**
	 * Iterate through list of input files and add them to a new ZIP file one by one.
	 * Files that cannot be opened are skipped, duplicate entry names are added only once.
	 * When an entry path starts with dirName, that prefix is removed from the entry name.
	 *  
	 * @param zipFile the zip to create
	 * @param fileList paths of the files to add
	 * @param dirName base path to strip from the entry names
	 * @return the number of files added
	 */
	
	public static int createDaZipFromList(String zipFile, ArrayList fileList, String dirName) throws IOException, ZipException {
		
		debugLog("#### createZipFromList2()");
		FileInputStream fis = null;
		FileOutputStream fos = null;
		ZipOutputStream out = null;
		String strFullName = "";
		byte[] data = new byte[1024];
		int count = 0;
		int zipCount = 0;
		boolean excludeBasePath=true;
		File currentFile = null;
		ZipEntry entry = null;
		String basepath=dirName;
		
		try {
			fos = new FileOutputStream(zipFile);
			out = new ZipOutputStream(fos);
			
			Set aSet = new HashSet();  // for duplicate checking
			for (Object element : fileList) {
				currentFile = null;
				try {
					currentFile = new File((String) element);
					strFullName = currentFile.getAbsolutePath();
					fis = new FileInputStream(currentFile);
				} catch (IOException x) {
					debugLog("#### createDaZipFromList IOException with file: " + strFullName);
					continue;
				} catch (Exception x) {
					debugLog("#### createDaZipFromList Exception with file: " + strFullName);
					continue;
				}
				
				 //If excludeBasePath is true, strip leading part path which is always basepath  
				debugLog(" dirname= "+basepath);
				debugLog(" currentFilePath= "+strFullName);
				debugLog(" excludeBaseDirPath: "+excludeBasePath);
				if (excludeBasePath) {
					debugLog(" ... in excludeBaseDirPath: "+excludeBasePath);
				    if (StringUtils.notEmpty(basepath) && (strFullName.indexOf(basepath)==0)) {
				        debugLog(" ... in dirname = 0 "+strFullName.indexOf(basepath));
				        strFullName = strFullName.substring(basepath.length());
						debugLog(" ... final currentFilePath="+strFullName);
				    }
				}
				
				long zipTimestamp = currentFile.lastModified();
				debugLog("- Adding file: " + strFullName + " - " + new Date(zipTimestamp));
				
				strFullName = stripLeadingSlash(strFullName);
			    entry = new ZipEntry(strFullName);
			    entry.setTime(zipTimestamp);
			    
			    
			    if(!aSet.contains(strFullName)) {
			    	out.putNextEntry(entry);
			    	aSet.add(strFullName);
			    	while ((count = fis.read(data)) > 0) {
			    		out.write(data, 0, count);
			    	}
			    	out.closeEntry();
			    	fis.close();
			    	zipCount++;
			    } else {
			    	debugLog("#### DUPLICATE " + strFullName); 	
			    }
			}
		} catch (IllegalStateException e) {
			throw new ZipException("Issue to add files to zip archive");			
		} finally {
			try {
				if ((out != null) && (zipCount > 0)) { out.close(); }
				if (fos != null) {fos.close();}
				if (fis != null) {fis.close();}
			} catch (IOException e) {
			}
		}

		return zipCount;
	}
	

	
	/**
	 * Close a ZipFile, ignoring errors  
	 * @param f
	 */
	public static void safeClose(ZipFile f) {
		if (f != null) {
			try {
				f.close();
			} catch (IOException e) {
			}
		}
	}

}
