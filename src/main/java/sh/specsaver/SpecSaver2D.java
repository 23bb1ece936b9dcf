/*
 * init resolves the .scr directory from the "scrdir" setting or the working directory. It collects
 * the matching non-directory files and builds one LoadingScreen from them. paint then asks that
 * screen for a new image on every call and draws it stretched over the context component. init has
 * to run before paint, because mLoadingScreen is null until then.
 */
package sh.specsaver;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.Set;

import org.jdesktop.jdic.screensaver.ScreensaverSettings;
import org.jdesktop.jdic.screensaver.SimpleScreensaver;

import sh.specloadingscreen.LoadingScreen;

/**
 * JDIC screensaver that paints loading screens built from the .scr files
 * in the configured directory.
 */

public final class SpecSaver2D extends SimpleScreensaver
{
  public void init()
  {
    ScreensaverSettings settings = this.getContext().getSettings();
    String scr = settings.getProperty("scrdir");
    if (scr == null || scr.length() == 0)
    {
      mScrDir = new File(System.getProperty("user.dir"));
    }
    else
    {
      mScrDir = new File(scr);
    }
    FilenameFilter filter = new SCRFilter();
    // list returns null for a missing or unreadable directory, and the set then stays empty.
    String[] scrFiles = mScrDir.list(filter);
    Set s = new HashSet();
    for (int i = 0 ; scrFiles != null && i < scrFiles.length ; i++)
    {
      File f = new File(mScrDir, scrFiles[i]);
      if (!f.isDirectory())
      {
        s.add(f);
      }
    }
    mLoadingScreen = new LoadingScreen((File[])
                                       s.toArray(new File[s.size()]));
  }

  public void paint(Graphics g)
  {
    BufferedImage loadingImage = mLoadingScreen.paint();
    // The size comes from the context's component, not from g, and is read on each call so it
    // follows resizes.
    Component c = this.getContext().getComponent();
    int width = c.getWidth();
    int height = c.getHeight();
    g.drawImage(loadingImage, 0, 0, width, height, null);
  }

  /**
   * Set by init and read only there while the file list is built.
   */
  private File mScrDir = null;
  private LoadingScreen mLoadingScreen = null;

  private class SCRFilter implements FilenameFilter
  {
    public boolean accept(File directory, String fileName)
    {
      return fileName.toLowerCase().endsWith(".scr");
    }
  }
}
