/*
 * Standalone 3D viewer. main collects the non-directory .scr files from the first argument's
 * directory, or from the working directory. It opens a black frame, either in a 500 by 500 window
 * or full screen on the default screen device, and passes both to the constructor. The constructor
 * registers for window and key events and builds a sh.java3d.LoadingScreen3D on the frame. Closing
 * the window or pressing any key runs close, which disposes of the frame, leaves full-screen mode
 * if it was entered, and exits the JVM.
 */
package sh.specsaver;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.Set;

public class SpecLoader3D implements WindowListener, KeyListener
{
  public static void main(String[] args)
    throws Exception
  {
    File scrDir = null;
    if (args.length == 0 || args[0].length() == 0)
    {
      scrDir = new File(System.getProperty("user.dir"));
    }
    else
    {
      scrDir = new File(args[0]);
    }
    boolean fullScreen = false;
    // Any second argument, whatever its value, selects full screen.
    if (args.length > 1)
    {
      fullScreen = true;
    }
    FilenameFilter filter = new SCRFilter();
    // list returns null for a missing or unreadable directory, and the set then stays empty.
    String[] scrFiles = scrDir.list(filter);
    Set s = new HashSet();
    for (int i = 0 ; scrFiles != null && i < scrFiles.length ; i++)
    {
      File f = new File(scrDir, scrFiles[i]);
      if (!f.isDirectory())
      {
        s.add(f);
      }
    }
    Frame f = new Frame();
    f.setBackground(Color.black);
    // Stays null in windowed mode, which close relies on to skip leaving full screen.
    GraphicsDevice gd = null;
    if (fullScreen)
    {
      gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
      // setUndecorated has to be called before setFullScreenWindow
      f.setUndecorated(true);
      gd.setFullScreenWindow(f);
    }
    else
    {
      f.setSize(500, 500);
      f.setVisible(true);
    }
    new SpecLoader3D(s, f, gd);
  }

  public SpecLoader3D(Set scrFiles, Frame frame, GraphicsDevice graphicsDevice)
  {
    mFrame = frame;
    mGraphicsDevice = graphicsDevice;
    mFrame.addWindowListener(this);
    mFrame.addKeyListener(this);
    new sh.java3d.LoadingScreen3D((File[]) scrFiles.toArray(new File[scrFiles.size()]),
                                  frame);
    // Keys go to the canvas that LoadingScreen3D added once it holds the focus.
    mFrame.getComponent(0).addKeyListener(this);
  }

  /**
   * System.exit ends the process, so nothing after close runs, whichever event triggered it.
   */
  public void close()
  {
    if (mFrame != null)
    {
      mFrame.dispose();
    }
    if (mGraphicsDevice != null)
    {
      mGraphicsDevice.setFullScreenWindow(null);
    }
    System.exit(0);
  }

  public void windowClosing(WindowEvent evt)
  {
    close();
  }

  public void windowActivated(WindowEvent evt)
  {
  }
  public void windowClosed(WindowEvent evt)
  {
  }
  public void windowDeactivated(WindowEvent evt)
  {
  }
  public void windowDeiconified(WindowEvent evt)
  {
  }
  public void windowIconified(WindowEvent evt)
  {
  }
  public void windowOpened(WindowEvent evt)
  {
  }

  /**
   * Any key press closes the program, including a modifier key on its own.
   */
  public void keyPressed(KeyEvent evt)
  {
    close();
  }

  public void keyTyped(KeyEvent evt)
  {
  }

  public void keyReleased(KeyEvent evt)
  {
  }

  private Frame mFrame;
  private GraphicsDevice mGraphicsDevice;
}
