/*
 * Runs SpecLoader on a daemon thread drawing into a 306 by 242 canvas in a visible frame, then
 * after 1.5 seconds captures that canvas area from the real screen with Robot. The border may be
 * caught in either colour of its flash, red or cyan, while the screen area at the centre must
 * still be white.
 */
package sh.specsaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sh.TestScreens.CYAN;
import static sh.TestScreens.RED;
import static sh.TestScreens.WHITE;
import static sh.TestScreens.rgb;

import java.awt.Canvas;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sh.TestScreens;

public class SpecLoaderTest
{
  @Rule
  public TemporaryFolder mFolder = new TemporaryFolder();

  @Test
  public void theCanvasShowsTheLoadWaitingBehindAFlashingBorder()
    throws Exception
  {
    TestScreens.writeScr(mFolder.getRoot(), "GAME.SCR");
    Frame frame = new Frame();
    Canvas canvas = new Canvas();
    frame.add(canvas);
    // Sized to the loader's 306 by 242 frame before pack, so the capture below covers exactly the
    // canvas.
    canvas.setSize(306, 242);
    frame.pack();
    frame.setVisible(true);
    try
    {
      Thread thread = new Thread(new SpecLoader(mFolder.getRoot(), canvas));
      // A daemon thread does not keep the JVM alive once the test ends.
      thread.setDaemon(true);
      thread.start();
      // Gives the loader 1.5 seconds to draw before the screen is read.
      Thread.sleep(1500);

      Point p = canvas.getLocationOnScreen();
      BufferedImage shot = new Robot().createScreenCapture(new Rectangle(p.x, p.y, 306, 242));
      // (3, 3) is in the border and (153, 121) is the canvas middle, inside the screen area.
      int border = rgb(shot, 3, 3);
      assertTrue(border == RED || border == CYAN);
      assertEquals(WHITE, rgb(shot, 153, 121));
    }
    finally
    {
      // In finally, so the window closes even when an assertion fails.
      frame.dispose();
    }
  }
}
