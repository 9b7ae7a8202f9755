/*
 * Runs the scan engine through a single controller that turns every public request into a Message
 * code handled by a twelve-state machine. Requests that must finish before the call returns are
 * run at once on the caller's thread through Handler.dispatchMessage. These are lock, unlock,
 * decode, trigger, torch and results. Initialization, recovery completion and the delayed decode
 * and aiming timeouts are queued to the DL-ScanController looper thread instead. Each state's
 * handler drives Scanner, Formatter, NotificationThread and ScannerServer and moves only along the
 * rows of mStateMap, while flags, cached internal properties and busy/locked are static and shared
 * with the caller-facing methods. Calls must come in order: init, then confirmInitialization once
 * INIT is reached, then unlockScanner before any decode.
 */
package com.belnozo.controller;

import android.net.wifi.WifiConfiguration;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.belnozo.formatter.FormattedResult;
import com.belnozo.formatter.Formatter;
import com.belnozo.formatter.IFormatterListener;
import com.belnozo.framework.os.DLSystemProperties;
import com.belnozo.notification.Chirper;
import com.belnozo.notification.NotificationThread;
import com.belnozo.provider.PropertiesKnowledge;
import com.belnozo.provider.PropertyIDConversion;
import com.belnozo.provider.PropertyMonitor;
import com.belnozo.scanner.Scanner;
import com.belnozo.scanner.ScannerFactory;
import com.belnozo.scanner.updater.IUpdateListener;
import com.belnozo.scanner.updater.UpdateChecker;
import com.belnozo.server.ScannerServer;
import com.belnozo.service.R;
import com.belnozo.util.Logger;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The mainframe of the service. This class receives requests and execute them on a local thread.
 * It also has a internal state machine that guarantees the sanity of
 * the operations on the scanner.
 */
public class ScannerController implements IFormatterListener, IUpdateListener {
	
	private static final String LOG_TAG = "DL-ScannerController";
	
	/**
	 * Created only when INITIALIZATION_CONFIRMED is handled and null before that, which is why
	 * startDecode and pressTrigger test it; handler paths that run after initialization call it
	 * directly.
	 */
	private static NotificationThread sNotificationThread;
	
	static {
		// Registers the tag once when the class loads, so every Logger call from this class and
		// its nested handler can use it.
		Logger.registerTag(LOG_TAG);
	}
	
	/**
	 * Scratch slot for the message each public method builds; a dispatched message is recycled
	 * right after handling, so the slot must not be read again after dispatchMessageToController.
	 */
	private Message mMessage;
	
	/**
	 * Set to true when the scanner is created and initialized. It is set to true until the de-init is requested
	 */
	private static boolean isInitialized = false;
		
	/**
	 * If this flag is true the scanner is locked and requires a unlock in order to work.
	 * Note: scanner starts in locked state.
	 */
	private static boolean locked = true;
	
	/**
	 * Flag to report if the scanner is busy or idle
	 */
	private static boolean busy = false;
	
	/**
	 * Flag to report if the scanner is in error
	 */
	private static boolean scannerInError = false;

	/**
	 * Flag to know if the service detects pressure on trigger event
	 */
	private static boolean triggerPressed = false;
	
	/**
	 * Engine type from init, where zero is rejected; passed on to ScannerFactory and UpdateChecker
	 * during boot.
	 */
	private static int mScannerType;
	/**
	 * Owning service set once by init; the handler reports progress, lifecycle events, timeouts
	 * and decoded results to it.
	 */
	private static ScannerServer mScannerService;
	/**
	 * Null until initializeScanner succeeds and set back to null by DEINIT, so the property and
	 * info methods guard on it or on isInitialized.
	 */
	private static Scanner mScanner;
	private static Formatter mFormatter;
	/**
	 * Source of property descriptions, their owner codes and the value maps (getDbCache,
	 * getTempValues) that configure scanner, formatter and internal values.
	 */
	private static PropertyMonitor mPropertyMonitor;
	
	//Handler running on the controller looper thread
	private Handler mControllerHandler;
	
	/** State machine current state, I'm not able to do anything, yet */
	private static int mCurrentState = -1;
	
	/** Singleton instance of this class */
	private static ScannerController INSTANCE = null;
	
	/**
	 * Lets only the first valid init run; unlike isInitialized it is never cleared, so
	 * enableController re-runs initialization without calling init again.
	 */
	private static boolean amIinitialized = false;
	
	/** Utility variables to lock memory **/
	private static final Lock internalLock = new ReentrantLock();
	/**
	 * internalLock serialises busy and locked between the property setters and the handler;
	 * busyQueue is signalled each time busy drops or the scanner unlocks.
	 */
	private static final Condition busyQueue = internalLock.newCondition();
	
	// Message Codes for local communication, handled according to the current state
	private static final int 
	//Used in: BOOT_STATE | Starts the initialization (arg1 == 1 if requested by the user)
	//Used to switch to: INIT_STATE or RECOVERY_STATE
	INITIALIZE = 0,
	
	//Used in: INIT_STATE | Completes the initialization
	//Used to switch to: LOCK_STATE
	//to -> confirmInitialization()
	INITIALIZATION_CONFIRMED = 1,

	//Used in: LOCK_STATE | Opens the scanner
	//Used to switch to: READY_STATE
	//to: unlockScanner()
	UNLOCK = 2,

	//Used in: READY_STATE | IN_PROGRESS states
	//Used to switch to: LOCK_STATE
	//to: lockScanner()
	LOCK = 3,

	//Used in: READY_STATE | TORCH_STATE
	//Used to switch to: IN_PROGRESS states
	//to: startDecode(), pressTrigger()
	START_DECODE = 4,
	
	//Used in: READY_STATE | AIM states | IN_PROGRESS states | TORCH_STATE
	//to: stopDecode()
	STOP_DECODE = 5,

	//Used in: READY_STATE
	//Used to switch to: AIM RELEASE SCAN or AIM TARGET TIMEOUT states
	//to: pressTrigger()
	START_AIM = 6,

	//Used in: READY_STATE | AIM states | IN_PROGRESS states | TORCH_STATE
	//to: releaseTrigger()
	RELEASE_TRIGGER = 7,

	//Used in: AIM states
	//Sent delayed when the aiming starts
	TRIGGER_TIMEOUT = 8,

	//Used in: IN_PROGRESS states | TORCH_STATE
	//Sent delayed when the decode starts
	TIMEOUT = 9,

	//Used in: IN_PROGRESS states
	//to: formatterResultsReady()
	SCAN_RESULT = 10,

	//Used in: LOCK_STATE
	//Used to switch to: BOOT_STATE
	//to -> disableController()
	DEINIT = 11,
	
	//Used in: RECOVERY_STATE
	//Used to switch to: INIT_STATE
	//to -> onUpdateCompletedStatus()
	RECOVERY_COMPLETED = 12,
	
	//Used in: READY_STATE | IN_PROGRESS states
	//Used to switch to: TORCH states
	//to -> enableIllumination()
	START_TORCH = 13,
	
	//Used in: TORCH_STATE | TORCH_IN_PROGRESS | TORCH_MULTISCAN_IN_PROGRESS
	//Used to switch to: READY_STATE | IN_PROGRESS | IN_PROGRESS MULTISCAN
	//to -> disableIllumination()
	STOP_TORCH = 14,
	
	//Used in: IN_PROGRESS states
	//to -> onWifiConfigurationReady()
	RESULT_PROCESSED = 15;
	
	/** IDs of the properties handled internally by this level */
	private static final int
	PROP_TARGET_MODE = 9,
	PROP_TARGET_MODE_ENABLE = 11,
	PROP_TARGET_TIMEOUT = 41,
	PROP_TARGET_RELEASE_TIMEOUT = 42,
	PROP_DECODE_TIMEOUT = 45,
	PROP_MULTISCAN_ENABLE = 80,
	PROP_MULTISCAN_REQUIRED_LABELS = 81;
	
	/**
	 * Current values of the internal properties, written only by applyInternalProperty; they stay
	 * -1 until setDecodeParameter, setDefaults or setPropertyInt supplies them, so until then
	 * pressTrigger sees a target-mode enable of -1 and takes the decode branch.
	 */
	private static int sPROP_TARGET_MODE = -1;
	private static int sPROP_TARGET_MODE_ENABLE = -1;
	private static int sPROP_TARGET_TIMEOUT = -1;
	private static int sPROP_TARGET_RELEASE_TIMEOUT = -1;
	private static int sPROP_DECODE_TIMEOUT = -1;
	private static int sPROP_MULTISCAN_ENABLE = -1;
	private static int sPROP_MULTISCAN_REQUIRED_LABELS = -1;
	
	/** This array provides the possible transition for the state machine. */
	private static int[][] mStateMap;
	
	/**
	 * Main states that the system can hold
	 */
	private static final int 
	BOOT_STATE = 0,
	INIT_STATE = 1,
	LOCK_STATE = 2,
	READY_STATE = 3,
	AIM_RELEASE_SCAN_STATE = 4,
	AIM_TARGET_TIMEOUT_STATE = 5,
	IN_PROGRESS_STATE = 6,
	RECOVERY_STATE = 7, 
	IN_PROGRESS_MULTISCAN_STATE = 8,
	TORCH_STATE = 9,
	TORCH_IN_PROGRESS = 10,
	TORCH_MULTISCAN_IN_PROGRESS = 11;
	
	/**
	 * Static synchronized, so two first callers cannot each build a state map and a looper thread.
	 */
	public synchronized static ScannerController getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ScannerController();
		}
		return INSTANCE;
	}
	
	/**
	 * Don't use this. Use init().
	 */
	private ScannerController() {

		//Key steps to create a state machine!
		mStateMap = new int[12][];
		
		//boot state
		/* {1,7,0} = INIT STATE, RECOVERY STATE, ( SELF LOOP) */
		mStateMap[BOOT_STATE] = new int[] {INIT_STATE, RECOVERY_STATE, BOOT_STATE};

		//recovery state
		/* {0,1} = BOOT STATE( ON EVENT ) + INIT STATE( INTERNAL AUTOMATIC TRANSITION) */
		mStateMap[RECOVERY_STATE] = new int[] {BOOT_STATE, INIT_STATE};

		//init state
		/* {2,0} = LOCK STATE + BOOT STATE */
		mStateMap[INIT_STATE] = new int[] {LOCK_STATE, BOOT_STATE};

		//lock state
		/* {3,0} = READY STATE + BOOT STATE */
		mStateMap[LOCK_STATE] = new int[] {READY_STATE, BOOT_STATE};

		//ready state
		/* {2,6,8,4,5,9} = LOCK STATE + IN PROGRESS STATE + IN PROGRESS MULTI STATE + AIM RELEASE SCAN STATE + AIM TARGET TIMEOUT STATE + TORCH STATE*/
		mStateMap[READY_STATE] = new int[] {LOCK_STATE, IN_PROGRESS_STATE, IN_PROGRESS_MULTISCAN_STATE, AIM_RELEASE_SCAN_STATE, AIM_TARGET_TIMEOUT_STATE, TORCH_STATE};

		//aim release scan state
		/* {6,8,3} = IN PROGRESS STATE + IN PROGRESS MULTI STATE + READY STATE */
		mStateMap[AIM_RELEASE_SCAN_STATE] = new int[] {IN_PROGRESS_STATE, IN_PROGRESS_MULTISCAN_STATE, READY_STATE};

		//aim target timeout state
		/* {6,8,3} = IN PROGRESS STATE + IN PROGRESS MULTI STATE + READY STATE */
		mStateMap[AIM_TARGET_TIMEOUT_STATE] = new int[] {IN_PROGRESS_STATE, IN_PROGRESS_MULTISCAN_STATE, READY_STATE};

		//in progress state
		/* {3,10,2} = READY STATE + TORCH IN PROGRESS + LOCK STATE */
		mStateMap[IN_PROGRESS_STATE] = new int[] {READY_STATE, TORCH_IN_PROGRESS, LOCK_STATE};

		//in progress multiscan
		/* {3,11,2} = READY STATE + TORCH MULTISCAN IN PROGRESS + LOCK STATE */
		mStateMap[IN_PROGRESS_MULTISCAN_STATE] = new int[] {READY_STATE, TORCH_MULTISCAN_IN_PROGRESS, LOCK_STATE};

		//torch state
		/* {3,10,11} = READY STATE + TORCH IN PROGRESS + TORCH MULTISCAN IN PROGRESS */
		mStateMap[TORCH_STATE] = new int[] {READY_STATE, TORCH_IN_PROGRESS, TORCH_MULTISCAN_IN_PROGRESS};

		//torch in progress
		/* {3,6,2,9} = READY STATE + IN PROGRESS STATE + LOCK STATE + TORCH STATE */
		mStateMap[TORCH_IN_PROGRESS] = new int[] {READY_STATE, IN_PROGRESS_STATE, LOCK_STATE, TORCH_STATE};

		//torch in progress multiscan
		/* {3,8,2,9} = READY STATE + IN PROGRESS MULTI STATE + LOCK STATE + TORCH STATE */
		mStateMap[TORCH_MULTISCAN_IN_PROGRESS] = new int[] {READY_STATE, IN_PROGRESS_MULTISCAN_STATE, LOCK_STATE, TORCH_STATE};
		
		//Start in BOOT state
		mCurrentState = BOOT_STATE;
		
		// The looper thread is started here so the handler exists before init can queue
		// INITIALIZE; the constructor blocks until that thread's looper is ready.
		ControllerRunner = new LooperThread("DL-ScanController");

		// Every message, queued or dispatched directly, goes through this one handler, so the
		// synchronized handleMessage serialises all state changes.
		mControllerHandler = ControllerRunner.getHandler();

	}
	
	/**
	 * Initialize the service, invoked by the Service during the onCreate.
	 * Invalid scan engine or service are silently ignored.
	 * @param scanEngine the scanner type
	 * @param scannerService the owning service
	 */
	public synchronized void init(int scanEngine, ScannerServer scannerService) {
		// Only the first call with a non-null service and a non-zero engine does anything; later
		// calls, and calls with bad arguments, return silently.
		if (amIinitialized == false && scannerService != null && scanEngine != 0) {
			amIinitialized = true;
			mScannerService = scannerService;
			mScannerType = scanEngine;
			mPropertyMonitor = PropertyMonitor.getInstance();
			
			// Flags are reset before INITIALIZE is queued, so public requests are refused until
			// the state machine confirms initialization.
			isInitialized = false;
			locked = true;
			busy = false;
			// Queued rather than dispatched: the update check and scanner creation run on the
			// looper thread, and arg1 stays 0, so the boot counts as a system request that honours
			// persist.scanner.enable.
			mMessage = Message.obtain(mControllerHandler, INITIALIZE);
			sendMessageToController(mMessage);
		}
	}

	/**
	 * This is the second step of the initialization and allow to create the first time all the elements
	 */
	@Override
	public synchronized void confirmInitialization() {
		// Accepted only once the looper thread has reached INIT_STATE, i.e. after the scanner was
		// created; an earlier call made during BOOT or RECOVERY is dropped, not deferred.
		if (amIinitialized && mCurrentState == INIT_STATE) {
			mMessage = Message.obtain(mControllerHandler, INITIALIZATION_CONFIRMED);
			sendMessageToController(mMessage);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void onCurrentUpdateProgress(int current, int max) {
		// Progress is forwarded straight to the service on the updater's thread, bypassing the
		// state machine.
		mScannerService.reportUpdateProgress(current, max);
	}

	/** {@inheritDoc} */
	@Override
	public void onUpdateCompletedStatus(int status) {
		// Queued so the completion is handled on the looper thread in RECOVERY_STATE; arg1 carries
		// the status that RecoveryStateHandler reports and compares with the failure string
		// resource ID.
		mMessage = Message.obtain(mControllerHandler, RECOVERY_COMPLETED);
		mMessage.arg1 = status;
		sendMessageToController(mMessage);
	}
	
	/**
	 * Removes the locker, it does not start the scanning process, use startDecode()
	 */
	public synchronized void unlockScanner() {
		// Dispatched synchronously: on return the scanner is open in READY, or still in LOCK_STATE
		// with scannerInError set if open() failed; in other states the request is only logged.
		if (isInitialized) {
			mMessage = Message.obtain(mControllerHandler, UNLOCK);
			dispatchMessageToController(mMessage);
		}
	}

	/**
	 * Set the lock in the scanner, note: scanner starts always locked!
	 */
	public synchronized void lockScanner() {
		// Handled in READY and the in-progress states, where a running decode is stopped first; in
		// LOCK_STATE it is logged and ignored.
		if (isInitialized) {
			mMessage = Message.obtain(mControllerHandler, LOCK);
			dispatchMessageToController(mMessage);
		}
	}

	/**
	 * Start the scanning process; requests with a timeout out of 0..10000 are ignored.
	 * @param timeout decoding timeout in ms
	 */
	public synchronized void startDecode(int timeout) {
		// The range is inclusive: 0 and 10000 pass, -1 or 10001 are dropped with a log, as are all
		// calls before initialization completes.
		if (!isInitialized || timeout < 0 || timeout > 10000) {
			Logger.v(LOG_TAG, "startDecode ignoring request with t: "+ timeout);
			return;
		}
		
		if (sNotificationThread != null) {
			//Prepare others receivers
			sNotificationThread.prepareNotificationSystem();
		}
		
		// arg1 becomes the delay of the TIMEOUT message the handler posts when the decode starts.
		mMessage = Message.obtain(mControllerHandler, START_DECODE);
		mMessage.arg1 = timeout;
		// arg2 is the number of labels to collect, 0 when multiscan is off; the handler uses the
		// multiscan state only for 2 or more. Example: enable 1 with 3 required labels gives arg2
		// 3 and IN_PROGRESS_MULTISCAN_STATE, while 1 required label stays single-label.
		mMessage.arg2 = sPROP_MULTISCAN_ENABLE > 0 ? sPROP_MULTISCAN_REQUIRED_LABELS : 0;
		dispatchMessageToController(mMessage);
	}

	/**
	 * Stops the running decode or aiming
	 */
	public synchronized void stopDecode() {
		// In READY it only stops the notification system, in the aim states it cancels aiming and
		// clears triggerPressed, and in the in-progress states it ends the decode.
		if (isInitialized) {
			mMessage = Message.obtain(mControllerHandler, STOP_DECODE);
			dispatchMessageToController(mMessage);
		}
	}

	/** 
	 * Press the trigger, user wants to execute the scan
	 * if target mode is enable it automatically sends aiming request
	 */
	public synchronized void pressTrigger() {
		// triggerPressed makes repeated presses no-ops until releaseTrigger, a lock, or a
		// STOP_DECODE during aiming clears it.
		if (isInitialized && triggerPressed == false) {
			triggerPressed = true;
			if (sNotificationThread != null) {
				//Prepare others receivers
				sNotificationThread.prepareNotificationSystem();
			}
			// Aiming starts only when the enable value is exactly 1; arg1 then carries the target
			// mode, where 0 aims then decodes after a delay and 1 aims until the trigger is
			// released.
			if (sPROP_TARGET_MODE_ENABLE == 1) {
				mMessage = Message.obtain(mControllerHandler, START_AIM);
				mMessage.arg1 = sPROP_TARGET_MODE;
				dispatchMessageToController(mMessage);
			}
			else {
				mMessage = Message.obtain(mControllerHandler, START_DECODE);
				// Trigger decodes take their TIMEOUT delay from the decode-timeout property rather
				// than from a caller argument.
				mMessage.arg1 = sPROP_DECODE_TIMEOUT;
				mMessage.arg2 = sPROP_MULTISCAN_ENABLE > 0 ? sPROP_MULTISCAN_REQUIRED_LABELS : 0;
				dispatchMessageToController(mMessage);
			}
		}
	}
	
	/**
	 * Release trigger, user stopped to press the button.
	 */
	public synchronized void releaseTrigger() {
		// Only a release that follows an accepted press is forwarded, so unmatched releases never
		// reach the handler.
		if (isInitialized && triggerPressed == true) {
			triggerPressed = false;
			mMessage = Message.obtain(mControllerHandler, RELEASE_TRIGGER);
			dispatchMessageToController(mMessage);
		}
	}
	
	/**
	 * Enable torch illumination
	 */
	public synchronized void enableIllumination(){
		
		// From READY this turns illumination on and moves to TORCH_STATE; during a decode it only
		// switches to the torch variant of the in-progress state.
		if (isInitialized) {
			mMessage = Message.obtain(mControllerHandler, START_TORCH);
			dispatchMessageToController(mMessage);
		}
	}
	
	/**
	 * Disable torch illumination
	 */
	public synchronized void disableIllumination(){
		// In TORCH_STATE it turns illumination off and returns to READY; during a torch decode it
		// switches back to the plain in-progress state.
		if (isInitialized) {
			mMessage = Message.obtain(mControllerHandler, STOP_TORCH);
			dispatchMessageToController(mMessage);
		}
	}
	
	/**
	 * Call this method to release the scanner
	 * note: it includes close()!
	 * @param setPersistently if setPersistently, write data in SystemProperties, otherwise don't
	 * @return true if the controller is initialized, false otherwise
	 */
	public synchronized boolean disableController(boolean setPersistently) {
		
		// When setPersistently is true "0" is stored in the flag that initializeScanner reads on
		// the next system initialization; false leaves the property untouched.
		if (setPersistently)
			DLSystemProperties.set("persist.scanner.enable", "0");

		
		// The four requests are dispatched synchronously and in this order so DEINIT arrives in
		// LOCK_STATE, the only state that handles it. Example from IN_PROGRESS: STOP_TORCH
		// turns a torch off, STOP_DECODE returns to READY, LOCK through close() reaches
		// LOCK_STATE, DEINIT releases the scanner and returns to BOOT.
		if (isInitialized) {
			disableIllumination();
			stopDecode();
			close();
			mMessage = Message.obtain(mControllerHandler, DEINIT);
			dispatchMessageToController(mMessage);
			return true;
		}
		return false;
	}
	
	/**
	 * Try to enable the ScannerController (connect to native scan engine)
	 * @param setPersistently true if data needs to be stored in SystemProperties
	 * @return true if the request could be accepted, false otherwise
	 */
	public synchronized boolean enableController(boolean setPersistently){
		// When setPersistently is true "1" is stored, so later system initializations create the
		// scanner again.
		if (setPersistently)
			DLSystemProperties.set("persist.scanner.enable", "1");
		
		// Initialization is queued, not run, so true only means INITIALIZE was posted; arg1 = 1
		// marks a user request, which creates the scanner even when persist.scanner.enable is
		// false.
		if (isInitialized) return false;
		else {
			mMessage = Message.obtain(mControllerHandler, INITIALIZE);
			mMessage.arg1 = 1;
			sendMessageToController(mMessage);
			return true;
		}
	}
	
	/**
	 * Writes a native property directly on the scanner
	 * @return true if the value was sent, false if the scanner is missing or busy
	 */
	public synchronized boolean setNativeProperty(int PropertyID, int value) {
		
		// Works as long as a scanner exists, without needing isInitialized, and checks busy
		// without taking internalLock.
		if (mScanner == null || busy) {
			return false;
		}
				
		Logger.i(LOG_TAG, "setNativeProperty: with ID " + PropertyID + ", val " + value);
		
		mScanner.setNativePropertyInt(PropertyID, value);
		
		return true;
	}
	
	/**
	 * Reads a native property directly from the scanner
	 * @return the value, or -65531 if the scanner is missing or busy
	 */
	public synchronized int getNativeProperty(int PropertyID) {
		
		if (mScanner == null || busy) 
			return -65531;
		
		// The value comes straight from the engine; the property cache is neither read nor
		// updated.
		int val = mScanner.getNativePropertyInt(PropertyID);
		
		Logger.i(LOG_TAG, "getNativeProperty: with ID " + PropertyID + "-> val " + val);
		
		return val;
	}

	/**
	 * Changes the value of the property identified by the given index. It automatically detects which 
	 * level owns this property and it parses it.
	 * Note: it doesn't change the value of the stored property
	 * Note: this property is known to be with type Integer, if it's not, it does nothing
	 * @param index the PropertyIDs of the property to be changed
	 * @param value the new value it will get parsed to know who owns it
	 * @return 0 if it was set, -1 if not initialized, -2 if no such property, -3 if busy, -4 if not supported at this level
	 */
	public synchronized int setPropertyInt(int index, int value) {
		// Both flags are needed: amIinitialized shows init ran and isInitialized that INIT
		// completed. The lookup precedes the lock, so an unknown index returns -2 even while busy.
		if (isInitialized  && amIinitialized) {
			PropertiesKnowledge.DecodingProperty property = mPropertyMonitor.getDecodingProperty(index);
			if (property == null) {
				Logger.w(LOG_TAG, 
						"Tried to setPropertyInt with index " +
							  index + ", but it does not exist!"); 
				return ScannerServer.ERROR_NO_SUCH_PROPERTY;
			}
			
			// internalLock is held until the write finishes, so the handler cannot mark the
			// scanner busy in the middle of it; busy already set returns -3.
			internalLock.lock();
			if (busy) {
				Logger.w(LOG_TAG, "setPropertyInt scanner is busy or locked! Error");
				internalLock.unlock();
				return ScannerServer.ERROR_BUSY;
			}
			
			// Owner codes follow the branch comments: 1 scanner, 4 internal to this class, 2
			// formatter; 0 and any 3 left unresolved fall through to -4.
			if (property.getOwner() == 1) {
				//owned by the scanner
				mScanner.setPropertyInt(index, value);
				Logger.v(LOG_TAG, "setPropertyInt sent to scanner i: "+index+" v: "+value);
			} else if (property.getOwner() == 4) {
				//AN INTERNAL PROPERTY HAS BEEN CHANGED, 
				//UPDATE ITS INTERNAL IMPLEMENTATION
					applyInternalProperty(index, value);
					Logger.v(LOG_TAG, "setPropertyInt sent internally i: "+index+" v: "+value);
			} else if (property.getOwner() == 2) {
				//owned by the formatter
				mFormatter.setPropertyInt(index, value);
				Logger.v(LOG_TAG, "setPropertyInt sent to post processing i: "+index+" v: "+value);
			} else {
				Logger.w(LOG_TAG, "setPropertyInt Property is of type " + 
										  PropertiesKnowledge.DecodingProperty.Type.toString(property.getType()) +
										  ", at this level is not supported!");
				internalLock.unlock();
				return ScannerServer.ERROR_NOT_SUPPORTED; //forbidden operation at this level
			}
			internalLock.unlock();
			return ScannerServer.SUCCESS;
		}
		return ScannerServer.ERROR_NOT_INITIALIZED; //service not initialized
	}

	/**
	 * Changes the value of the property identified by the given index. Only properties owned by
	 * the formatter can be changed by String at this level.
	 * Note: it doesn't change the value of the stored property
	 * @param index the PropertyIDs of the property to be changed
	 * @param value the new value
	 * @return 0 if it was set, -1 if not initialized, -2 if no such property, -3 if busy, -4 if not supported at this level
	 */
	public synchronized int setPropertyString(int index, String value) {
		if (isInitialized && amIinitialized) {
			
			PropertiesKnowledge.DecodingProperty property = mPropertyMonitor.getDecodingProperty(index);
			if (property == null) {
				Logger.w(LOG_TAG, 
						"Tried to setPropertyString with index " +
							  index + ", but it does not exist!"); 
				return ScannerServer.ERROR_NO_SUCH_PROPERTY;
			}
			
			internalLock.lock();
			if (busy) {
				Logger.w(LOG_TAG, "setPropertyString scanner is busy or locked! Error");
				internalLock.unlock();
				return ScannerServer.ERROR_BUSY;
			}
			
			// Only formatter-owned properties accept strings; scanner and internal properties
			// return -4 even though they exist.
			if (property.getOwner() == 2) {
				//owned by the formatter
				mFormatter.setPropertyString(index, value);
				Logger.v(LOG_TAG, "setPropertyString sent to post processing i: "+index+" v: "+value);
			} else {
				Logger.w(LOG_TAG, "setPropertyString Property is of type " + 
						PropertiesKnowledge.DecodingProperty.Type.toString(property.getType()) +
						", at this level is not supported!");
				internalLock.unlock();
				return ScannerServer.ERROR_NOT_SUPPORTED; //forbidden operation at this level
			}
			
			internalLock.unlock();
			return ScannerServer.SUCCESS;
		}
		return ScannerServer.ERROR_NOT_INITIALIZED; // error
	}
	
	/**
	 * Set the decode parameter for the scanner and the internal properties. 
	 * Note: close() and open() calls are required after this call!
	 * @return 0 on success, -1 if not initialized, -2 if the scanner is busy
	 */
	public synchronized int setDecodeParameter() {
		// The stored map is pushed to the scanner, the cached internal values and the formatter in
		// that order under internalLock, so a decode cannot set busy in between; a busy scanner
		// returns -2 with nothing applied.
		if (isInitialized && amIinitialized) {
			internalLock.lock();
			if (busy) {
				Logger.w(LOG_TAG, "setDecodeParameter scanner is busy or locked! Error");
				internalLock.unlock();
				return -2;
			}
			
			mScanner.setDecodeParameters(mPropertyMonitor.getDbCache());
			applyInternalProperties(mPropertyMonitor.getDbCache());
			mFormatter.setDecodeParameters(mPropertyMonitor.getDbCache());
			
			internalLock.unlock();
			return 0;
		}
		return -1; // error
	}
	
	/**
	 * Set the default decode parameter for the scanner and the internal properties.
	 * Note: close() and open() calls are required after this call!
	 * @return 0 on success, -1 if not initialized, -2 if the scanner is busy
	 */
	public synchronized int setDefaults() {
		// Same order and locking as setDecodeParameter, but the values come from getTempValues().
		if (isInitialized && amIinitialized) {
			internalLock.lock();
			if (busy) {
				Logger.w(LOG_TAG, "setDefaults scanner is busy or locked! Error");
				internalLock.unlock();
				return -2;
			}
				
			mScanner.setDecodeParameters(mPropertyMonitor.getTempValues());
			applyInternalProperties(mPropertyMonitor.getTempValues());
			mFormatter.setDecodeParameters(mPropertyMonitor.getTempValues());
			
			internalLock.unlock();
			return 0;
		}
		return -1; // error
	}
	
	/** {@inheritDoc} */
	@Override
	public synchronized void onFormatterFailure(int failureCode) {		
		// Only code 0 triggers recovery. The service is prepared first. disableController then
		// dispatches stop, lock and DEINIT synchronously. Once that teardown reaches BOOT,
		// enableController sees isInitialized false and queues a user-flagged INITIALIZE. Passing
		// false keeps persist.scanner.enable as it was. Other codes are only logged.
		if (failureCode == 0) {//Critical .
			//There's a possibility to recover from this, let's try
			Logger.wtf(LOG_TAG, "Trying to recover a severe hardware failure");
			// The exception only carries the current stack trace into the log; it is never thrown.
			RuntimeException rte = new RuntimeException("onFormatterFailure");
			rte.fillInStackTrace();
			Logger.wtf(LOG_TAG, "onFormatterFailure", rte);
			
			mScannerService.prepareServiceFromScannerFailure();
			
			//recover from an hardware failure by restarting the controller
			disableController(false);
			enableController(false);
			
		}
		else
			Logger.wtf(LOG_TAG, "Severe error for Scanner, not managed!");
	}
	
	/**
	 * Request to know if a specified property is supported, it does not check if it's designed.
	 * It forwards the request to the correct internal layer
	 * @param propertyID
	 * @return true if it's supported, false otherwise
	 */
	public boolean isPropertySupported(int propertyID) {
		
		// Not synchronized. Owner 3 answers false because detectPropertiesOwner, run during
		// initialization, has already turned 3 into 1 or 2 wherever either level supports the ID.
		if (!isInitialized) return false;
		//Check if it exists
		PropertiesKnowledge.DecodingProperty property = mPropertyMonitor.getDecodingProperty(propertyID);
		if (property == null) {
			Logger.w(LOG_TAG, "isPropertySupported id " + propertyID + " does not exist!");
			return false;
		}
		
		switch (property.getOwner()) {
		case 0: //device
			Logger.w(LOG_TAG, "isPropertySupported: type DEVICE not at this level, false");
			return false;
		case 2: //formatter
			return mFormatter.isPropertySupported(propertyID);
		case 3: //scanner or formatter, not resolved
			return false;
		case 4: //internal
			return true;
		case 1: //scanner
			return mScanner.isPropertySupported(propertyID);
		default:
			Logger.e(LOG_TAG, "isPropertySupported: unrecognized ownership");
			return false;
		}
	}
	
	/**
	 * Go through all IDs and, starting from ownership 3 ( OWNER_SCANNER_OR_FORMATTER) , it
	 * checks who really owns them and it fixes them
	 */
	private static void detectPropertiesOwner() {
		// Runs during INITIALIZATION_CONFIRMED, after scanner and formatter exist. The scanner is
		// asked first, so an ID both levels support becomes owner 1; an ID neither supports keeps
		// 3 and is logged.
		int[] ids = mPropertyMonitor.getAllKnownDecodingPropertiesID();
		PropertiesKnowledge.DecodingProperty property;
		//search properties owned by both formatter and scanner
		for (int id : ids) {
			property = mPropertyMonitor.getDecodingProperty(id);
			if (property.getOwner() == 3) {
				//Request again, this time just to scanner level
				if (mScanner.isPropertySupported(id)) 
					property.setOwner(1);
				//or formatter
				else if (mFormatter.isPropertySupported(id))
					property.setOwner(2);
				else {
					//Nobody really support this ID! It is not necessarily an error
					Logger.w(LOG_TAG, 
							"detectPropertiesOwner: check me!! Nobody is going to support\n\t" + 
									property.toString());
				}
			}
		}
	}
	
	/**
	 * Try to apply this internally detected property, notice that it does not provide the change to @mPropertyMonitor!
	 * @param internalID
	 * @param value
	 */
	private void applyInternalProperty(int internalID, int value) {
		// Called for owner-4 IDs from setPropertyInt and from updateInternalPropFromMap; only the
		// seven IDs below are stored, others are just logged. Both log calls dereference the
		// description, so the ID must be known to mPropertyMonitor.
		Logger.v(LOG_TAG, "applyInternalProperty for " + 
								  mPropertyMonitor.getDecodingProperty(internalID).toString() +
								  ", switch to " + value);
		switch(internalID) {
		case PROP_TARGET_MODE:
			sPROP_TARGET_MODE = value;
			break;
		case PROP_TARGET_MODE_ENABLE:
			sPROP_TARGET_MODE_ENABLE = value;
			break;
		case PROP_TARGET_TIMEOUT:
			sPROP_TARGET_TIMEOUT = value;
			break;
		case PROP_TARGET_RELEASE_TIMEOUT:
			sPROP_TARGET_RELEASE_TIMEOUT = value;
			break;
		case PROP_DECODE_TIMEOUT:
			sPROP_DECODE_TIMEOUT = value;
			break;
		case PROP_MULTISCAN_ENABLE:
			sPROP_MULTISCAN_ENABLE = value;
			break;
		case PROP_MULTISCAN_REQUIRED_LABELS:
			sPROP_MULTISCAN_REQUIRED_LABELS = value;
			break;
		default:	
			Logger.e(LOG_TAG, "Cannot applyInternalProperty " + 
									  mPropertyMonitor.getDecodingProperty(internalID).toString());
		}
		
	}
	
	/**
	 * Try to update the value of the specified property id
	 * @param inMap
	 * @param propertyID
	 */
	private void updateInternalPropFromMap(Map<Integer, Object> inMap, int propertyID) {
		// The map is keyed by cached IDs, so the property ID is converted first. A missing key
		// yields null, which fails instanceof, so missing and non-Integer entries both log and
		// leave the current value unchanged.
		int cachedPropertyID = PropertyIDConversion.getCachedFromPropertyID(propertyID);
		Object oProperty = inMap.get(cachedPropertyID);
		if (oProperty instanceof Integer) {
			this.applyInternalProperty(propertyID, ((Integer) oProperty).intValue());
		}
		else
			Logger.wtf(LOG_TAG,  
					 "Cannot applyInternalProperties for " + 
					 mPropertyMonitor.getDecodingProperty(propertyID).toString());
		
	}
	
	/**
	 * Simply parse the list and requires an update of all internal properties used by this level
	 * @param inMap
	 */
	public void applyInternalProperties(Map<Integer, Object> inMap) {
		//Go through all the internal properties and fix their value
		updateInternalPropFromMap(inMap, PROP_TARGET_MODE);
		// Each of the seven internal IDs is looked up on its own, so one bad entry does not stop
		// the others from being applied.
		updateInternalPropFromMap(inMap, PROP_TARGET_MODE_ENABLE);
		updateInternalPropFromMap(inMap, PROP_TARGET_TIMEOUT);
		updateInternalPropFromMap(inMap, PROP_TARGET_RELEASE_TIMEOUT);
		updateInternalPropFromMap(inMap, PROP_DECODE_TIMEOUT);
		updateInternalPropFromMap(inMap, PROP_MULTISCAN_ENABLE);
		updateInternalPropFromMap(inMap, PROP_MULTISCAN_REQUIRED_LABELS);
	}
	
	/**
	 * Some scanner requires a re-initiation of the parameters after the lock event
	 * the information is stored in Scanner and we deliver its answer here
	 * @return true if scanner needs parameter re-initialization, false otherwise
	 */
	public boolean requiresParamUpdate() {
		// Also guarded by mScanner, which DEINIT sets back to null.
		if (isInitialized && amIinitialized && mScanner != null) return mScanner.requireParamUpdateAfterLock();
		else return false;
	}
	
	/**
	 * Call this to get your details from the mainframe
	 * @return a map containing information like name, version, type
	 */
	public synchronized Map<String, String> getScannerInfo() {
		if (isInitialized && amIinitialized) {
			// An empty map instead of null while not initialized, so callers can iterate the
			// result directly.
			return mScanner.getScanEngineInfo();
		}
		else return new HashMap<String, String>();
	}
	
	/**
	 * Adds certainty where there's doubt, means lock scanner object
	 */
	public void close() {
		// Closing is just a LOCK request; the scanner's own close() runs inside the handler's
		// lockController.
		lockScanner();
	}
	
	/**
	 * Ask the internal state of the object
	 * @return true if the scanner is open, false otherwise
	 */
	public boolean isOpen() {
		// locked becomes false only after a successful open() in LockStateHandler and true again
		// in lockController.
		return locked == false;
	}
	
	/**
	 * Return true if the controller has been initialized and so it's ready to work
	 * @return true if the controller is initialized, false otherwise
	 */
	public boolean isInitialized() {
		return isInitialized;
	}
	
	/**
	 * Return true if the controller is in error.
	 * @return true if the controller is in error, false otherwise
	 */
	public boolean isInError() {
		// Set when open() or close() returns non-zero and cleared by the next successful open().
		return scannerInError;
	}
	
	/***************************************************
	 * STATE MACHINE functions
	 ***************************************************/
	
	/**
	 * Checks if newSS can be reached from the current state
	 * @param newSS the desired state
	 * @return true if can be set, false otherwise
	 */
	private static boolean isReachable(int newSS) {
		// Linear scan of the current state's row. No row except BOOT lists its own state, so a
		// changeState to the state already held is refused and only logged; the constructor sets
		// BOOT so the index is valid from the start.
		for (int ss : mStateMap[mCurrentState]) {
			if (ss == newSS) return true;
		}
		return false;
	}
	
	/**
	 * Changes the state of the scanner if the transition is allowed, logs a warning otherwise
	 * @param newState the new state request
	 */
	private static void changeState(int newState) {
		// A refused transition leaves mCurrentState unchanged, and no caller checks the outcome,
		// so the rest of the calling handler still runs.
		if (isReachable(newState)) {
			Logger.v(LOG_TAG, 
					stringifyControllerState(mCurrentState) + 
					"->" +
					stringifyControllerState(newState));
			mCurrentState = newState;
		}
		else Logger.w(LOG_TAG, 
							  "ATTENTION! Illegal transition attempt! from " +
							  stringifyControllerState(mCurrentState) + " to " +
							  stringifyControllerState(newState));
	}

	/**
	 * Results are dispatched synchronously only while a decode runs; results arriving in READY,
	 * torch-only or aim states are dropped. The queue object itself travels in the message and is
	 * drained by the handler.
	 */
	@Override
	public void formatterResultsReady(ArrayDeque<FormattedResult> results) {
		if (isInitialized == false) return;
		//the ArrayDeque should be not null in order do something
		if (results != null && 
				//results are accepted only while decoding
				(mCurrentState == IN_PROGRESS_STATE ||
				 mCurrentState == IN_PROGRESS_MULTISCAN_STATE ||
				 mCurrentState == TORCH_IN_PROGRESS ||
				 mCurrentState == TORCH_MULTISCAN_IN_PROGRESS)) {
			
			mMessage = Message.obtain(mControllerHandler, SCAN_RESULT, results);
			dispatchMessageToController(mMessage);
		}
		
	}

	/**
	 * Same state filtering as formatterResultsReady; the configuration becomes a RESULT_PROCESSED
	 * message that ends the decode.
	 */
	@Override
	public void onWifiConfigurationReady(WifiConfiguration wifiConfig) {

		if (isInitialized == false) return;
		//the configuration should be not null in order do something
		if (wifiConfig != null && 
				//results are accepted only while decoding
				(mCurrentState == IN_PROGRESS_STATE ||
				 mCurrentState == IN_PROGRESS_MULTISCAN_STATE ||
				 mCurrentState == TORCH_IN_PROGRESS ||
				 mCurrentState == TORCH_MULTISCAN_IN_PROGRESS)) {

			
			mMessage = Message.obtain(mControllerHandler, RESULT_PROCESSED, wifiConfig);
			dispatchMessageToController(mMessage);
		}
		
	}
	
	/**
	 * Created once by the constructor; queued and delayed messages run on its thread.
	 */
	private static LooperThread ControllerRunner;
	
	/**
	 * HandlerThread whose handler is built in its constructor, on the creating thread but bound to
	 * the new thread's looper.
	 */
	private static class LooperThread extends HandlerThread {
		private Handler mHandler;
		private Looper myLooper = null;
		
		public LooperThread(String threadName) {
			super(threadName);
			// The thread must be started before getLooper(), which blocks until the new thread has
			// prepared its looper.
			start();
			
			synchronized (this) {
				myLooper = getLooper();
				// mHandler is set before the constructor returns, so getHandler normally returns
				// it on the first check.
				mHandler = new ControllerMainHandler(myLooper);
				notifyAll();
			}
		}
		
		public Handler getHandler() {
			while (true) {
				if (mHandler != null) return mHandler;
				else
					try {
						wait();
					} catch(InterruptedException e) {
						e.printStackTrace();
					}
			}
		}
	}
	
	/**
	 * This class receives request and executes them
	 * under the following constraints:
	 * 1- Given a certain state, is this request allowed? (exec or reject)
	 * 2- If it is allowed, what specialized code it triggers?
	 * 3- The request is done within a certain level, is this message allowed at this level?
	 *
	 */
	private static class ControllerMainHandler extends Handler {
		
		/**
		 * The state handlers read the message code from the message field set in handleMessage,
		 * and the state they work on is the outer class's static fields and INSTANCE.
		 */
		public ControllerMainHandler(Looper loop) {
			super(loop);
		}
		
		/** This message is set by handleMessage() for logging purposes */
		private int message;
		
		/**
		 * Number of distinct labels the current decode must collect, set when the decode starts;
		 * below 2 means a single-label decode.
		 */
		private static int sMultiLabels = 0;
		
		/**
		 * Distinct results gathered during a multiscan decode; as a LinkedHashSet it ignores
		 * duplicates by FormattedResult equality and broadcasts in first-seen order. It is cleared
		 * after dispatch, on stop and on lock.
		 */
		private static LinkedHashSet<FormattedResult> multiLabelSet = new LinkedHashSet<FormattedResult>(10);
		
		/** Last results received with a SCAN_RESULT message */
		private ArrayDeque<FormattedResult> completeResults;
		
		/**
		 * Keeps INITIALIZE's arg1 across an asynchronous update, so the recovery path can still
		 * honour a user request; reset to false once scanner creation has been attempted.
		 */
		private boolean requestedByUser = false;
		
		@Override
		public synchronized void handleMessage(Message msg) {
			// Stored because the state handlers compare against message, not msg.what. Being
			// synchronized, messages dispatched on caller threads and those run on the looper
			// thread never interleave.
			message = msg.what;
			Logger.v(LOG_TAG, 
					"State: " + stringifyControllerState(mCurrentState) + 
					", got msg: " + stringifyControllerMessage(message) +
					". Locked: " + locked + ", Busy:" + busy);
			// Routing is by state only; each state handler decides which codes it accepts and logs
			// the rest, except TorchStateHandler, which ignores them silently.
			switch(mCurrentState) {
				case INIT_STATE: InitStateHandler();break;
				case LOCK_STATE:LockStateHandler();break;
				case READY_STATE: ReadyStateHandler(msg); break;
				case AIM_RELEASE_SCAN_STATE: AimRStateHandler();break;
				case AIM_TARGET_TIMEOUT_STATE: AimTStateHandler();break;
				case BOOT_STATE: BootStateHandler(msg);break;
				case IN_PROGRESS_STATE: InProgressStateHandler(IN_PROGRESS_STATE, msg); break;
				case IN_PROGRESS_MULTISCAN_STATE: InProgressMultiscanStateHandler(IN_PROGRESS_MULTISCAN_STATE, msg); break;
				case TORCH_STATE: TorchStateHandler(msg); break;
				case TORCH_IN_PROGRESS: InProgressStateHandler(TORCH_IN_PROGRESS, msg); break;
				case TORCH_MULTISCAN_IN_PROGRESS: InProgressMultiscanStateHandler(TORCH_MULTISCAN_IN_PROGRESS, msg); break;
				case RECOVERY_STATE: RecoveryStateHandler(msg); break;
				default: Logger.e(LOG_TAG, "State not recognized. " + stringifyControllerMessage(message) + " message ignored");
			}
			
			Logger.v(LOG_TAG, 
					 "Done, New State: " + stringifyControllerState(mCurrentState) + ". Locked: " + locked + ", Busy:" + busy);
		}
		
		
		/**
		 * Starts the formatter and creates the scanner, unless the scanner is disabled
		 * and the request does not come from the user. On failure it goes back to BOOT state
		 * and aborts the service initialization.
		 * @param byUserRequest true if the initialization was requested by the user
		 */
		private void initializeScanner(boolean byUserRequest) {
			//Start the formatter!
			mFormatter = Formatter.getInstance();
			// INSTANCE, which implements IFormatterListener, is handed to the formatter along with
			// the service context.
			mFormatter.init(INSTANCE, ScannerServer.getContext());
			// Defaults to true when unset; a stored false blocks creation unless the user asked
			// for it.
			boolean scannerEnabled = DLSystemProperties.getBoolean("persist.scanner.enable", true);
			Logger.d(LOG_TAG, "initializeScanner " + scannerEnabled + " " + byUserRequest);
			if (scannerEnabled || byUserRequest) {
				Logger.d(LOG_TAG, "Initializing Scanner");
				mScanner = ScannerFactory.createScanner(mScannerType, mFormatter, ScannerServer.getContext());
			} else {
				Logger.w(LOG_TAG, "Silently returning null! Disabled as requested!");
				mScanner = null;
			}
			
			// A null scanner, whether disabled or failed, returns the machine to BOOT and aborts
			// the service init, so no INITIALIZATION_CONFIRMED is accepted for this attempt.
			if (mScanner == null) {
				Logger.e(LOG_TAG, "Cannot create scanner!! Aborting");
				changeState(BOOT_STATE);
				mScannerService.abortInit();
			}
		}

		/**
		 * Lock the object from the edit
		 * DON'T USE unlock()
		 */
		private void internalLock() {
			//Locks access from now on
			internalLock.lock();
			// locked is written under internalLock so the property setters, which hold the same
			// lock, see a consistent value.
			try {
		    	locked = true;
		    } finally {
		    	internalLock.unlock();
		    }
		}
		
		/**
		 * Unlock the object for edit, DON'T USE lock()
		 */
		private void internalUnlock()  {
			internalLock.lock();
			try {
		    	locked = false;
		    	// Signals one busyQueue waiter once the scanner is usable again.
		    	busyQueue.signal();
		    } finally {
		    	internalLock.unlock();
		    }
		}
		
		/**
		 * Sets an internal flag which is useful to the receiver to know if
		 * its requests are getting sunk
		 */
		private void internalSetBusy() {
			internalLock.lock();
			try {
		    	busy = true;
		    } finally {
		    	internalLock.unlock();
		    }
		}
		
		/**
		 * Clears the busy internal flag and signals the "Condition busyQueue"
		 */
		private void internalUnsetBusy() {
			internalLock.lock();
			try {
		    	busy = false;
		    	// Signals one busyQueue waiter each time the scanner becomes idle.
		    	busyQueue.signal();
		    } finally {
		    	internalLock.unlock();
		    }
		}
		
		/**
		 * Start the decode, it does not operate checks on the current tasks, it simply start the job
		 * @param timeout the interval of time required to execute the decode
		 */
		private void startControllerDecode(int timeout) {
			Logger.v(LOG_TAG, "startControllerDecode with timeout " + timeout);
			// Busy is set before the engine starts, so the property setters return their busy code
			// for the whole decode.
			internalSetBusy();
			mScanner.startDecode();
			mScannerService.onStartEventReceived();
			
			//Signal a start in progress status to others
			sNotificationThread.signalInProgress(true);
			
			// TIMEOUT goes on this handler's queue, so it fires on the looper thread even when the
			// decode was dispatched from a caller thread; the in-progress handlers remove it when
			// a result, stop or lock comes first. Example: startDecode(3000) ends with TIMEOUT 3 s
			// later if nothing was read.
			Message msg = Message.obtain(this, TIMEOUT);
			this.sendMessageDelayed(msg, timeout);
		}

		/**
		 * Start the torch, it does not operate checks on the current tasks
		 */
		private void startControllerTorch() {
			Logger.v(LOG_TAG, "startControllerTorch");
			// The torch also sets busy, so properties cannot change while the light is on.
			internalSetBusy();
			mScanner.enableIllumination();
			mScannerService.onStartEventReceived();
		}
		
		/**
		 * Stops the decode
		 */
		private void stopControllerDecode() {
			// The engine stops first, then busy clears, then the service and notifications are
			// told.
			mScanner.stopDecode();
			internalUnsetBusy();
			mScannerService.onStopEventReceived();
			//Signal a stop in progress status to others
			sNotificationThread.signalInProgress(false);
		}
		
		/**
		 * Uses the close to lock the scanner memory, its purpose is to forbid any changes
		 */
		private void lockController() {
			// locked is set first; triggerPressed is cleared so the first press after the next
			// unlock is accepted.
			internalLock();
			//Report that the trigger has been released.
			triggerPressed = false;
			
			//Release others Receivers; must be done before close()
			sNotificationThread.stopNotificationSystem();
			//Stop all currently active ones
			sNotificationThread.stopAllActiveNotifications();
			// A non-zero close() only marks the error; the caller still moves to LOCK_STATE.
			if (mScanner.close() != 0) {
				Logger.e(LOG_TAG, "Error while closing scanner");
				scannerInError = true;	
			} 
		}
		
		/**
		 * BootStateHandler method is handling the boot state and it process
		 * all the messages from the adapter
		 *
		 * @param msg is the message from the adapter
		 * 
		 */
		private void BootStateHandler(Message msg) {
			if (message == INITIALIZE) {
				// arg1 is 1 only for enableController's request; init leaves it 0.
				requestedByUser = msg.arg1 == 1;
				UpdateChecker.createUpdaterForScanner(mScannerType, ScannerServer.getContext(), INSTANCE);
				//Manage update here
				boolean isFwUpdateRequired = DLSystemProperties.getBoolean("persist.scanner.force_update", false) || UpdateChecker.checkUpdateCondition();
				if (isFwUpdateRequired) {
					Logger.d(LOG_TAG,"BOOT_STATE: Update Required");
					// The state changes before applyUpdate, so a completion queued during the
					// update is handled in RECOVERY_STATE.
					changeState(RECOVERY_STATE);
					mScannerService.updateInProgress();
					//Recovering: apply
					
					if (!UpdateChecker.applyUpdate()) {
						Logger.e(LOG_TAG,"Cannot apply update conditions!");
						mScannerService.reportUpdateStatus(R.string.scanengine_update_status_failure);
						// A failed apply returns to BOOT without creating a scanner, so a new
						// INITIALIZE is needed.
						changeState(BOOT_STATE);
					}
					
				} else {
					Logger.d(LOG_TAG,"BOOT_STATE: Update Not Required.");
					// Simply clean-up the temporary folder.
					UpdateChecker.cleanUp(false);
					Logger.d(LOG_TAG,"BOOT_STATE: clean up completed.");
					
					//Go on with the initialization process
					changeState(INIT_STATE);
					// The state is INIT before creation, so a failure can fall back through the
					// allowed INIT to BOOT transition and a success waits for
					// confirmInitialization.
					initializeScanner(requestedByUser);						
					requestedByUser = false;
					Logger.d(LOG_TAG,"BOOT_STATE: INIT_STATE requested: clean up completed.");
				}
				
			} else Logger.w(LOG_TAG, stringifyControllerMessage(message) +
					" message ignored in state " + stringifyControllerState(mCurrentState));
		}

		/**
		 * Recovering from an update
		 * @param msg the message from the adapter
		 */
		private void RecoveryStateHandler(Message msg) {
			Logger.d(LOG_TAG,"RECOVERY_STATE.");
			if (message == RECOVERY_COMPLETED) { 
				// Clean-up all temporary resources...
				UpdateChecker.cleanUp(true);
				//... and communicate errors
				mScannerService.reportUpdateStatus(msg.arg1);
				// The status is compared with a string resource ID, so the updater reports status
				// as such an ID; initialization continues either way.
				if (msg.arg1 == R.string.scanengine_update_status_failure) {
					Logger.wtf(LOG_TAG,"Unexpected Failure! Scanner has not been update, Continue");
				}
				// RECOVERY to INIT is allowed, so initialization resumes with the user flag saved
				// before the update.
				changeState(INIT_STATE);
				initializeScanner(requestedByUser);
				requestedByUser = false;
			} else Logger.w(LOG_TAG, stringifyControllerMessage(message) +
					" message ignored in state " + stringifyControllerState(mCurrentState));
		}
	
		/**
		 * Completes the initialization: resolves the property owners, starts the
		 * notification thread and reports to the service
		 */
		private void InitStateHandler() {
			if (message == INITIALIZATION_CONFIRMED) {
				changeState(LOCK_STATE);
				// Owners are resolved before isInitialized becomes true, so the property setters
				// and isPropertySupported see a 3 only where no level supports the ID.
				detectPropertiesOwner();
				isInitialized = true;
				// The notification thread exists before completeInit is reported, so every later
				// path that uses sNotificationThread finds it.
				sNotificationThread = new NotificationThread(mScannerService);
				sNotificationThread.startThread();
				mScannerService.completeInit();
			} else Logger.w(LOG_TAG, stringifyControllerMessage(message) +
					" message ignored in state " + stringifyControllerState(mCurrentState));
		}

		private void LockStateHandler() {
			if (message == UNLOCK) {
				// The state moves to READY before open(), so a failure can restore LOCK_STATE
				// through the allowed READY to LOCK transition; on success locked and busy both
				// clear.
				changeState(READY_STATE);
				//Set the scanner in Open state (method "open()"
				if (mScanner.open() == 0) {
					scannerInError = false;
					internalUnlock();
					internalUnsetBusy();
				} else {
					changeState(LOCK_STATE);
					Logger.e(LOG_TAG, "Error while opening scanner");
					scannerInError = true;					
				}
			} else if (message == DEINIT) {//PERMITTED
				// DEINIT is accepted only in LOCK: the engine is deinitialized and released, and
				// isInitialized drops so public requests are refused until INIT is confirmed
				// again.
				changeState(BOOT_STATE);
				mScanner.deinit();
				ScannerFactory.forgetScanner();
				mScanner = null;
				mFormatter = null;
				isInitialized = false;
				mScannerService.deinit();
			} else Logger.w(LOG_TAG, stringifyControllerMessage(message) +
					" message ignored in state " + stringifyControllerState(mCurrentState));
			// Logged after any message handled here while the flag stays set, not only after a
			// failed UNLOCK.
			if (scannerInError) Logger.e(LOG_TAG, "Scanner in error state, couldn't open it");
		}

		private void ReadyStateHandler(Message msg) {
			// From READY no decode runs, so locking only needs lockController before the state
			// change.
			if (message == LOCK) {//PERMITTED: can double LOCK
				lockController();
				//Go in lock state
				changeState(LOCK_STATE);
			} else if (message == START_DECODE) {//PERMITTED: permits the decode when ready
				int timeout = msg.arg1;
				sMultiLabels = msg.arg2;
				// Example: arg2 3 gives IN_PROGRESS_MULTISCAN_STATE; arg2 0 or 1 gives
				// IN_PROGRESS_STATE. The state changes before the engine starts, here and in the aim
				// and torch handlers, so a label the engine reports at once is not dropped.
				changeState(sMultiLabels < 2 ? IN_PROGRESS_STATE : IN_PROGRESS_MULTISCAN_STATE);
				startControllerDecode(timeout);
			} else if (message == START_AIM){
				int targetMode = msg.arg1;
				
				switch (targetMode) {
				
				case 0:	// TARGET_MODE_AUTO_TIMEOUT_TO_DECODE
					changeState(AIM_TARGET_TIMEOUT_STATE);
					
					mScanner.targetPattern(true);
					//Signal to the user that it's in progress a trigger pressure event
					sNotificationThread.signalInProgress(true);
					Message m = Message.obtain(this, TRIGGER_TIMEOUT);
					
					long millis = 250;
					// The target-timeout property selects the aiming delay: 0 gives 250, 1 gives
					// 500, 2 gives 1000, 3 gives 1500 and 4 gives 2000 ms. Any other value,
					// including the initial -1, keeps 250 ms. Example: 3 aims for 1.5 s before
					// TRIGGER_TIMEOUT starts the decode.
					switch (sPROP_TARGET_TIMEOUT) {
						case 0: millis = 250; break;
						case 1: millis = 500; break;
						case 2: millis = 1000; break;
						case 3: millis = 1500; break;
						case 4: millis = 2000; break;
					}
					
					this.sendMessageDelayed(m, millis);
					break;
							
				case 1:	// TARGET_MODE_AUTO_TIMEOUT_TO_RELEASE_TRIGGER
					// Aims until the trigger is released, which starts the decode; if no release
					// comes within 5000 ms the TRIGGER_TIMEOUT returns to READY without decoding.
					changeState(AIM_RELEASE_SCAN_STATE);
					
					mScanner.targetPattern(true);
					//Signal to the user that it's in progress a trigger pressure event
					sNotificationThread.signalInProgress(true);
					
					//TODO: change this hard coded timeout!
					this.sendMessageDelayed(Message.obtain(this, TRIGGER_TIMEOUT),5000);
					break;
					
				default:
					// The machine stays in READY and triggerPressed stays true until the matching
					// release.
					Logger.w(LOG_TAG, "Unknown aiming mode!");
					break;
				}
				
			} else if (message == RELEASE_TRIGGER || message == STOP_DECODE) {
				//stop the notification system
				sNotificationThread.stopNotificationSystem();
			} else if (message == START_TORCH){
				// The torch from READY sets busy and turns the light on; no TIMEOUT is posted.
				startControllerTorch();
				changeState(TORCH_STATE);
			} else Logger.w(LOG_TAG, stringifyControllerMessage(message) +
					" message ignored in state " + stringifyControllerState(mCurrentState));
		}

		private void AimRStateHandler() {
			// A timeout or an explicit stop cancels aiming without decoding, and pending timeout
			// and release messages are dropped so none acts on the next state. Only STOP_DECODE
			// clears triggerPressed: after a timeout the trigger is still held, and its later
			// release must still pass releaseTrigger's check.
			if (message == TRIGGER_TIMEOUT || message == STOP_DECODE) {
				//Remove timeout waiting for Trigger release
				removeMessages(TRIGGER_TIMEOUT); 
				//Remove pending Trigger release
				removeMessages(RELEASE_TRIGGER);
				mScanner.targetPattern(false); // off
				sNotificationThread.signalInProgress(false);
				//Reset flag
				if (message == STOP_DECODE) triggerPressed = false;
				//Bring back to READY_STATE
				changeState(READY_STATE);
			} else if (message == RELEASE_TRIGGER) {
				//Remove timeout waiting for Trigger release
				removeMessages(TRIGGER_TIMEOUT);
				//Stop aiming and go to IN_PROGRESS (decode) state
				mScanner.targetPattern(false);
				//signalInProgress is called in the startControllerDecode
				
				sMultiLabels = sPROP_MULTISCAN_ENABLE > 0 ? sPROP_MULTISCAN_REQUIRED_LABELS : 0;
				// The release-timeout property is multiplied by 1000 to get the TIMEOUT delay in
				// ms; for example 5 gives 5000.
				changeState(sMultiLabels < 2 ? IN_PROGRESS_STATE : IN_PROGRESS_MULTISCAN_STATE);				
				startControllerDecode(sPROP_TARGET_RELEASE_TIMEOUT*1000);
							
			} else Logger.w(LOG_TAG, stringifyControllerMessage(message) +
					" message ignored in state " + stringifyControllerState(mCurrentState));
		}

		private void AimTStateHandler() {
			// The aiming delay elapsed with the trigger still held, so the decode starts with the
			// ordinary decode timeout; a release before this point cancels without decoding in the
			// branch below.
			if (message == TRIGGER_TIMEOUT) {//PERMITTED: aiming time elapsed, start decoding
				//Remove timeout waiting for Trigger release
				removeMessages(TRIGGER_TIMEOUT); 
				//Remove pending Trigger release
				removeMessages(RELEASE_TRIGGER);
				//Stop aiming and go to IN_PROGRESS state
				mScanner.targetPattern(false);
				//signalInProgress is called in the startControllerDecode
				
				sMultiLabels = sPROP_MULTISCAN_ENABLE > 0 ? sPROP_MULTISCAN_REQUIRED_LABELS : 0;
				changeState(sMultiLabels < 2 ? IN_PROGRESS_STATE : IN_PROGRESS_MULTISCAN_STATE);
				startControllerDecode(sPROP_DECODE_TIMEOUT);
				
			} else if (message == RELEASE_TRIGGER || message == STOP_DECODE) {//PERMITTED: release to stop aiming
				//Remove timeout waiting for aiming
				removeMessages(TRIGGER_TIMEOUT);
				//Stop aiming
				mScanner.targetPattern(false);
				sNotificationThread.signalInProgress(false);
				//Reset flag
				if (message == STOP_DECODE) triggerPressed = false;
				changeState(READY_STATE);
			} else Logger.w(LOG_TAG, stringifyControllerMessage(message) +
					" message ignored in state " + stringifyControllerState(mCurrentState));
		}
		
		/**
		 * Handles the decode session: results, timeout, user stop, torch and lock requests
		 * @param currentState
		 * @param msg
		 */
		private void InProgressStateHandler(int currentState, Message msg) {
			if (message == SCAN_RESULT) {//PERMITTED: scan results
				
				// Removing the queued TIMEOUT keeps it from ending the next decode early.
				removeMessages(TIMEOUT); //the result arrives asynchronously from the formatter

				//Retrieve results only now!
				if (msg.obj instanceof ArrayDeque) {
					@SuppressWarnings("unchecked")
					ArrayDeque<FormattedResult> tmp = (ArrayDeque<FormattedResult>) msg.obj;
					completeResults = tmp;
				}

				FormattedResult res;
				// The queue carried in obj replaces completeResults and is drained front to back,
				// each result broadcast by the service.
				while (completeResults.size() > 0) {
					//Remove the first message in the queue!
					res = completeResults.pop();
					//Dispatch the result
					mScannerService.sendBroadcast(res);
				}
				
				//Signal a stop in progress status to others
				sNotificationThread.signalInProgress(false);
				//Signal the good result to others
				sNotificationThread.signalGoodRead();
				
				//stop decode!
				mScanner.stopDecode();
				// Unlike stopControllerDecode, the notifications are signalled, including a good
				// read, before the engine stops.
				internalUnsetBusy();
				mScannerService.onStopEventReceived();
				
				// A plain decode returns to READY and a torch decode to TORCH_STATE; any other
				// state only logs.
				if (currentState == IN_PROGRESS_STATE) 
					changeState(READY_STATE);
				else if (currentState == TORCH_IN_PROGRESS) 
					changeState(TORCH_STATE);
				else Logger.e(LOG_TAG, "InProgressStateHandler received msg " + stringifyControllerMessage(message) +
										" with status " + 
										stringifyControllerState(mCurrentState) +
										" not recognized!");
			} else if(message == RESULT_PROCESSED){
				
				//Clear the pending decode timeout
				removeMessages(TIMEOUT); 
				
				//deliver the wifi configuration
				if (msg.obj instanceof WifiConfiguration) {
					// Only a WifiConfiguration object is delivered; the decode ends either way
					// with the Wi-Fi good-read signal.
					mScannerService.onWifiConfigurationResult((WifiConfiguration) msg.obj);
				}
								
				//Signal to others we're not in progress anymore
				sNotificationThread.signalInProgress(false);
				//Trigger a certain kind of chirping
				sNotificationThread.signalWifiGoodRead();
				mScanner.stopDecode();
				internalUnsetBusy();
				mScannerService.onStopEventReceived();
				if (currentState == IN_PROGRESS_STATE) 
					changeState(READY_STATE);
				else if (currentState == TORCH_IN_PROGRESS) 
					changeState(TORCH_STATE);
				else Logger.e(LOG_TAG, "InProgressStateHandler received msg " + stringifyControllerMessage(message) +
										" with status " + 
										stringifyControllerState(mCurrentState) +
										" not recognized!");
				
			} else if (message == TIMEOUT || //PERMITTED: decode is running for too much time
						message == STOP_DECODE ||
						message == RELEASE_TRIGGER) {//PERMITTED: explicit user stop requests 
				//Clear the pending decode timeout
				removeMessages(TIMEOUT); 
				//Drop pending results
				removeMessages(SCAN_RESULT);
				//Drop pending wifi configurations
				removeMessages(RESULT_PROCESSED);
				
				// Queued results and Wi-Fi messages were removed first so none is handled after
				// the stop. Only a real timeout is reported to the service as one; user stops and
				// releases otherwise end the decode the same way.
				if (message == TIMEOUT) mScannerService.onTimeoutEventReceived();
				
				//Signal to others we're not in progress anymore
				stopControllerDecode();
				
				//Requirement: if we where in torch state, now return to torch state
				if (currentState == TORCH_IN_PROGRESS)
					startControllerTorch();
				
				// A torch decode has just restarted the torch, so it lands in TORCH_STATE busy
				// with the light on; a plain decode lands in READY idle.
				if (currentState == IN_PROGRESS_STATE) 
					changeState(READY_STATE);
				else if (currentState == TORCH_IN_PROGRESS) 
					changeState(TORCH_STATE);
				else Logger.e(LOG_TAG, "InProgressStateHandler received msg " + stringifyControllerMessage(message) +
										" with status " + 
										stringifyControllerState(mCurrentState) +
										" not recognized!");
			} else if (message == START_TORCH) {
				// Only the state changes; the running decode continues and illumination is not
				// touched here.
				changeState(TORCH_IN_PROGRESS);
			} else if (message == STOP_TORCH) {
				// From IN_PROGRESS_STATE the map has no self entry, so this only logs. From
				// TORCH_IN_PROGRESS it returns to the plain decode state without turning
				// illumination off.
				changeState(IN_PROGRESS_STATE);
			} else if (message == LOCK) {
				//Clear previous requests
				removeMessages(TIMEOUT); //must be done before stopControllerDecode()
				removeMessages(SCAN_RESULT);//must be done before stopControllerDecode()
				removeMessages(RESULT_PROCESSED);
				removeMessages(STOP_DECODE); //must be done before stopControllerDecode()
				// The decode stops before lockController closes the scanner, after its queued
				// messages were removed, so nothing for this decode is handled in LOCK_STATE.
				stopControllerDecode();
				lockController();
				//Block anything until condition removed
				changeState(LOCK_STATE);
			} else Logger.w(LOG_TAG, stringifyControllerMessage(message) +
					" message ignored in state " + stringifyControllerState(mCurrentState));
		}
		
		
		/**
		 * Handles the multiscan decode session: the results are collected until the required
		 * number of distinct labels is reached, then they are dispatched together
		 * @param currentState
		 * @param msg
		 */
		private void InProgressMultiscanStateHandler(int currentState, Message msg) {
			if (message == SCAN_RESULT) {//PERMITTED: scan results
				
				//Retrieve results only now!
				if (msg.obj instanceof ArrayDeque) {
					@SuppressWarnings("unchecked")
					ArrayDeque<FormattedResult> tmp = (ArrayDeque<FormattedResult>) msg.obj;
					completeResults = tmp;
				}
				
				FormattedResult res;
				while (completeResults.size() > 0 && multiLabelSet.size() < sMultiLabels) {
					//Remove the first message in the queue!
					res = completeResults.pop();
					// Only labels not yet in the set count, and each new one chirps unless it
					// completes the set. Example with 3 required: a batch with 2 new labels chirps
					// twice, and a later batch with the third does not chirp and goes on to
					// dispatch.
					if (multiLabelSet.contains(res) == false) {
						//Signal to the user we found something but not everything
						multiLabelSet.add(res);
						if (multiLabelSet.size() != sMultiLabels)
							sNotificationThread.signalChirp();
					}
						
				}
				
				// Until the set is complete the decode keeps running and its TIMEOUT stays queued,
				// so collecting every label must fit in the original timeout.
				if (multiLabelSet.size() != sMultiLabels) return;
				
				removeMessages(TIMEOUT);
				
				//Dispatch the collected results
				Iterator<FormattedResult> i = multiLabelSet.iterator();
				while (i.hasNext()) mScannerService.sendBroadcast(i.next());
				//Stop the chirp, it might received the end before fully executes it...
				Chirper.stopChirp();
				// Cleared right after broadcasting, so the next multiscan starts from an empty
				// set.
				multiLabelSet.clear();
				
				//Signal a stop in progress status to others
				sNotificationThread.signalInProgress(false);
				//Signal the good result to others
				sNotificationThread.signalGoodRead();
				mScanner.stopDecode();
				internalUnsetBusy();
				mScannerService.onStopEventReceived();
				
				if (currentState == IN_PROGRESS_MULTISCAN_STATE) 
					changeState(READY_STATE);
				else if (currentState == TORCH_MULTISCAN_IN_PROGRESS) 
					changeState(TORCH_STATE);
				else Logger.e(LOG_TAG, "InProgressStateHandler received msg " + stringifyControllerMessage(message) +
										" with status " + 
										stringifyControllerState(mCurrentState) +
										" not recognized!");
			} else if(message == RESULT_PROCESSED){
				
				//Clear the pending decode timeout
				removeMessages(TIMEOUT); 
				
				//Stop the chirp of the partial results
				Chirper.stopChirp();
				//Signal to others we're not in progress anymore
				sNotificationThread.signalInProgress(false);
				//Trigger a certain kind of chirping
				sNotificationThread.signalWifiGoodRead();
				// A Wi-Fi result ends a multiscan decode at once; labels collected so far are not
				// broadcast.
				mScanner.stopDecode();
				internalUnsetBusy();
				mScannerService.onStopEventReceived();
				if (currentState == IN_PROGRESS_MULTISCAN_STATE) 
					changeState(READY_STATE);
				else if (currentState == TORCH_MULTISCAN_IN_PROGRESS) 
					changeState(TORCH_STATE);
				else Logger.e(LOG_TAG, "InProgressStateHandler received msg " + stringifyControllerMessage(message) +
										" with status " + 
										stringifyControllerState(mCurrentState) +
										" not recognized!");
				
			} else if (message == TIMEOUT || 
					   message == STOP_DECODE ||
					   message == RELEASE_TRIGGER) {//User released trigger, stop all notifications
				
				//Clear the pending decode timeout
				removeMessages(TIMEOUT); 
				//Drop pending results
				removeMessages(SCAN_RESULT);
				//Drop pending wifi configurations
				removeMessages(RESULT_PROCESSED);
				
				if (message == TIMEOUT) mScannerService.onTimeoutEventReceived();
				
				//Signal to others we're not in progress anymore
				stopControllerDecode();
				// Partial labels are discarded, not broadcast, when the decode stops or times out.
				multiLabelSet.clear();
				
				//Requirement: if we where in torch state, now return to torch state
				if (currentState == TORCH_MULTISCAN_IN_PROGRESS)
					startControllerTorch();
				
				if (currentState == IN_PROGRESS_MULTISCAN_STATE) 
					changeState(READY_STATE);
				else if (currentState == TORCH_MULTISCAN_IN_PROGRESS) 
					changeState(TORCH_STATE);
				else Logger.e(LOG_TAG, "InProgressStateHandler received msg " + stringifyControllerMessage(message) +
										" with status " + 
										stringifyControllerState(mCurrentState) +
										" not recognized!");
			
			} else if (message == START_TORCH) {
				// Only the state changes; the multiscan session and its collected labels continue.
				changeState(TORCH_MULTISCAN_IN_PROGRESS);
			} else if (message == STOP_TORCH) {
				// Returns to plain multiscan without turning illumination off.
				changeState(IN_PROGRESS_MULTISCAN_STATE);
			} else if (message == LOCK) {
				//Clear previous requests
				removeMessages(TIMEOUT); //must be done before stopControllerDecode()
				removeMessages(SCAN_RESULT);//must be done before stopControllerDecode()
				removeMessages(RESULT_PROCESSED);
				removeMessages(STOP_DECODE); //must be done before stopControllerDecode()
				stopControllerDecode();
				lockController();
				// Cleared after locking, so a locked scanner holds no partial labels.
				multiLabelSet.clear();
				//Block anything until condition removed
				changeState(LOCK_STATE);
			} else Logger.w(LOG_TAG, stringifyControllerMessage(message) +
					" message ignored in state " + stringifyControllerState(mCurrentState));
		}
		
		private void TorchStateHandler(Message msg) {
			if (message == STOP_TORCH) {
				// Reverses startControllerTorch: illumination off, busy cleared, stop reported,
				// then READY.
				sNotificationThread.stopNotificationSystem();
				mScanner.disableIllumination();
				internalUnsetBusy();
				mScannerService.onStopEventReceived();
				sNotificationThread.signalInProgress(false);
				changeState(READY_STATE);
			} else if (message == START_DECODE) {
				sNotificationThread.stopNotificationSystem();
				mScanner.disableIllumination();
				// Busy is cleared here and set again by startControllerDecode, so the service sees
				// a stop followed by a start.
				internalUnsetBusy();
				mScannerService.onStopEventReceived();
				
				//go to IN_PROGRESS state
				int timeout = msg.arg1;
				sMultiLabels = msg.arg2;
				// Uses >= 2, the same split as the < 2 tests in the other handlers.
				changeState(sMultiLabels >= 2 ? TORCH_MULTISCAN_IN_PROGRESS : TORCH_IN_PROGRESS);
				startControllerDecode(timeout);
				
			} else if (message == TIMEOUT ||
					message == RELEASE_TRIGGER ||
					message == STOP_DECODE) {
				sNotificationThread.stopNotificationSystem();
				sNotificationThread.signalInProgress(false);
				// A timeout, release or stop while only the torch is on re-runs
				// startControllerTorch, keeping the light on and the state TORCH; other messages
				// are ignored without a log.
				startControllerTorch();
			}
		}
	}

	private void sendMessageToController(Message msg) {

			// Posts to the looper queue; the caller returns at once and the message is handled
			// later on DL-ScanController.
			mControllerHandler.sendMessage(msg);
		
	}
	
	private void dispatchMessageToController(Message msg) {
		
			// dispatchMessage calls handleMessage on the calling thread, so the state change is
			// complete on return; the message then goes back to the pool and must not be touched
			// again.
			mControllerHandler.dispatchMessage(msg);
			msg.recycle(); 
	
	}
	
	/**
	 * Translates a numeric constant in a string, used to improve the readability of the logs.
	 * @param code Compliant state machine code
	 * @return the string representation of the message, returns "Unknown message!" if the parameter does not match any known message
	 */
	private static String stringifyControllerMessage(int code) {
		// Used only for logs; START_AIM prints as PRESS TRIGGER.
		switch(code) {
		case INITIALIZE: return "INITIALIZE";
		case INITIALIZATION_CONFIRMED: return "INITIALIZATION_CONFIRMED";
		case UNLOCK: return "UNLOCK";
		case LOCK: return "LOCK";
		case START_DECODE: return "START DECODE";
		case SCAN_RESULT: return "SCAN_RESULT";
		case STOP_DECODE: return "STOP DECODE";
		case START_AIM: return "PRESS TRIGGER";
		case RELEASE_TRIGGER: return "RELEASE TRIGGER";
		case TRIGGER_TIMEOUT: return "TIMEOUT TRIGGER";
		case TIMEOUT: return "TIMEOUT";
		case DEINIT: return "DEINIT";
		case RECOVERY_COMPLETED: return "RECOVERY COMPLETED";
		case START_TORCH: return "START TORCH";
		case STOP_TORCH: return "STOP TORCH";
		case RESULT_PROCESSED: return "RESULT PROCESSED";
		default: return "Unknown message!";	
		}
	}
	
	/**
	 * Translates a numeric constant in a string, used to improve the readability of the logs.
	 * @param code Compliant state machine current state
	 * @return the string representation of the nominal state of the system, returns "State Unknown!" if the parameter does not match any known state
	 */
	private static String stringifyControllerState(int code) {
		// Used only for logs; the two torch in-progress states get names distinct from plain
		// TORCH.
		switch(code) {
		case INIT_STATE: return "INIT";
		case BOOT_STATE: return "BOOT";
		case LOCK_STATE: return "LOCK";
		case READY_STATE: return "READY";
		case AIM_RELEASE_SCAN_STATE: return "AIM RELEASE SCAN";
		case AIM_TARGET_TIMEOUT_STATE: return "AIM TARGET TIMEOUT";
		case IN_PROGRESS_STATE: return "IN PROGRESS";
		case IN_PROGRESS_MULTISCAN_STATE: return "IN PROGRESS MULTISCAN";
		case RECOVERY_STATE: return "RECOVERY";
		case TORCH_STATE: return "TORCH";
		case TORCH_IN_PROGRESS: return "IN PROGRESS WITH TORCH";
		case TORCH_MULTISCAN_IN_PROGRESS: return "IN PROGRESS MULTISCAN WITH TORCH";
		default: return "State Unknown!";	
		}
	}
}
