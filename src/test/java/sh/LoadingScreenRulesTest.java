package sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static sh.TestScreens.BLACK;
import static sh.TestScreens.BLUE;
import static sh.TestScreens.CYAN;
import static sh.TestScreens.RED;
import static sh.TestScreens.WHITE;
import static sh.TestScreens.paint;
import static sh.TestScreens.rgb;
import static sh.TestScreens.step;
import static sh.TestScreens.writeScr;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * The rules of the load in each loading screen, with its wall clock moved on between frames.
 */
@RunWith(Parameterized.class)
public class LoadingScreenRulesTest
{
  /**
   * Bright cells use 0xD8 per channel, where the normal colours in TestScreens use 0xB8.
   */
  private static final int BRIGHT_RED = 0xD80000;
  private static final int BRIGHT_BLUE = 0x0000D8;

  @Parameters(name = "{0}")
  public static Collection<Object[]> screens()
  {
    // The second value is the border width in pixels around the 256 × 192 screen area, which at()
    // adds to both coordinates; for example, 25 gives LoadingScreen its 306 pixel wide frame.
    return Arrays.asList(new Object[][] {
      { "sh.specloadingscreen.LoadingScreen", 40 },
      { "sh.specsaver.LoadingScreen", 25 },
      { "sh.specsaver.LoadingScreen2", 40 } });
  }

  @Parameter(0)
  public String mClassName;

  @Parameter(1)
  public int mBorder;

  @Rule
  public TemporaryFolder mFolder = new TemporaryFolder();

  @Test
  public void theLoadGoesFromTheRedBorderThroughLeaderAndHeaderToTheDrawnScreen()
    throws Exception
  {
    // One byte of ink in the top left cell, black ink on white paper
    Object screen = newScreen(writeScr(mFolder.getRoot(), "BYTES.scr", 0, 0xFF, 6144, 0x38));
    // Offset 6144 is the first attribute byte, after the 256 × 192 / 8 bitmap bytes, and 0x38 puts
    // paper 7 in bits 3 to 5 with ink 0.
    BufferedImage image = paint(screen);
    assertEquals(RED, rgb(image, 2, 2));
    assertEquals(WHITE, at(image, 128, 96));

    // Each step ages the current mode by its milliseconds and the ages add up, so the order
    // matters: 1 s to the first cyan flash, nine more flashes, then 5.1 s of leader with red and
    // cyan stripes.
    image = step(screen, 1000);
    assertEquals(CYAN, rgb(image, 2, 2));
    image = flash(screen, 9);
    image = step(screen, 5100);
    assertTrue(leftBorderHolds(image, CYAN) && leftBorderHolds(image, RED));

    // "Bytes: BYTES": the name's B is drawn as the B of "Bytes", and the extension is dropped
    image = step(screen, 1000);
    assertEquals(cell(image, 0, 1), cell(image, 7, 1));
    // The name fills columns 7 to 11, so column 12 must be blank like 13 and unlike the Y at 8; a
    // kept ".scr" would put a dot there.
    assertNotEquals(cell(image, 12, 1), cell(image, 8, 1));
    assertEquals(cell(image, 12, 1), cell(image, 13, 1));

    image = loadScreen(screen);
    // Pixel row 1 lives at offset 256, not 32, so only row 0 takes the 0xFF byte.
    assertEquals(RED, rgb(image, 2, 2));
    assertEquals(BLACK, at(image, 0, 0));
    assertEquals(WHITE, at(image, 0, 1));
  }

  @Test
  public void aScreenByteLandsAtItsPixelInItsCellColoursAndFlashingCellsSwapThem()
    throws Exception
  {
    // Offset 0x0925 is column 5, screen third 1, character row 1, pixel line 1: x 40, y 73.
    // Its cell (row 9, column 5) has red ink on blue paper; the next cell is bright and flashes.
    Object screen = newScreen(writeScr(mFolder.getRoot(), "PIXELS.scr",
                                       0x0925, 0x81, 6144 + 9 * 32 + 5, 0x0A,
                                       0x0926, 0x81, 6144 + 9 * 32 + 6, 0xCA));
    // A new screen waits for a header first, so the load cannot start before the name is shown.
    toHeader(screen);
    BufferedImage image = loadScreen(screen);
    // 0x81 sets the leftmost and rightmost of the eight pixels, so x 40 and 47 take the red ink
    // and 41 the blue paper; row y 72 is another, zero byte.
    assertEquals(RED, at(image, 40, 73));
    assertEquals(BLUE, at(image, 41, 73));
    assertEquals(RED, at(image, 47, 73));
    assertEquals(BLUE, at(image, 40, 72));

    // Within two flash periods the cell shows both its ink and its paper
    int seen = 0;
    // seen is a bit mask, 1 for the ink and 2 for the paper, so 3 means both phases were painted.
    for (int i = 0 ; i < 3 ; i++)
    {
      int colour = at(paint(screen), 48, 73);
      assertTrue(colour == BRIGHT_RED || colour == BRIGHT_BLUE);
      seen |= colour == BRIGHT_RED ? 1 : 2;
      Thread.sleep(600);
    }
    assertEquals(3, seen);

    // The next header clears the screen, and the old cell flashes no more
    toHeader(screen);
    // This waits long enough that a cell still flashing could show its other colour.
    Thread.sleep(600);
    assertEquals(WHITE, at(paint(screen), 48, 73));
  }

  @Test
  public void aLetterOutsideTheFontInTheNameIsDrawnAsAQuestionMarkAndTheLoadGoesOn()
    throws Exception
  {
    Object screen = newScreen(writeScr(mFolder.getRoot(), "?\u00C9.scr", 0, 0xFF, 6144, 0x38));
    BufferedImage image = toHeader(screen);
    // The name starts at column 7, so the literal ? there and the É at 8 must draw alike; column 9
    // lies past the two-letter name.
    assertEquals(cell(image, 7, 1), cell(image, 8, 1));
    assertNotEquals(cell(image, 9, 1), cell(image, 8, 1));

    image = loadScreen(screen);
    assertEquals(BLACK, at(image, 0, 0));
  }

  @Test
  public void anEmptyFileListShowsTheErrorText()
    throws Exception
  {
    Object screen = newScreen();
    BufferedImage image = toHeader(screen);
    // With no files, the border is white and the text sits in the top row, not in the middle.
    assertEquals(WHITE, rgb(image, 2, 2));
    assertTrue(rowHolds(image, 0, BLACK));
    assertTrue(!rowHolds(image, 96, BLACK));
  }

  @Test
  public void aTapeLoadingErrorShowsItsMessageThenWaitsForTheNextHeader()
    throws Exception
  {
    Object screen = newScreen(writeScr(mFolder.getRoot(), "ERROR.scr"));
    // Every nextInt gives 0, so the screen's random draws are the same on each run.
    TestScreens.set(screen, "mRandom", new Random()
      {
        public int nextInt(int bound)
        {
          return 0;
        }
      });
    toHeader(screen);
    flash(screen, 2);
    step(screen, 1400);
    BufferedImage image = step(screen, 100);
    assertEquals(WHITE, rgb(image, 2, 2));
    // Row 184 is the last character row, 23 × 8.
    assertTrue(rowHolds(image, 184, BLACK));

    image = step(screen, 21000);
    assertEquals(RED, rgb(image, 2, 2));
    assertTrue(!rowHolds(image, 184, BLACK));
  }

  private Object newScreen(File... files)
    throws Exception
  {
    // The cast makes the array the single argument of the varargs newInstance, instead of
    // spreading its elements as arguments.
    return Class.forName(mClassName).getConstructor(File[].class).newInstance((Object) files);
  }

  private BufferedImage flash(Object screen, int times)
    throws Exception
  {
    BufferedImage image = null;
    for (int i = 0 ; i < times ; i++)
    {
      image = step(screen, 1000);
    }
    return image;
  }

  /** From waiting for a header to its name shown. */
  private BufferedImage toHeader(Object screen)
    throws Exception
  {
    flash(screen, 10);
    step(screen, 5100);
    return step(screen, 1000);
  }

  /** From the name shown to the screen loaded. */
  private BufferedImage loadScreen(Object screen)
    throws Exception
  {
    flash(screen, 2);
    step(screen, 1400);
    // A single 60 s step lets one painted frame reach the fully drawn screen.
    return step(screen, 60000);
  }

  /** The colour at x, y of the Spectrum's screen area. */
  private int at(BufferedImage image, int x, int y)
  {
    return rgb(image, mBorder + x, mBorder + y);
  }

  private String cell(BufferedImage image, int column, int row)
  {
    StringBuilder cell = new StringBuilder();
    for (int y = 0 ; y < 8 ; y++)
    {
      for (int x = 0 ; x < 8 ; x++)
      {
        // Equal strings of 64 marks mean the two cells show the same glyph.
        cell.append(at(image, column * 8 + x, row * 8 + y) == BLACK ? '#' : '.');
      }
    }
    return cell.toString();
  }

  private boolean rowHolds(BufferedImage image, int top, int colour)
  {
    for (int y = top ; y < top + 8 ; y++)
    {
      for (int x = 0 ; x < 256 ; x++)
      {
        if (at(image, x, y) == colour)
        {
          return true;
        }
      }
    }
    return false;
  }

  private boolean leftBorderHolds(BufferedImage image, int colour)
  {
    for (int y = 0 ; y < image.getHeight() ; y++)
    {
      if (rgb(image, 2, y) == colour)
      {
        return true;
      }
    }
    return false;
  }
}
