/*
 * Drives a scanner through the EVL layer inherited from GenericEVLScanner and supplies this
 * model's own tables. A static block fills the inherited map from scanner property ids to EVL
 * property ids, the per-symbology length limits and a default list of EVL property/value pairs.
 * The constructor writes those defaults inside a configuration session, plus two EVL properties
 * that depend on the fullAccelerated flag. open() and close() then switch the engine between
 * enabled and low power. Two instance flags let them skip repeated calls and refuse all further
 * calls once enabling has failed.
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
 * open() and close() return 0 on success or when nothing needs doing, and -1 on any failure;
 * lowPower must return exactly 1 to count as success, while scanEnableEVL and scanDisableEVL
 * need 1 or more.
 */
public class HalogenScanner2 extends GenericEVLScanner {
    /**
     * Assigned in the static block and registered with Logger before any other static or instance
     * code of this class can log with it.
     */
    private static final String TAG;
    /**
     * Rows of {EVL property id, value}, built once per class load and handed whole to
     * setNativeParameters by every constructor call.
     */
    private static int[][] mNativeParametersDefault;
    /**
     * Starts false, so a new instance counts as already open: its first open() returns 0 without
     * touching the engine, and only a successful close() sets it true.
     */
    private boolean wasClosed = false;
    /**
     * Set when scanEnableEVL fails inside open() or scanDisableEVL fails inside close(); nothing
     * here clears it, so from then on every open() and close() returns -1 at once.
     */
    private boolean inError = false;

    static {
        TAG = "DL-HalogenScanner2";
        Logger.registerTag(TAG);
        // Maps scanner property ids to EVL property ids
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
        // Scanner id 2320 maps to Integer.MAX_VALUE instead of a listed EVL id, like the runs
        // further down; such keys stay in the map but all share that one value.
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
        // Runs of three consecutive scanner ids, for example 800, 801 and 802, all take
        // Integer.MAX_VALUE, as do the later runs up to 3331.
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
        // Length parameters per symbology: min, max, control, lower bound, upper bound
        sLengthHashMap = new HashMap<>(14, 1.0F);
        // Example: for Code 39, EVL 17243 and 17244 carry the min and max length, 17242 the
        // control, and lengths are bounded to 1 through 66.
        sLengthHashMap.put(BarcodeID.CODE39, new GenericEVLScanner.LengthParameters(17243, 17244, 17242, 1, 66));
        sLengthHashMap.put(BarcodeID.MATRIX25, new GenericEVLScanner.LengthParameters(17422, 17423, 17421, 1, 66));
        sLengthHashMap.put(BarcodeID.INTERLEAVED25, new GenericEVLScanner.LengthParameters(17332, 17333, 17331, 1, 66));
        sLengthHashMap.put(BarcodeID.CODABAR, new GenericEVLScanner.LengthParameters(17442, 17443, 17441, 1, 66));
        sLengthHashMap.put(BarcodeID.CODE93, new GenericEVLScanner.LengthParameters(17492, 17493, 17491, 1, 66));
        sLengthHashMap.put(BarcodeID.CODE128, new GenericEVLScanner.LengthParameters(17263, 17264, 17262, 1, 66));
        sLengthHashMap.put(BarcodeID.MSI, new GenericEVLScanner.LengthParameters(17512, 17513, 17511, 1, 66));
        // The two-dimensional symbologies get much larger upper bounds than the linear ones, for
        // example 3832 for Aztec against 66 for Code 39.
        sLengthHashMap.put(BarcodeID.AZTEC, new GenericEVLScanner.LengthParameters(19202, 19203, 19201, 1, 3832));
        sLengthHashMap.put(BarcodeID.MICRO_QR, new GenericEVLScanner.LengthParameters(19312, 19313, 19311, 1, 35));
        sLengthHashMap.put(BarcodeID.DATAMATRIX, new GenericEVLScanner.LengthParameters(19242, 19243, 19241, 1, 3116));
        sLengthHashMap.put(BarcodeID.QRCODE, new GenericEVLScanner.LengthParameters(19342, 19343, 19341, 1, 7089));
        sLengthHashMap.put(BarcodeID.PDF417, new GenericEVLScanner.LengthParameters(19332, 19333, 19331, 1, 2710));
        sLengthHashMap.put(BarcodeID.MICROPDF417, new GenericEVLScanner.LengthParameters(19302, 19303, 19301, 1, 366));
        sLengthHashMap.put(BarcodeID.MAXICODE, new GenericEVLScanner.LengthParameters(19322, 19323, 19321, 1, 138));
        // Default native parameters as {EVL property id, value} pairs
        mNativeParametersDefault = new int[][]{{19042, 1}, {19043, 1000}, {17249, 1}, {17245, 0}, {17241, 0},
                {17447, 1}, {17445, 0}, {17444, 1}, {17335, 1}, {17515, 1}, {17151, 1}, {17152, 0}, {17153, 1},
                {17157, 1}, {17158, 0}, {17160, 1}, {17163, 1}, {17164, 0}, {17165, 0}, {17166, 1}, {17171, 1},
                {17172, 0}, {17178, 1}, {19375, 1}, {19380, 0}, {19381, 0}, {19374, 0}, {19388, -1}, {22021, 0},
                {19403, 0}, {19404, 500}, {19405, 1}, {17266, 0}, {17478, 2}, {17479, 1}, {17480, 74}, {22014, 0},
                {17100, 2}, {19039, 6}, {17312, 0}, {17313, 0}, {17314, 0}, {17316, 0}, {17280, 1}, {17281, 2},
                {17282, 3}, {17283, 5}, {17284, 1}, {17285, 3}, {17286, 1}, {17287, 19}, {17288, 17}, {17289, 18},
                {17290, 21}, {17291, 22}, {17292, 24}, {17293, 25}, {17294, 0}, {17295, 0}, {17296, 0}, {17297, 0},
                {17298, 0}, {17299, 0}, {17300, 0}, {17301, 0}, {17302, 0}, {17303, 0}, {17304, 0}, {17305, 0},
                {17306, 0}, {17307, 0}, {17308, 0}, {17309, 0}, {17310, 0}, {17311, 0}, {19254, 1}, {17268, 3},
                {17517, 3}, {17274, 0}};
    }

    public HalogenScanner2(IScannerListener eventListener, Context appContext, boolean fullAccelerated) {
        // The superclass takes the context first and the listener second, the reverse of this
        // constructor's parameter order.
        super(appContext, eventListener);
        // Opens a configuration session; every parameter write below falls inside it until the
        // matching call with false.
        super.startConfigSession(true);
        // Defaults to false, so the debug parameter set is applied only when the system property
        // is explicitly true.
        boolean useDebugScannerProperties = DLSystemProperties.getBoolean(
                "persist.scanner.debug_props", false);
        if (useDebugScannerProperties)
            super.setNativeParameters(mNativeParametersDebug);
        // Always written, and after the debug set, so these defaults go through whether or not
        // debug parameters were loaded first.
        super.setNativeParameters(mNativeParametersDefault);
        // Example: fullAccelerated true writes 19052 = 0, false writes 19052 = 1.
        EvlProperty proSameDecode = new EvlProperty(19052, fullAccelerated ? 0 : 1);
        setPropertyOnEVL(proSameDecode);
        if (fullAccelerated) {
            // Written only in the accelerated case; when fullAccelerated is false, 19049 is not
            // set by this constructor at all.
            EvlProperty proLongRangeDecode = new EvlProperty(19049, 1);
            setPropertyOnEVL(proLongRangeDecode);
        }
        // Ends the session; it must come after every write above so they all belong to the same
        // session.
        super.startConfigSession(false);
    }

    @Override
    public int open() {
        // The error check comes first, so a failed enable blocks open() even when the other
        // conditions would let it run.
        if (inError) {
            Logger.e(TAG, "open: cannot while in error!");
            return -1;
        } else if (!wasClosed) {
            Logger.d(TAG, "open: ignoring , already open");
            return 0;
        } else if (!super.isConnectedToEVL()) {
            Logger.w(TAG, "open: failed, tried with a null EVL manager");
            return -1;
        } else {
            // The engine leaves low power before scanning is enabled; if this step fails, open()
            // returns -1 but inError stays false, so the call can be retried.
            int res = super.lowPower(false);
            if (res != EvlManager.EVL_SUCCESS) {
                Logger.e(TAG, "close: error while exiting from low power");
                return -1;
            }
            res = super.scanEnableEVL();
            // Any result of 1 or more counts as success and is normalised to 0 for the caller.
            if (res >= 1) {
                wasClosed = false;
                res = 0;
            } else {
                Logger.e(TAG, "open: scanEnable returned an error " + res);
                res = -1;
                // Unlike a low-power failure, an enable failure is sticky and disables both open()
                // and close() for this instance.
                inError = true;
            }
            return res;
        }
    }

    @Override
    public int close() {
        // Same sticky error gate as open(), so a scanner whose enable failed cannot be put back
        // into low power through this method.
        if (inError) {
            Logger.e(TAG, "close: cannot while in error!");
            return -1;
        } else if (wasClosed) {
            Logger.d(TAG, "close: ignoring, already closed");
            return 0;
        } else if (!super.isConnectedToEVL()) {
            Logger.w(TAG, "close: failed, tried with a null EVL manager");
            return -1;
        } else {
            // Scanning is disabled before entering low power.
            int disableRes = super.scanDisableEVL();
            // Entering low power must return exactly 1; otherwise close() returns -1 and wasClosed
            // stays false, so close() can be called again.
            int res = super.lowPower(true);
            if (res != EvlManager.EVL_SUCCESS) {
                Logger.e(TAG, "close: error while putting on low power");
                return -1;
            }
            if (disableRes >= 1) {
                // Set only after low power and the disable succeeded, so the next open() takes its
                // full path of leaving low power and re-enabling scanning.
                wasClosed = true;
                res = 0;
            } else {
                Logger.e(TAG, "close: scanDisable returned an error " + disableRes);
                res = -1;
                inError = true;
            }
            return res;
        }
    }
}
