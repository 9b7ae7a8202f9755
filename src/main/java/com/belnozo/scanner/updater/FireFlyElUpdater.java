/*
 * Single-part version of the update flow that handles only an Appl image and reads all its
 * configuration from resources in the constructor instead of through setters. The constructor
 * tries to load the native library and records whether that worked; every public method except
 * prepareForUpdate returns early when it did not. isUpdateRequired sets mUpdateAppl, and
 * prepareForUpdate copies the raw image to fw.enc. updateNow flashes it with the same
 * before-and-after version marking in shared preferences, and cleanUpResources finalizes and
 * deletes the copy. Native progress callbacks go to the listener unscaled.
 */
package com.belnozo.scanner.updater;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnozo.service.R;
import com.belnozo.util.Logger;
import com.belnozo.util.Storage;

import java.io.File;

public class FireFlyElUpdater implements IScannerUpdater {
	private static String TAG = "DL-FireFlyElUpdater ";
	
	private boolean		 mUpdatingProcedureIsAvailable = false;
    /**
     * Starts true, so prepareForUpdate copies the image even if isUpdateRequired has not run yet.
     */
    private boolean 	 mUpdateAppl = true;
    private SharedPreferences mSharedPref = null;
    
    private String fwApplVersionKey = null;
    private String mandatoryApplFW = null;
    
    /**
     * Static, so each new instance replaces the listener that progress callbacks from every
     * instance reach.
     */
    private static IUpdateListener	sListener;
	private String mApplPath;
    private Context mContext = null;
    
    static {
		Logger.registerTag(TAG);
	}
	
    public FireFlyElUpdater(Context ctx, IUpdateListener listener) {
    	// A missing library is logged and leaves the updater inert instead of failing
    	// construction; any other Throwable is handled the same way.
    	try {
			System.loadLibrary("FFHEUpdate");
			mUpdatingProcedureIsAvailable = true;
			Logger.d(TAG, "FFHEUpdate library loaded");
		} catch (UnsatisfiedLinkError e) {
			Logger.e(TAG, "Required library is missing.. continue!");
			mUpdatingProcedureIsAvailable = false;
		} catch (Throwable e) {
			Logger.wtf(TAG, "Unexpected issue", e);
			mUpdatingProcedureIsAvailable = false;
		}
		
		mContext = ctx;
        // Stored versions live in the preference file named by a string resource, so they persist
        // between runs.
        mSharedPref = mContext.getSharedPreferences(mContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        fwApplVersionKey = mContext.getString(R.string.de2101_fw_appl_version_key);
        mandatoryApplFW  = mContext.getString(R.string.de2101_fw_appl_version_key_required);
        
        sListener = listener;
	}

	/**** JNI FUNCTIONS **************************************************************************************/
	private native boolean native_updateScanEngineAppl(String applPath);
    
	private native boolean native_isApplUpdateRequired(String mandatoryFW,
            int[] compatibilityIds);
	
    /**
     * Cleanup all needed resources.
     * Finalizes the update if required and removes temporary files.
     */
    @Override
    public void cleanUpResources(boolean updateRequired) {
    	Logger.d(TAG, "cleanUpResources");
    	if (!mUpdatingProcedureIsAvailable) {
    		Logger.i(TAG, "cleanUpResources: update mechanism is not available");
    		return;
    	}
    	
        if (updateRequired) {
        	native_finalizeUpdate();
        }
        // Deleted whether or not finalize ran; it is skipped when prepareForUpdate never set the
        // path.
        if (mApplPath != null) (new File(mApplPath)).delete();
    }
    private native void native_finalizeUpdate();
    
    @Override
    public boolean isUpdateRequired() {
    	if (!mUpdatingProcedureIsAvailable) {
    		Logger.i(TAG, "isUpdateRequired: update mechanism is not available");
    		return false;
    	}
    	
        String localUpdatedApplFW = mSharedPref.getString(fwApplVersionKey, "");
        mUpdateAppl = isUpdateRequiredInternal(localUpdatedApplFW, mandatoryApplFW);
        
        return mUpdateAppl;
    }
    
    private boolean isUpdateRequiredInternal(String localUpdatedFW,
    		String mandatoryFW) {
        boolean retVal = true;

        String updating = mContext.getString(R.string.scanengine_update_notification_message);
        // A stored value equal to the updating marker means a flash began without recording
        // success. The native check is skipped and true is returned so the flash is retried.
        if (!localUpdatedFW.equals(updating)) {
        	int[] compatibilityIds = mContext.getResources().getIntArray(R.array.de2101_fw_appl_compatibility_ids_required);
		    if (!native_isApplUpdateRequired(mandatoryFW, compatibilityIds)) {
				retVal = false;
			}
        }
        return retVal;
    }

	@Override
    public String prepareForUpdate() {
        if (mUpdateAppl) {
            mApplPath = mContext.getFilesDir().getAbsolutePath() + "/fw.enc";
            Storage.openStreamAndStoreToPath(R.raw.de2101fwappl, mContext, mApplPath);
        }
        // Returns null when no update is required.
        return mUpdateAppl ? mApplPath : null;
    }
    
	@Override
	public boolean updateNow(String firmwarePackagePath) {
		Logger.d(TAG, "updateNow path" + firmwarePackagePath);
    	if (!mUpdatingProcedureIsAvailable) {
    		Logger.i(TAG, "updateNow: update mechanism is not available");
    		return true;
    	}
    	
        SharedPreferences.Editor editor;
        boolean retVal = true;
        if (mUpdateAppl) {
            // The marker is committed synchronously before the native call. On success it is
            // replaced by the mandatory version, and on failure it stays so the next check
            // requires the update again.
            String updating = mContext.getString(R.string.scanengine_update_notification_message);
            editor = this.mSharedPref.edit();
            editor.putString(fwApplVersionKey, updating);
            editor.commit();
            
            retVal = native_updateScanEngineAppl(mApplPath);
            Logger.i(TAG, "native_updateScanEngineAppl retVal = " + retVal);
            
            if (retVal) {
                editor = mSharedPref.edit();
                editor.putString(fwApplVersionKey, mandatoryApplFW);
                editor.commit();
                mUpdateAppl = false;
            }
        }
        // Also true when no update was pending.
        return retVal;
    }
	
	/** Update callback (from JNI)
     * @param idx current progress
     * @param tot total
     */
    @SuppressWarnings("unused")
	private void updateProgress(int idx, int tot) {
        if (sListener != null) {
        	sListener.onCurrentUpdateProgress(idx, tot);
        }
    }
}
