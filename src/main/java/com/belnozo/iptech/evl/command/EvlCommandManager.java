/*
 * Command channel to the EVL engine: every public method forwards to a static native method and
 * returns its int status unchanged. Instances come only from Get, which asks native code for one.
 * The object has no fields, so all calls act on whatever state the native side holds. Calls cover
 * power phases, low-power and power-down transitions, aiming, and a configuration session in which
 * property calls are grouped between OpenConfig and one of the two Close methods. Enum modes are
 * turned into their int values before crossing into native code.
 */
package com.belnozo.iptech.evl.command;

import com.belnozo.iptech.evl.utils.EVLException;

public class EvlCommandManager 
{    
	/**
	 * Has a single mode with value 0, which is the int nativePhaseOn receives.
	 */
	public enum PhaseOnMode
	{
		PhaseOn (0);
		
	    /**
	     * Private, yet EvlCommandManager reads it directly, because Java lets an enclosing class
	     * access the private members of its nested types.
	     */
	    private final int value;
	    
	    private PhaseOnMode(int value) {this.value = value;}
	}
	
	/**
	 * Immediate maps to 0 and Deferred to 1. These ints are the only form nativePhaseOff sees, so
	 * changing the numbers changes the request sent to native code.
	 */
	public enum PhaseOffMode 
	{
		Immediate (0),
	    Deferred (1);
	    
	    private final int value;
	    
	    private PhaseOffMode(int value) {this.value = value;}
	}
	
	/// private constructor, instances are obtained through Get()
	private EvlCommandManager(){
		
		
	}
	
	/**
	 * @return the command Manager to be used
	 * @throws EVLException thrown on EVL failure
	 */
	public static EvlCommandManager Get() throws EVLException{
		// Whatever the native call returns is passed back without any check.
		return nativeGetCommandManager();
	}
	
	/**
	 * Wakes up the hardware subsystems and establishes the operating conditions for the hardware
	 * 
	 * @throws EVLException thrown on EVL failure
	 * @returns the status of the PhaseOn operation
	 */
	public int PhaseOn() throws EVLException {
		
		// Equivalent to PhaseOn(PhaseOnMode.PhaseOn), which sends 0.
		return nativePhaseOn(PhaseOnMode.PhaseOn.value); 
	}
	
	/**
	 * Wakes up the hardware subsystems and establishes the operating conditions for the hardware
	 * 
	 * @param mode of the PhaseOn operation
	 * @returns the status of the PhaseOn operation
	 * @throws EVLException thrown on EVL failure
	 */
	public int PhaseOn(PhaseOnMode mode) throws EVLException {
		
		// A null mode throws NullPointerException while value is read, before any native call is
		// made.
		return nativePhaseOn(mode.value); 
	}
	
	/**
	 * Places the EVL in a low power state immediately
	 * 
	 * @returns the status of the PhaseOff operation
	 * @throws EVLException thrown on EVL failure
	 */
	public int PhaseOff() throws EVLException {
		// Sends 0, the same as PhaseOff(PhaseOffMode.Immediate).
		return nativePhaseOff(PhaseOffMode.Immediate.value); 
	}
	
	/**
	 * Places the EVL in a low power state immediately or at the end of current 
	 * operation (The deferred mode is useful for applications that are querying property values)
	 * 
	 * @param mode of the phase off operation
	 * @returns the status of the PhaseOff operation
	 * @throws EVLException thrown on EVL failure
	 */
	public int PhaseOff(PhaseOffMode mode) throws EVLException {
		
		// Deferred sends 1; a null mode throws NullPointerException here.
		return nativePhaseOff(mode.value); 
	}
	
	/**
	 * Open the configuration session.
	 * @returns the status of the Open Config operation
	 * @throws EVLException thrown on EVL failure
	 */
	public int OpenConfig() throws EVLException {
		return nativeOpenConfig();
	}
	
	/**
	 * Sets a value for the identified property and marks the property as Persistent, which means that 
	 * stored config is updated.
	 * @param prop the property to be set
	 * @returns the status of the SetProperty operation
	 * @throws EVLException thrown on EVL failure
	 */
	public int SetProperty(EvlProperty prop) throws EVLException {
		// The caller's object itself goes to native code, not a copy, and its type field shows
		// whether intVal or stringVal carries the value.
		return nativeSetProperty(prop);
	}
	
	/**
	 * Sets the value for a list of Persistent properties and update the stored configuration  
	 * 
	 * @param props list of  properties to be set
	 * @returns the status of the SetProperties operation
	 * @throws EVLException thrown on EVL failure
	 */
	public int SetProperties(EvlProperty[] props) throws EVLException {
		// The array is passed whole; empty or null arrays reach native code without any check.
		return nativeSetProperties(props);
	}
	
	/**
	 * Sets a value for the identified property and marks the property as Volatile/RAM Only. 
	 * This can be used only in a Temporary config session. 
	 * 
	 * @param prop the property to be set
	 * @returns the status of the SetRamOnlyProperty operation
	 * @throws EVLException thrown on EVL failure
	 */
	public int SetRamOnlyProperty(EvlProperty prop) throws EVLException {
		// Follows the same Java path as SetProperty; only the native target differs.
		return nativeSetRamOnlyProperty(prop);
	}
	
	/**
	 * Sets the value for a list of Volatile/RAM Only properties. This can be used only in a Temporary config session. 
	 * @param props list of  properties volatile to be set
	 * @returns the status of the SetRamOnlyProperties operation
	 * @throws EVLException thrown on EVL failure
	 */
	public int SetRamOnlyProperties(EvlProperty[] props) throws EVLException {
		return nativeSetRamOnlyProperties(props);
	}
	
	/**
	 * Queries the engine for the value of a certain property field
	 * 
	 * @param prop the property to be filled with current value
	 * @returns the status of the GetProperty operation
	 * @throws EVLException thrown on EVL failure
	 */
	public int GetProperty(EvlProperty prop) throws EVLException {
		// Because the same object is passed, any value the native side writes into it is visible
		// in prop once the call returns.
		return nativeGetProperty(prop);
	}
	
	/**
	 * Queries the engine for the value of a list of properties
	 * 
	 * @param props list of properties to be filled with current value
	 * @returns the status of the GetProperties operation
	 * @throws EVLException thrown on EVL failure
	 */
	public int GetProperties(EvlProperty[] props) throws EVLException {
		// The array elements are the caller's own objects, so any value written into them is
		// visible afterwards.
		return nativeGetProperties(props);
	}

	/**
	 * Close temporary config session and store to memory the new configuration 
	 * 
	 * 
	 * @returns the status of the CloseConfig operation
	 * @throws EVLException thrown on EVL failure
	 */
	public int CloseConfig() throws EVLException {
		// Both close methods take no arguments; which one is called is the only thing that selects
		// the outcome.
		return nativeCloseConfig();
	}
	
	/**
	 *  Close temporary config session and discard  the new configuration 
	 * 
	 * 
	 * @returns the status of the CloseRamOnlyConfig operation
	 * @throws EVLException thrown on EVL failure
	 */
	public int CloseRamOnlyConfig() throws EVLException {
		return nativeCloseRamOnlyConfig();
	}
	
	/**
	 * Resets configuration back to factory default 
	 * 
	 * @returns the status of the RestoreFactoryDefault operation
	 * @throws EVLException thrown on EVL failure
	 */
	public int RestoreFactoryDefault() throws EVLException {
		// Forwards to nativeRestoreDefault; the Java name and the native name differ.
		return nativeRestoreDefault();
	}
	
	/**
	 * Shuts down engines, firmware servers and other resources that are not essential to retain power 
	 *  
	 * @returns the status of the GoLowPower operation
	 * @throws EVLException thrown on EVL failure
	 */
	public int GoLowPower() throws EVLException {
		// The calls form pairs: GoLowPower with ResumeFromLowPower, GoToPowerDown with
		// ResumeFromPowerDown, and AimStart with AimStop. Nothing here tracks the current state,
		// so calls made out of order still reach native code.
		return nativeGoLowPower();
	}
	
	/**
	 * Wakes up hardware services like motors 
	 * 
	 * @returns the status of the ResumeFromLowPower operation
	 * @throws EVLException thrown on EVL failure
	 */
	public int ResumeFromLowPower() throws EVLException {
		return nativeResumeFromLowPower();
	}
	
	/**
	 * Shuts down engines, firmware servers and other resources. Sends a deep sleep command to IP hardware.
	 * 
	 * @returns the status of the GoToPowerDown operation
	 * @throws EVLException thrown on EVL failure
	 */
	public int GoToPowerDown() throws EVLException {
		return nativeGoToPowerDown();
	}
	
	/**
	 * Wakes up the hardware subsystems 
	 * 
	 * @returns the status of the ResumeFromPowerDown operation
	 * @throws EVLException thrown on EVL failure
	 */
	public int ResumeFromPowerDown() throws EVLException {
		return nativeResumeFromPowerDown();
	}
	
	/**
	 * Starts up engines, firmware servers and other resources to aim the target. 
	 * 
	 * @returns the status of the AimStart operation
	 * @throws EVLException thrown on EVL failure
	 */
	public int AimStart() throws EVLException {
		return nativeAimStart();
	}
	
	/**
	 * Shuts down engines, firmware servers and other resources. 
	 * 
	 * @returns the status of the AimStop operation
	 * @throws EVLException thrown on EVL failure
	 */
	public int AimStop() throws EVLException {
		return nativeAimStop();
	}
	
	// ***********************************************************************************
	//                          Native methods delarations
	// ***********************************************************************************	
	private native static EvlCommandManager nativeGetCommandManager();
	private static native int nativePhaseOn(int phaseonMode);
	private static native int nativePhaseOff(int phaseoffmode); 
	private static native int nativeOpenConfig();
	private static native int nativeSetProperty(EvlProperty property);
	private static native int nativeSetProperties(EvlProperty[] propertyList);
	private static native int nativeSetRamOnlyProperty(EvlProperty property);
	private static native int nativeSetRamOnlyProperties(EvlProperty[] propertyList);
	private static native int nativeGetProperty(EvlProperty property);
	private static native int nativeGetProperties(EvlProperty[] propertyList);
	private static native int nativeCloseConfig();
	private static native int nativeCloseRamOnlyConfig();
	private static native int nativeRestoreDefault();
	private static native int nativeGoLowPower();
	private static native int nativeResumeFromLowPower();
    private static native int nativeGoToPowerDown();
    private static native int nativeResumeFromPowerDown();
	private static native int nativeAimStart();
	private static native int nativeAimStop();	
}
