/*
 * Adapts the generic EVL scanner to one engine by filling shared static tables that the superclass
 * reads: a map from caller-facing property keys to EVL property indices, a map of per-symbology
 * length entries, and a table of default native parameter pairs. The constructor pushes the
 * defaults, and an optional debug set, to the engine inside one configuration session. open() and
 * close() switch scanning on and off together with the engine's low-power state. Two flags guard
 * them: wasClosed turns repeated calls into no-ops, and inError makes every later call fail.
 * getScanEngineInfo() adds one version entry, read from the engine, to the map the superclass
 * builds.
 */
package com.belnozo.scanner;

import android.content.Context;

import com.belnozo.decode.BarcodeID;
import com.belnozo.framework.os.DLSystemProperties;
import com.belnozo.iptech.evl.EvlManager;
import com.belnozo.iptech.evl.command.EvlProperty;
import com.belnozo.util.Logger;

import java.util.HashMap;

/**
 * Scanner implementation for the FireFly HE engine, driven through the EVL interface.
 */
public class FireFlyHeScanner extends GenericEVLScanner {

    /** Log tag */
    private static final String DL_TAG = "DL-FireFlyHeScanner";

    /** A flag to decide to open() or not */
    private boolean wasClosed = false;

    /** A flag set to true when encountered an error, refuses to work from that time on */
    private boolean inError = false;

    /** Default native parameters as pairs of { EVL property index, value } */
    private static int[][] mNativeParametersDefault =
            {
                    { 19042, 1 }, { 19043, 1000 }, { 17249, 1 }, { 17245, 0 }, { 17241, 0 },
                    { 17447, 1 }, { 17445, 0 }, { 17444, 1 }, { 17335, 1 }, { 17515, 1 }, { 17151, 1 }, { 17152, 0 }, { 17153, 1 },
                    { 17157, 1 }, { 17158, 0 }, { 17160, 1 }, { 17163, 1 }, { 17164, 0 }, { 17165, 0 }, { 17166, 1 }, { 17171, 1 },
                    { 17172, 0 }, { 17178, 1 }, { 19375, 1 }, { 19380, 0 }, { 19381, 0 }, { 19374, 0 }, { 19388, -1 }, { 22021, 0 },
                    { 19403, 0 }, { 19404, 500 }, { 19405, 1 }, { 17266, 0 }, { 17478, 2 }, { 17479, 1 }, { 17480, 74 }, { 22014, 0 },
                    { 19356, 1 }, { 19357, 8 }, { 7031, 1 }, { 17100, 2 }, { 19039, 6 }, { 17312, 0 }, { 17313, 0 }, { 17314, 0 },
                    { 17316, 0 }, { 17280, 1 }, { 17281, 2 }, { 17282, 3 }, { 17283, 5 }, { 17284, 1 }, { 17285, 3 }, { 17286, 1 },
                    { 17287, 19 }, { 17288, 17 }, { 17289, 18 }, { 17290, 21 }, { 17291, 22 }, { 17292, 24 }, { 17293, 25 }, { 17294, 0 },
                    { 17295, 0 }, { 17296, 0 }, { 17297, 0 }, { 17298, 0 }, { 17299, 0 }, { 17300, 0 }, { 17301, 0 }, { 17302, 0 },
                    { 17303, 0 }, { 17304, 0 }, { 17305, 0 }, { 17306, 0 }, { 17307, 0 }, { 17308, 0 }, { 17309, 0 }, { 17310, 0 },
                    { 17311, 0 }, { 19254, 1 }, { 7343, 2 }, { 16053, 0 }, { 17268, 3 }, { 17517, 3 }, { 17274, 0 }, { 7046, 0 },
            };

    /**
     * Property index registration
     */
    static {
        // Register Debug tag
        Logger.registerTag(DL_TAG);

        // mPropIndexHashMap is an inherited static map, so these entries are added once at class
        // initialization and shared by every instance. A key repeated later would overwrite the
        // earlier value. Several targets here are also seeded in mNativeParametersDefault: key 96
        // maps to 17100, which that table sets to 2, and key 2819 maps to 19254, which it sets to
        // 1.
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
        mPropIndexHashMap.put(65536, 16061);
        mPropIndexHashMap.put(3072, 19350);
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
        // Integer.MAX_VALUE is stored in place of an EVL index for this key and for the many keys
        // further down, so looking those keys up never yields an index from the ranges used by the
        // real entries.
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
        mPropIndexHashMap.put(14, 7046);
        // From here on most keys come in runs of three consecutive values, such as 2860 to 2862
        // and 800 to 802, each mapped to Integer.MAX_VALUE. A few real indices are mixed in, such
        // as 770 to 17446 and 530 to 17334.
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
        mPropIndexHashMap.put(3104, Integer.MAX_VALUE);
        mPropIndexHashMap.put(3105, Integer.MAX_VALUE);
        mPropIndexHashMap.put(3106, Integer.MAX_VALUE);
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
        // No key in this block maps to 16062, which getScanEngineInfo reads directly by index
        // instead.
        mPropIndexHashMap.put(12, Integer.MAX_VALUE);
    }

    /**
     * Length parameters
     */
    static {
        // The field is reassigned, not merged, so it holds exactly the 15 entries below. HashMap
        // rounds the requested capacity of 14 up to 16, and with load factor 1 the resize
        // threshold is 16, so 15 puts never trigger a resize.
        sLengthHashMap = new HashMap<>(14, 1f);
        // Each entry ties a symbology to three neighbouring EVL indices and a trailing numeric
        // pair. For CODE39 the indices are 17242 to 17244, and every linear symbology in this
        // group carries the pair 1 and 66.
        sLengthHashMap.put(BarcodeID.CODE39, new LengthParameters(17243, 17244, 17242, 1, 66));
        sLengthHashMap.put(BarcodeID.MATRIX25, new LengthParameters(17422, 17423, 17421, 1, 66));
        sLengthHashMap.put(BarcodeID.INTERLEAVED25, new LengthParameters(17332, 17333, 17331, 1, 66));
        sLengthHashMap.put(BarcodeID.CODABAR, new LengthParameters(17442, 17443, 17441, 1, 66));
        sLengthHashMap.put(BarcodeID.CODE93, new LengthParameters(17492, 17493, 17491, 1, 66));
        sLengthHashMap.put(BarcodeID.CODE128, new LengthParameters(17263, 17264, 17262, 1, 66));
        sLengthHashMap.put(BarcodeID.MSI, new LengthParameters(17512, 17513, 17511, 1, 66));

        // The two-dimensional symbologies keep the pattern of three neighbouring indices but each
        // has its own upper value, from 35 for MICRO_QR up to 10000 for DOTCODE.
        sLengthHashMap.put(BarcodeID.AZTEC, new LengthParameters(19202, 19203, 19201, 1, 3832));
        sLengthHashMap.put(BarcodeID.MICRO_QR, new LengthParameters(19312, 19313, 19311, 1, 35));
        sLengthHashMap.put(BarcodeID.DATAMATRIX, new LengthParameters(19242, 19243, 19241, 1, 3116));
        sLengthHashMap.put(BarcodeID.DOTCODE, new LengthParameters(19352, 19353, 19351, 1, 10000));
        sLengthHashMap.put(BarcodeID.QRCODE, new LengthParameters(19342, 19343, 19341, 1, 7089));
        sLengthHashMap.put(BarcodeID.PDF417, new LengthParameters(19332, 19333, 19331, 1, 2710));
        sLengthHashMap.put(BarcodeID.MICROPDF417, new LengthParameters(19302, 19303, 19301, 1, 366));
        sLengthHashMap.put(BarcodeID.MAXICODE, new LengthParameters(19322, 19323, 19321, 1, 138));
    }

    /**
     * Constructor
     *
     * @param context appication context
     * @param listener Native library listener
     */
    public FireFlyHeScanner(IScannerListener listener, Context context){
        // The static blocks have already run by the time the constructor executes, so the
        // superclass constructor and the configuration session that follows see this class's
        // tables, not empty ones.
        super(context,
                listener);

        // start a configuration session
        super.startConfigSession(true);

        // Enable debug suite properties ?
        boolean debug_property = DLSystemProperties.getBoolean("persist.scanner.debug_props", false);
        // The persisted system property defaults to false when absent, so the debug set is pushed
        // only when the property is explicitly true.
        if (debug_property) {
            // mNativeParametersDebug is inherited, and it is passed before
            // mNativeParametersDefault, so the default table is always the last table handed over
            // in this session.
            super.setNativeParameters(mNativeParametersDebug);
        }

        // Set the default scanner properties (application specific)
        super.setNativeParameters(mNativeParametersDefault);

        // These two properties are set one by one after the default table but before the session
        // is closed, so they travel in the same configuration session.
        EvlProperty property = new EvlProperty(19052, 0);
        setPropertyOnEVL(property);

        property = new EvlProperty(19049, 1);
        setPropertyOnEVL(property);

        // Stop configuration session
        super.startConfigSession(false);
    }


    //=============================================================
    //
    //                   S C A N   E N A B L E / D I S A B L E
    //
    //=============================================================

    /**
     * Enable the scanner.
     *
     * @return 0 if success, -1 on error
     */
    @Override
    public int open() {
        // inError is checked first and nothing in this class ever clears it. Once open or close
        // has latched it, every call returns -1 for the rest of the object's life.
        if (inError) {
            Logger.e(DL_TAG, "open: cannot while in error!");
            return -1;
        } else if (!wasClosed) {
            Logger.d(DL_TAG, "open: ignoring , already open");
            return 0;
        } else {
            int ret=-1;
            if (super.isConnectedToEVL()) {
                // Open scanner
                ret = super.scanEnableEVL();

                // scanEnableEVL counts as successful for any value of 1 or more. Only then is the
                // engine brought out of low power, and that step must return exactly 1.
                if (ret >= 1) {
                    // Exit from low power
                    ret = resumeFromPowerDown();
                    if (ret != EvlManager.EVL_SUCCESS) {
                        Logger.e(DL_TAG, "close: error while exiting from low power");
                        ret = -1;
                        // Failing to leave low power latches inError, which blocks every later
                        // open and close.
                        inError = true;
                    } else {
                        // wasClosed is cleared only when both steps succeed, so the next close()
                        // goes through the full disable and power-down path.
                        ret = 0;
                        wasClosed = false;
                    }
                } else {
                    Logger.e(DL_TAG, "open: scanEnable returned an error " + ret);
                    ret = -1;
                    // A failed enable latches inError just like a failed power-up.
                    inError = true;
                }
            } else {
                // A missing connection leaves ret at -1 but does not set inError, so a later
                // open() can retry once a connection exists.
                Logger.w(DL_TAG, "open: failed, tried with a null EVL manager");
            }
            return ret;
        }
    }


    /**
     * Disable the scanner.
     *
     * @return 0 if success, -1 on error
     */
    @Override
    public int close() {
        // Mirrors open(): the error latch is checked first, then wasClosed makes a repeated close
        // return 0 without touching the engine.
        if (inError) {
            Logger.e(DL_TAG, "close: cannot while in error!");
            return -1;
        } else if (wasClosed) {
            Logger.d(DL_TAG, "close: ignoring, already closed");
            return 0;
        } else {
            int ret=-1;
            if (super.isConnectedToEVL()) {
                // Close scanner
                int disableRet = super.scanDisableEVL();

                // Enter low power
                ret = goPowerDown();
                // Any goPowerDown value other than 1 returns -1 while wasClosed stays false and
                // inError stays unset, so close() can be called again. After a power down, a
                // scanDisableEVL result below 1 returns -1 and latches inError.
                if (ret != EvlManager.EVL_SUCCESS) {
                    Logger.e(DL_TAG, "close: error while putting on low power");
                    ret = -1;
                } else if (disableRet >= 1) {
                    // When goPowerDown returns 1 and the disable succeeded, wasClosed is set, and
                    // that flag is what lets the next open() run its enable path.
                    ret = 0;
                    wasClosed = true;
                } else {
                    Logger.e(DL_TAG, "close: scanDisable returned an error " + disableRet);
                    ret = -1;
                    inError = true;
                }
            } else {
                // As in open(), a missing connection returns -1 without latching inError.
                Logger.w(DL_TAG, "close: failed, tried with a null EVL manager");
            }
            return ret;
        }
    }


    //=============================================================
    //
    //                   S C A N N E R   I N F O R M A T I O N
    //
    //=============================================================

    /**
     * Get the scan engine info (SW version, etc.)
     *
     * @return HashMap
     */
    @Override
    public HashMap<String, String> getScanEngineInfo() {
        // The superclass builds the base map. If it returns null, null is passed through and no
        // extra property is read.
        HashMap<String, String> map = super.getScanEngineInfo();
        if (map != null){
            // Version (Digimarc)
            EvlProperty property = new EvlProperty(16062);
            // getPropertyFromEVL fills the EvlProperty it receives, and getEvlPropertyStringValue
            // then reads it back as a string. The entry is added on every call, after the
            // superclass entries, so it replaces any value already stored under the same key.
            super.getPropertyFromEVL(property);
            map.put("Digimarc version", getEvlPropertyStringValue(property) );
        }

        return map; // super class + internal attributes
    }

}
