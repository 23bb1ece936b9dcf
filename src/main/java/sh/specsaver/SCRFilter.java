/*
 * Accepts file names ending in ".scr", ignoring case, when a directory is listed.
 */
package sh.specsaver;

import java.io.File;
import java.io.FilenameFilter;

class SCRFilter implements FilenameFilter
{
  public boolean accept(File directory, String fileName)
  {
    return fileName.toLowerCase().endsWith(".scr");
  }
}
