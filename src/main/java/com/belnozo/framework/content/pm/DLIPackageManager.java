/*
 * Answers whether a broadcast action is protected by asking the system package manager over
 * binder, and fetches a fresh proxy first whenever the held one's remote side has died.
 */
package com.belnozo.framework.content.pm;

import android.content.pm.IPackageManager;
import android.os.RemoteException;

import com.belnozo.framework.os.DLServiceManager;

/**
 * Wraps the system package manager to query protected broadcasts.
 * 
 */
@SuppressWarnings("nls")
public class DLIPackageManager
{
  private IPackageManager mPM;


  public DLIPackageManager()
  {
    mPM = IPackageManager.Stub.asInterface(DLServiceManager.getService("package")); //$NON-NLS-1$
  }


  public boolean isProtectedBroadcast(String value)
  {

    boolean result = false;
    try
    {
      // Reacquire the package manager if its binder has died
      if (!mPM.asBinder().isBinderAlive() || !mPM.asBinder().pingBinder())
      {
        mPM = IPackageManager.Stub.asInterface(DLServiceManager.getService("package")); //$NON-NLS-1$
      }
      // Any RemoteException gives false, the same answer as for an unprotected action.
      result = mPM.isProtectedBroadcast(value);
    }
    catch (RemoteException e)
    {
      result = false;
    }
    return result;

  }

}
