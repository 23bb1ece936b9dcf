package sh.java3d;

import java.io.File;
import java.io.FilenameFilter;

/**
 *
 * This filter accepts only those files ending with ".scr"
 */
class SCRFilter implements FilenameFilter {
	/**
	 * The check ignores case, so ".SCR" is accepted too; the directory is not looked at.
	 */
	public boolean accept(File directory, String fileName) {
		return fileName.toLowerCase().endsWith(".scr");
	}
}
