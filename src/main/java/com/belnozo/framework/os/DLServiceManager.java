/*
 * Static wrapper over the platform ServiceManager: lookups pass straight through, and registration
 * is skipped when a service is already found under the same name.
 */
package com.belnozo.framework.os;

import android.os.IBinder;
import android.os.ServiceManager;

/**
 * Wraps ServiceManager lookups and registration.
 * 
 *
 */
public class DLServiceManager
{
  public static IBinder getService(String name)
  {
    return ServiceManager.getService(name);
  }

  public static void addService(String name, IBinder service)
  {
    // Register only if no service is known under this name yet
    IBinder old_service = ServiceManager.getService(name);
    if (old_service == null)
    {
      ServiceManager.addService(name, service);
    }
  }
}
