package sh;

import java.awt.Color;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Shared test helpers: .scr files, driving a loading screen's wall clock, and child JVMs.
 */
public final class TestScreens
{
  /**
   * Normal colours use 0xB8 per channel.
   */
  public static final int RED = 0xB80000;
  public static final int CYAN = 0x00B8B8;
  public static final int BLUE = 0x0000B8;
  public static final int WHITE = 0xB8B8B8;
  public static final int BLACK = 0x000000;

  private TestScreens()
  {
  }

  /** Writes a 6912-byte screen into dir, zero but for the given offset, value pairs. */
  public static File writeScr(File dir, String name, int... offsetValuePairs)
    throws IOException
  {
    // 6912 is 6144 bitmap bytes plus 768 attribute bytes, 32 × 24. Zero attributes give black ink
    // on black paper.
    byte[] data = new byte[6912];
    for (int i = 0 ; i < offsetValuePairs.length ; i += 2)
    {
      // An offset past 6911, or an odd number of arguments, throws ArrayIndexOutOfBoundsException.
      data[offsetValuePairs[i]] = (byte) offsetValuePairs[i + 1];
    }
    File file = new File(dir, name);
    try (FileOutputStream out = new FileOutputStream(file))
    {
      out.write(data);
    }
    return file;
  }

  public static BufferedImage paint(Object screen)
    throws Exception
  {
    return (BufferedImage) screen.getClass().getMethod("paint").invoke(screen);
  }

  /** Moves the screen's current mode start back by millis, then paints one frame. */
  public static BufferedImage step(Object screen, long millis)
    throws Exception
  {
    Field f = field(screen, "mLastUpdateTime");
    // Moving the stamp back ages the mode without sleeping, so each test runs as fast as painting
    // allows.
    f.setLong(screen, f.getLong(screen) - millis);
    return paint(screen);
  }

  public static void set(Object screen, String name, Object value)
    throws Exception
  {
    field(screen, name).set(screen, value);
  }

  private static Field field(Object screen, String name)
    throws Exception
  {
    Field f = screen.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  public static int rgb(BufferedImage image, int x, int y)
  {
    // Drops the alpha byte so values compare with the plain RGB constants.
    return image.getRGB(x, y) & 0xFFFFFF;
  }

  /**
   * Starts mainClass in a child JVM on this test's classpath, as the README runs it, presses a
   * key once its window shows at (250, 250) of the screen, after a click there when clickFirst,
   * and returns its exit code, or -1 if it is still alive 10 seconds later.
   */
  public static int runAndPressKey(boolean clickFirst, String mainClass, String... args)
    throws Exception
  {
    Robot robot = new Robot();
    Color before = robot.getPixelColor(250, 250);
    List<String> command = new ArrayList<String>(Arrays.asList(
      new File(System.getProperty("java.home"), "bin/java").getPath(),
      "--add-exports", "java.desktop/sun.awt=ALL-UNNAMED",
      "-cp", System.getProperty("java.class.path"), mainClass));
    command.addAll(Arrays.asList(args));
    Process process = new ProcessBuilder(command).inheritIO().start();
    // Waits up to 600 × 100 ms for the window to change the pixel at (250, 250), so the window
    // must cover that point.
    for (int i = 0 ; i < 600 && robot.getPixelColor(250, 250).equals(before) ; i++)
    {
      Thread.sleep(100);
    }
    // Gives the window a further second after it first shows before any input is sent.
    Thread.sleep(1000);
    if (clickFirst)
    {
      robot.mouseMove(250, 250);
      robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
      robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
      Thread.sleep(500);
    }
    robot.keyPress(KeyEvent.VK_SPACE);
    robot.keyRelease(KeyEvent.VK_SPACE);
    if (!process.waitFor(10, TimeUnit.SECONDS))
    {
      process.destroyForcibly();
      return -1;
    }
    return process.exitValue();
  }
}
