package oracle.sysman.da.utils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import HTTPClient.Codecs;

/**
 * FileUtils - file helpers (copy, move, read, tail, search, list), all static.
 */
public class FileUtils {

    /**
     * Closes a stream (FileInputStream, InputStream, OutputStream,
     * HTTPClient.HttpOutputStream, ...) and ignores any error.
     */
    public static void closeQuietly(Closeable closeable) {
        org.apache.commons.io.IOUtils.closeQuietly(closeable);
    }

    public static void copyFile(File src, File dest) throws IOException {
        if (dest.getParentFile() != null) {
            dest.getParentFile().mkdirs();
        }
        OsUtils.copyFile(src, dest);
    }

    /**
     * @return true when the file was copied
     */
    public static boolean copyFile(String src, String dest) throws IOException {
        copyFile(new File(src), new File(dest));
        return new File(dest).exists();
    }

    public static void deleteDirectory(File dir) throws IOException {
        org.apache.commons.io.FileUtils.deleteDirectory(dir);
    }

    public static void moveFile(String src, String dest) throws IOException {
        File destFile = new File(dest);
        if (destFile.exists()) {
            destFile.delete();
        }
        org.apache.commons.io.FileUtils.moveFile(new File(src), destFile);
    }

    public static String readFile(String fileName) throws IOException {
        return new String(Files.readAllBytes(new File(fileName).toPath()), Charset.defaultCharset());
    }

    /**
     * @return the first maxBytes bytes of the file as text
     */
    public static String readFileUntilBytes(File file, int maxBytes) {
        byte[] buf = new byte[maxBytes];
        int len = 0;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            int n;
            while (len < maxBytes && (n = in.read(buf, len, maxBytes - len)) != -1) {
                len += n;
            }
        } catch (IOException e) {
            // return what was read
        } finally {
            closeQuietly(in);
        }
        return new String(buf, 0, len);
    }

    /**
     * @return the last lines of the file
     */
    public static String tailIt(File file, int lines) throws IOException {
        LinkedList<String> tail = new LinkedList<String>();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                tail.add(line);
                if (tail.size() > lines) {
                    tail.removeFirst();
                }
            }
        } finally {
            reader.close();
        }
        StringBuilder sb = new StringBuilder();
        for (String line : tail) {
            sb.append(line).append("\n");
        }
        return sb.toString();
    }

    /**
     * @return the newest file in the directory; the path itself when it is
     *         a file or holds no files
     */
    public static File lastFileModified(String dir) {
        File path = new File(dir);
        File last = path;
        File[] files = path.listFiles();
        if (files != null) {
            long lastMod = Long.MIN_VALUE;
            for (File file : files) {
                if (file.isFile() && file.lastModified() > lastMod) {
                    last = file;
                    lastMod = file.lastModified();
                }
            }
        }
        return last;
    }

    /**
     * @return the files in the folder whose names end with ext: their names
     *         (DaMenu puts them after the folder), or, when recursive, the
     *         paths of those in the folder and its sub folders
     */
    public static List listFilesWithinFolderByExt(File folder, boolean recursive, String ext) {
        List list = new ArrayList();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    if (recursive) {
                        list.addAll(listFilesWithinFolderByExt(file, recursive, ext));
                    }
                } else if (file.getName().endsWith(ext)) {
                    list.add(recursive ? file.getPath() : file.getName());
                }
            }
        }
        return list;
    }

    /**
     * Counts the sections from open to close that are not nested in another
     * one, e.g. the first level &lt;category&gt; elements of a menu.
     * @param minLength a section shorter than this many characters is not counted
     * @param maxCount counting stops there
     */
    public static int countSections(File file, String open, String close, int minLength, int maxCount) throws IOException {
        String text = readFile(file.getPath());
        int count = 0;
        int depth = 0;
        int start = 0;
        int pos = 0;
        while (count < maxCount) {
            int nextOpen = text.indexOf(open, pos);
            int nextClose = text.indexOf(close, pos);
            if (nextClose < 0) {
                break;
            }
            if (nextOpen >= 0 && nextOpen < nextClose) {
                if (depth == 0) {
                    start = nextOpen;
                }
                depth++;
                pos = nextOpen + open.length();
            } else {
                if (depth > 0) {
                    depth--;
                    if (depth == 0 && nextClose + close.length() - start >= minLength) {
                        count++;
                    }
                }
                pos = nextClose + close.length();
            }
        }
        return count;
    }

    /**
     * @return the lines of the file matching the regex, at most max of them
     */
    public static List searchFilePerStringPattern(File file, String regex, int max, boolean caseInsensitive) throws IOException {
        Pattern pattern = caseInsensitive ? Pattern.compile(regex, Pattern.CASE_INSENSITIVE) : Pattern.compile(regex);
        List matches = new ArrayList();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String line;
            while (matches.size() < max && (line = reader.readLine()) != null) {
                if (pattern.matcher(line).matches()) {
                    matches.add(line);
                }
            }
        } finally {
            reader.close();
        }
        return matches;
    }

    /**
     * Reads the file every interval seconds until it holds every string
     * looked for, or timeout seconds have passed.
     * @param clear delete the file at the end
     * @return the strings found
     */
    public static Set<String> monitorFileUntilFind(File file, int interval, int timeout, boolean clear, Set<String> find)
        throws IOException {
        Set<String> found = new HashSet<String>();
        long end = System.currentTimeMillis() + timeout * 1000L;
        while (true) {
            if (file.canRead()) {
                String text = readFile(file.getPath());
                for (String s : find) {
                    if (text.contains(s)) {
                        found.add(s);
                    }
                }
            }
            if (found.size() == find.size() || System.currentTimeMillis() >= end) {
                break;
            }
            try {
                Thread.sleep(interval * 1000L);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (clear) {
            file.delete();
        }
        return found;
    }

    /**
     * @return the path with its backslashes doubled, as a properties file needs it
     */
    public static String escapeWindowsFilePath(String path) {
        if (path == null) {
            return null;
        }
        return path.replace("\\", "\\\\");
    }

    /**
     * Decodes a uuencoded file (the begin/end lines are optional).
     * @return true when the decoded file was written
     */
    public static boolean uudecodeFile(String uueFile, String outFile) throws IOException {
        StringBuilder data = new StringBuilder();
        for (String line : Files.readAllLines(new File(uueFile).toPath(), Charset.forName("ISO-8859-1"))) {
            if (line.startsWith("begin ") || line.equals("end") || line.length() == 0) {
                continue;
            }
            data.append(line).append("\n");
        }
        byte[] bytes = Codecs.uudecode(data.toString().toCharArray());
        Files.write(new File(outFile).toPath(), bytes);
        return true;
    }
}
