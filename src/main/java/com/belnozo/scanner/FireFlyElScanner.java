/*
 * Adapts the generic EVL scanner to one engine model. When the class loads it fills the inherited
 * property-to-engine-id map and a per-symbology length table, and builds a table of engine
 * defaults. The constructor writes those defaults inside a configuration session, so every
 * instance starts from the same engine settings. After that, open() and close() move the engine
 * between enabled and low-power states. Both read and write two flags: wasClosed records which
 * state was last reached, and inError, once set, blocks both methods; each returns 0 on success or
 * no-op and -1 on failure.
 */
package com.belnozo.scanner;

import android.content.Context;

import com.belnozo.decode.BarcodeID;
import com.belnozo.framework.os.DLSystemProperties;
import com.belnozo.iptech.evl.EvlManager;
import com.belnozo.util.Logger;

import java.util.HashMap;

public class FireFlyElScanner extends GenericEVLScanner
{
	private static final String TAG = "DL-FireFlyElScanner";

	/**
	 * False at construction, so the instance counts as open and open() returns 0 at once until a
	 * close() has succeeded and set this to true; only a successful open() sets it back to false.
	 */
	private boolean wasClosed = false;
	/**
	 * Set when open() fails to enable the engine or to leave low power, or close() fails to
	 * disable it; nothing in this class clears it, so from then on open() and close() return -1
	 * without touching the engine.
	 */
	private boolean inError = false;
	/**
	 * Rows of {engine parameter id, value} passed to setNativeParameters in the constructor.
	 * Several ids here are also targets in the property map, such as 19403, 19404, 17100 and
	 * 19039, so these rows give them their starting values.
	 */
	private static int mNativeParametersDefault[][];
	
	static
	{
		Logger.registerTag(TAG);

		// Maps generic property ids to the engine parameter ids
		mPropIndexHashMap.put(8, 7011);
		mPropIndexHashMap.put(2327, 19377);
		mPropIndexHashMap.put(2840, 19200);
		mPropIndexHashMap.put(768, 17440);
		mPropIndexHashMap.put(1032, 17260);
		mPropIndexHashMap.put(1036, 17261);
		mPropIndexHashMap.put(256, 17240);
		mPropIndexHashMap.put(1024, 17490);
		mPropIndexHashMap.put(512, 17350);
		mPropIndexHashMap.put(2816, 19240);
		mPropIndexHashMap.put(2819, 19254);
		mPropIndexHashMap.put(1296, 17162);
		mPropIndexHashMap.put(1304, 17170);
		mPropIndexHashMap.put(1308, 17174);
		mPropIndexHashMap.put(1309, 17175);
		mPropIndexHashMap.put(1311, 17179);
		mPropIndexHashMap.put(2048, 17470);
		mPropIndexHashMap.put(2064, 17477);
		mPropIndexHashMap.put(2056, 17474);
		mPropIndexHashMap.put(528, 17330);
		mPropIndexHashMap.put(6, 16003);
		mPropIndexHashMap.put(7, 7014);
		mPropIndexHashMap.put(13, 16053);
		mPropIndexHashMap.put(2329, 19378);
		mPropIndexHashMap.put(2328, 19376);
		mPropIndexHashMap.put(520, 17420);
		mPropIndexHashMap.put(2824, 19320);
		mPropIndexHashMap.put(2836, 19310);
		mPropIndexHashMap.put(2568, 19300);
		mPropIndexHashMap.put(1544, 17510);
		mPropIndexHashMap.put(2560, 19330);
		mPropIndexHashMap.put(10, 19010);
		mPropIndexHashMap.put(2832, 19340);
		mPropIndexHashMap.put(2325, 19373);
		mPropIndexHashMap.put(264, 17550);
		mPropIndexHashMap.put(1280, 17150);
		mPropIndexHashMap.put(1288, 17156);
		mPropIndexHashMap.put(2321, 19372);
		// Integer.MAX_VALUE is stored in place of an engine parameter id for this key and for many
		// of the later ones, so those properties have a key in the map but point at no id used in
		// this file's tables.
		mPropIndexHashMap.put(2320, Integer.MAX_VALUE);
		mPropIndexHashMap.put(2323, 19379);
		mPropIndexHashMap.put(1312, 17184);
		mPropIndexHashMap.put(257, 17259);
		mPropIndexHashMap.put(2608, 19403);
		mPropIndexHashMap.put(2610, 19404);
		mPropIndexHashMap.put(2611, 19406);
		mPropIndexHashMap.put(2051, 17486);
		mPropIndexHashMap.put(2059, 17488);
		mPropIndexHashMap.put(2067, 17489);
		mPropIndexHashMap.put(96, 17100);
		mPropIndexHashMap.put(97, 19039);
		mPropIndexHashMap.put(3330, 17315);
		mPropIndexHashMap.put(1065, 17268);
		mPropIndexHashMap.put(1576, 17517);
		mPropIndexHashMap.put(1066, 17274);
		mPropIndexHashMap.put(2860, Integer.MAX_VALUE);
		mPropIndexHashMap.put(2861, Integer.MAX_VALUE);
		mPropIndexHashMap.put(2862, Integer.MAX_VALUE);
		mPropIndexHashMap.put(770, 17446);
		mPropIndexHashMap.put(800, Integer.MAX_VALUE);
		mPropIndexHashMap.put(801, Integer.MAX_VALUE);
		mPropIndexHashMap.put(802, Integer.MAX_VALUE);
		mPropIndexHashMap.put(1060, Integer.MAX_VALUE);
		mPropIndexHashMap.put(1061, Integer.MAX_VALUE);
		mPropIndexHashMap.put(1062, Integer.MAX_VALUE);
		mPropIndexHashMap.put(258, 17248);
		mPropIndexHashMap.put(288, Integer.MAX_VALUE);
		mPropIndexHashMap.put(289, Integer.MAX_VALUE);
		mPropIndexHashMap.put(290, Integer.MAX_VALUE);
		mPropIndexHashMap.put(1056, Integer.MAX_VALUE);
		mPropIndexHashMap.put(1057, Integer.MAX_VALUE);
		mPropIndexHashMap.put(1058, Integer.MAX_VALUE);
		mPropIndexHashMap.put(544, Integer.MAX_VALUE);
		mPropIndexHashMap.put(545, Integer.MAX_VALUE);
		mPropIndexHashMap.put(546, Integer.MAX_VALUE);
		mPropIndexHashMap.put(2848, Integer.MAX_VALUE);
		mPropIndexHashMap.put(2849, Integer.MAX_VALUE);
		mPropIndexHashMap.put(2850, Integer.MAX_VALUE);
		mPropIndexHashMap.put(530, 17334);
		mPropIndexHashMap.put(552, Integer.MAX_VALUE);
		mPropIndexHashMap.put(553, Integer.MAX_VALUE);
		mPropIndexHashMap.put(554, Integer.MAX_VALUE);
		mPropIndexHashMap.put(548, Integer.MAX_VALUE);
		mPropIndexHashMap.put(549, Integer.MAX_VALUE);
		mPropIndexHashMap.put(550, Integer.MAX_VALUE);
		mPropIndexHashMap.put(2852, Integer.MAX_VALUE);
		mPropIndexHashMap.put(2853, Integer.MAX_VALUE);
		mPropIndexHashMap.put(2854, Integer.MAX_VALUE);
		mPropIndexHashMap.put(2864, Integer.MAX_VALUE);
		mPropIndexHashMap.put(2865, Integer.MAX_VALUE);
		mPropIndexHashMap.put(2866, Integer.MAX_VALUE);
		mPropIndexHashMap.put(2596, Integer.MAX_VALUE);
		mPropIndexHashMap.put(2597, Integer.MAX_VALUE);
		mPropIndexHashMap.put(2598, Integer.MAX_VALUE);
		mPropIndexHashMap.put(1548, Integer.MAX_VALUE);
		mPropIndexHashMap.put(1572, Integer.MAX_VALUE);
		mPropIndexHashMap.put(1573, Integer.MAX_VALUE);
		mPropIndexHashMap.put(1574, Integer.MAX_VALUE);
		mPropIndexHashMap.put(1546, Integer.MAX_VALUE);
		mPropIndexHashMap.put(2592, Integer.MAX_VALUE);
		mPropIndexHashMap.put(2593, Integer.MAX_VALUE);
		mPropIndexHashMap.put(2594, Integer.MAX_VALUE);
		mPropIndexHashMap.put(2856, Integer.MAX_VALUE);
		mPropIndexHashMap.put(2857, Integer.MAX_VALUE);
		mPropIndexHashMap.put(2858, Integer.MAX_VALUE);
		mPropIndexHashMap.put(3328, Integer.MAX_VALUE);
		mPropIndexHashMap.put(3331, Integer.MAX_VALUE);
		mPropIndexHashMap.put(12, Integer.MAX_VALUE);

		// A new map replaces whatever the field held before. With capacity 14 and load factor 1.0
		// the table rounds up to 16 buckets with a resize threshold of 16, so the 14 entries below
		// fit without a rehash, and so would two more.
		sLengthHashMap = new HashMap<>(14, 1.0f);
		// Because the map is rebuilt here, a BarcodeID left out of this list has no entry at all,
		// and a get for it returns null.
		sLengthHashMap.put(BarcodeID.CODE39, new LengthParameters(17243, 17244, 17242, 1, 66));
		sLengthHashMap.put(BarcodeID.MATRIX25, new LengthParameters(17422, 17423, 17421, 1, 66));
		sLengthHashMap.put(BarcodeID.INTERLEAVED25, new LengthParameters(17332, 17333, 17331, 1, 66));
		sLengthHashMap.put(BarcodeID.CODABAR, new LengthParameters(17442, 17443, 17441, 1, 66));
		sLengthHashMap.put(BarcodeID.CODE93, new LengthParameters(17492, 17493, 17491, 1, 66));
		sLengthHashMap.put(BarcodeID.CODE128, new LengthParameters(17263, 17264, 17262, 1, 66));
		sLengthHashMap.put(BarcodeID.MSI, new LengthParameters(17512, 17513, 17511, 1, 66));
		sLengthHashMap.put(BarcodeID.AZTEC, new LengthParameters(19202, 19203, 19201, 1, 3832));
		sLengthHashMap.put(BarcodeID.MICRO_QR, new LengthParameters(19312, 19313, 19311, 1, 35));
		sLengthHashMap.put(BarcodeID.DATAMATRIX, new LengthParameters(19242, 19243, 19241, 1, 3116));
		sLengthHashMap.put(BarcodeID.QRCODE, new LengthParameters(19342, 19343, 19341, 1, 7089));
		sLengthHashMap.put(BarcodeID.PDF417, new LengthParameters(19332, 19333, 19331, 1, 2710));
		sLengthHashMap.put(BarcodeID.MICROPDF417, new LengthParameters(19302, 19303, 19301, 1, 366));
		sLengthHashMap.put(BarcodeID.MAXICODE, new LengthParameters(19322, 19323, 19321, 1, 138));
				
				
		// Each row must hold exactly two ints, the id first and then the value; the table is
		// static, so every instance writes the same defaults.
		mNativeParametersDefault = new int[][] {
				{ 19042, 1 },
				{ 19043, 1000 },
				{ 17249, 1 },
				{ 17245, 0 },
				{ 17241, 0 },
				{ 17447, 1 },
				{ 17445, 0 },
				{ 17444, 1 },
				{ 17335, 1 },
				{ 17515, 1 },
				{ 17151, 1 },
				{ 17152, 0 },
				{ 17153, 1 },
				{ 17157, 1 },
				{ 17158, 0 },
				{ 17160, 1 },
				{ 17163, 1 },
				{ 17164, 0 },
				{ 17165, 0 },
				{ 17166, 1 },
				{ 17171, 1 },
				{ 17172, 0 },
				{ 17178, 1 },
				{ 19375, 1 },
				{ 19380, 0 },
				{ 19381, 0 },
				{ 19374, 0 },
				{ 19388, -1 },
				{ 22021, 0 },
				{ 19403, 0 },
				{ 19404, 500 },
				{ 19405, 1 },
				{ 17266, 0 },
				{ 17478, 2 },
				{ 17479, 1 },
				{ 17480, 74 },
				{ 22014, 0 },
				{ 7031, 1 },
				{ 17100, 2 },
				{ 19039, 6 },

				{17312, 0},
				{17313, 0},
				{17314, 0},
				{17316, 0},
				{17280, 1},
				{17281, 2},
				{17282, 3},
				{17283, 5},
				{17284, 1},
				{17285, 3},
				{17286, 1},
				{17287, 19},
				{17288, 17},
				{17289, 18},
				{17290, 21},
				{17291, 22},
				{17292, 24},
				{17293, 25},
				{17294, 0},
				{17295, 0},
				{17296, 0},
				{17297, 0},
				{17298, 0},
				{17299, 0},
				{17300, 0},
				{17301, 0},
				{17302, 0},
				{17303, 0},
				{17304, 0},
				{17305, 0},
				{17306, 0},
				{17307, 0},
				{17308, 0},
				{17309, 0},
				{17310, 0},
				{17311, 0},
				{19254, 1},
				{16053, 0},
				{17268, 3},
				{17517, 3},
				{17274, 0},

		};
	}

	public FireFlyElScanner(IScannerListener listener, Context context)
	{
		// The base constructor takes the context and the listener in the reverse order of this
		// constructor's parameters.
		super(context, listener);

		// Opens a configuration session so that the native parameter writes below are grouped; the
		// startConfigSession(false) at the end closes it, and any new write belongs between the
		// two calls.
		super.startConfigSession(true);
		
		// Read once per instance from a persistent system property, defaulting to false when it is
		// unset.
		boolean debugScannerProps =  DLSystemProperties.getBoolean("persist.scanner.debug_props", false);
		if(debugScannerProps) {
			// The debug set is written before the defaults, so for any id present in both, the
			// default is the value written last.
			super.setNativeParameters(mNativeParametersDebug);
		}

		//Set the default decoding characteristics on the Engine
		super.setNativeParameters(mNativeParametersDefault);
		
		super.startConfigSession(false);
	}

	/**
	 * Re-enables the engine after close() by enabling scanning and then leaving low power, and
	 * reports 0 only if both steps succeed. Example: after a successful close(), scanEnableEVL
	 * returns 1 and lowPower(false) returns 1, so open() returns 0 and wasClosed becomes false; if
	 * lowPower returns 0 instead, open() returns -1 and inError is set.
	 */
	@Override
	public int open()
	{
		int retCode;
		// Checked first, so a set inError makes even the already-open case fail.
		if (inError)
		{
			Logger.e(TAG, "open: cannot while in error!");
			retCode = -1;
		}
		else
		{
			if (wasClosed)
			{
				// Without an EVL connection the call returns -1 but leaves inError and wasClosed
				// unchanged, so a later open() can retry.
				if (super.isConnectedToEVL())
				{
					retCode = super.scanEnableEVL();

					// Any result of 1 or more counts as enabled; 0 or a negative value sets
					// inError.
					if (retCode >= 1)
					{
						retCode = super.lowPower(false);

						// Only exactly 1 counts as success here, unlike the enable check above,
						// which accepts anything from 1 up.
						if (retCode != EvlManager.EVL_SUCCESS)
						{
							Logger.e(TAG, "close: error while exiting from low power");
							retCode = -1;
							inError = true;
						}
						else
						{
							retCode = 0;
							wasClosed = false;
						}
					}
					else
					{
						Logger.e(TAG, "open: scanEnable returned an error " + retCode);
						retCode = -1;
						inError = true;
					}
				}
				else
				{
					Logger.w(TAG, "open: failed, tried with a null EVL manager");
					retCode = -1;
				}
			}
			else
			{
				// A second open(), or one made before any close(), does nothing and still reports
				// success.
				Logger.d(TAG,"open: ignoring , already open");
				retCode = 0;
			}

		}
		return retCode;
	}

	/**
	 * Disables scanning and puts the engine into low power, setting wasClosed only when
	 * lowPower(true) returns exactly 1 and scanDisableEVL returned 1 or more; a failed disable
	 * latches inError.
	 */
	@Override
	public int close()
	{
		int retCode;
		if (inError)
		{
			Logger.e(TAG, "close: cannot while in error!");
			retCode = -1;
		}
		else
		{
			if (!wasClosed)
			{
				if (super.isConnectedToEVL())
				{
					int disableCode = super.scanDisableEVL();

					retCode = super.lowPower(true);

					// A low-power failure returns -1 but sets neither inError nor wasClosed, so
					// close() can be called again.
					if (retCode != EvlManager.EVL_SUCCESS)
					{
						Logger.e(TAG, "close: error while putting on low power");
						retCode = -1;
					}
					else if (disableCode >= 1)
					{
						retCode = 0;
						wasClosed = true;
					}
					else
					{
						Logger.e(TAG, "close: scanDisable returned an error " + disableCode);
						retCode = -1;
						inError = true;
					}
				}    
				else
				{
					// As in open(), a missing connection changes no flags, so the call can be
					// retried.
					Logger.w(TAG, "close: failed, tried with a null EVL manager");
					retCode = -1;
				}
			}
			else
			{
				// Repeated close() calls return 0 without touching the engine.
				Logger.d(TAG,"close: ignoring, already closed");
				retCode = 0;
			}
		}
		return retCode;
	}

}
