/*
 * Uses the specsaver loading screens directly, each over one blank screen file in a temporary
 * folder. LoadingScreen's first paint gives a 306-pixel-wide frame with a red border and white
 * screen area; LoadingScreen2 centres that frame in a transparent 512 by 512 image;
 * LoadingScreen3D puts its Canvas3D in an AWT frame and is painted until the real screen under the
 * canvas middle reads near white.
 */
package sh.specsaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static sh.TestScreens.RED;
import static sh.TestScreens.WHITE;
import static sh.TestScreens.rgb;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sh.TestScreens;

/**
 * The public loading screens that callers use as a library.
 */
public class LibraryTest
{
  @Rule
  public TemporaryFolder mFolder = new TemporaryFolder();

  private File[] files()
    throws Exception
  {
    // A new file array per call, written into this test's own temporary folder.
    return new File[] { TestScreens.writeScr(mFolder.getRoot(), "LIBRARY.scr") };
  }

  @Test
  public void loadingScreenPaintReturnsTheNextFrame()
    throws Exception
  {
    BufferedImage image = new LoadingScreen(files()).paint();
    assertEquals(306, image.getWidth());
    // (3, 3) lies in the border, and (153, 121), the middle of the 306-wide image, lies in the
    // screen area, still white before any load.
    assertEquals(RED, rgb(image, 3, 3));
    assertEquals(WHITE, rgb(image, 153, 121));
  }

  @Test
  public void loadingScreen2CentresTheFrameInTheRequestedSize()
    throws Exception
  {
    BufferedImage image = new LoadingScreen2(files(), 512, 512).paint();
    // The top 8 bits of the ARGB pixel are alpha, so 0 means the corner outside the centred frame
    // is fully transparent.
    assertEquals(0, image.getRGB(3, 3) >>> 24);
    // Centring gives offsets (512 - 336) / 2 = 88 and (512 - 272) / 2 = 120 for a 336 by 272
    // frame, so (91, 123) is 3 pixels into its border.
    assertEquals(RED, rgb(image, 88 + 3, 120 + 3));
    assertEquals(WHITE, rgb(image, 256, 256));
  }

  @Test
  public void loadingScreen3DShowsTheLoadOnACubeInTheContainer()
    throws Exception
  {
    Frame frame = new Frame();
    frame.setSize(400, 400);
    frame.setVisible(true);
    try
    {
      LoadingScreen3D cube = new LoadingScreen3D(new LoadingScreen2(files(), 512, 512), frame);
      // The constructor adds the canvas as the frame's first component; mCanvas3D is read as a
      // field, which this same-package test can do.
      assertSame(cube.mCanvas3D, frame.getComponent(0));
      // Once rendered, the middle of the canvas shows the white screen area of the cube's face
      Point p = cube.mCanvas3D.getLocationOnScreen();
      Color middle = null;
      // Paints and samples up to 100 times, about 10 seconds, until the pixel reads near white.
      for (int i = 0 ; i < 100 && !nearWhite(middle) ; i++)
      {
        cube.paint(null);
        Thread.sleep(100);
        middle = new Robot().getPixelColor(p.x + 200, p.y + 200);
      }
      assertTrue(String.valueOf(middle), nearWhite(middle));
    }
    finally
    {
      // In finally, so a failed assertion still closes the window.
      frame.dispose();
    }
  }

  private static boolean nearWhite(Color colour)
  {
    // WHITE is 0xB8 in each channel; each channel of the rendered pixel may be off from it by up
    // to 11.
    int white = WHITE & 0xFF;
    return colour != null && Math.abs(colour.getRed() - white) < 12
      && Math.abs(colour.getGreen() - white) < 12 && Math.abs(colour.getBlue() - white) < 12;
  }
}
