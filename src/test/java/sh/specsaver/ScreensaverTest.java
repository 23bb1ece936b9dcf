/*
 * Joins each screensaver to a visible 672 by 544 frame as the host does: setContext with the frame
 * and settings, init() once, then paint calls. The settings give scrdir, a temporary folder with
 * one blank screen, and optionally mode. Three paints into an offscreen RGB image are sampled at
 * (4, 4), where the 2D savers must show the red border; in 3D mode a Canvas3D must instead be the
 * frame's first component.
 */
package sh.specsaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sh.TestScreens.RED;
import static sh.TestScreens.rgb;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.PrintStream;
import java.util.Properties;

import javax.media.j3d.Canvas3D;

import org.jdesktop.jdic.screensaver.ScreensaverContext;
import org.jdesktop.jdic.screensaver.ScreensaverSettings;
import org.jdesktop.jdic.screensaver.SimpleScreensaver;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sh.TestScreens;

/**
 * The screensavers as the host joins them: context, init() once, then frames painted.
 */
public class ScreensaverTest
{
  @Rule
  public TemporaryFolder mFolder = new TemporaryFolder();

  /**
   * Captured at construction so tearDown can restore the standard streams in case the code under
   * test redirected them.
   */
  private final PrintStream mOut = System.out;
  private final PrintStream mErr = System.err;
  private Frame mFrame;

  @After
  public void tearDown()
  {
    System.setOut(mOut);
    System.setErr(mErr);
    // Each test opens its own frame in start; it is closed here after every test.
    mFrame.dispose();
  }

  @Test
  public void specSaverStretchesThe2DLoadOverTheComponent()
    throws Exception
  {
    // Red at (4, 4) after three frames shows the border drawn at the component's corner, which
    // stretching the load over the component puts there.
    assertEquals(RED, borderAfterFrames(start(new SpecSaver(), null)));
  }

  @Test
  public void specSaverIn3DModePutsTheCubeInTheComponent()
    throws Exception
  {
    // In 3D mode the sampled colour is not checked; the frames only run before the component
    // check.
    borderAfterFrames(start(new SpecSaver(), "3D"));
    assertTrue(mFrame.getComponent(0) instanceof Canvas3D);
  }

  @Test
  public void specSaver2DStretchesTheLoadOverTheComponent()
    throws Exception
  {
    assertEquals(RED, borderAfterFrames(start(new SpecSaver2D(), null)));
  }

  private SimpleScreensaver start(SimpleScreensaver saver, String mode)
    throws Exception
  {
    // Each test has a fresh temporary folder, so the same file name never clashes.
    TestScreens.writeScr(mFolder.getRoot(), "SAVER.scr");
    Properties properties = new Properties();
    properties.setProperty("scrdir", mFolder.getRoot().getPath());
    if (mode != null)
    {
      // Without a mode setting, getProperty returns null for it and the saver runs its default.
      properties.setProperty("mode", mode);
    }
    mFrame = new Frame();
    mFrame.setSize(672, 544);
    mFrame.setVisible(true);
    // The context must be set before init, the host's order.
    saver.setContext(new ScreensaverContext(mFrame, new ScreensaverSettings(properties)));
    saver.init();
    return saver;
  }

  private int borderAfterFrames(SimpleScreensaver saver)
  {
    // Painted into an offscreen image the size of the frame, so pixels can be read back without a
    // screen capture.
    BufferedImage image = new BufferedImage(mFrame.getWidth(), mFrame.getHeight(),
                                            BufferedImage.TYPE_INT_RGB);
    for (int i = 0 ; i < 3 ; i++)
    {
      saver.paint(image.getGraphics());
    }
    return rgb(image, 4, 4);
  }
}
