/*
 * Configures the shared two-part update flow for one engine. It loads the native library, records
 * whether that worked, and hands the base class the preference file, version keys, mandatory
 * versions, compatibility array id and raw image ids.
 */
package com.belnozo.scanner.updater;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnozo.service.R;
import com.belnozo.util.Logger;

public class FireFlyHeUpdater extends AbstractUpdater {
	private static String TAG = "DL-FireFlyHeUpdater";
	
	static {
		Logger.registerTag(TAG);
	}
	
	public FireFlyHeUpdater(Context ctx, IUpdateListener listener) {
		Logger.d(TAG, "Started");
		
		// A missing library leaves the updater inert instead of failing construction.
		try {
			System.loadLibrary("FFHEUpdate");
			setmUpdatingProcedureIsAvailable(true);
		} catch (UnsatisfiedLinkError e) {
			Logger.e(TAG, "Required library is missing.. continue!");
			setmUpdatingProcedureIsAvailable(false);
		} catch (Throwable e) {
			Logger.wtf(TAG, "Unexpected issue", e);
			setmUpdatingProcedureIsAvailable(false);
		}
		
		setmContext(ctx); 
		
		SharedPreferences sharedPref = ctx.getSharedPreferences(ctx.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        setmSharedPref(sharedPref);
        
        setFwApplVersionKey(ctx.getString(R.string.de2102_fw_appl_version_key));
        setMandatoryApplFW(ctx.getString(R.string.de2102_fw_appl_version_key_required));
        setFwCpldVersionKey(ctx.getString(R.string.de2102_fw_cpld_version_key));
        setMandatoryCpldFW(ctx.getString(R.string.de2102_fw_cpld_version_key_required));
        
        // These are resource ids. The base class resolves the array on each check and copies the
        // raw images in prepareForUpdate.
        setFwApplCompatibility(R.array.de2102_fw_appl_compatibility_ids_required);
		setFwApplRaw(R.raw.de2102fwappl);
        setFwCpldRaw(R.raw.de2102fwcpld);
                   
        setListener(listener);
	}
	
	
    
}
