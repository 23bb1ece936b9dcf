/*
 * Stand-in for ScreensaverSettings of the SaverBeans screensaver host, which no registry serves:
 * the screensaver's settings by name.
 */
package org.jdesktop.jdic.screensaver;

import java.util.Properties;

public class ScreensaverSettings
{
  private Properties mProperties;

  public ScreensaverSettings(Properties properties)
  {
    mProperties = properties;
  }

  /** Returns null for a setting that was not given. */
  public String getProperty(String name)
  {
    return mProperties.getProperty(name);
  }
}
