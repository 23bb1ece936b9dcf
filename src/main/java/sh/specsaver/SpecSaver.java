/*
 * Screensaver entry point. init reads the "scrdir" and "mode" settings and collects the .scr
 * files. It then builds either a sh.java3d.LoadingScreen3D or a LoadingScreen2D on the context's
 * component, and paint forwards only to the 2D one. Standard output and error are redirected to
 * files first. Any failure during setup or painting is caught and printed instead of reaching the
 * screensaver framework.
 */
package sh.specsaver;

import java.awt.Component;
import java.awt.Graphics;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

import org.jdesktop.jdic.screensaver.ScreensaverSettings;
import org.jdesktop.jdic.screensaver.SimpleScreensaver;

/**
 * JDIC screensaver that shows loading screens built from the .scr files
 * in the configured directory, in 2D or, with mode "3D", in 3D.
 */

public final class SpecSaver extends SimpleScreensaver
{
  public void init()
  {
    // If either file cannot be opened, the streams stay as they were and init carries on.
    try
    {
      System.setOut(new PrintStream(new FileOutputStream("c:\\ss.out")));
      System.setErr(new PrintStream(new FileOutputStream("c:\\ss.err")));
    }
    catch (IOException exc)
    {
      // ignore
    }
    // Anything thrown while building the screen, including while listing the directory, is printed
    // below. mLs2D then stays null, so paint draws nothing.
    try
    {
      ScreensaverSettings settings = this.getContext().getSettings();
      String scr = settings.getProperty("scrdir");
      File scrDir = null;
      // A missing or empty setting falls back to the working directory.
      if (scr == null || scr.length() == 0)
      {
        scrDir = new File(System.getProperty("user.dir"));
      }
      else
      {
        scrDir = new File(scr);
      }
      FilenameFilter filter = new SCRFilter();
      String[] scrFiles = scrDir.list(filter);
      Set s = new HashSet();
      for (int i = 0 ; i < scrFiles.length ; i++)
      {
        File f = new File(scrDir, scrFiles[i]);
        if (!f.isDirectory())
        {
          s.add(f);
        }
      }
      boolean saver3D = false;
      String mode = settings.getProperty("mode");
      // Only the exact, case-sensitive value "3D" selects 3D. Any other value, or no setting at
      // all, gives 2D.
      if ((mode != null) && mode.equals("3D"))
      {
        saver3D = true;
      }
      Component originalComponent = this.getContext().getComponent();
      if (saver3D)
      {
        // The 3D screen is not stored, and mLs2D stays null in this branch.
        new sh.java3d.LoadingScreen3D((File[])
                                      s.toArray(new File[s.size()]),
                                      originalComponent);
      }
      else
      {
        mLs2D = new LoadingScreen2D((File[]) s.toArray(new File[s.size()]),
                                    originalComponent);
      }
    }
    catch(Throwable exc)
    {
      System.err.println("Exception: " + exc);
      exc.printStackTrace();
    }
  }

  public void paint(Graphics g)
  {
    // Null in 3D mode or after a setup failure, so paint then does nothing.
    if (mLs2D != null)
    {
      try
      {
        mLs2D.paint(g);
      }
      catch(Throwable exc)
      {
        System.err.println("Exception: " + exc);
        exc.printStackTrace();
      }
    }
  }

  private class SCRFilter implements FilenameFilter
  {
    public boolean accept(File directory, String fileName)
    {
      return fileName.toLowerCase().endsWith(".scr");
    }
  }

  /**
   * Holds one cell's x and y position, its ink and paper element objects, and a data offset, all
   * stored exactly as passed in.
   */
  private class FlashingCell
  {
    Object mInkElements;
    Object mPaperElements;
    int mX;
    int mY;
    int mDataOffset;

    FlashingCell(int x, int y, Object inkElements, Object paperElements,
                 int dataOffset)
    {
      mX = x;
      mY = y;
      mInkElements = inkElements;
      mPaperElements = paperElements;
      mDataOffset = dataOffset;
    }
  }

  private LoadingScreen2D mLs2D;
}
