/*
 * Runs EVL commands one at a time on a dedicated executor thread. Callers post RecyclableMessages;
 * handleMessage sends each one to the EvlCommandManager and stores the result code in the message.
 * Property writes first open the EVL config, and configOpen records whether it is open. Opening
 * also posts a ConfigCloserRunnable on the supplied Handler, which sends CLOSE_CONFIG back through
 * the executor 20 s later; phase-on, aim and low-power commands close the config before they run.
 * run must get the command manager before the message loop starts.
 */
package com.belnozo.scanner;

import android.os.Handler;

import com.belnozo.iptech.evl.EvlManager;
import com.belnozo.iptech.evl.command.EvlCommandManager;
import com.belnozo.iptech.evl.command.EvlProperty;
import com.belnozo.iptech.evl.utils.EVLException;
import com.belnozo.scanner.fsm.AbstractSequentialExecutor;
import com.belnozo.scanner.fsm.RecyclableMessage;
import com.belnozo.util.Logger;

import java.util.HashMap;
import java.util.Map;

class EVLCmdThread extends AbstractSequentialExecutor {
    
	private EvlManager mEvlManager = null;
	private EvlCommandManager mEVLCmdMgr = null;
	/**
	 * True while the EVL config is open; only changeEVLConfigLocked changes it, and only after an
	 * open or close succeeds.
	 */
	private boolean configOpen = false;	
	private Runnable mCloserRunnable = null;
	private StringBuilder mStrBuilder = new StringBuilder();
	/**
	 * Used only to schedule and cancel the automatic config close.
	 */
	private Handler mHandler;
	
	public EVLCmdThread(EvlManager evlManager, Handler handler) {
		super("EVL-CommandManager");
		Logger.registerTag("DL-EVLCmdThr");  

		// A single instance is kept, so removeCallbacks cancels the same runnable that postDelayed
		// scheduled.
		mCloserRunnable = new ConfigCloserRunnable();
		mEvlManager = evlManager;
		mHandler = handler;
	}

	/**
	 * Opens the config if it is not already open, then writes one property; returns -1 if the open
	 * fails or an EVLException is thrown, otherwise the SetProperty result.
	 */
	private int setPropertyOnEvlLocked( EvlProperty prop ) {
		int res = -1;
		try {
			int resConfig =  changeEVLConfigLocked(true);
			if ( resConfig == EvlManager.EVL_SUCCESS ) {
				res = mEVLCmdMgr.SetProperty(prop);
			} else  {
				Logger.e("DL-EVLCmdThr", "setPropertiesOnEvlLocked: cannot open config");					
			}
		} catch (EVLException e) {
			Logger.e("DL-EVLCmdThr", "setPropertyOnEvlLocked error for EvlProperty " +prop, e);
		}					
		return res;
	}
		
	/**
	 * Works like setPropertyOnEvlLocked but writes the whole array in one SetProperties call.
	 */
	private int setPropertiesOnEvlLocked( EvlProperty[] props ) {
		int res = -1;
		try {
			int resConfig =  changeEVLConfigLocked(true);
			if ( resConfig == EvlManager.EVL_SUCCESS ) {
				res = mEVLCmdMgr.SetProperties(props);
			} else  {
				Logger.e("DL-EVLCmdThr", "setPropertiesOnEvlLocked: cannot open config");					
			}
		} catch (EVLException e) {
			Logger.e("DL-EVLCmdThr", "setPropertiesOnEvlLocked error", e);
		}			
		return res;
	}

    /**
     * @param open true if open config, false otherwise
     * @return EVL error code
     */
    private int changeEVLConfigLocked(boolean open) {
        // Returns 1 on success or when the config is already in the requested state, and -1 on
        // failure or exception.
        int res = -1;
		try {
            if (configOpen && !open) {
                int result = mEVLCmdMgr.CloseConfig();
                if (result != EvlManager.EVL_SUCCESS) {
                    Logger.e("DL-EVLCmdThr", "changeEVLConfigLocked failure while closing config");
                } else {
                    res = result;
                    configOpen = open;
                    // The config is now closed, so the pending automatic close is no longer
                    // needed.
                    mHandler.removeCallbacks(mCloserRunnable);
                }
            } else if (!configOpen && open) {
                int result = mEVLCmdMgr.OpenConfig();
                if (result != EvlManager.EVL_SUCCESS) {
                    Logger.e("DL-EVLCmdThr", "changeEVLConfigLocked failure while opening config");                  
                } else {
                    res = result;
                    // Example: a write at 0 s opens the config and schedules the close for 20 s; a
                    // write at 5 s finds the config already open and schedules nothing, so the
                    // close still fires at 20 s.
                    mHandler.removeCallbacks(mCloserRunnable);
                    // close the config automatically after 20s
                    mHandler.postDelayed(mCloserRunnable, 20000);
                    configOpen = open;
                }
            } else {
                // config already in the requested state
                res = EvlManager.EVL_SUCCESS;
            }
        } catch (EVLException e) {
            Logger.e("DL-EVLCmdThr", "changeEVLConfigLocked error while " + (open ? "opening" : "closing") + " config", e);
        }
		return res;
	}

	/**
	 * Runnable posted on the handler to close the EVL config after it has been left open.
	 */
	class ConfigCloserRunnable implements Runnable {	
		
		/**
		 * Runs on the handler's thread; sending CLOSE_CONFIG makes the actual close happen in
		 * handleMessage, in sequence with the other queued commands.
		 */
		public void run() {
			Logger.v("DL-EVLCmdThr", "ConfigCloserRunnable: closing config now");
		     sendCommandAndWait(RecyclableMessage.CLOSE_CONFIG);
		}
	}
		
	@Override
	public void run() {						
		//get the command manager, then launch the thread loop 
		try {
			// Obtained here, before the loop in super.run starts, so the manager exists before any
			// message is handled; if this fails it stays null.
			mEVLCmdMgr = mEvlManager.GetCommandManager();
		} catch (EVLException e) {
			Logger.wtf("DL-EVLCmdThr", "EVLCmdThread: Cannot create myself", e);
		}
		
		//high priority thread
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
		// Enters the executor loop, which calls handleMessage for each message.
		super.run();
	}

    @Override
    protected void handleMessage(RecyclableMessage msg) {

		//wrap every exception
        try {

			int what = msg.getWhat();
			int arg1 = msg.getArg1();
			Object obj = msg.getObj();
		
			// Stays -1 for unknown arg1 values and for CONFIG_MAP, whose results per property go
			// into the map instead.
			int retVal = -1;
			switch (what) {
			case RecyclableMessage.SET_PROPERTY:
				switch (arg1) {
					case RecyclableMessage.SINGLE_PROP:
						EvlProperty prop = (EvlProperty) obj;					
						retVal = setPropertyOnEvlLocked(prop);
						break;
					case RecyclableMessage.ARRAY_PROP:
						EvlProperty[] properties = (EvlProperty[]) obj;
						retVal = setPropertiesOnEvlLocked( properties );					
						break;
					default:
						Logger.e("DL-EVLCmdThr", "handleMessage: SET_PROPERTY arg1 unknown");
						break;
				}
				break;
				
			case RecyclableMessage.GET_PROPERTY:
				switch (arg1) {
				case RecyclableMessage.SINGLE_PROP:
					EvlProperty getprop = (EvlProperty) obj;
					retVal = mEVLCmdMgr.GetProperty(getprop);					
					// The filled property is set back as the message object so the caller can read
					// the value from it; reads never open the config.
					msg.setObject(getprop);

					break;
				case RecyclableMessage.ARRAY_PROP:
					EvlProperty[] properties = (EvlProperty[]) obj;	
					retVal = mEVLCmdMgr.GetProperties(properties);
					break;
				default:
					Logger.e("DL-EVLCmdThr", "handleMessage: GET_PROPERTY arg1 unknown");
					break;
				}
				break;
			case RecyclableMessage.PHASE_ON:
				// Closes an open config first; the close result is ignored, so PhaseOn is sent
				// even if the close fails. AIM_START and LOW_POWER_ENABLE do the same.
				changeEVLConfigLocked(false);
				retVal = mEVLCmdMgr.PhaseOn();
				break;
				
			case RecyclableMessage.PHASE_OFF:
				retVal = mEVLCmdMgr.PhaseOff();					
				break;
	
			case RecyclableMessage.RESTORE_FACTORY_DEF:
				retVal = mEVLCmdMgr.RestoreFactoryDefault();
				break;
				
			case RecyclableMessage.LOW_POWER_ENABLE:
				changeEVLConfigLocked(false);
				retVal = mEVLCmdMgr.GoLowPower();
				break;
	
			case RecyclableMessage.LOW_POWER_DISABLE:
				retVal = mEVLCmdMgr.ResumeFromLowPower();					
				break;
				
			case RecyclableMessage.AIM_START:
				changeEVLConfigLocked(false);
				retVal = mEVLCmdMgr.AimStart();
				break;				

			case RecyclableMessage.AIM_STOP:
				retVal = mEVLCmdMgr.AimStop();
				break;				
				
			case RecyclableMessage.SCAN_ENABLE:
				// Any arg1 other than 0 or 1 is logged and leaves retVal at -1.
				switch (arg1) {
					case 0:		// Disable
						retVal = scanDisable();
						break;

					case 1:		// Enable
						retVal = scanEnable();
						break;

					default:
						Logger.e("DL-EVLCmdThr","handleMessage: SCAN_ENABLE arg1 unknown");
						break;
				}
				break;				
				
			case RecyclableMessage.DEINIT:
				// Sent only when the scanner is deinitialized, so the thread ends after this message.
				mStopMe = true;
				retVal = mEvlManager.EVLDestroy();
				break;
				
			case RecyclableMessage.CLOSE_CONFIG:
				retVal = changeEVLConfigLocked(false);
				break;
			case RecyclableMessage.CONFIG_MAP:
				@SuppressWarnings("unchecked")
				HashMap<EvlProperty, Integer> propMapLocal = (HashMap<EvlProperty, Integer>) obj;
				// Each property is written separately, and its result code replaces its map value
				// in place, so the caller gets a status for every property.
				for (Map.Entry<EvlProperty, Integer> mapEntry : propMapLocal.entrySet()) {
					EvlProperty property = mapEntry.getKey();
					int res = setPropertyOnEvlLocked(property);
					mapEntry.setValue(res);
				}
				break;				
			// These codes have no name in stringifyEVLCmdThreadWhat, which reports them as
			// unknown.
			case 13:	// go to power down
				retVal = mEVLCmdMgr.GoToPowerDown();
				break;
			case 14:	// resume from power down
				retVal = mEVLCmdMgr.ResumeFromPowerDown();					
				break;
			default:
				Logger.w("DL-EVLCmdThr","handleMessage: Skipping msg " + stringifyEVLCmdThreadWhat(what) );
				break;
			}
			//store the return value in the message
			msg.setReturnVal(retVal);	
			
        } catch (EVLException e) {
			// When an exception is thrown, setReturnVal is skipped and the message keeps whatever
			// return value it already had.
			Logger.e("DL-EVLCmdThr", "handleMessage: error on " + printMessage(msg), e );
        } catch (Throwable t) {
        	// Also catches a ClassCastException from an obj of the wrong type, so the error is
        	// logged instead of leaving handleMessage.
        	Logger.wtf("DL-EVLCmdThr", "handleMessage: unexpected error", t);
        }
		
    }
    
    private native int scanEnable();
	private native int scanDisable();
    
    /**
     * Maps a message code to its name for logs; an unknown code gives text that contains the
     * number.
     */
    protected String stringifyEVLCmdThreadWhat(int msgWhat) {
    	String stringify;
    	switch (msgWhat) {
		case RecyclableMessage.GET_PROPERTY:
			stringify="GET_PROPERTY";
			break;
		case RecyclableMessage.SET_PROPERTY:
			stringify="SET_PROPERTY";
			break;
		case RecyclableMessage.PHASE_ON:
			stringify="PHASE_ON";
			break;
		case RecyclableMessage.PHASE_OFF:
			stringify="PHASE_OFF";
			break;
		case RecyclableMessage.RESTORE_FACTORY_DEF:
			stringify="RESTORE_FACTORY_DEF";
			break;
		case RecyclableMessage.LOW_POWER_ENABLE:
			stringify="LOW_POWER_ENABLE";
			break;
		case RecyclableMessage.LOW_POWER_DISABLE:
			stringify="LOW_POWER_DISABLE";
			break;
		case RecyclableMessage.AIM_START:
			stringify="AIM_START";
			break;
		case RecyclableMessage.AIM_STOP:
			stringify="AIM_STOP";
			break;
		case RecyclableMessage.SCAN_ENABLE:
			stringify="SCAN_ENABLE";
			break;
		case RecyclableMessage.DEINIT:
			stringify="DEINIT";
			break;
		case RecyclableMessage.CONFIG_MAP:
			stringify="CONFIG_MAP";
			break;
		case RecyclableMessage.CLOSE_CONFIG:
			stringify="CLOSE_CONFIG";
			break;
		default:
			stringify = "stringifyEVLCmdThread: unknown what "+msgWhat;
			break;
    	}
    	return stringify;
    }
    
    protected String stringifyEVLCmdThreadArg1(int arg1) {
    	String stringify;
    	switch (arg1) {
		case RecyclableMessage.SINGLE_PROP:
			stringify="SINGLE_PROP";
			break;
		case RecyclableMessage.ARRAY_PROP:
			stringify="ARRAY_PROP";
			break;
		default:
			stringify="stringifyEVLCmdThread: unknown arg1 "+arg1;
			break;
    	}
    	return stringify;
    }
        
    /**
     * Builds a one-line description for error logs; obj is shown as its property id only when it
     * is a single EvlProperty, so arrays and maps print as null.
     */
    protected String printMessage( RecyclableMessage msg ) {
    	int what = msg.getWhat();
		int arg1 = msg.getArg1();
		Object obj = msg.getObj();		    	
    	StringBuilder strBuilder = new StringBuilder(stringifyEVLCmdThreadWhat(what));
    	strBuilder.append(", arg1 "); strBuilder.append( stringifyEVLCmdThreadArg1(arg1));
    	strBuilder.append(", obj ");
    	if ( obj instanceof EvlProperty ) {
    		strBuilder.append( ((EvlProperty)obj).GetId() );
    	} else {
    		strBuilder.append("null");
    	}
    	return strBuilder.toString();
    }
    
}
