/*
 * Wraps a LoadingScreen built from the given .scr files. Each paint draws that screen's current
 * image, stretched to the parent component's present width and height.
 */
package sh.specsaver;

import java.awt.Component;
import java.awt.Graphics;
import java.io.File;

import sh.specloadingscreen.LoadingScreen;

/**
 * Paints the loading screen scaled to the size of the parent component.
 */

public class LoadingScreen2D
{
  private LoadingScreen mLoadingScreen;
  private Component mParent;

  public LoadingScreen2D(File[] scrFiles, Component parent)
  {
    mLoadingScreen = new LoadingScreen(scrFiles);
    mParent = parent;
  }

  public void paint(Graphics g)
  {
    System.out.println("Painting");
    // The size is read on every call, so a resized parent is followed on the next paint.
    int width = mParent.getWidth();
    int height = mParent.getHeight();
    g.drawImage(mLoadingScreen.paint(), 0, 0, width, height, null);
  }
}
