/*
 * The hub of the service. Capture builds it, and both binder services forward every call to it:
 * listener bookkeeping, decode and trigger requests, properties and the core's open/close control
 * all end here and reach ScannerController and PropertyMonitor. The controller calls back into it
 * for the init, decode and update events, which go out to the registered listeners, and for every
 * decoded label, which leaves the service through sendBroadcast.
 */
package com.belnozo.server;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.IInterface;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.belnozo.controller.ScannerController;
import com.belnozo.formatter.FormattedResult;
import com.belnozo.framework.hardware.input.DLInputManager;
import com.belnozo.framework.internal.view.DLIInputMethodManager;
import com.belnozo.interfaces.scanner.device.ICameraLink;
import com.belnozo.interfaces.scanner.sdk.decode.IDeinitActionListener;
import com.belnozo.interfaces.scanner.sdk.decode.IInitActionListener;
import com.belnozo.interfaces.scanner.sdk.decode.IReadActionListener;
import com.belnozo.interfaces.scanner.sdk.decode.IStartActionListener;
import com.belnozo.interfaces.scanner.sdk.decode.IStopActionListener;
import com.belnozo.interfaces.scanner.sdk.decode.ITimeoutActionListener;
import com.belnozo.provider.DLWakeLock;
import com.belnozo.provider.PropertiesKnowledge;
import com.belnozo.provider.PropertyMonitor;
import com.belnozo.service.R;
import com.belnozo.service.internal.server.DLRemoteDeviceManager;
import com.belnozo.util.Logger;

import java.lang.reflect.Array;
import java.util.Map;

public class ScannerServer {

	private static final String TAG = "DL-ScannerServer";

	static {
		Logger.registerTag(TAG);
	}

	/** Status codes answered across the binder; -1 to -4 are the controller's own. */
	public static final int SUCCESS = 0,
			ERROR_NOT_INITIALIZED = -1,
			ERROR_NO_SUCH_PROPERTY = -2,
			ERROR_BUSY = -3,
			ERROR_NOT_SUPPORTED = -4,
			ERROR_INVALID_VALUE = -5,
			ERROR_INVALID_ARGUMENT = -6;

	/** Reasons that keep the scanner closed, as answered by scanCloseReason. */
	public static final int CLOSED_BY_CLIENT = 1, CLOSED_BY_CAMERA = 2, CLOSED_BY_SUSPEND = 4;

	/** Device properties of the delivery */
	private static final int PROP_INTENT_ENABLE = 200000,
			PROP_INTENT_ACTION = 200001,
			PROP_INTENT_CATEGORY = 200002,
			PROP_INTENT_EXTRA_DATA = 200003,
			PROP_INTENT_EXTRA_TYPE = 200004,
			PROP_INTENT_EXTRA_RAW_DATA = 200005,
			PROP_INTENT_EXTRA_UNFORMATTED_DATA = 200006,
			PROP_KEYBOARD_WEDGE_ENABLE = 200256;

	private static final String UPDATE_CHANNEL = "scanengine_update";
	private static final int UPDATE_NOTIFICATION_ID = 1;

	private static Context sContext;

	private final ScannerController mController = ScannerController.getInstance();
	private final PropertyMonitor mPropertyMonitor = PropertyMonitor.getInstance();
	private final DLWakeLock mWakeLock;
	private boolean mWakeLockHeld = false;

	private final RemoteCallbackList<IStartActionListener> mStartListeners = new RemoteCallbackList<IStartActionListener>();
	private final RemoteCallbackList<IStopActionListener> mStopListeners = new RemoteCallbackList<IStopActionListener>();
	private final RemoteCallbackList<ITimeoutActionListener> mTimeoutListeners = new RemoteCallbackList<ITimeoutActionListener>();
	private final RemoteCallbackList<IReadActionListener> mReadListeners = new RemoteCallbackList<IReadActionListener>();
	private final RemoteCallbackList<IInitActionListener> mInitListeners = new RemoteCallbackList<IInitActionListener>();
	private final RemoteCallbackList<IDeinitActionListener> mDeinitListeners = new RemoteCallbackList<IDeinitActionListener>();
	/** A camera app that dies while it holds the scanner closed gives it back. */
	private final RemoteCallbackList<ICameraLink> mCameraLinks = new RemoteCallbackList<ICameraLink>() {
		@Override
		public void onCallbackDied(ICameraLink link) {
			open(true);
		}
	};

	/** Bits of CLOSED_BY_*; the scanner is opened only while none is set. */
	private int mCloseReasons = 0;
	/** The keyboard wedge, made when it first types */
	private DLIInputMethodManager mInputMethodManager;
	private DLInputManager mInputManager;

	/**
	 * Builds the server for the application's context.
	 * @param ctx the context the service runs in
	 */
	public ScannerServer(Context ctx) {
		sContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		PowerManager pm = (PowerManager) sContext.getSystemService(Context.POWER_SERVICE);
		mWakeLock = new DLWakeLock(pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG), sContext);
	}

	/**
	 * @return the context of the running service
	 */
	public static Context getContext() {
		return sContext;
	}

	/**
	 * Reads the reader type and device id, loads the properties and starts the controller.
	 * @throws IllegalStateException when the device reports no reader or the properties can't load
	 */
	public void systemReady() {
		DLRemoteDeviceManager device = new DLRemoteDeviceManager();
		int readerType = device.getReaderType();
		int deviceID = device.getDeviceID();
		Logger.i(TAG, "systemReady: reader type " + readerType + ", device id " + deviceID);
		if (readerType == 0) {
			throw new IllegalStateException("No scan engine reported by the device service");
		}
		if (!mPropertyMonitor.init(sContext, readerType, deviceID)) {
			throw new IllegalStateException("Property knowledge cannot be created");
		}
		mPropertyMonitor.loadPropertiesFromDataBase();
		mController.init(readerType, this);
	}

	/***************************************************
	 * Controller callbacks
	 ***************************************************/

	/**
	 * Applies the stored properties, opens the scanner unless something holds it closed, and tells
	 * the init listeners.
	 */
	public void completeInit() {
		Logger.i(TAG, "completeInit");
		mController.setDecodeParameter();
		if (mCloseReasons == 0) {
			mController.unlockScanner();
		}
		broadcast(mInitListeners, new ListenerCall() {
			public void call(IInterface listener) throws RemoteException {
				((IInitActionListener) listener).onInit();
			}
		});
	}

	/** The controller could not create the scanner. */
	public void abortInit() {
		Logger.wtf(TAG, "abortInit: the scanner could not be created");
	}

	/** The controller released the scanner: tells the deinit listeners. */
	public void deinit() {
		releaseWakeLock();
		broadcast(mDeinitListeners, new ListenerCall() {
			public void call(IInterface listener) throws RemoteException {
				((IDeinitActionListener) listener).onDeinit();
			}
		});
	}

	/** A decode or the torch started. */
	public void onStartEventReceived() {
		acquireWakeLock();
		broadcast(mStartListeners, new ListenerCall() {
			public void call(IInterface listener) throws RemoteException {
				((IStartActionListener) listener).onStart();
			}
		});
	}

	/** A decode or the torch stopped. */
	public void onStopEventReceived() {
		releaseWakeLock();
		broadcast(mStopListeners, new ListenerCall() {
			public void call(IInterface listener) throws RemoteException {
				((IStopActionListener) listener).onStop();
			}
		});
	}

	/** A decode ended without a label. */
	public void onTimeoutEventReceived() {
		broadcast(mTimeoutListeners, new ListenerCall() {
			public void call(IInterface listener) throws RemoteException {
				((ITimeoutActionListener) listener).onTimeout();
			}
		});
	}

	/**
	 * Delivers a decoded label: to the read listeners, as an intent when 200000 is on, and into
	 * the focused input when the keyboard wedge (200256) is on.
	 * @param result the formatted label
	 */
	public void sendBroadcast(final FormattedResult result) {
		final int symbology = result.getBarcodeType() == null ? -1 : result.getBarcodeType().ordinal();
		broadcast(mReadListeners, new ListenerCall() {
			public void call(IInterface listener) throws RemoteException {
				((IReadActionListener) listener).onRead(result.getData(), result.getRawData(), symbology);
			}
		});
		if (mPropertyMonitor.getPropertyInt(PROP_INTENT_ENABLE) == 1) {
			String action = mPropertyMonitor.getPropertyString(PROP_INTENT_ACTION);
			if (action != null && !action.isEmpty()) {
				Intent intent = new Intent(action);
				String category = mPropertyMonitor.getPropertyString(PROP_INTENT_CATEGORY);
				if (category != null && !category.isEmpty()) intent.addCategory(category);
				putExtra(intent, PROP_INTENT_EXTRA_DATA, result.getData());
				putExtra(intent, PROP_INTENT_EXTRA_TYPE, String.valueOf(result.getBarcodeType()));
				putExtra(intent, PROP_INTENT_EXTRA_RAW_DATA, result.getRawData());
				putExtra(intent, PROP_INTENT_EXTRA_UNFORMATTED_DATA, result.getUnformattedText());
				sContext.sendBroadcast(intent);
			}
		}
		if (mPropertyMonitor.getPropertyInt(PROP_KEYBOARD_WEDGE_ENABLE) == 1 && result.getData() != null) {
			typeIntoFocusedInput(result.getData());
		}
	}

	private void putExtra(Intent intent, int nameProperty, Object value) {
		String name = mPropertyMonitor.getPropertyString(nameProperty);
		if (name == null || name.isEmpty() || value == null) return;
		if (value instanceof byte[]) intent.putExtra(name, (byte[]) value);
		else intent.putExtra(name, (String) value);
	}

	/**
	 * Commits the text into the focused input; a line feed, carriage return or tab in it is
	 * injected as its key instead.
	 */
	private void typeIntoFocusedInput(String text) {
		if (mInputMethodManager == null) {
			mInputMethodManager = new DLIInputMethodManager();
			mInputManager = new DLInputManager();
		}
		if (!mInputMethodManager.getMostRecentCurrentIInputContext()) return;
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : 0;
			int key = c == '\n' || c == '\r' ? KeyEvent.KEYCODE_ENTER : c == '\t' ? KeyEvent.KEYCODE_TAB : 0;
			if (key == 0 && i < text.length()) continue;
			if (i > start) mInputMethodManager.commitTextOnInputContext(text.substring(start, i), 1);
			if (key != 0) {
				long now = SystemClock.uptimeMillis();
				mInputManager.injectInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, key, 0), 0);
				mInputManager.injectInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, key, 0), 0);
			}
			start = i + 1;
		}
	}

	/**
	 * Hands a network read from a Wi-Fi QR code to the WifiManager and connects to it.
	 * @param config the network
	 */
	public void onWifiConfigurationResult(WifiConfiguration config) {
		WifiManager wifi = (WifiManager) sContext.getSystemService(Context.WIFI_SERVICE);
		int networkId = wifi.addNetwork(config);
		Logger.i(TAG, "onWifiConfigurationResult: " + config.SSID + " added as " + networkId);
		if (networkId != -1) {
			wifi.enableNetwork(networkId, true);
		}
	}

	/** The engine's firmware is being flashed. */
	public void updateInProgress() {
		Logger.i(TAG, "updateInProgress");
		showUpdateNotification(sContext.getString(R.string.scanengine_update_notification_message), 0, 0, true);
	}

	/**
	 * Progress of the firmware update.
	 * @param current done so far
	 * @param max total
	 */
	public void reportUpdateProgress(int current, int max) {
		Logger.v(TAG, "reportUpdateProgress " + current + "/" + max);
		showUpdateNotification(sContext.getString(R.string.scanengine_update_notification_message), current, max, true);
	}

	/**
	 * End of the firmware update.
	 * @param status string resource id of the outcome
	 */
	public void reportUpdateStatus(int status) {
		String text = sContext.getString(status);
		Logger.i(TAG, "reportUpdateStatus: " + text);
		showUpdateNotification(text, 0, 0, false);
	}

	private void showUpdateNotification(String text, int current, int max, boolean ongoing) {
		NotificationManager nm = (NotificationManager) sContext.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.createNotificationChannel(new NotificationChannel(UPDATE_CHANNEL, text, NotificationManager.IMPORTANCE_LOW));
		Notification notification = new Notification.Builder(sContext, UPDATE_CHANNEL)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentText(text)
				.setProgress(max, current, ongoing && max == 0)
				.setOngoing(ongoing)
				.build();
		nm.notify(UPDATE_NOTIFICATION_ID, notification);
	}

	/**
	 * The controller restarts after an engine failure: the scanner opens again afterwards only if
	 * it was open now.
	 */
	public void prepareServiceFromScannerFailure() {
		if (!mController.isOpen() && mCloseReasons == 0) {
			mCloseReasons = CLOSED_BY_CLIENT;
		}
		Logger.w(TAG, "prepareServiceFromScannerFailure: close reasons " + mCloseReasons);
	}

	/***************************************************
	 * SDK service
	 ***************************************************/

	/** @return true once the controller has completed its initialization */
	public boolean isInitialized() {
		return mController.isInitialized();
	}

	/**
	 * Registers a listener told when a decode or the torch starts.
	 * @return SUCCESS, or ERROR_INVALID_ARGUMENT for a null listener or one that cannot be registered
	 */
	public int addStartActionListener(IStartActionListener listener) {
		return register(mStartListeners, listener);
	}

	/**
	 * Registers a listener told when a decode or the torch stops.
	 * @return SUCCESS, or ERROR_INVALID_ARGUMENT for a null listener or one that cannot be registered
	 */
	public int addStopActionListener(IStopActionListener listener) {
		return register(mStopListeners, listener);
	}

	/**
	 * Registers a listener told when a decode ends without a label.
	 * @return SUCCESS, or ERROR_INVALID_ARGUMENT for a null listener or one that cannot be registered
	 */
	public int addTimeoutActionListener(ITimeoutActionListener listener) {
		return register(mTimeoutListeners, listener);
	}

	/**
	 * Registers a listener handed each decoded label.
	 * @return SUCCESS, or ERROR_INVALID_ARGUMENT for a null listener or one that cannot be registered
	 */
	public int addReadActionListener(IReadActionListener listener) {
		return register(mReadListeners, listener);
	}

	/**
	 * Registers a listener told when the scanner is ready.
	 * @return SUCCESS, or ERROR_INVALID_ARGUMENT for a null listener or one that cannot be registered
	 */
	public int addInitActionListener(IInitActionListener listener) {
		return register(mInitListeners, listener);
	}

	/**
	 * Registers a listener told when the scanner is released.
	 * @return SUCCESS, or ERROR_INVALID_ARGUMENT for a null listener or one that cannot be registered
	 */
	public int addDeinitActionListener(IDeinitActionListener listener) {
		return register(mDeinitListeners, listener);
	}

	/**
	 * Unregisters a start listener.
	 * @return SUCCESS, or ERROR_INVALID_ARGUMENT for a null or unknown listener
	 */
	public int removeStartActionListener(IStartActionListener listener) {
		return unregister(mStartListeners, listener);
	}

	/**
	 * Unregisters a stop listener.
	 * @return SUCCESS, or ERROR_INVALID_ARGUMENT for a null or unknown listener
	 */
	public int removeStopActionListener(IStopActionListener listener) {
		return unregister(mStopListeners, listener);
	}

	/**
	 * Unregisters a timeout listener.
	 * @return SUCCESS, or ERROR_INVALID_ARGUMENT for a null or unknown listener
	 */
	public int removeTimeoutActionListener(ITimeoutActionListener listener) {
		return unregister(mTimeoutListeners, listener);
	}

	/**
	 * Unregisters a read listener.
	 * @return SUCCESS, or ERROR_INVALID_ARGUMENT for a null or unknown listener
	 */
	public int removeReadActionListener(IReadActionListener listener) {
		return unregister(mReadListeners, listener);
	}

	/**
	 * Unregisters a init listener.
	 * @return SUCCESS, or ERROR_INVALID_ARGUMENT for a null or unknown listener
	 */
	public int removeInitActionListener(IInitActionListener listener) {
		return unregister(mInitListeners, listener);
	}

	/**
	 * Unregisters a deinit listener.
	 * @return SUCCESS, or ERROR_INVALID_ARGUMENT for a null or unknown listener
	 */
	public int removeDeinitActionListener(IDeinitActionListener listener) {
		return unregister(mDeinitListeners, listener);
	}

	/** A call on one registered listener. */
	private interface ListenerCall {
		void call(IInterface listener) throws RemoteException;
	}

	/** Makes the call on every listener of the list; an unreachable one is skipped. */
	private static void broadcast(RemoteCallbackList<? extends IInterface> list, ListenerCall call) {
		synchronized (list) {
			int n = list.beginBroadcast();
			for (int i = 0; i < n; i++) {
				try {
					call.call(list.getBroadcastItem(i));
				} catch (RemoteException e) {
					Logger.w(TAG, "listener unreachable", e);
				}
			}
			list.finishBroadcast();
		}
	}

	private static <T extends IInterface> int register(RemoteCallbackList<T> list, T listener) {
		return listener != null && list.register(listener) ? SUCCESS : ERROR_INVALID_ARGUMENT;
	}

	private static <T extends IInterface> int unregister(RemoteCallbackList<T> list, T listener) {
		return listener != null && list.unregister(listener) ? SUCCESS : ERROR_INVALID_ARGUMENT;
	}

	/**
	 * @param timeout decode timeout in ms, 0 to 10000
	 * @return SUCCESS when the request reached the controller
	 */
	public int startDecode(int timeout) {
		if (!isInitialized()) return ERROR_NOT_INITIALIZED;
		if (timeout < 0 || timeout > 10000) return ERROR_INVALID_ARGUMENT;
		mController.startDecode(timeout);
		return SUCCESS;
	}

	/**
	 * Stops the running decode or aiming.
	 * @return SUCCESS, or ERROR_NOT_INITIALIZED before the controller is initialised
	 */
	public int stopDecode() {
		if (!isInitialized()) return ERROR_NOT_INITIALIZED;
		mController.stopDecode();
		return SUCCESS;
	}

	/**
	 * Presses the trigger: decodes at once, or aims first when target mode is on.
	 * @return SUCCESS, or ERROR_NOT_INITIALIZED before the controller is initialised
	 */
	public int pressTrigger() {
		if (!isInitialized()) return ERROR_NOT_INITIALIZED;
		mController.pressTrigger();
		return SUCCESS;
	}

	/**
	 * Releases the trigger.
	 * @return SUCCESS, or ERROR_NOT_INITIALIZED before the controller is initialised
	 */
	public int releaseTrigger() {
		if (!isInitialized()) return ERROR_NOT_INITIALIZED;
		mController.releaseTrigger();
		return SUCCESS;
	}

	/**
	 * Turns the torch on.
	 * @return SUCCESS, or ERROR_NOT_INITIALIZED before the controller is initialised
	 */
	public int enableIllumination() {
		if (!isInitialized()) return ERROR_NOT_INITIALIZED;
		mController.enableIllumination();
		return SUCCESS;
	}

	/**
	 * Turns the torch off.
	 * @return SUCCESS, or ERROR_NOT_INITIALIZED before the controller is initialised
	 */
	public int disableIllumination() {
		if (!isInitialized()) return ERROR_NOT_INITIALIZED;
		mController.disableIllumination();
		return SUCCESS;
	}

	/**
	 * Releases what the client holds: a running decode, the aim, the torch and the wake lock.
	 */
	public int release() {
		if (!isInitialized()) return ERROR_NOT_INITIALIZED;
		mController.stopDecode();
		mController.disableIllumination();
		releaseWakeLock();
		return SUCCESS;
	}

	/** @return the engine's module name and versions */
	public Map getScannerInfo() {
		return mController.getScannerInfo();
	}

	/***************************************************
	 * Properties
	 ***************************************************/

	/**
	 * Device properties are this level's own; the others are asked to the controller.
	 */
	public boolean isPropertySupported(int prop) {
		PropertiesKnowledge.DecodingProperty p = mPropertyMonitor.getDecodingProperty(prop);
		if (p != null && p.getOwner() == 0) return true;
		return mController.isPropertySupported(prop);
	}

	/**
	 * Stages an int (or char code) value after checking it against the definition.
	 */
	public int setPropertyInt(int property, int value) {
		int ret = checkValue(property, mPropertyMonitor.isPropertyValueValid(property, value));
		if (ret == SUCCESS) mPropertyMonitor.fillTempValues(property, value);
		return ret;
	}

	/** Stages several int values, none unless all are valid. */
	public int setPropertyInts(int[] properties, int prop_length, int[] values, int val_length) {
		if (!arraysMatch(properties, prop_length, values, val_length)) return ERROR_INVALID_ARGUMENT;
		for (int i = 0; i < prop_length; i++) {
			int ret = checkValue(properties[i], mPropertyMonitor.isPropertyValueValid(properties[i], values[i]));
			if (ret != SUCCESS) return ret;
		}
		for (int i = 0; i < prop_length; i++) mPropertyMonitor.fillTempValues(properties[i], values[i]);
		return SUCCESS;
	}

	/** SUCCESS for a known property whose value is valid, else the error code. */
	private int checkValue(int property, boolean valid) {
		if (mPropertyMonitor.getDecodingProperty(property) == null) return ERROR_NO_SUCH_PROPERTY;
		return valid ? SUCCESS : ERROR_INVALID_VALUE;
	}

	/** Both arrays are given, hold their lengths, and the lengths agree. */
	private static boolean arraysMatch(int[] properties, int prop_length, Object values, int val_length) {
		return properties != null && values != null && prop_length == val_length
				&& prop_length <= properties.length && val_length <= Array.getLength(values);
	}

	/**
	 * Stages a string value after checking it against the definition.
	 */
	public int setPropertyString(int property, String value) {
		int ret = checkValue(property, mPropertyMonitor.isPropertyValueValid(property, value));
		if (ret == SUCCESS) mPropertyMonitor.fillTempValues(property, value);
		return ret;
	}

	/** Stages several string values, none unless all are valid. */
	public int setPropertyStrings(int[] properties, int prop_length, String[] values, int val_length) {
		if (!arraysMatch(properties, prop_length, values, val_length)) return ERROR_INVALID_ARGUMENT;
		for (int i = 0; i < prop_length; i++) {
			int ret = checkValue(properties[i], mPropertyMonitor.isPropertyValueValid(properties[i], values[i]));
			if (ret != SUCCESS) return ret;
		}
		for (int i = 0; i < prop_length; i++) mPropertyMonitor.fillTempValues(properties[i], values[i]);
		return SUCCESS;
	}

	/** @return the staged value, else the stored one; ERROR_NO_SUCH_PROPERTY for an unknown id */
	public int getPropertyInt(int property) {
		if (mPropertyMonitor.getDecodingProperty(property) == null) return ERROR_NO_SUCH_PROPERTY;
		return mPropertyMonitor.getPropertyInt(property);
	}

	/** Fills values with the staged, else stored, int values. */
	public int getPropertyInts(int[] properties, int prop_length, int[] values, int val_length) {
		if (!arraysMatch(properties, prop_length, values, val_length)) return ERROR_INVALID_ARGUMENT;
		for (int i = 0; i < prop_length; i++) {
			if (mPropertyMonitor.getDecodingProperty(properties[i]) == null) return ERROR_NO_SUCH_PROPERTY;
			values[i] = mPropertyMonitor.getPropertyInt(properties[i]);
		}
		return SUCCESS;
	}

	/** @return the staged value, else the stored one; null for an unknown id */
	public String getPropertyString(int property) {
		return mPropertyMonitor.getPropertyString(property);
	}

	/** Fills values with the staged, else stored, string values. */
	public int getPropertyStrings(int[] properties, int prop_length, String[] values, int val_length) {
		if (!arraysMatch(properties, prop_length, values, val_length)) return ERROR_INVALID_ARGUMENT;
		for (int i = 0; i < prop_length; i++) {
			if (mPropertyMonitor.getDecodingProperty(properties[i]) == null) return ERROR_NO_SUCH_PROPERTY;
			values[i] = mPropertyMonitor.getPropertyString(properties[i]);
		}
		return SUCCESS;
	}

	/** Fills values with the default values as strings. */
	public int getDefaultPropertyStrings(int[] properties, int prop_length, String[] values, int val_length) {
		if (!arraysMatch(properties, prop_length, values, val_length)) return ERROR_INVALID_ARGUMENT;
		for (int i = 0; i < prop_length; i++) {
			if (mPropertyMonitor.getDecodingProperty(properties[i]) == null) return ERROR_NO_SUCH_PROPERTY;
			values[i] = mPropertyMonitor.getDefaultValue(properties[i]);
		}
		return SUCCESS;
	}

	/**
	 * Default int values; a char property's default is its character code.
	 */
	public int getDefaultPropertyInts(int[] properties, int prop_length, int[] values, int val_length) {
		if (!arraysMatch(properties, prop_length, values, val_length)) return ERROR_INVALID_ARGUMENT;
		for (int i = 0; i < prop_length; i++) {
			PropertiesKnowledge.DecodingProperty p = mPropertyMonitor.getDecodingProperty(properties[i]);
			String def = mPropertyMonitor.getDefaultValue(properties[i]);
			if (p == null) return ERROR_NO_SUCH_PROPERTY;
			if (def == null || p.getType() == 1) return ERROR_NOT_SUPPORTED;
			values[i] = p.getType() == 2 ? def.charAt(0) : Integer.parseInt(def);
		}
		return SUCCESS;
	}

	/**
	 * @param property_range filled with the lowest and highest valid value
	 */
	public int getPropertyRange(int property_id, int[] property_range) {
		PropertiesKnowledge.DecodingProperty p = mPropertyMonitor.getDecodingProperty(property_id);
		if (p == null) return ERROR_NO_SUCH_PROPERTY;
		int[] range = p.getRange();
		if (range == null) return ERROR_NOT_SUPPORTED;
		if (property_range == null || property_range.length < 2) return ERROR_INVALID_ARGUMENT;
		property_range[0] = range[0];
		property_range[1] = range[1];
		return SUCCESS;
	}

	/**
	 * Persists the staged values and applies them to engine, formatter and controller.
	 */
	public int commitProperties() {
		if (!isInitialized()) return ERROR_NOT_INITIALIZED;
		mPropertyMonitor.toStorage();
		return applyProperties(false);
	}

	/**
	 * Restores every property to its default, persisted and applied.
	 */
	public int setDefaults() {
		if (!isInitialized()) return ERROR_NOT_INITIALIZED;
		mPropertyMonitor.updateCacheToDefault();
		int ret = applyProperties(true);
		mPropertyMonitor.toStorage();
		return ret;
	}

	/** The engine takes new parameters only while closed. */
	private int applyProperties(boolean defaults) {
		boolean wasOpen = mController.isOpen();
		if (wasOpen) mController.close();
		int ret = defaults ? mController.setDefaults() : mController.setDecodeParameter();
		if (wasOpen) mController.unlockScanner();
		return ret == -2 ? ERROR_BUSY : ret;
	}

	/***************************************************
	 * Core service
	 ***************************************************/

	/**
	 * Removes a reason that holds the scanner closed, and opens it when none is left.
	 */
	public int open(boolean fromCamera) {
		if (!isInitialized()) return ERROR_NOT_INITIALIZED;
		mCloseReasons &= ~(fromCamera ? CLOSED_BY_CAMERA : CLOSED_BY_CLIENT);
		if (mCloseReasons == 0) mController.unlockScanner();
		return mController.isOpen() ? SUCCESS : ERROR_BUSY;
	}

	/**
	 * Closes the scanner, remembering who asked.
	 */
	public int close(boolean fromCamera) {
		if (!isInitialized()) return ERROR_NOT_INITIALIZED;
		mCloseReasons |= fromCamera ? CLOSED_BY_CAMERA : CLOSED_BY_CLIENT;
		mController.close();
		return SUCCESS;
	}

	/** @return true while the scanner is open */
	public boolean isScannerOpen() {
		return mController.isOpen();
	}

	/** @return the CLOSED_BY_* bits that hold the scanner closed, 0 when none */
	public int scanCloseReason() {
		return mCloseReasons;
	}

	/** Only logs whether the client has the focus. */
	public void setFocused(boolean isFocused) {
		Logger.d(TAG, "setFocused " + isFocused);
	}

	/** Watches a camera app, which gives the scanner back if it dies while holding it closed. */
	public void addCameraLink(ICameraLink link) {
		if (link != null) mCameraLinks.register(link);
	}

	/** Stops watching a camera app. */
	public void removeCameraLink(ICameraLink link) {
		if (link != null) mCameraLinks.unregister(link);
	}

	/** Closes the scanner for a suspend. */
	public int requestSuspend() {
		if (!isInitialized()) return ERROR_NOT_INITIALIZED;
		mCloseReasons |= CLOSED_BY_SUSPEND;
		mController.close();
		return SUCCESS;
	}

	/** Ends the suspend, and opens the scanner when nothing else holds it closed. */
	public int removeSuspend() {
		if (!isInitialized()) return ERROR_NOT_INITIALIZED;
		mCloseReasons &= ~CLOSED_BY_SUSPEND;
		if (mCloseReasons == 0) mController.unlockScanner();
		return SUCCESS;
	}

	/**
	 * @param enable true to start the controller again, false to release the scanner
	 * @param force true to keep the choice across reboots
	 */
	public boolean enableService(boolean enable, boolean force) {
		return enable ? mController.enableController(force) : mController.disableController(force);
	}

	/** Writes a property straight to the engine. */
	public boolean setNativeProp(int prop, int value) {
		return mController.setNativeProperty(prop, value);
	}

	/** Reads a property straight from the engine. */
	public int getNativeProp(int prop) {
		return mController.getNativeProperty(prop);
	}

	private synchronized void acquireWakeLock() {
		if (!mWakeLockHeld) {
			mWakeLock.acquire();
			mWakeLockHeld = true;
		}
	}

	private synchronized void releaseWakeLock() {
		if (mWakeLockHeld) {
			mWakeLock.release();
			mWakeLockHeld = false;
		}
	}
}
