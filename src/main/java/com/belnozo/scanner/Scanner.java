/*
 * Defines the contract every scan engine driver implements and holds the shared translation from
 * SDK property IDs to engine IDs. Subclasses fill the static mPropIndexHashMap, and
 * isPropertySupported and setPropertyInt read it. setPropertyInt hands each value to the
 * subclass's preSetIntValue before setNativePropertyInt writes it. setDecodeParameters converts a
 * whole map of decode parameters and pushes them through setPropertyInt inside one configuration
 * session.
 */
package com.belnozo.scanner;

import com.belnozo.provider.PropertyIDConversion;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * An abstract class containing all the methods needed for supporting the
 * operations which can be performed with barcode scanners and simplify the
 * integration with other API classes.
 * 
 */
public abstract class Scanner {

    /**
     * Mapping between SDK ID for a Property and scan engine ID.
     */
    protected static HashMap<Integer, Integer> mPropIndexHashMap = new HashMap<Integer, Integer>(219, 1);

	/**
	 * Provides a list of all properties which are not mapped in mPropIndexHashMap.
	 */
	protected static HashSet<Integer> mUnsupportedScannerProp;
	
	/**
	 * Check whether given property is supported by this type of scanner
	 * 
	 * @param property
	 *            is the property to check support of.
	 * @return true if property is supported, false otherwise.
	 */
    public boolean isPropertySupported (final int property) {
        // A property counts as supported whenever it has any mapping, including the
        // Integer.MAX_VALUE marker, so true does not mean the value reaches the engine.
        return mPropIndexHashMap.get(property) != null;
    }

	/**
	 * Set a Scanner integer-typed property.
	 * 
	 * @param property
	 *            is the parameter to set.
	 * @param value
	 *            is the new value for the property
	 */
	public  void setPropertyInt(final int property, final int value) {
		// Unmapped properties are dropped silently, without calling preSetIntValue or reporting
		// anything to the caller.
		Integer realMappedIndex = mPropIndexHashMap.get(property);
		if (realMappedIndex != null){
            // preSetIntValue runs before the marker test, so a subclass can react to a property
            // even when nothing is written natively.
            int newValue = preSetIntValue(property, value);
            // realMappedIndex is an Integer; comparing it with the int Integer.MAX_VALUE unboxes
            // it, so this is a value comparison rather than an identity check.
            if (realMappedIndex != Integer.MAX_VALUE) {
				setNativePropertyInt(realMappedIndex, newValue);
			}
		}
	}
	
	/**
	 * Set the Decode parameters of the scan engine. The decode parameters will override the properties configured.
	 * 
	 * @param params the Hash map containing the decode parameters id as Key and corresponding value as value
	 */
	public void setDecodeParameters(final Map<Integer, Object> params) {
	    // Null or empty input returns before any configuration session is opened, so no empty
	    // session is sent to the engine.
	    if ((params == null) || (params.size() == 0)) {
            return;
        }
        // Opening the session here groups every write from the loop, and the matching
        // startConfigSession(false) after the loop finishes it.
        startConfigSession(true);
        Iterator<Map.Entry<Integer, Object>> iter;
        iter = params.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry<Integer, Object> e = iter.next();
            int index = e.getKey();
            // Keys arrive in a different numbering and are converted with
            // PropertyIDConversion.getSdkPropertyID before lookup; a converted ID missing from
            // mPropIndexHashMap is then ignored by setPropertyInt.
            int realIndex = PropertyIDConversion.getSdkPropertyID(index);
            Object obj = e.getValue();
            // Only Integer values are applied; entries holding any other type, or null, are
            // skipped without error.
            if (obj instanceof Integer) {
                int value = (Integer)obj;
                setPropertyInt(realIndex, value);
            }
        }
        startConfigSession(false);
    }
	
    /**
	 * Open the Scan engine.
	 * 
	 * @return the result of the operation.
	 */
	public abstract int open();

	/**
	 * Close the Scan engine.
	 * 
	 * @return the result of the operation.
	 */
	public abstract int close();

	/**
	 * Deinitializes the Scan engine. It has to be called right before stopping to use Scan Engine.<br>
	 * In this method the internal resources are freed.
	 * 
	 * @return true in case of success. False otherwise.
	 */
	public abstract boolean deinit();

	/**
	 * Enables the illumination.
	 */
	public abstract void enableIllumination();

	/**
	 * Disables the illumination.
	 */
	public abstract void disableIllumination();

	/**
	 * Start the scanner Decode process.
	 */
	public abstract void startDecode();

	/**
	 * Stops the scanner Decode process. This method brings back the scanner in idle
     * state.
	 */
	public abstract void stopDecode();

	/**
	 * Modifies the current state of the Target Pattern.
	 * 
	 * @param status specifies the new state of the Target Pattern.
	 */
	public abstract void targetPattern(boolean status);

	/**
	 * Return the information concerning the Scan Engine.
	 * 
	 * @return the {@link HashMap} containing the keys and relative values.
	 */
	public abstract HashMap<String, String> getScanEngineInfo();

	/**
	 * Function to get the underlying scan engine property.
	 * 
	 * @param property
	 *            the property to get
	 * @return the property value if success, an error value otherwise.
	 */
	public abstract int getNativePropertyInt(int property);
	
	/**
     * Set a Scanner property to the underlying scan engine.
     * 
     * @param property is the parameter to set
     * @param value is the new value for the property
     */
	public abstract void setNativePropertyInt(int property, int value);

	/**
	 * Pre-set a Scanner property value.
	 * 
	 * @param property
	 *            is the parameter to set
	 * @param value
	 *            is the new value for the property
	 * @return newValue the new value for the property of the same type but
	 *         adapted to scanner requirements
	 */
	public abstract int preSetIntValue(int property, int value);

	/**
	 * Start a configuration session in the underlying scan engine.
	 * 
	 * @param start
	 *            tells whether the session must start or finish
	 * @return the result of the operation.
	 */
	public abstract int startConfigSession(boolean start);

	/**
	 * Perform all housekeeping related to previously set scanner parameters.
	 * Particularly, a Lock Configuration-like action is needed in some
	 * circumstances to implement the correct behaviors. This is only needed in
	 * some scanner implementations.
	 * 
	 * @return true if re-parameterization is needed, false otherwise
	 */
	public abstract boolean requireParamUpdateAfterLock();

}
