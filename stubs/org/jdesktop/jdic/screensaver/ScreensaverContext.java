/*
 * Stand-in for ScreensaverContext of the SaverBeans screensaver host, which no registry serves:
 * the component the screensaver draws in, and its settings.
 */
package org.jdesktop.jdic.screensaver;

import java.awt.Component;

public class ScreensaverContext
{
  private Component mComponent;
  private ScreensaverSettings mSettings;

  public ScreensaverContext(Component component, ScreensaverSettings settings)
  {
    mComponent = component;
    mSettings = settings;
  }

  public Component getComponent()
  {
    return mComponent;
  }

  public ScreensaverSettings getSettings()
  {
    return mSettings;
  }
}
