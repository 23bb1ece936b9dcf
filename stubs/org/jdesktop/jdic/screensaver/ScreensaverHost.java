/*
 * Stand-in for the SaverBeans screensaver host program, which no registry serves. Usage:
 *   ScreensaverHost ScreensaverClass [-name value ...]
 * It opens a window, gives the screensaver that window and the settings as its context, calls
 * init() once, then paint(Graphics) for each frame until the window is closed.
 */
package org.jdesktop.jdic.screensaver;

import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;

public final class ScreensaverHost
{
  public static void main(String[] args)
    throws Exception
  {
    Properties properties = new Properties();
    for (int i = 1 ; i + 1 < args.length ; i += 2)
    {
      properties.setProperty(args[i].substring(1), args[i + 1]);
    }
    SimpleScreensaver screensaver
      = (SimpleScreensaver) Class.forName(args[0]).getDeclaredConstructor().newInstance();

    Frame frame = new Frame(args[0]);
    frame.addWindowListener(new WindowAdapter()
      {
        public void windowClosing(WindowEvent evt)
        {
          System.exit(0);
        }
      });
    frame.setSize(640, 480);
    frame.setVisible(true);

    screensaver.setContext(new ScreensaverContext(frame, new ScreensaverSettings(properties)));
    screensaver.init();
    while (true)
    {
      Graphics g = frame.getGraphics();
      screensaver.paint(g);
      g.dispose();
      Thread.sleep(20);
    }
  }
}
