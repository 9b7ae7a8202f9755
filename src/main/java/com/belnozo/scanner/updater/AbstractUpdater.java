/*
 * Drives a two-part scan engine firmware update, Appl and Cpld, through native methods, while
 * subclasses supply only configuration through the setters. isUpdateRequired compares the version
 * stored in shared preferences with the mandatory one and asks native code, setting the
 * mUpdateAppl, mUpdateCpld and mUpdateBoth flags that later calls read. prepareForUpdate copies
 * the needed raw resources into the app's files directory. updateNow flashes them, Appl first, and
 * cleanUpResources finalizes and deletes the copies, so the calls must run in that order. Native
 * progress arrives through updateProgress and goes to the listener.
 */
package com.belnozo.scanner.updater;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnozo.service.R;
import com.belnozo.util.Logger;
import com.belnozo.util.Storage;

import java.io.File;

public abstract class AbstractUpdater implements IScannerUpdater {
	private static String TAG = "DL-AbstractUpdater";
	
	/**
	 * Stays false until a subclass sets it. While it is false, every public method except
	 * prepareForUpdate returns early with a neutral result.
	 */
	private boolean		 mUpdatingProcedureIsAvailable = false;
    /**
     * These start true, so prepareForUpdate copies both images if it runs before isUpdateRequired.
     * isUpdateRequired and a successful updateNow overwrite them. mUpdateBoth selects the scaled
     * progress split and the two-path result of prepareForUpdate.
     */
    private boolean 	 mUpdateAppl = true;
    private boolean 	 mUpdateCpld = true;
    private boolean 	 mUpdateBoth = true;
    /**
     * isUpdateRequiredInternal checks and clears these. While one is set, that part counts as
     * required once, without asking native code.
     */
    private boolean 	 mForceUpdateApplAtLeastOnce = false;
    private boolean 	 mForceUpdateCpldAtLeastOnce = false;
    private SharedPreferences mSharedPref = null;
    
    private String fwApplVersionKey = null;
    private String fwCpldVersionKey = null;
    private String mandatoryApplFW = null;
    private String mandatoryCpldFW = null;
    /**
     * Holds the resource id of an int array, not the array itself; the array is resolved on every
     * Appl check.
     */
    private int fwApplCompatibility;
    /**
     * Raw resource ids that prepareForUpdate hands to Storage.openStreamAndStoreToPath for the
     * target paths.
     */
    private int fwApplRaw;
    private int fwCpldRaw;
    
    private IUpdateListener	mListener;
	/**
	 * Set by prepareForUpdate and read by updateNow and cleanUpResources. A path stays null until
	 * that part is prepared, and cleanup then skips its deletion.
	 */
	private String mApplPath;
	private String mCpldPath;
    private Context mContext = null;    
    
    static {
		Logger.registerTag(TAG);
	}
    
	public void setmUpdatingProcedureIsAvailable(
			boolean mUpdatingProcedureIsAvailable) {
		this.mUpdatingProcedureIsAvailable = mUpdatingProcedureIsAvailable;
	}

	public void setmContext(Context mContext) {
		this.mContext = mContext;
	}

	public void setmSharedPref(SharedPreferences mSharedPref) {
		this.mSharedPref = mSharedPref;
	}

	public void setFwApplVersionKey(String fwApplVersionKey) {
		this.fwApplVersionKey = fwApplVersionKey;
	}

	public void setFwCpldVersionKey(String fwCpldVersionKey) {
		this.fwCpldVersionKey = fwCpldVersionKey;
	}

	public void setMandatoryApplFW(String mandatoryApplFW) {
		this.mandatoryApplFW = mandatoryApplFW;
	}

	public void setMandatoryCpldFW(String mandatoryCpldFW) {
		this.mandatoryCpldFW = mandatoryCpldFW;
	}

	public void setListener(IUpdateListener listener) {
		mListener = listener;
	}

	public void setFwApplCompatibility(int fwApplCompatibility) {
		this.fwApplCompatibility = fwApplCompatibility;
	}

	public void setFwApplRaw(int fwApplRaw) {
		this.fwApplRaw = fwApplRaw;
	}

	public void setFwCpldRaw(int fwCpldRaw) {
		this.fwCpldRaw = fwCpldRaw;
	}

	private native boolean native_updateScanEngineAppl(String applPath);
	
    private native boolean native_updateScanEngineCpld(String cpldPath);
	
    /**
     * Cleanup all needed resources.
     * Finalizes the update if required and removes temporary files.
     */
    @Override
    public void cleanUpResources(boolean updateRequired) {
    	if (!mUpdatingProcedureIsAvailable) {
    		Logger.i(TAG, "cleanUpResources: update mechanism is not available");
    		return;
    	}
    	
        // Finalize runs only when an update ran; the temporary copies below are deleted either
        // way.
        if (updateRequired) {
        	native_finalizeUpdate();
        	Logger.d(TAG, "ScanEngine Reboot");
        }
        if (mApplPath != null) (new File(mApplPath)).delete();
        if (mCpldPath != null) (new File(mCpldPath)).delete();
    }
    
    @Override
    public boolean isUpdateRequired() {
    	if (!mUpdatingProcedureIsAvailable) {
    		Logger.i(TAG, "isUpdateRequired: update mechanism is not available");
    		return false;
    	}
    	
        // A missing key reads as an empty string and so goes to the native comparison unless it
        // matches the updating marker.
        String localUpdatedApplFW = mSharedPref.getString(fwApplVersionKey, "");
        mUpdateAppl = isUpdateRequiredInternal(1, localUpdatedApplFW, mandatoryApplFW);
        
        String localUpdatedCpldFW = mSharedPref.getString(fwCpldVersionKey, "");
        mUpdateCpld = isUpdateRequiredInternal(2, localUpdatedCpldFW, mandatoryCpldFW);
        
        mUpdateBoth = mUpdateAppl && mUpdateCpld;
        
        return mUpdateAppl || mUpdateCpld;
    }
    
    /**
     * type 1 selects the Appl check and type 2 the Cpld check; any other value returns true. The
     * result is true unless native code reports the part as not needing an update.
     */
    private boolean isUpdateRequiredInternal(int type, String localUpdatedFW,
    		String mandatoryFW) {
        boolean retVal = true;
        
        if (((type == 1)&&mForceUpdateApplAtLeastOnce)||
        	((type == 2)&&mForceUpdateCpldAtLeastOnce)){
        	if(type == 1){
        		mForceUpdateApplAtLeastOnce = false;
        	}
        	else{
        		mForceUpdateCpldAtLeastOnce = false;
        	}
        } else {
        	String updating = mContext.getString(R.string.scanengine_update_notification_message);
        	// A stored value equal to the updating marker means a flash began without recording
        	// success. The native check is skipped and true is returned, so the part is flashed
        	// again.
        	if (!localUpdatedFW.equals(updating)) {
        		switch (type) {
        			case 1:
        				// The compatibility ids go to native code together with the mandatory
        				// version string.
        				int[] compatibilityIds = mContext.getResources().getIntArray(fwApplCompatibility);
        				if (native_isApplUpdateRequired(mandatoryFW, compatibilityIds)) {
        					Logger.d(TAG, "native_isApplUpdateRequired = true");
        				} else {
        					Logger.d(TAG, "native_isApplUpdateRequired = false");
        					retVal = false;
        				}
        				break;
        			case 2:
        				if (native_isCpldUpdateRequired(mandatoryFW)) {
	        				Logger.d(TAG, "native_isCpldUpdateRequired = true");
	        			} else {
	        				Logger.d(TAG, "native_isCpldUpdateRequired = false");
	        				retVal = false;
	        			}
        				break;
        		}
        	}
        }
        return retVal;
    }

    @Override
    public String prepareForUpdate() {
    	
        if (mUpdateAppl) {
            mApplPath = mContext.getFilesDir().getAbsolutePath() + "/fw.enc";
            Storage.openStreamAndStoreToPath(fwApplRaw, mContext, mApplPath);
        }
        if (mUpdateCpld) {
            mCpldPath = mContext.getFilesDir().getAbsolutePath() + "/fw.jed";
            Storage.openStreamAndStoreToPath(fwCpldRaw, mContext, mCpldPath);
            // Native code gets the files directory, not the copied file's path.
            native_setupCpldBinPath(mContext.getFilesDir().getAbsolutePath());
        }
        
        // Example: when both are needed the result is the fw.enc path, a newline, then the fw.jed
        // path. When only Cpld is needed it is the Cpld path, and when neither is needed it is
        // null.
        return mUpdateBoth ? mApplPath + "\n" + mCpldPath : mUpdateAppl ? mApplPath : mUpdateCpld ? mCpldPath : null;
    }
    
    private native void native_finalizeUpdate(); 
    
    private native boolean native_isApplUpdateRequired(String mandatoryFW,
            int[] compatibilityIds);

    private native boolean native_isCpldUpdateRequired(String mandatoryFW);
    
    private native void native_setupCpldBinPath(String binPath);

	@Override
	public boolean updateNow(String firmwarePackagePath) 
    {
    	// Returns true, the success value, when the library is missing, which matches
    	// isUpdateRequired returning false in that case.
    	if (!mUpdatingProcedureIsAvailable) {
    		Logger.i(TAG, "updateNow: update mechanism is not available");
    		return true;
    	}
    	
        SharedPreferences.Editor editor;
        boolean retVal = true;
        if (mUpdateAppl) {
            // The marker is committed synchronously before flashing, so an interrupted flash
            // leaves it stored and the next isUpdateRequired treats this part as still required.
            String updating = mContext.getString(R.string.scanengine_update_notification_message);
            editor = this.mSharedPref.edit();
            editor.putString(fwApplVersionKey, updating);
            editor.commit();
            
            retVal = native_updateScanEngineAppl(mApplPath);
            Logger.i(TAG, "native_updateScanEngineAppl retVal = " + retVal);
            
            // Only on success is the marker replaced by the mandatory version and the flag
            // cleared; on failure the marker stays.
            if (retVal) {
                editor = mSharedPref.edit();
                editor.putString(fwApplVersionKey, mandatoryApplFW);
                editor.commit();
                mUpdateAppl = false;
            }
        }
        // A failed Appl flash skips the Cpld part entirely and the method returns false.
        if (retVal) {
            if (mUpdateCpld) {
                String updating = mContext.getString(R.string.scanengine_update_notification_message);
                editor = this.mSharedPref.edit();
                editor.putString(fwCpldVersionKey, updating);
                editor.commit();
                
                retVal = native_updateScanEngineCpld(mCpldPath);
                Logger.i(TAG, "native_updateScanEngineCpld retVal = " + retVal);
                
                if (retVal) {
                    editor = mSharedPref.edit();
                    editor.putString(fwCpldVersionKey, mandatoryCpldFW);
                    editor.commit();
                    mUpdateCpld = false;
                }
            }        
        }
        
        // Recomputed only after both parts, so during the Cpld flash mUpdateBoth keeps its earlier
        // value, which updateProgress relies on.
        mUpdateBoth = mUpdateAppl && mUpdateCpld;
        
        return retVal;
    }
	
	/** Update callback (from JNI)
     * @param idx current progress
     * @param tot total
     */
    @SuppressWarnings("unused")
	private void updateProgress(int idx, int tot) {
        // When both parts are flashed, progress is mapped onto one 0 to 100 scale: Appl fills 0 to
        // 80 and Cpld fills 80 to 100. Example with tot 200 and idx 100: Appl gives 100*80/200 =
        // 40, and Cpld gives 100*20/200 + 80 = 90. Otherwise idx and tot pass through unchanged.
        if (mListener != null) {
            if (mUpdateAppl) {
                if (mUpdateBoth) {                	
          		  mListener.onCurrentUpdateProgress(((idx)*80)/tot, 100);
                } else {
                    mListener.onCurrentUpdateProgress(idx, tot);
                }
            } else {
                // After a successful Appl flash, mUpdateAppl is false while mUpdateBoth is still
                // true, which puts Cpld progress in the upper band.
                if (mUpdateBoth) {
                	mListener.onCurrentUpdateProgress(((idx)*20)/tot + 80, 100);
                } else {
                    mListener.onCurrentUpdateProgress(idx, tot);
                }  
            }
        }
    }
}
