/*
 * Standalone program that shows loading screens in a plain window. main takes the .scr directory
 * from the first argument or the working directory, opens a frame holding a canvas, and starts a
 * thread. The constructor gathers the .scr files into one LoadingScreen, and run keeps painting
 * that screen's image onto the canvas.
 */
package sh.specsaver;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.Set;

import sh.specloadingscreen.LoadingScreen;

public final class SpecLoader implements Runnable
{
  public static void main(String[] args)
  {
    File scrDir = null;
    // An empty first argument is treated the same as no argument.
    if (args.length == 0 || args[0].length() == 0)
    {
      scrDir = new File(System.getProperty("user.dir"));
    }
    else
    {
      scrDir = new File(args[0]);
    }

    Frame f = new Frame("SpecLoader frame");
    Canvas c = new Canvas();
    f.add(c);
    // The canvas size is set before pack, so the frame is sized around it.
    c.setSize(306, 242);
    f.pack();
    f.setVisible(true);

    SpecLoader s = new SpecLoader(scrDir, c);
    Thread t = new Thread(s);
    t.start();
  }

  public SpecLoader(File scrDir, Component c)
  {
    FilenameFilter filter = new SCRFilter();
    // list returns null when the directory does not exist or cannot be read, and the set then
    // stays empty.
    String[] scrFiles = scrDir.list(filter);
    // Entries whose names end in .scr but are directories are skipped.
    Set s = new HashSet();
    for (int i = 0 ; scrFiles != null && i < scrFiles.length ; i++)
    {
      File f = new File(scrDir, scrFiles[i]);
      if (!f.isDirectory())
      {
        s.add(f);
      }
    }
    mLoadingScreen = new LoadingScreen((File[])
                                       s.toArray(new File[s.size()]));
    mComponent = c;
  }

  public void run()
  {
    // The loop has no pause and no exit condition, so the thread draws for as long as the program
    // runs. Each pass takes a fresh Graphics from the component and disposes of it afterwards.
    while(true)
    {
      BufferedImage loadingImage = mLoadingScreen.paint();
      int width = mComponent.getWidth();
      int height = mComponent.getHeight();
      Graphics g = mComponent.getGraphics();
      // The image is stretched to the component's width and height, which are read again on each
      // pass.
      g.drawImage(loadingImage, 0, 0, width, height, null);
      g.dispose();
    }
  }

  private LoadingScreen mLoadingScreen = null;
  private Component mComponent = null;

  private class SCRFilter implements FilenameFilter
  {
    public boolean accept(File directory, String fileName)
    {
      return fileName.toLowerCase().endsWith(".scr");
    }
  }
}
