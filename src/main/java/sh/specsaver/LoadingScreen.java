/*
 * Plays a tape loading screen as an animation. Each paint call advances a timed state machine and
 * returns a 306x242 image: a coloured border around a 256x192 picture. The cycle has a waiting
 * flash, a leader tone, and a short header that picks a random .scr file and prints its name. Then
 * comes a second wait and leader, and finally the file's 6912 bytes drawn as they load, paced by
 * per-byte bit times against wall-clock time. Border stripes are written into two buffers by a
 * raster cursor; the finished buffer is shown while the other is drawn, and colours go straight
 * into rasters as cached data elements.
 */
package sh.specsaver;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Screen shows a Spectrum-like loading screen.
 */
public final class LoadingScreen {
  /**
   * nextMode drives the modes round a cycle. MODE_EXECUTION_ERROR has no case in paint or
   * nextMode, so once it is entered the image stops changing.
   */
  private static final int MODE_WAITING_HEADER = 0;
  private static final int MODE_WAITING_SCREEN = 1;
  private static final int MODE_LEADER_HEADER = 2;
  private static final int MODE_LEADER_SCREEN = 3;
  private static final int MODE_LOADING_HEADER = 4;
  private static final int MODE_LOADING_SCREEN = 5;
  private static final int MODE_LOADING_ERROR = 6;
  private static final int MODE_EXECUTION_ERROR = 999;

  /**
   * Timings in milliseconds: the header phase, the border swap interval while waiting, the cell
   * flash toggle, and how long the loading error message stays up.
   */
  private static final int HEADER_DURATION = 250;
  private static final int BORDER_FLASH_DURATION = 1000;
  private static final int CELL_FLASH_DURATION = 500;
  private static final int ERROR_DURATION = 20000;

  /**
   * Number of border swaps before each waiting mode ends. At one swap per BORDER_FLASH_DURATION,
   * 10 lasts about 10 s and 2 about 2 s.
   */
  private static final int WAITING_HEADER_FLASH = 10;
  private static final int WAITING_SCREEN_FLASH = 2;
  /**
   * loadScreen draws a random number below this once per paint call while bytes remain. A zero,
   * about 1 chance in 20000, triggers the loading error.
   */
  private static final int LOADING_ERROR_CHANCE = 20000;

  private static final int SCREEN_WIDTH = 256;
  private static final int SCREEN_HEIGHT = 192;
  private static final int BORDER_WIDTH = 25;
  /**
   * 256 + 2*25 gives a 306x242 display. BORDER_RIGHT is 281 and BORDER_BOTTOM is 217, the first
   * column and row past the picture.
   */
  private static final int DISPLAY_WIDTH = SCREEN_WIDTH + (BORDER_WIDTH * 2);
  private static final int DISPLAY_HEIGHT = SCREEN_HEIGHT + (BORDER_WIDTH * 2);
  private static final int BORDER_RIGHT = DISPLAY_WIDTH - BORDER_WIDTH;
  private static final int BORDER_BOTTOM = DISPLAY_HEIGHT - BORDER_WIDTH;

  private int mMode = MODE_WAITING_HEADER;
  private int mFlashCount = 0;
  private boolean mRed = false;
  private File[] mScrFiles = null;
  /**
   * Holds 6144 bitmap bytes followed by 768 attribute bytes. loadHeader refills it from a file,
   * and both loadScreen and drawCell read it.
   */
  private byte[] mScrData = new byte[6912];
  private String mErrorMessage = null;
  /**
   * mCurrentByte is the next byte of mScrData to draw. mCPUTime is the tape time in milliseconds
   * used so far, which loadScreen keeps level with elapsed real time.
   */
  private int mCurrentByte = 0;
  private double mCPUTime = 0;
  private BufferedImage mScreenImage = null;
  /**
   * paint returns this image. It points at one of the other images and is switched, not copied, as
   * modes change.
   */
  private BufferedImage mBorderImage = null;
  /**
   * Two buffers: drawBorderStripe writes into mLoadingBorderImage[mDrawingBorderImage] while the
   * other one is displayed.
   */
  private BufferedImage[] mLoadingBorderImage = null;
  private BufferedImage[] mRandomLoadingBorderImage = null;
  private BufferedImage[] mWaitingBorderImage = null;
  private BufferedImage mClearBorderImage = null;
  private Random mRandom = new Random();
  private long mLastUpdateTime = 0;
  private long mLeaderDuration = 0;
  private long mLastFlashTime = 0;
  private int mLoadingScreen = 0;
  /**
   * Attribute cells whose flash bit is set. They stay in the list until the next header clears it,
   * so they keep flashing through the waiting and leader modes.
   */
  private List mFlashingCells = new ArrayList();
  private boolean mFlashInverse = false;
  /**
   * mBorderStripeX and mBorderStripeY are the raster cursor where the next stripe starts.
   * mBordersDrawn counts completed frames so that leader can stop after one.
   */
  private int mBorderStripeX = 0;
  private int mBorderStripeY = 0;
  private int mDrawingBorderImage = 0;
  private int mBordersDrawn = 0;
  /**
   * Pixel data for each colour in the border images' colour model, parallel to mColours, ready for
   * WritableRaster.setDataElements.
   */
  private Object[] mColourElements;

  /**
   * Indices 0-7 are the normal colours and 8-15 the brighter set. Attribute decoding adds 8 when
   * the bright bit is set.
   */
  private static final Color[] mColours = {
    new Color(0, 0, 0), new Color(0, 0, 184), new Color(184, 0, 0), new Color(184, 0, 184),
    new Color(0, 184, 0), new Color(0, 184, 184), new Color(184, 184, 0), new Color(184, 184, 184),
    new Color(0, 0, 0), new Color(0, 0, 216), new Color(216, 0, 0), new Color(216, 0, 216),
    new Color(0, 216, 0), new Color(0, 216, 216), new Color(216, 216, 0), new Color(216, 216, 216)
  };
  private static final int COLOUR_INDEX_BLACK = 0;
  private static final int COLOUR_INDEX_BLUE = 1;
  private static final int COLOUR_INDEX_RED = 2;
  private static final int COLOUR_INDEX_CYAN = 5;
  private static final int COLOUR_INDEX_YELLOW = 6;
  private static final int COLOUR_INDEX_WHITE = 7;

  private static final double CYCLES_PER_SECOND = 3500000.0;
  private static final double SCREEN_REFRESH_HZ = 50.0;
  private static final double CYCLE_MILLIS = 1000 / CYCLES_PER_SECOND;
  private static final double ZERO_PULSE_CYCLES = 855.0;
  private static final double ONE_PULSE_CYCLES = ZERO_PULSE_CYCLES * 2;
  private static final double LEADER_PULSE_CYCLES = 2168.0;
  private static final double HEADER_LEADER_PULSES = 8064.0;
  private static final double DATA_LEADER_PULSES = 2168.0;
  /**
   * A 3.5 MHz clock and 50 frames of 242 lines give about 289.26 cycles per display line.
   * PIXELS_PER_CYCLE is then 306 / 289.26, about 1.058, so a stripe covers as many pixels as the
   * beam would cross during that pulse.
   */
  private static final double SCREEN_LINE_CYCLES = CYCLES_PER_SECOND / SCREEN_REFRESH_HZ / (BORDER_WIDTH + SCREEN_HEIGHT + BORDER_WIDTH);
  private static final double PIXELS_PER_CYCLE = DISPLAY_WIDTH / SCREEN_LINE_CYCLES;
  /**
   * Each bit is two pulses. A zero takes 855*2/3500, about 0.489 ms; a one about 0.977 ms; and a
   * leader pulse pair about 1.239 ms.
   */
  private static final double ZERO_BIT_MILLIS = ZERO_PULSE_CYCLES * 2 * CYCLE_MILLIS;
  private static final double ONE_BIT_MILLIS = ONE_PULSE_CYCLES * 2 * CYCLE_MILLIS;
  private static final double LEADER_MILLIS = LEADER_PULSE_CYCLES * 2 * CYCLE_MILLIS;
  /**
   * These widths run past one 306-pixel line: 855 cycles gives 904 pixels, 1710 gives 1808 and
   * 2168 gives 2293. Each stripe therefore wraps over several rows.
   */
  private static final int ZERO_PULSE_PIXELS = (int)(ZERO_PULSE_CYCLES * PIXELS_PER_CYCLE);
  private static final int ONE_PULSE_PIXELS = (int)(ONE_PULSE_CYCLES * PIXELS_PER_CYCLE);
  private static final int LEADER_PULSE_PIXELS = (int)(LEADER_PULSE_CYCLES * PIXELS_PER_CYCLE);
  /**
   * Leader lengths in milliseconds: 8064 * 1.239 / 2 is about 4995 for the header, and 2168 *
   * 1.239 / 2 is about 1342 for the data block.
   */
  private static final long HEADER_LEADER_DURATION = (long)(HEADER_LEADER_PULSES * LEADER_MILLIS / 2);
  private static final long DATA_LEADER_DURATION = (long)(DATA_LEADER_PULSES * LEADER_MILLIS / 2);
  /**
   * Tape time for each byte value, the sum of its eight bit times. Byte 0 takes about 3.91 ms and
   * 255 about 7.82 ms; loadScreen indexes this with the unsigned byte.
   */
  private static final double[] mByteCPUTime = new double[256];
  static {
    for (int i = 0; i < 256 ; i++) {
      double time = 0;
      for (int m = 128 ; m > 0 ; m >>= 1) {
        time += ((i & m) == 0) ? ZERO_BIT_MILLIS : ONE_BIT_MILLIS;
      }
      mByteCPUTime[i] = time;
    }
  }
  /**
   * Glyph rows for characters from 32 up, eight ints per glyph and one int per pixel row.
   * drawString tests one bit in each four-bit group, highest group first.
   */
  private static final int[] mSpectrumFont = {
    0, 0, 0, 0, 0, 0, 0, 0, 0, 65536, 65536, 65536, 65536, 0, 65536, 0, 0, 1048832,
    1048832, 0, 0, 0, 0, 0, 0, 1048832, 17895696, 1048832, 1048832, 17895696, 1048832, 0, 0, 4096, 1118480,
    1052672, 1118480, 4112, 1118480, 4096, 0, 17825808, 17826048, 4096, 65536, 1048848, 16777488, 0, 0,
    65536, 1052672, 65536, 1052688, 16777472, 1118224, 0, 0, 4096, 65536, 0, 0, 0, 0, 0, 0, 256, 4096, 4096,
    4096, 4096, 256, 0, 0, 1048576, 65536, 65536, 65536, 65536, 1048576, 0, 0, 0, 65792, 4096, 1118480,
    4096, 65792, 0, 0, 0, 4096, 4096, 1118480, 4096, 4096, 0, 0, 0, 0, 0, 0, 4096, 4096, 65536, 0, 0, 0, 0,
    1118480, 0, 0, 0, 0, 0, 0, 0, 0, 69632, 69632, 0, 0, 0, 16, 256, 4096, 65536, 1048576, 0, 0, 1118464,
    16777488, 16781328, 16842768, 17825808, 1118464, 0, 0, 69632, 1052672, 4096, 4096, 4096, 1118480, 0, 0,
    1118464, 16777232, 16, 1118464, 16777216, 17895696, 0, 0, 1118464, 16777232, 4352, 16, 16777232,
    1118464, 0, 0, 4096, 69632, 1052672, 16781312, 17895696, 4096, 0, 0, 17895696, 16777216, 17895680, 16,
    16777232, 1118464, 0, 0, 1118464, 16777216, 17895680, 16777232, 16777232, 1118464, 0, 0, 17895696, 16,
    256, 4096, 65536, 65536, 0, 0, 1118464, 16777232, 1118464, 16777232, 16777232, 1118464, 0, 0, 1118464,
    16777232, 16777232, 1118480, 16, 1118464, 0, 0, 0, 0, 65536, 0, 0, 65536, 0, 0, 0, 65536, 0, 0, 65536,
    65536, 1048576, 0, 0, 256, 4096, 65536, 4096, 256, 0, 0, 0, 0, 1118480, 0, 1118480, 0, 0, 0, 0, 65536,
    4096, 256, 4096, 65536, 0, 0, 1118464, 16777232, 256, 4096, 0, 4096, 0, 0, 1118464, 16781328, 16843024,
    16847120, 16777216, 1118464, 0, 0, 1118464, 16777232, 16777232, 17895696, 16777232, 16777232, 0, 0,
    17895680, 16777232, 17895680, 16777232, 16777232, 17895680, 0, 0, 1118464, 16777232, 16777216, 16777216,
    16777232, 1118464, 0, 0, 17895424, 16777472, 16777232, 16777232, 16777472, 17895424, 0, 0, 17895696,
    16777216, 17895680, 16777216, 16777216, 17895696, 0, 0, 17895696, 16777216, 17895680, 16777216,
    16777216, 16777216, 0, 0, 1118464, 16777232, 16777216, 16781584, 16777232, 1118464, 0, 0, 16777232,
    16777232, 17895696, 16777232, 16777232, 16777232, 0, 0, 1118480, 4096, 4096, 4096, 4096, 1118480, 0, 0,
    16, 16, 16, 16777232, 16777232, 1118464, 0, 0, 16777472, 16781312, 17891328, 16781312, 16777472,
    16777232, 0, 0, 16777216, 16777216, 16777216, 16777216, 16777216, 17895696, 0, 0, 16777232, 17826064,
    16846864, 16777232, 16777232, 16777232, 0, 0, 16777232, 17825808, 16842768, 16781328, 16777488,
    16777232, 0, 0, 1118464, 16777232, 16777232, 16777232, 16777232, 1118464, 0, 0, 17895680, 16777232,
    16777232, 17895680, 16777216, 16777216, 0, 0, 1118464, 16777232, 16777232, 16842768, 16781328, 1118464,
    0, 0, 17895680, 16777232, 16777232, 17895680, 16777472, 16777232, 0, 0, 1118464, 16777216, 1118464, 16,
    16777232, 1118464, 0, 0, 286331152, 65536, 65536, 65536, 65536, 65536, 0, 0, 16777232, 16777232,
    16777232, 16777232, 16777232, 1118464, 0, 0, 16777232, 16777232, 16777232, 16777232, 1048832, 69632, 0,
    0, 16777232, 16777232, 16777232, 16777232, 16846864, 1048832, 0, 0, 16777232, 1048832, 69632, 69632,
    1048832, 16777232, 0, 0, 268435472, 16777472, 1052672, 65536, 65536, 65536, 0, 0, 17895696, 256, 4096,
    65536, 1048576, 17895696, 0, 0, 4368, 4096, 4096, 4096, 4096, 4368, 0, 0, 0, 16777216, 1048576, 65536,
    4096, 256, 0, 0, 17891328, 65536, 65536, 65536, 65536, 17891328, 0, 0, 65536, 1118208, 16843008, 65536,
    65536, 65536, 0, 0, 0, 0, 0, 0, 0, 0, 286331153, 0, 69888, 1048592, 17895424, 1048576, 1048576,
    17895696, 0, 0, 0, 1118208, 256, 1118464, 16777472, 1118464, 0, 0, 1048576, 1048576, 1118464, 1048592,
    1048592, 1118464, 0, 0, 0, 69888, 1048576, 1048576, 1048576, 69888, 0, 0, 256, 256, 1118464, 16777472,
    16777472, 1118464, 0, 0, 0, 1118208, 16777472, 17895424, 16777216, 1118464, 0, 0, 4352, 65536, 69632,
    65536, 65536, 65536, 0, 0, 0, 1118464, 16777472, 16777472, 1118464, 256, 1118208, 0, 16777216, 16777216,
    17895424, 16777472, 16777472, 16777472, 0, 0, 65536, 0, 1114112, 65536, 65536, 1118208, 0, 0, 256, 0,
    256, 256, 256, 1048832, 69632, 0, 1048576, 1052672, 1114112, 1114112, 1052672, 1048832, 0, 0, 65536,
    65536, 65536, 65536, 65536, 4352, 0, 0, 0, 17829888, 16843008, 16843008, 16843008, 16843008, 0, 0, 0,
    17895424, 16777472, 16777472, 16777472, 16777472, 0, 0, 0, 1118208, 16777472, 16777472, 16777472,
    1118208, 0, 0, 0, 17895424, 16777472, 16777472, 17895424, 16777216, 16777216, 0, 0, 1118464, 16777472,
    16777472, 1118464, 256, 272, 0, 0, 69888, 1048576, 1048576, 1048576, 1048576, 0, 0, 0, 1118208,
    16777216, 1118208, 256, 17895424, 0, 0, 65536, 1118208, 65536, 65536, 65536, 4352, 0, 0, 0, 16777472,
    16777472, 16777472, 16777472, 1118208, 0, 0, 0, 16777472, 16777472, 1052672, 1052672, 65536, 0, 0, 0,
    16777472, 16843008, 16843008, 16843008, 1052672, 0, 0, 0, 16777472, 1052672, 65536, 1052672, 16777472,
    0, 0, 0, 16777472, 16777472, 16777472, 1118464, 256, 1118208, 0, 0, 17895680, 4096, 65536, 1048576,
    17895680, 0, 0, 4368, 4096, 1114112, 4096, 4096, 4368, 0, 0, 4096, 4096, 4096, 4096, 4096, 4096, 0, 0,
    17891328, 65536, 4352, 65536, 65536, 17891328, 0, 0, 65792, 1052672, 0, 0, 0, 0, 0, 1118464, 16777232,
    268505089, 269484033, 269484033, 268505089, 16777232, 1118464
  };

  /**
   * Creates a LoadingScreen.
   *
   * @param screenShotFiles array of .scr files.
   */
  public LoadingScreen(File[] screenShotFiles) {
    // The picture starts white and is only replaced region by region, so an earlier screen stays
    // visible until a header clears it.
    mScrFiles = screenShotFiles;
    // Fill the image with white to start with.
    mScreenImage = new BufferedImage(SCREEN_WIDTH, SCREEN_HEIGHT, BufferedImage.TYPE_INT_RGB);
    Graphics g = mScreenImage.getGraphics();
    g.setColor(mColours[COLOUR_INDEX_WHITE]);
    g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    // Must run before any mode starts, because the mode methods draw with mColourElements and
    // point mBorderImage at these images.
    setupBorderImages();
    // Setting the last mode of the cycle and calling nextMode enters the cycle through
    // startWaiting. That also gives mBorderImage its first value before paint needs it.
    mMode = MODE_LOADING_SCREEN;
    nextMode();
  }

  private void setupBorderImages() {
    // Clear border image.
    mClearBorderImage = createBorderImage(mColours[COLOUR_INDEX_WHITE]);

    // Waiting border images. Red and cyan.
    mWaitingBorderImage = new BufferedImage[2];
    mWaitingBorderImage[0] = createBorderImage(mColours[COLOUR_INDEX_RED]);
    mWaitingBorderImage[1] = createBorderImage(mColours[COLOUR_INDEX_CYAN]);

    // Loading border images. A series of blue and yellow stripes randomly offset.
    mRandomLoadingBorderImage = new BufferedImage[8];
    // Builds eight fixed random patterns: yellow bands 2 to 7 rows high with 2 to 7 row gaps,
    // sometimes after a blue start of 2 to 7 rows. loadHeader picks among them at random each
    // call.
    for (int i = 0; i < mRandomLoadingBorderImage.length; i++) {
      mRandomLoadingBorderImage[i] = createBorderImage(mColours[COLOUR_INDEX_BLUE]);
      Graphics g = mRandomLoadingBorderImage[i].getGraphics();
      int v = 0;
      if (mRandom.nextBoolean()) {
        v += mRandom.nextInt(6)+2;
      }
      while (v < DISPLAY_HEIGHT) {
        int height = mRandom.nextInt(6)+2;
        g.setColor(mColours[COLOUR_INDEX_YELLOW]);
        g.fillRect(0, v, DISPLAY_WIDTH, height);
        v += height + mRandom.nextInt(6)+2;
      }
    }

    // Simple blue border images to work on when drawing the actual screen.
    mLoadingBorderImage = new BufferedImage[2];
    for (int i = 0; i < mLoadingBorderImage.length; i++) {
      mLoadingBorderImage[i] = createBorderImage(mColours[COLOUR_INDEX_BLUE]);
    }

    // Cache these colours as elements so they can be used directly in rasters.
    ColorModel cm = mLoadingBorderImage[0].getColorModel();
    mColourElements = new Object[mColours.length];
    for (int i = 0; i < mColourElements.length; i++) {
      mColourElements[i] = cm.getDataElements(mColours[i].getRGB(), null);
    }
  }

  private BufferedImage createBorderImage(Color colour) {
    BufferedImage result = new BufferedImage(DISPLAY_WIDTH, DISPLAY_HEIGHT, BufferedImage.TYPE_INT_RGB);
    clearImage(result, colour);
    return result;
  }

  private void clearImage(BufferedImage image, Color colour) {
    Graphics g = image.getGraphics();
    g.setColor(colour);
    g.fillRect(0, 0, DISPLAY_WIDTH, DISPLAY_HEIGHT);
  }

  /**
   * Advances the animation and draws the screen into the border.
   *
   * @return the image to display.
   */
  public BufferedImage paint() {
    // Only the current mode's step runs. MODE_EXECUTION_ERROR matches no case and just returns the
    // frozen image.
    try {
      switch (mMode) {
        case MODE_WAITING_HEADER:
        case MODE_WAITING_SCREEN:
          flashBorder();
          break;
        case MODE_LEADER_HEADER:
        case MODE_LEADER_SCREEN:
          leader();
          break;
        case MODE_LOADING_HEADER:
          loadHeader();
          break;
        case MODE_LOADING_SCREEN:
          loadScreen();
          break;
        case MODE_LOADING_ERROR:
          loadingError();
          break;
      }
    } catch (Exception exc) {
      // An exception from a step, such as nextInt on an empty file array, replaces the picture
      // with the exception text.
      startExecutionError(exc.toString());
      exc.printStackTrace();
    }
    // Paints the picture into the centre of whichever border image is current, changing that
    // shared image. Border drawing therefore only needs to write outside the centre.
    Graphics bg = mBorderImage.getGraphics();
    bg.drawImage(mScreenImage, BORDER_WIDTH, BORDER_WIDTH, null);
    return mBorderImage;
  }

  /**
   * Order: waiting header, header leader, header, waiting screen, screen leader, screen, then back
   * to waiting header. A loading error also returns to waiting header.
   */
  private void nextMode() {
    switch (mMode) {
      case MODE_WAITING_HEADER:
        startLeader(MODE_LEADER_HEADER, HEADER_LEADER_DURATION);
        break;
      case MODE_LEADER_HEADER:
        startLoadingHeader();
        break;
      case MODE_LOADING_HEADER:
        startWaiting(MODE_WAITING_SCREEN, WAITING_SCREEN_FLASH);
        break;
      case MODE_WAITING_SCREEN:
        startLeader(MODE_LEADER_SCREEN, DATA_LEADER_DURATION);
        break;
      case MODE_LEADER_SCREEN:
        startLoadingScreen();
        break;
      case MODE_LOADING_SCREEN:
        startWaiting(MODE_WAITING_HEADER, WAITING_HEADER_FLASH);
        break;
      case MODE_LOADING_ERROR:
        startWaiting(MODE_WAITING_HEADER, WAITING_HEADER_FLASH);
        break;
    }
  }

  private void startLoadingHeader() {
    mLastUpdateTime = System.currentTimeMillis();
    mMode = MODE_LOADING_HEADER;
  }

  /**
   * Starts on the red image. flashBorder swaps the image once per second and calls nextMode after
   * the given number of swaps.
   */
  private void startWaiting(int mode, int flashes) {
    mFlashCount = flashes;
    mBorderImage = mWaitingBorderImage[0];
    mLastUpdateTime = System.currentTimeMillis();
    mMode = mode;
  }

  /**
   * Resets the stripe cursor and buffers so the pattern starts at the top-left of buffer 0.
   * mLeaderDuration limits the leader in real time.
   */
  private void startLeader(int mode, long duration) {
    mBorderImage = mLoadingBorderImage[0];
    mDrawingBorderImage = 0;
    mBordersDrawn = 0;
    mBorderStripeX = 0;
    mBorderStripeY = 0;
    mLastUpdateTime = System.currentTimeMillis();
    mLeaderDuration = duration;
    mCPUTime = 0;
    mMode = mode;
  }

  /**
   * Does the same reset as startLeader. mCPUTime returns to zero so byte pacing is measured from
   * this mode's start time.
   */
  private void startLoadingScreen() {
    mBorderImage = mLoadingBorderImage[0];
    mDrawingBorderImage = 0;
    mBordersDrawn = 0;
    mBorderStripeX = 0;
    mBorderStripeY = 0;
    mLastUpdateTime = System.currentTimeMillis();
    mCPUTime = 0;
    mMode = MODE_LOADING_SCREEN;
  }

  /**
   * Blanks the bottom two character rows, rows 176-191, and writes the message in the last one.
   * The part of the picture already loaded stays on screen.
   */
  private void startLoadingError() {
    Graphics g = mScreenImage.getGraphics();
    g.setColor(mColours[COLOUR_INDEX_WHITE]);
    g.fillRect(0, SCREEN_HEIGHT - 16, SCREEN_WIDTH, 16);
    drawString("R Tape loading error, 0:1", 0, SCREEN_HEIGHT - 8);
    mBorderImage = mClearBorderImage;
    mLastUpdateTime = System.currentTimeMillis();
    mMode = MODE_LOADING_ERROR;
  }

  /**
   * Clears the whole picture and prints the message from the top-left, wrapping at the screen
   * width. No code path leaves this mode afterwards.
   */
  private void startExecutionError(String message) {
    clearImage(mScreenImage, mColours[COLOUR_INDEX_WHITE]);
    mErrorMessage = message;
    if (mErrorMessage != null) {
      drawString(mErrorMessage, 0, 0);
    }
    mBorderImage = mClearBorderImage;
    mMode = MODE_EXECUTION_ERROR;
  }

  /**
   * Cells flash on every call, but the border changes only once BORDER_FLASH_DURATION has passed
   * since the last swap.
   */
  private void flashBorder() {
    long currentTime = System.currentTimeMillis();
    flashCells(currentTime);
    if (currentTime - mLastUpdateTime < BORDER_FLASH_DURATION) {
      return;
    }
    mLastUpdateTime = currentTime;
    // mRed starts false, which picks cyan. The first swap goes from the red image set in
    // startWaiting to cyan, and the next back to red.
    mBorderImage = mWaitingBorderImage[mRed ? 0 : 1];
    mRed = !mRed;
    mFlashCount--;
    if (mFlashCount == 0) {
      nextMode();
    }
  }

  /**
   * Draws leader pulse pairs until one more border frame completes. Each paint thus shows a fresh
   * frame of roughly 16 pairs (74052 pixels over about 4586 per pair).
   */
  private void leader() {
    long currentTime = System.currentTimeMillis();
    long elapsed = currentTime - mLastUpdateTime;
    int borders = mBordersDrawn;
    while (borders == mBordersDrawn) {
      drawLeaderBorder();
      mCPUTime += LEADER_MILLIS;
    }
    flashCells(currentTime);
    // Uses the time taken before drawing. The switch happens on the first paint after
    // mLeaderDuration has passed.
    if (elapsed > mLeaderDuration) {
      nextMode();
    }
  }

  /**
   * For HEADER_DURATION ms each paint shows one of the eight random stripe images. After that the
   * picture is reset and a random file becomes the screen to load.
   */
  private void loadHeader() {
    mBorderImage = mRandomLoadingBorderImage[mRandom.nextInt(8)];
    if (System.currentTimeMillis() - mLastUpdateTime > HEADER_DURATION) {
      Graphics g = mScreenImage.getGraphics();
      g.setColor(mColours[COLOUR_INDEX_WHITE]);
      g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      mFlashingCells.clear();
      mFlashInverse = false;
      mLastFlashTime = System.currentTimeMillis();
      // With an empty file array nextInt throws, and paint turns that into the execution error
      // screen.
      mLoadingScreen = mRandom.nextInt(mScrFiles.length);
      String name = mScrFiles[mLoadingScreen].getName();
      // Drops the last four characters as the extension, so game.scr prints as Bytes: game.
      name = name.substring(0, name.length() - 4);
      drawString("Bytes: " + name, 0, 8);
      try {
        InputStream is = new FileInputStream(mScrFiles[mLoadingScreen]);
        // A file shorter than 6912 bytes leaves the rest of mScrData from the previous screen, and
        // read may return -1 which shortens total.
        int read = is.read(mScrData);
        int total = read;
        // Keeps reading until the buffer is full or a read returns 0 or -1.
        while ((total < mScrData.length) && (read > 0)) {
          read = is.read(mScrData, total, mScrData.length - total);
          total += read;
        }
        is.close();
        // Loading restarts from byte 0 of the new data.
        mCurrentByte = 0;
      } catch (IOException exc) {
        startExecutionError(exc.toString());
        return;
      }
      nextMode();
    }
  }

  private void loadScreen() {
    long currentTime = System.currentTimeMillis();
    long elapsed = currentTime - mLastUpdateTime;
    // Draws bytes while tape time lags real time, so bytes appear at the rate their bits would
    // play. After a slow frame, several bytes are drawn in one call.
    while ((mCPUTime < elapsed) && (mCurrentByte < mScrData.length)) {
      byte currentByte = mScrData[mCurrentByte];
      // Bytes 0-6143 are bitmap, drawn black on white until their attributes arrive.
      if (mCurrentByte < 6144) {
        int xPos = (mCurrentByte & 31) * 8;
        // The bitmap address splits into the third (bits 11-12), the pixel row within the cell
        // (bits 8-10) and the cell row (bits 5-7). For 288 (0x120), x = 0 and y = 8 + 1 = 9.
        int yPos = ((mCurrentByte & 0x1800) >> 5)
            + ((mCurrentByte & 0xE0) >> 2)
            + ((mCurrentByte & 0x700) >> 8);
        drawByte(xPos, yPos, mColourElements[COLOUR_INDEX_BLACK], mColourElements[COLOUR_INDEX_WHITE], currentByte);
      } else {
        // Attribute bytes cover 32x24 cells in row order. For attribute 100, x = 4*8 = 32, y = 3*8
        // = 24, and memByte = 96 + 4 = 100, the cell's first bitmap byte; attribute 256 gives y =
        // 64 and memByte = 2048.
        int attByte = mCurrentByte - 6144;
        int xPos = (attByte & 31) << 3;
        int yPos = (attByte & 0xFE0) >> 2;
        int memByte = ((yPos & 0xC0) << 5) + ((yPos & 0x3F) << 2) + (xPos >> 3);
        // Ink is bits 0-2, plus 8 when bit 6 is set. Paper takes bits 3-5, with bit 6 landing on
        // 8, so both come from the bright half together.
        Object inkElements = mColourElements[(currentByte & 7) + ((currentByte & 0x40) >> 3)];
        Object paperElements = mColourElements[(currentByte & 0x78) >> 3];
        drawCell(xPos, yPos, inkElements, paperElements, memByte);
        if ((currentByte & 0x80) != 0) {
          mFlashingCells.add(new FlashingCell(xPos, yPos, inkElements, paperElements, memByte));
        }
        flashCells(currentTime);
      }
      // Every byte, bitmap or attribute, adds its sixteen stripes to the border.
      drawLoadingBorder(currentByte);
      mCPUTime += mByteCPUTime[currentByte & 255];
      mCurrentByte++;
    }
    // After the last byte the cycle moves on; otherwise a random error may stop loading part way
    // through.
    if (mCurrentByte == mScrData.length) {
      nextMode();
    } else if (mRandom.nextInt(LOADING_ERROR_CHANCE) == 0) {
      startLoadingError();
    }
  }

  private void loadingError() {
    // After ERROR_DURATION the message rows are blanked and the cycle restarts at the waiting
    // header.
    if (System.currentTimeMillis() - mLastUpdateTime > ERROR_DURATION) {
      Graphics g = mScreenImage.getGraphics();
      g.setColor(mColours[COLOUR_INDEX_WHITE]);
      g.fillRect(0, SCREEN_HEIGHT - 16, SCREEN_WIDTH, 16);
      nextMode();
    }
  }

  /**
   * Every CELL_FLASH_DURATION all recorded cells are redrawn, alternately with ink and paper
   * swapped and normal. The first toggle after a header reset draws them normally.
   */
  private void flashCells(long currentTime) {
    if (currentTime - mLastFlashTime > CELL_FLASH_DURATION) {
      for (int i = 0; i < mFlashingCells.size(); i++) {
        FlashingCell cell = (FlashingCell)mFlashingCells.get(i);
        if (mFlashInverse) {
          drawCell(cell.mX, cell.mY, cell.mPaperElements, cell.mInkElements, cell.mDataOffset);
        } else {
          drawCell(cell.mX, cell.mY, cell.mInkElements, cell.mPaperElements, cell.mDataOffset);
        }
      }
      mLastFlashTime = currentTime;
      mFlashInverse = !mFlashInverse;
    }
  }

  /**
   * Writes one pixel per mask value until the mask shifts to zero. 0x80 with shift 1 gives eight
   * pixels, highest bit first; 0x10000000 with shift 4 also gives eight, testing the low bit of
   * each four-bit group.
   */
  private void drawByte(int x, int y, Object inkElements, Object paperElements, int value, int maskShift, int maskInit) {
    WritableRaster wr = mScreenImage.getRaster();
    int m = maskInit;
    while (m > 0) {
      wr.setDataElements(x, y, (value & m) == 0 ? paperElements : inkElements);
      m >>= maskShift;
      x++;
    }
  }

  private void drawByte(int x, int y, Object inkElements, Object paperElements, int value) {
    drawByte(x, y, inkElements, paperElements, value, 1, 0x80);
  }

  /**
   * A cell's bitmap rows are 256 bytes apart, so rows 0-7 come from memOffset + r*256, for example
   * 100, 356, and so on up to 1892.
   */
  private void drawCell(int x, int y, Object inkElements, Object paperElements, int memOffset) {
    for (int r = 0; r < 8; r++) {
      drawByte(x, y + r, inkElements, paperElements, mScrData[memOffset + r*256], 1, 0x80);
    }
  }

  /**
   * Each bit gives a blue stripe then a yellow stripe of that bit's pulse width, highest bit
   * first. The width is jittered by -20 to +19 pixels.
   */
  private void drawLoadingBorder(int value) {
    for (int m = 0x80 ; m > 0 ; m >>= 1) {
      int stripeWidth = ((value & m) == 0) ? ZERO_PULSE_PIXELS : ONE_PULSE_PIXELS;
      drawBorderStripe(stripeWidth + (mRandom.nextInt(40) - 20), mColourElements[COLOUR_INDEX_BLUE]);
      drawBorderStripe(stripeWidth + (mRandom.nextInt(40) - 20), mColourElements[COLOUR_INDEX_YELLOW]);
    }
  }

  /**
   * Draws one leader pulse pair, cyan then red, with the same jitter.
   */
  private void drawLeaderBorder() {
    int stripeWidth = LEADER_PULSE_PIXELS;
    drawBorderStripe(stripeWidth + (mRandom.nextInt(40) - 20), mColourElements[COLOUR_INDEX_CYAN]);
    drawBorderStripe(stripeWidth + (mRandom.nextInt(40) - 20), mColourElements[COLOUR_INDEX_RED]);
  }

  /**
   * Fills pixels x to x2-1 of row y in the buffer currently being drawn.
   */
  private void drawBorderStripe(int x, int x2, int y, Object colourElements) {
    WritableRaster wr = mLoadingBorderImage[mDrawingBorderImage].getRaster();
    for (int rx = x ; rx < x2 ; rx++) {
      wr.setDataElements(rx, y, colourElements);
    }
  }

  /**
   * Lays stripeWidth pixels along the display in reading order from the cursor, wrapping at
   * DISPLAY_WIDTH. Top and bottom rows are written in full; middle rows only where they overlap
   * columns 0-24 or 281-305.
   */
  private void drawBorderStripe(int stripeWidth, Object colourElements) {
    int lineWidth = 0;
    while (stripeWidth > 0) {
      lineWidth = DISPLAY_WIDTH - mBorderStripeX;
      if (lineWidth > stripeWidth) {
        lineWidth = stripeWidth;
      }
      stripeWidth -= lineWidth;
      if ((mBorderStripeY < BORDER_WIDTH) || (mBorderStripeY >= BORDER_BOTTOM)) {
        drawBorderStripe(mBorderStripeX, mBorderStripeX + lineWidth, mBorderStripeY, colourElements);
      } else {
        int end = mBorderStripeX + lineWidth;
        if (mBorderStripeX < BORDER_WIDTH) {
          int leftEnd = end < BORDER_WIDTH ? end : BORDER_WIDTH;
          drawBorderStripe(mBorderStripeX, leftEnd, mBorderStripeY, colourElements);
        }
        if (end >= BORDER_RIGHT) {
          int rightStart = mBorderStripeX >= BORDER_RIGHT ? mBorderStripeX : BORDER_RIGHT;
          drawBorderStripe(rightStart, end, mBorderStripeY, colourElements);
        }
      }
      // Moves to the next row only when pixels remain. A stripe ending exactly at the row end
      // leaves the cursor at DISPLAY_WIDTH, and the next call wraps with a zero-length first
      // piece.
      if (stripeWidth > 0) {
        mBorderStripeX = 0;
        mBorderStripeY++;
        // Passing the last row completes a frame. That buffer becomes the displayed image, and
        // drawing swaps to the other buffer, which still holds the frame before.
        if (mBorderStripeY >= DISPLAY_HEIGHT) {
          mBordersDrawn++;
          mBorderImage = mLoadingBorderImage[mDrawingBorderImage];
          mDrawingBorderImage = 1 - mDrawingBorderImage;
          mBorderStripeY = 0;
        }
      }
    }
    // Advances the cursor by the last piece only, since earlier pieces filled rows already counted
    // by the row change.
    mBorderStripeX += lineWidth;
  }

  /**
   * Draws characters in 8x8 cells from left to right, returning to x and moving down 8 rows when
   * xPos reaches SCREEN_WIDTH.
   */
  private void drawString(String str, int x, int y) {
    int xPos = x;
    int yPos = y;
    for (int i = 0; i < str.length(); i++) {
      // Only characters 32 to 127 map into the font; the others are drawn as a question mark.
      char c = str.charAt(i);
      // Each glyph is eight entries from the start of the table, so 'A' (65) begins at entry (65 -
      // 32) * 8 = 264.
      int off = ((c < 32 || c > 127 ? '?' : c) - 32) * 8;
      for (int v = 0; v < 8; v++) {
        drawByte(xPos, yPos + v, mColourElements[COLOUR_INDEX_BLACK], mColourElements[COLOUR_INDEX_WHITE], mSpectrumFont[off + v], 4, 0x10000000);
      }
      xPos += 8;
      if (xPos == SCREEN_WIDTH) {
        xPos = x;
        yPos += 8;
      }
    }
  }

  /**
   * Represents information about cells flashing on the loading screen.
   */
  private class FlashingCell {
    /**
     * Stores the pixel position, the colour elements the cell loaded with, and the offset of its
     * first bitmap byte in mScrData: enough for drawCell to redraw it either way round.
     */
    int mX;
    int mY;
    Object mInkElements;
    Object mPaperElements;
    int mDataOffset;
    FlashingCell(int x, int y, Object inkElements, Object paperElements, int dataOffset) {
      mX = x;
      mY = y;
      mInkElements = inkElements;
      mPaperElements = paperElements;
      mDataOffset = dataOffset;
    }
  }
}
