/*
 * Wraps a PowerManager.WakeLock together with a Context. Acquire and release each check that the
 * caller holds WAKE_LOCK through that Context, then call the lock with the binder calling
 * identity cleared, restoring it afterwards; toString delegates to the wrapped lock.
 */
package com.belnozo.provider;

import android.content.Context;
import android.os.Binder;
import android.os.PowerManager;

public class DLWakeLock {
    private PowerManager.WakeLock mWL;
    private Context mContext;

    public DLWakeLock(PowerManager.WakeLock wl, Context context) {
        mWL = wl;
        mContext = context;
    }

    public void acquire() {
        mContext.enforceCallingOrSelfPermission(android.Manifest.permission.WAKE_LOCK, null);
        long ident = Binder.clearCallingIdentity();
        try {
            mWL.acquire();
        } finally {
            // Restored in finally, so a throwing acquire does not leave the thread running under
            // the cleared identity.
            Binder.restoreCallingIdentity(ident);
        }
    }

    public void release() {
        mContext.enforceCallingOrSelfPermission(android.Manifest.permission.WAKE_LOCK, null);
        long ident = Binder.clearCallingIdentity();
        try {
            mWL.release();
        } finally {
            Binder.restoreCallingIdentity(ident);
        }
    }

    @Override
    public String toString() {
        return mWL.toString();
    }
}
