package oracle.sysman.da.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * <b>DirScanner</b> - lists the files of a directory whose names match a wildcard
 * pattern such as "*.zip".
 */
public class DirScanner
{
	/**
	 * @return the matching files, as paths relative to dir (their names), sorted
	 */
	public static List<File> scan(File dir, String pattern)
	{
		List<File> found = new ArrayList<File>();
		String[] names = dir.list();
		if (names == null)
			return found;
		java.util.Arrays.sort(names);
		for (String name : names)
		{
			if (new File(dir, name).isFile() && FilenameUtils.wildcardMatchOnSystem(name, pattern))
				found.add(new File(name));
		}
		return found;
	}
}
