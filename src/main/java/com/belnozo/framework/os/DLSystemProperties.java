/*
 * Static wrapper over the platform SystemProperties: reads and writes pass straight through.
 */
package com.belnozo.framework.os;

import android.os.SystemProperties;

/**
 * Wraps SystemProperties reads and writes.
 */
public class DLSystemProperties
{
  /**
   * Returns the boolean value of a system property, or def when it is unset or not a boolean.
   */
  public static boolean getBoolean(String key, boolean def)
  {
    return SystemProperties.getBoolean(key, def);
  }

  /**
   * Sets a system property to the given value.
   */
  public static void set(String key, String val)
  {
    SystemProperties.set(key, val);
  }
}
