/*
 * Runs sh.specsaver.SpecLoader3D in a child JVM on a folder with one blank screen, presses space,
 * once directly and once after a click on its window, and expects exit code 0; -1 would mean the
 * process still ran after 10 seconds.
 */
package sh.specsaver;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sh.TestScreens;

public class SpecLoader3DTest
{
  @Rule
  public TemporaryFolder mFolder = new TemporaryFolder();

  @Test
  public void aKeyPressEndsTheWindowedCube()
    throws Exception
  {
    // An all-zero 6912-byte screen, so the folder given as the program's one argument holds a file
    // to load.
    TestScreens.writeScr(mFolder.getRoot(), "CUBE.scr");
    assertEquals(0, TestScreens.runAndPressKey(false, "sh.specsaver.SpecLoader3D",
                                               mFolder.getRoot().getPath()));
  }

  @Test
  public void aKeyPressAfterAClickOnTheCanvasEndsTheWindowedCube()
    throws Exception
  {
    TestScreens.writeScr(mFolder.getRoot(), "CUBE.scr");
    assertEquals(0, TestScreens.runAndPressKey(true, "sh.specsaver.SpecLoader3D",
                                               mFolder.getRoot().getPath()));
  }
}
