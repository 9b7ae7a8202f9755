/*
 * Configures the shared two-part update flow and uses the isParallel flag to choose between two
 * sets of keys, mandatory versions, compatibility ids and raw images. A failed library load is
 * caught and only disables the procedure. All configuration reaches the base class through its
 * setters before any of it is used.
 */
package com.belnozo.scanner.updater;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnozo.service.R;
import com.belnozo.util.Logger;

public class Halogen2Updater extends AbstractUpdater {
	private static String TAG = "DL-Halogen2Updater";
	
	static {
		Logger.registerTag(TAG);
	}
	
	public Halogen2Updater(Context ctx, IUpdateListener listener, boolean isParallel) {
		try {
			// If this library fails to load, the base class methods return early instead of
			// calling native code.
			System.loadLibrary("H2Update");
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
        
        // true selects the de2012 resources and false the de2112 resources. Because their version
        // keys differ, each variant tracks its own update state in preferences.
        if (isParallel) {
        	setFwApplVersionKey(ctx.getString(R.string.de2012_fw_appl_version_key));
        	setMandatoryApplFW(ctx.getString(R.string.de2012_fw_appl_version_key_required));
        	setFwCpldVersionKey(ctx.getString(R.string.de2012_fw_cpld_version_key));
        	setMandatoryCpldFW(ctx.getString(R.string.de2012_fw_cpld_version_key_required));

        	setFwApplCompatibility(R.array.de2012_fw_appl_compatibility_ids_required);
        	setFwApplRaw(R.raw.de2012fwappl);
        	setFwCpldRaw(R.raw.de2012fwcpld);
        } else {
        	setFwApplVersionKey(ctx.getString(R.string.de2112_fw_appl_version_key));
        	setMandatoryApplFW(ctx.getString(R.string.de2112_fw_appl_version_key_required));
        	setFwCpldVersionKey(ctx.getString(R.string.de2112_fw_cpld_version_key));
        	setMandatoryCpldFW(ctx.getString(R.string.de2112_fw_cpld_version_key_required));

        	setFwApplCompatibility(R.array.de2112_fw_appl_compatibility_ids_required);
        	setFwApplRaw(R.raw.de2112fwappl);
        	setFwCpldRaw(R.raw.de2112fwcpld);
        }
                   
        setListener(listener);
	}
	
	
    
}
