/*
 * Drives one specific EVL-controlled scan engine by extending GenericEVLScanner with
 * engine-specific static tables and lifecycle handling. At class load, a static block fills the
 * inherited property map, from generic scanner property ids to EVL property ids, and builds the
 * per-symbology length table. The constructor then writes a fixed list of id/value defaults inside
 * a config session. Afterwards open() and close() toggle scanning and low power, tracked by two
 * flags, and getScanEngineInfo() adds one engine-specific entry to the base result.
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
 * Extension of the generic Scanner class to define scanner properties specific
 * to FireFly-HE M10 scan engine.
 *
 */
public class FireFlyHeScannerM10 extends GenericEVLScanner {
    /*
     * private constants
     */
    private static final String TAG = "DL-FireFlyHeScannerM10";
    
    /**
     * Maps Scanner property IDs to FireFly EVL property IDs
     */
    static {
        // Runs once per class load, so every instance shares these entries; adding or changing a
        // mapping here affects all instances.
        Logger.registerTag(TAG);

        // Each put maps a generic property key to the EVL property id used for it on this engine;
        // a later put with the same key would silently replace the earlier one.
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
        // Several keys map to Integer.MAX_VALUE instead of an id in the 7000–19000 range used
        // elsewhere, so they carry no real EVL id in this table.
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
        mPropIndexHashMap.put(12, Integer.MAX_VALUE);

        // Length limits per symbology
        sLengthHashMap = new HashMap<>(14, 1.0F);
        // Each entry carries three EVL ids plus two bounds; in every row the third id is one below
        // the first (17242 vs 17243), and the upper bound ranges from 66 up to 10000.
        sLengthHashMap.put(BarcodeID.CODE39,
            new GenericEVLScanner.LengthParameters(17243, 17244, 17242, 1, 66));
        sLengthHashMap.put(BarcodeID.MATRIX25,
            new GenericEVLScanner.LengthParameters(17422, 17423, 17421, 1, 66));
        sLengthHashMap.put(BarcodeID.INTERLEAVED25,
            new GenericEVLScanner.LengthParameters(17332, 17333, 17331, 1, 66));
        sLengthHashMap.put(BarcodeID.CODABAR,
            new GenericEVLScanner.LengthParameters(17442, 17443, 17441, 1, 66));
        sLengthHashMap.put(BarcodeID.CODE93,
            new GenericEVLScanner.LengthParameters(17492, 17493, 17491, 1, 66));
        sLengthHashMap.put(BarcodeID.CODE128,
            new GenericEVLScanner.LengthParameters(17263, 17264, 17262, 1, 66));
        sLengthHashMap.put(BarcodeID.MSI,
            new GenericEVLScanner.LengthParameters(17512, 17513, 17511, 1, 66));
        sLengthHashMap.put(BarcodeID.AZTEC,
            new GenericEVLScanner.LengthParameters(19202, 19203, 19201, 1, 3832));
        sLengthHashMap.put(BarcodeID.MICRO_QR,
            new GenericEVLScanner.LengthParameters(19312, 19313, 19311, 1, 35));
        sLengthHashMap.put(BarcodeID.DATAMATRIX,
            new GenericEVLScanner.LengthParameters(19242, 19243, 19241, 1, 3116));
        sLengthHashMap.put(BarcodeID.DOTCODE,
            new GenericEVLScanner.LengthParameters(19352, 19353, 19351, 1, 10000));
        sLengthHashMap.put(BarcodeID.QRCODE,
            new GenericEVLScanner.LengthParameters(19342, 19343, 19341, 1, 7089));
        sLengthHashMap.put(BarcodeID.PDF417,
            new GenericEVLScanner.LengthParameters(19332, 19333, 19331, 1, 2710));
        sLengthHashMap.put(BarcodeID.MICROPDF417,
            new GenericEVLScanner.LengthParameters(19302, 19303, 19301, 1, 366));
        // Fifteen symbologies go into a map created with capacity 14 and load factor 1.0; HashMap
        // rounds 14 up to 16, giving a resize threshold of 16, so all 15 entries fit without
        // rehashing.
        sLengthHashMap.put(BarcodeID.MAXICODE,
            new GenericEVLScanner.LengthParameters(19322, 19323, 19321, 1, 138));
    }
    
    /* Default values to be applied on the
     * EVL when a new instance of this class is created
     */
    private static int[][] mNativeParametersDefault =
        new int[][] {
            {19042, 1}, {19043, 1000}, {17249, 1}, {17245, 0}, {17241, 0},
            {17447, 1}, {17445, 0}, {17444, 1}, {17335, 1}, {17515, 1},
            {17151, 1}, {17152, 0}, {17153, 1}, {17157, 1}, {17158, 0},
            {17160, 1}, {17163, 1}, {17164, 0}, {17165, 0}, {17166, 1},
            {17171, 1}, {17172, 0}, {17178, 1}, {19375, 1}, {19380, 0},
            {19381, 0}, {19374, 0}, {19388, -1}, {22021, 0}, {19403, 0},
            {19404, 500}, {19405, 1}, {17266, 0}, {17478, 2}, {17479, 1},
            {17480, 74}, {22014, 0}, {19356, 1}, {19357, 8}, {7031, 1},
            {17100, 2}, {19039, 6}, {17312, 0}, {17313, 0}, {17314, 0},
            {17316, 0}, {17280, 1}, {17281, 2}, {17282, 3}, {17283, 5},
            {17284, 1}, {17285, 3}, {17286, 1}, {17287, 19}, {17288, 17},
            {17289, 18}, {17290, 21}, {17291, 22}, {17292, 24}, {17293, 25},
            {17294, 0}, {17295, 0}, {17296, 0}, {17297, 0}, {17298, 0},
            {17299, 0}, {17300, 0}, {17301, 0}, {17302, 0}, {17303, 0},
            {17304, 0}, {17305, 0}, {17306, 0}, {17307, 0}, {17308, 0},
            {17309, 0}, {17310, 0}, {17311, 0}, {19254, 1}, {7343, 0},
            {16053, 0}, {17268, 3}, {17517, 3}, {17274, 0}, {7046, 0},
        };

    /**
     * Starts false, so a freshly built instance counts as open: the first open() returns 0 without
     * touching the EVL, and real work happens only after a successful close().
     */
    private boolean wasClosed = false;
    /**
     * Sticky failure flag: nothing here clears it, so once set, both open() and close() return -1
     * on every later call.
     */
    private boolean inError = false;

    /**
     * FireFlyHeScannerM10 Constructor
     *
     * @param listener
     *            IScannerListener
     * @param ctx
     *            Context
     */
    public FireFlyHeScannerM10(IScannerListener listener, Context ctx) {
        // The base constructor runs first, so the static maps are already filled before any
        // property is written below.
        super(ctx, listener);
        // Every write up to the matching startConfigSession(false) call happens inside one
        // configuration session; the session must be closed again before the constructor returns.
        super.startConfigSession(true);

        // Debug parameters are applied only when the system property is true, and before the
        // defaults, so where both lists name the same id the default is the value written last.
        if (DLSystemProperties.getBoolean("persist.scanner.debug_props", false)) {
            super.setNativeParameters(mNativeParametersDebug);
        }

        // Each row of the table is an {EVL id, value} pair; some ids, such as 17100 and 19039, are
        // also targets in the property map, so this sets their starting values.
        super.setNativeParameters(mNativeParametersDefault);

        // These two properties are written one by one rather than through the defaults table, but
        // still inside the open session.
        EvlProperty prop = new EvlProperty(19052, 0);
        setPropertyOnEVL(prop);

        EvlProperty acceleratedProp = new EvlProperty(19049, 1);
        setPropertyOnEVL(acceleratedProp);

        super.startConfigSession(false);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belnozo.scanner.Scanner#open()
     */
    @Override
    public int open() {
        // -1 is the failure result; only the already-open path and the full success path set it to
        // 0.
        int rc = -1;
        if (inError) {
            Logger.e(TAG, "open: cannot while in error!");
        } else if (!wasClosed) {
            Logger.d(TAG, "open: ignoring , already open");
            rc = 0;
        } else {
            // only if the property manager is not null
            if (super.isConnectedToEVL()) {
                // Any value of 1 or more counts as success here; zero or a negative value moves
                // the scanner into the sticky error state.
                int enableResult = super.scanEnableEVL();
                if (enableResult >= 1) {
                    // Exiting low power must return exactly 1; only then is the scanner marked
                    // open again.
                    if (super.lowPower(false) != EvlManager.EVL_SUCCESS) {
                        Logger.e(TAG, "close: error while exiting from low power");
                        inError = true;
                    } else {
                        rc = 0;
                        wasClosed = false;
                    }
                } else {
                    Logger.e(TAG, "open: scanEnable returned an error " + enableResult);
                    inError = true;
                }
            } else {
                // When no EVL connection exists, inError is not set, so a later open() can try
                // again.
                Logger.w(TAG, "open: failed, tried with a null EVL manager");
            }
        }
        return rc;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.belnozo.scanner.Scanner#close()
     */
    @Override
    public int close() {
        int rc = -1;

        if (inError) {
            Logger.e(TAG, "close: cannot while in error!");
        } else if (wasClosed) {
            Logger.d(TAG, "close: ignoring, already closed");
            rc = 0;
        } else {
            // only if the property manager is not null
            if (super.isConnectedToEVL()) {
                // Scanning is disabled before entering low power.
                int disableResult = super.scanDisableEVL();
                int lowPowerResult = super.lowPower(true);
                // A low-power result other than exactly 1 logs and returns -1 while wasClosed
                // stays false, so a later close() tries again; otherwise the scanner is marked
                // closed only if the disable returned 1 or more, and a failed disable latches
                // inError.
                if (lowPowerResult != EvlManager.EVL_SUCCESS) {
                    Logger.e(TAG, "close: error while putting on low power");
                } else if (disableResult >= 1) {
                    wasClosed = true;
                    rc = 0;
                } else {
                    Logger.e(TAG, "close: scanDisable returned an error " + disableResult);
                    inError = true;
                }
            } else {
                Logger.w(TAG, "close: failed, tried with a null EVL manager");
            }
        }
        return rc;
    }

    /**
     * Builds on the base engine info: if that map is null, it is returned as is; otherwise it
     * gains one extra key holding the string value read from EVL property 16062.
     */
    @Override
    public HashMap<String, String> getScanEngineInfo() {
        HashMap<String, String> ret = super.getScanEngineInfo();

        if (ret != null) {
            // Digimarc version
            EvlProperty digimarcVersion = new EvlProperty(16062);
            // The property object is filled in place by the read, and is then turned into a string
            // for the map value.
            super.getPropertyFromEVL(digimarcVersion);
            ret.put("Digimarc version", GenericEVLScanner.getEvlPropertyStringValue(digimarcVersion));
        }
        return ret;
    }
}
