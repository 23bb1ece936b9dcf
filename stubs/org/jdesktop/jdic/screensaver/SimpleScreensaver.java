/*
 * Stand-in for SimpleScreensaver of the SaverBeans screensaver host, which no registry serves.
 * A screensaver plug-in extends it; the host gives it its context, calls init() once, then
 * paint(Graphics) for each frame.
 */
package org.jdesktop.jdic.screensaver;

import java.awt.Graphics;

public abstract class SimpleScreensaver
{
  private ScreensaverContext mContext;

  public void setContext(ScreensaverContext context)
  {
    mContext = context;
  }

  public ScreensaverContext getContext()
  {
    return mContext;
  }

  public abstract void init();

  public abstract void paint(Graphics g);
}
