/*
 * Adapts a generic EVL-connected scan engine to one engine model by filling shared lookup tables
 * once at class load and pushing a fixed set of native parameters when built with a listener. The
 * static block fills the base-class maps: property indexes to native parameter ids, property
 * indexes with no counterpart, and per-barcode length parameter ids. The listener constructor
 * writes the defaults inside a config session, then reports every unsupported property to the
 * listener. open and close toggle the engine's low-power mode and track the result in two flags,
 * so repeated calls are no-ops and a recorded error blocks both.
 */
package com.belnozo.scanner;

import android.content.Context;

import com.belnozo.decode.BarcodeID;
import com.belnozo.framework.os.DLSystemProperties;
import com.belnozo.iptech.evl.EvlManager;
import com.belnozo.scanner.updater.IUpdatableScanner;
import com.belnozo.util.Logger;

import java.util.HashMap;
import java.util.HashSet;

public class TungstenScanner extends GenericEVLScanner implements
		IUpdatableScanner {

	private static final String TAG = "DL-TungstenScanner";

	/**
	 * Starts false, so an open() before any close() does nothing and returns 0; only a successful
	 * close() sets it, and only a successful open() clears it.
	 */
	private boolean wasClosed = false;
	/**
	 * Once true, open() and close() both return -1 at once; nothing in this class ever resets it.
	 */
	private boolean inError = false;

	/**
	 * Unlike the listener constructor, this one opens no config session, writes no default
	 * parameters and disables no symbologies; it only runs base setup and the engine version
	 * check.
	 */
	public TungstenScanner(Context context) {
		super(context);
		super.checkScanEngineVersionForUpdate();
	}

	public TungstenScanner(IScannerListener scannerListener, Context context) {
		super(context, scannerListener);
		// Parameter writes are bracketed by startConfigSession(true) and
		// startConfigSession(false), so the debug and default arrays go out within one session.
		super.startConfigSession(true);

		// to debug
		final boolean bEnableDebugScannerUserProps = DLSystemProperties
				.getBoolean("persist.scanner.debug_props", false);

		// The debug array is written before the defaults, so for any id present in both, the
		// default value is the one written last.
		if (bEnableDebugScannerUserProps) {
			super.setNativeParameters(mNativeParametersDebug);
		}
		// to debug ends

		super.setNativeParameters(mNativeParametersDefault);
		super.startConfigSession(false);

		// The set iterated here is filled once by the static block, so every instance reports the
		// same ids.
		for (Integer unsupportedPropId : mUnsupportedScannerProp) {
			scannerListener.disableSupportForSymbology(unsupportedPropId);
		}

	}

	@Override
	public int preSetIntValue(int property, int value) {

		int newValue = value;
		switch (property) {
		case 257:
			if (newValue == 1) {
				newValue = 0;
			} else {
				newValue = 3;
			}
			break;
		default:
			newValue = super.preSetIntValue(property, newValue);
			break;
		}

		return newValue;
	}

	@Override
	public int open() {
		// Stays -1 when the engine is not connected, so that path fails and leaves wasClosed true,
		// letting a later open() retry.
		int errInt = -1;
		if (inError) {
			Logger.e(TAG, "open: cannot while in error!");
			return errInt;
		}
		if (wasClosed) {
			if (this.isConnectedToEVL()) {
				errInt = this.lowPower(false);
				// Only a return of exactly 1 counts as success; 0 or 2 both give -1 without
				// setting inError.
				if (errInt != EvlManager.EVL_SUCCESS) {
					Logger.e(TAG, "close: error while exiting from low power");
					return -1;
				}
				if (errInt >= 1) {
					errInt = 0; // overall is ok
					wasClosed = false;
				} else {
					Logger.e(TAG, "open: scanEnable returned an error " + errInt);
					errInt = -1;
					inError = true;
				}
			} else {
				Logger.w(TAG, "open: failed, tried with a null EVL manager");
			}

		} else {
			Logger.d(TAG, "open: ignoring , already open");
			errInt = 0;
		}
		return errInt;
	}

	@Override
	public int close() {
		// Defaults to -1, so both the inError path and the not-connected path report failure.
		int errInt = -1;
		if (inError) {
			Logger.e(TAG, "close: cannot while in error!");
		} else {
			if (!wasClosed) {
				if (this.isConnectedToEVL()) {
					// Closing puts the engine into low power rather than releasing it, which is
					// why open() only has to call lowPower(false).
					errInt = this.lowPower(true);
					if (errInt != EvlManager.EVL_SUCCESS) {
						Logger.e(TAG, "close: error while putting on low power");
						errInt = -1;
					} else {
						if (errInt >= 1) {
							errInt = 0; // overall is ok
							wasClosed = true;
						} else {
							Logger.e(TAG, "close: scanDisable returned an error " + errInt);
							errInt = -1;
							inError = true;
						}
					}
				} else {
					Logger.w(TAG, "close: failed, tried with a null EVL manager");
				}
			} else {
				// A repeated close() returns 0 without touching the engine.
				Logger.d(TAG, "close: ignoring, already closed");
				errInt = 0;
			}
		}
		return errInt;
	}

	/**
	 * Tungsten symbologies
	 */
	static {
		// property indexes mapped to this value have no native parameter
		final int UNSUPPORTED = Integer.MAX_VALUE;
		// Runs once at class load and fills tables inherited from the base class, so they are
		// shared by every instance.
		Logger.registerTag(TAG);
		// Ids added to this set are handed to the listener's disableSupportForSymbology in the
		// listener constructor.
		mUnsupportedScannerProp = new HashSet<Integer>(22);
		mUnsupportedScannerProp.add(8);
		mUnsupportedScannerProp.add(2327);
		mUnsupportedScannerProp.add(2840);

		// Each entry pairs a property index with a native parameter id; for example, 257 is paired
		// with 17255.
		mPropIndexHashMap.put(768, 17440);
		mPropIndexHashMap.put(1032, 17260);
		mPropIndexHashMap.put(1036, 17261);
		mPropIndexHashMap.put(256, 17240);
		mPropIndexHashMap.put(257, 17255);
		mPropIndexHashMap.put(1024, 17490);
		mPropIndexHashMap.put(512, 17350);

		mUnsupportedScannerProp.add(2816);
		mUnsupportedScannerProp.add(2819);
		mUnsupportedScannerProp.add(3072);

		mPropIndexHashMap.put(1296, 17162);
		mPropIndexHashMap.put(1304, 17170);
		mPropIndexHashMap.put(1308, 17174);
		mPropIndexHashMap.put(1309, 17175);
		mPropIndexHashMap.put(1311, 17179);
		mPropIndexHashMap.put(2048, 17470);
		mPropIndexHashMap.put(2064, 17477);
		mPropIndexHashMap.put(2056, 17474);
		mPropIndexHashMap.put(528, 17330);

		mUnsupportedScannerProp.add(6);
		mUnsupportedScannerProp.add(7);
		mUnsupportedScannerProp.add(2329);
		mUnsupportedScannerProp.add(2328);

		mPropIndexHashMap.put(520, 17420);

		mUnsupportedScannerProp.add(2824);
		mUnsupportedScannerProp.add(2836);
		mUnsupportedScannerProp.add(2568);

		mPropIndexHashMap.put(1544, 17510);

		mUnsupportedScannerProp.add(2560);
		mUnsupportedScannerProp.add(10);
		mUnsupportedScannerProp.add(2832);
		mUnsupportedScannerProp.add(2325);

		mPropIndexHashMap.put(264, 17550);
		mPropIndexHashMap.put(1280, 17150);
		mPropIndexHashMap.put(1288, 17156);

		mUnsupportedScannerProp.add(2321);
		mUnsupportedScannerProp.add(2320);
		mUnsupportedScannerProp.add(2323);
		mUnsupportedScannerProp.add(65536);
		mUnsupportedScannerProp.add(1312);
		mUnsupportedScannerProp.add(2608);
		mUnsupportedScannerProp.add(2610);
		mUnsupportedScannerProp.add(2611);

		mPropIndexHashMap.put(2051, 17486);
		mPropIndexHashMap.put(2059, 17488);
		mPropIndexHashMap.put(2067, 17489);
		mPropIndexHashMap.put(96, 17100);

		mUnsupportedScannerProp.add(97);

		mPropIndexHashMap.put(3330, 17315);
		mPropIndexHashMap.put(1065, 17268);
		mPropIndexHashMap.put(1576, 17517);
		mPropIndexHashMap.put(1066, 17274);
		mPropIndexHashMap.put(770, 17446);
		// These indexes stay in the map but carry Integer.MAX_VALUE instead of a native id.
		mPropIndexHashMap.put(800, UNSUPPORTED);
		mPropIndexHashMap.put(801, UNSUPPORTED);
		mPropIndexHashMap.put(802, UNSUPPORTED);
		mPropIndexHashMap.put(1060, UNSUPPORTED);
		mPropIndexHashMap.put(1061, UNSUPPORTED);
		mPropIndexHashMap.put(1062, UNSUPPORTED);
		mPropIndexHashMap.put(258, 17248);
		mPropIndexHashMap.put(288, UNSUPPORTED);
		mPropIndexHashMap.put(289, UNSUPPORTED);
		mPropIndexHashMap.put(290, UNSUPPORTED);
		mPropIndexHashMap.put(1056, UNSUPPORTED);
		mPropIndexHashMap.put(1057, UNSUPPORTED);
		mPropIndexHashMap.put(1058, UNSUPPORTED);
		mPropIndexHashMap.put(544, UNSUPPORTED);
		mPropIndexHashMap.put(545, UNSUPPORTED);
		mPropIndexHashMap.put(546, UNSUPPORTED);
		mPropIndexHashMap.put(530, 17334);
		mPropIndexHashMap.put(552, UNSUPPORTED);
		mPropIndexHashMap.put(553, UNSUPPORTED);
		mPropIndexHashMap.put(554, UNSUPPORTED);
		mPropIndexHashMap.put(548, UNSUPPORTED);
		mPropIndexHashMap.put(549, UNSUPPORTED);
		mPropIndexHashMap.put(550, UNSUPPORTED);
		mPropIndexHashMap.put(1548, UNSUPPORTED);
		mPropIndexHashMap.put(1572, UNSUPPORTED);
		mPropIndexHashMap.put(1573, UNSUPPORTED);
		mPropIndexHashMap.put(1574, UNSUPPORTED);
		mPropIndexHashMap.put(1546, UNSUPPORTED);
		mPropIndexHashMap.put(3328, UNSUPPORTED);
		mPropIndexHashMap.put(3331, UNSUPPORTED);
		// A capacity of 7 with load factor 1.0 holds exactly the seven entries below without
		// rehashing.
		sLengthHashMap = new HashMap<>(7, 1.0f);

		// tungsten & evo params
		sLengthHashMap.put(BarcodeID.CODE39, new LengthParameters(
				17243, 17244, 17242, 1, 66));
		sLengthHashMap.put(BarcodeID.MATRIX25, new LengthParameters(
				17422, 17423, 17421, 1, 66));
		sLengthHashMap.put(BarcodeID.INTERLEAVED25, new LengthParameters(
				17332, 17333, 17331, 1, 66));
		sLengthHashMap.put(BarcodeID.CODABAR, new LengthParameters(
				17442, 17443, 17441, 1, 66));
		sLengthHashMap.put(BarcodeID.CODE93, new LengthParameters(
				17492, 17493, 17491, 1, 66));
		sLengthHashMap.put(BarcodeID.CODE128, new LengthParameters(
				17263, 17264, 17262, 1, 66));
		// Every length entry shares the trailing 1 and 66; only the three native ids differ per
		// barcode type.
		sLengthHashMap.put(BarcodeID.MSI, new LengthParameters(
				17512, 17513, 17511, 1, 66));
	}

	/**
	 * Each row is {native id, value}. Textually it comes after the static block, but it is still
	 * set during class load, before any constructor reads it.
	 */
	private static int[][] mNativeParametersDefault = { // Default params to set on the chip
		{ 19042, 1 }, { 19043, 1000 }, { 17249, 1 }, { 17245, 0 }, { 17241, 0 },
		{ 17447, 1 }, { 17445, 0 }, { 17444, 1 }, { 17335, 1 }, { 17515, 1 },
		{ 17151, 1 }, { 17152, 0 }, { 17153, 1 }, { 17157, 1 }, { 17158, 0 },
		{ 17160, 1 }, { 17163, 1 }, { 17164, 0 }, { 17165, 0 }, { 17166, 1 },
		{ 17171, 1 }, { 17172, 0 }, { 17178, 1 }, { 22021, 0 }, { 17266, 0 },
		{ 17478, 2 }, { 17479, 1 }, { 17480, 74 }, { 22014, 0 },
		{ 7343, 1 }, { 7342, 0 }, { 17100, 2 }, { 19039, 6 },
		{ 17312, 0 }, { 17313, 0 }, { 17314, 0 }, { 17316, 0 },
		{ 17280, 1 }, { 17281, 2 }, { 17282, 3 }, { 17283, 5 }, { 17284, 1 },
		{ 17285, 3 }, { 17286, 1 }, { 17287, 19 }, { 17288, 17 }, { 17289, 18 },
		{ 17290, 21 }, { 17291, 22 }, { 17292, 24 }, { 17293, 25 },
		{ 17294, 0 }, { 17295, 0 }, { 17296, 0 }, { 17297, 0 }, { 17298, 0 },
		{ 17299, 0 }, { 17300, 0 }, { 17301, 0 }, { 17302, 0 }, { 17303, 0 },
		{ 17304, 0 }, { 17305, 0 }, { 17306, 0 }, { 17307, 0 }, { 17308, 0 },
		{ 17309, 0 }, { 17310, 0 }, { 17311, 0 },
		{ 17268, 3 }, { 17517, 3 }, { 17274, 0 }
	};

}
