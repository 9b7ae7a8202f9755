/*
 * Configures and powers a Neon scan engine through the EVL-based scanner it extends. When the
 * class loads, static blocks fill the shared SDK-to-engine property map and the per-symbology
 * length table. The listener constructor then writes the default engine parameters inside one
 * configuration session. open() and close() move the engine out of and into power down, using
 * wasClosed to ignore repeated calls and inError to refuse work. Because wasClosed starts false, a
 * new instance counts as open, so close() must succeed before open() will call
 * resumeFromPowerDown().
 */
package com.belnozo.scanner;

import android.content.Context;

import com.belnozo.decode.BarcodeID;
import com.belnozo.framework.os.DLSystemProperties;
import com.belnozo.iptech.evl.EvlManager;
import com.belnozo.iptech.evl.IEvlObserver;
import com.belnozo.scanner.updater.IUpdatableScanner;
import com.belnozo.util.Logger;

import java.util.ArrayDeque;
import java.util.HashMap;

/**
 * 
 * Implementation of {@link Scanner} for Neon targets using EVL.
 * 
 */
public class NeonScanner extends GenericEVLScanner implements IEvlObserver, IUpdatableScanner {

    /**
     * The log tag for this class
     */
    private final static String LOG_TAG = "DL-NeonScanner";
    
    static{
        // Registering the tag in the static block means it exists before any instance logs with
        // it.
        Logger.registerTag(LOG_TAG);
        // Mapping between SDK property IDs and scan engine IDs; Integer.MAX_VALUE marks
        // properties accepted but not forwarded to the scan engine.
        mPropIndexHashMap.put(3072,19350);
        // The map being filled is the static field declared in Scanner and shared by every
        // subclass, so these entries land there when this class is initialized. Lookups go through
        // Scanner.setPropertyInt: for example, setPropertyInt(3072, v) passes v through
        // preSetIntValue and writes the result to engine ID 19350. A key absent from this list is
        // ignored and makes isPropertySupported return false.
        mPropIndexHashMap.put(2327,19377);
        mPropIndexHashMap.put(2840,19200);
        mPropIndexHashMap.put(768,17440);
        mPropIndexHashMap.put(1032,17260);
        mPropIndexHashMap.put(1036,17261);
        mPropIndexHashMap.put(256,17240);
        mPropIndexHashMap.put(1024,17490);
        mPropIndexHashMap.put(512,17350);
        mPropIndexHashMap.put(2816,19240);
        mPropIndexHashMap.put(2819,19254);
        mPropIndexHashMap.put(1296,17162);
        mPropIndexHashMap.put(1304,17170);
        mPropIndexHashMap.put(1308,17174);
        mPropIndexHashMap.put(1309,17175);
        mPropIndexHashMap.put(1311,17179);
        mPropIndexHashMap.put(2048,17470);
        mPropIndexHashMap.put(2064,17477);
        mPropIndexHashMap.put(2056,17474);
        mPropIndexHashMap.put(528,17330);
        mPropIndexHashMap.put(7,7014);
        mPropIndexHashMap.put(2329,19378);
        mPropIndexHashMap.put(2328,19376);
        mPropIndexHashMap.put(520,17420);
        mPropIndexHashMap.put(2824,19320);
        mPropIndexHashMap.put(2836,19310);
        mPropIndexHashMap.put(2568,19300);
        mPropIndexHashMap.put(1544,17510);
        mPropIndexHashMap.put(2560,19330);
        mPropIndexHashMap.put(10,19010);
        mPropIndexHashMap.put(2832,19340);
        mPropIndexHashMap.put(2325,19373);
        mPropIndexHashMap.put(264,17550);
        mPropIndexHashMap.put(1280,17150);
        mPropIndexHashMap.put(1288,17156);
        mPropIndexHashMap.put(2321,19372);
        // 2320 is one of the keys mapped to Integer.MAX_VALUE: isPropertySupported(2320) is true
        // and preSetIntValue still runs for it, but setPropertyInt skips the native write.
        mPropIndexHashMap.put(2320,Integer.MAX_VALUE);
        mPropIndexHashMap.put(2323,19379);
        mPropIndexHashMap.put(1312,17184);
        mPropIndexHashMap.put(2608,19403);
        mPropIndexHashMap.put(2610,19404);
        mPropIndexHashMap.put(2611,19406);
        mPropIndexHashMap.put(2051,17486);
        mPropIndexHashMap.put(2059,17488);
        mPropIndexHashMap.put(2067,17489);
        mPropIndexHashMap.put(96,17100);
        mPropIndexHashMap.put(97,19039);
        mPropIndexHashMap.put(3330,17315);
        mPropIndexHashMap.put(1065,17268);
        mPropIndexHashMap.put(1576,17517);
        mPropIndexHashMap.put(1066,17274);
        // From here most keys come in runs of three consecutive IDs, such as 2860 to 2862, all
        // mapped to Integer.MAX_VALUE, with only a few entries like 770, 258 and 530 still
        // forwarded.
        mPropIndexHashMap.put(2860,Integer.MAX_VALUE);
        mPropIndexHashMap.put(2861,Integer.MAX_VALUE);
        mPropIndexHashMap.put(2862,Integer.MAX_VALUE);
        mPropIndexHashMap.put(770,17446);
        mPropIndexHashMap.put(800,Integer.MAX_VALUE);
        mPropIndexHashMap.put(801,Integer.MAX_VALUE);
        mPropIndexHashMap.put(802,Integer.MAX_VALUE);
        mPropIndexHashMap.put(1060,Integer.MAX_VALUE);
        mPropIndexHashMap.put(1061,Integer.MAX_VALUE);
        mPropIndexHashMap.put(1062,Integer.MAX_VALUE);
        mPropIndexHashMap.put(258,17248);
        mPropIndexHashMap.put(288,Integer.MAX_VALUE);
        mPropIndexHashMap.put(289,Integer.MAX_VALUE);
        mPropIndexHashMap.put(290,Integer.MAX_VALUE);
        mPropIndexHashMap.put(1056,Integer.MAX_VALUE);
        mPropIndexHashMap.put(1057,Integer.MAX_VALUE);
        mPropIndexHashMap.put(1058,Integer.MAX_VALUE);
        mPropIndexHashMap.put(544,Integer.MAX_VALUE);
        mPropIndexHashMap.put(545,Integer.MAX_VALUE);
        mPropIndexHashMap.put(546,Integer.MAX_VALUE);
        mPropIndexHashMap.put(2848,Integer.MAX_VALUE);
        mPropIndexHashMap.put(2849,Integer.MAX_VALUE);
        mPropIndexHashMap.put(2850,Integer.MAX_VALUE);
        mPropIndexHashMap.put(530,17334);
        mPropIndexHashMap.put(552,Integer.MAX_VALUE);
        mPropIndexHashMap.put(553,Integer.MAX_VALUE);
        mPropIndexHashMap.put(554,Integer.MAX_VALUE);
        mPropIndexHashMap.put(548,Integer.MAX_VALUE);
        mPropIndexHashMap.put(549,Integer.MAX_VALUE);
        mPropIndexHashMap.put(550,Integer.MAX_VALUE);
        mPropIndexHashMap.put(2852,Integer.MAX_VALUE);
        mPropIndexHashMap.put(2853,Integer.MAX_VALUE);
        mPropIndexHashMap.put(2854,Integer.MAX_VALUE);
        mPropIndexHashMap.put(2864,Integer.MAX_VALUE);
        mPropIndexHashMap.put(2865,Integer.MAX_VALUE);
        mPropIndexHashMap.put(2866,Integer.MAX_VALUE);
        mPropIndexHashMap.put(2596,Integer.MAX_VALUE);
        mPropIndexHashMap.put(2597,Integer.MAX_VALUE);
        mPropIndexHashMap.put(2598,Integer.MAX_VALUE);
        mPropIndexHashMap.put(1548,Integer.MAX_VALUE);
        mPropIndexHashMap.put(1572,Integer.MAX_VALUE);
        mPropIndexHashMap.put(1573,Integer.MAX_VALUE);
        mPropIndexHashMap.put(1574,Integer.MAX_VALUE);
        mPropIndexHashMap.put(1546,Integer.MAX_VALUE);
        mPropIndexHashMap.put(2592,Integer.MAX_VALUE);
        mPropIndexHashMap.put(2593,Integer.MAX_VALUE);
        mPropIndexHashMap.put(2594,Integer.MAX_VALUE);
        mPropIndexHashMap.put(2856,Integer.MAX_VALUE);
        mPropIndexHashMap.put(2857,Integer.MAX_VALUE);
        mPropIndexHashMap.put(2858,Integer.MAX_VALUE);
        mPropIndexHashMap.put(3104,Integer.MAX_VALUE);
        mPropIndexHashMap.put(3105,Integer.MAX_VALUE);
        mPropIndexHashMap.put(3106,Integer.MAX_VALUE);
        mPropIndexHashMap.put(3328,Integer.MAX_VALUE);
        mPropIndexHashMap.put(3331,Integer.MAX_VALUE);
    }

    static{
        // Length parameters group info linked to the ids of the barcodes
        sLengthHashMap = new HashMap<>(14, 1.0F);
    	// Each entry keys a BarcodeID to a LengthParameters built from three consecutive IDs given
    	// in the order n+1, n+2, n (17243, 17244, 17242 for CODE39). These are followed by 1 and
    	// an upper figure that is 66 for every linear symbology and varies for the others, e.g. 35
    	// for MICRO_QR, 7089 for QRCODE and 10000 for DOTCODE. Assigning a new map just above
    	// replaces whatever sLengthHashMap held when this block runs.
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
    	sLengthHashMap.put(BarcodeID.DOTCODE, new LengthParameters(19352, 19353, 19351, 1, 10000));
    	
    }
	/**
	 * Default parameters for the scanner
	 */
	private static int[][] mNativeParametersDefault = {
			{19042, 1},
			{19043, 1000},
			{17249, 1},
			{17245, 0},
			{17241, 0},
			{17447, 1},
			{17445, 0},
			{17444, 1},
			{17335, 1},
			{17515, 1},
			{17151, 1},
			{17152, 0},
			{17153, 1},
			{17157, 1},
			{17158, 0},
			{17160, 1},
			{17163, 1},
			{17164, 0},
			{17165, 0},
			{17166, 1},
			{17171, 1},
			{17172, 0},
			{17178, 1},
			{19375, 1},
			{19380, 0},
			{19381, 0},
			{19374, 0},
			{19388, -1},
			{22021, 0},
			{19403, 0},
			{19404, 500},
			{19405, 1},
			{17266, 0},
			{17478, 2},
			{17479, 1},
			{17480, 74},
			{22014, 0},
			{7343, 1},
			{7342, 1},
			{7144, 0},
			{7534, 0},
			{19356, 1},
			{19357, 8},
			{17100, 2},
			{19039, 6},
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
			{17268, 3},
			{17517, 3},
			{17274, 0},
		};

	/**
	 * ID of the EVL manager used for retrieving the results of the decoding.
	 */
	private long mEVLResultMgrID = 0;
	/**
	 * ID of the EVL manager used for retrieving the scanner events related to
	 * the decoding operations.
	 */
	private long mEVLEventMgrID = 0;
	/**
	 * A {@link Runnable} containing the code for processing the results
	 * retrieved during a decoding operation.
	 * 
	 * @see ResultRunnable
	 */
	private ResultRunnable mResRunnable = new ResultRunnable();
	/**
	 * A {@link Runnable} containing the code for processing the events related
	 * to the scanner.
	 * 
	 * @see EventRunnable
	 */
	private EventRunnable mEvtRunnable = new EventRunnable();

    /**
     * Name of the critical happened system property.
     */
    final private String CRITICAL_HAPPENED_PROPERTY = "dl.critical_happened";
	/**
	 * Variable collecting the open/close condition
	 */
	private boolean wasClosed = false;
    private  ArrayDeque<ScannerResult> arrayDeq = new ArrayDeque<ScannerResult>();
    /**
     * Set when the scan engine failed to change power state.
     */
    private boolean inError = false;

    /**
     * Create an instance of an EVL scanner relative to a decode library, using a given context
     * @param ctx the Android context from witch resources can be found.
     */
    public NeonScanner(final Context ctx) {
        // This constructor only runs the base setup and the scan-engine version check; unlike the
        // listener constructor it writes no default parameters and opens no configuration session.
        super(ctx);
        // Calling through super always runs the inherited implementation of the version check,
        // even if a subclass overrides it.
        super.checkScanEngineVersionForUpdate();
    }

    /**
     * Creates an instance of the scan engine relative to an EVL decode library.
     * 
     * @param listener the {@link IScannerListener} to be used when notifying 
     * scanner events
     * @param ctx the Android context from witch resources can be found.
     */
    public NeonScanner(final IScannerListener listener, final Context ctx) {
        super(ctx, listener);
        // All parameter writes below sit between startConfigSession(true) and
        // startConfigSession(false), so the engine receives them as one configuration session;
        // dropping either call leaves the writes outside a session or the session unfinished.
        super.startConfigSession(true);
        // The debug set is applied only when the persist.scanner.debug_props system property reads
        // true; it defaults to false when the property is absent.
        boolean debugScannerProps = DLSystemProperties.getBoolean("persist.scanner.debug_props", false);
        if (debugScannerProps) {
            super.setNativeParameters(mNativeParametersDebug);
        }
        // The defaults are written after the optional debug set, so for any engine ID in both
        // lists the default value is the one written last. Each row is an engine ID and value
        // pair, e.g. {19043, 1000} writes 1000 to ID 19043.
        super.setNativeParameters(mNativeParametersDefault);
        super.startConfigSession(false);

    }

	 // The open method resumes the scan engine from power down.
	 // It also manages the case open is called while already open.
	 //
	 // @return 0 on success, 1 while in error, -1 if resuming fails.
	 //
	@Override
	public int open() {
		Logger.d(LOG_TAG, "Neon Open");
		// result stays 0 when the call is ignored because the engine is already open.
		int result = 0;
		// The error flag is checked first, so a scanner in error returns 1 even if it is also
		// closed.
		if (inError) {
			result = 1;
			Logger.e(LOG_TAG, "open: cannot while in error!");
		} else if (!wasClosed) {
			Logger.d(LOG_TAG, "open: ignoring , already open");
		} else {
			// Only a return of exactly 1 from resumeFromPowerDown counts as success; 0, a negative
			// value or anything above 1 yields -1 and leaves wasClosed true, so a later open()
			// tries again.
			final int open_result = resumeFromPowerDown();
			if (open_result != EvlManager.EVL_SUCCESS) {
				Logger.e(LOG_TAG, "open: error while exiting from power down");
				result = -1;
			} else {
				if (open_result >= 1) {
					result = 0;
					// Clearing wasClosed here is what lets close() power the engine down again and
					// turns further open() calls into no-ops.
					wasClosed = false;
				} else {
					Logger.e(LOG_TAG, "open: scanEnable returned an error "+ open_result);
					result = -1;
					inError = true;
				}
			}
		}
		return result;
    }

    /**
     * Mirrors open(): returns 1 while in error, 0 if already closed or after a successful power
     * down, and -1 when goPowerDown fails. Only a successful power down sets wasClosed, which
     * open() needs before it will resume the engine.
     */
    @Override
    public int close() {
        Logger.d(LOG_TAG, "Neon Close");
        int result = 1;
        if (inError) {
            result = 1;
            Logger.e(LOG_TAG, "close: cannot while in error!");
        } else if (wasClosed) {
            result = 0;
            Logger.d(LOG_TAG, "close: ignoring, already closed");
        } else {
            // goPowerDown must return exactly 1; any other value gives -1 and leaves wasClosed
            // false, so the engine still counts as open and a later close() tries again.
            final int ret = goPowerDown();
            if (ret != EvlManager.EVL_SUCCESS) {
                Logger.e(LOG_TAG, "close: error while powering down");
                result = -1;
            } else {
                if (ret >= 1) {
                    result = 0;
                    wasClosed = true;
                } else {
                    Logger.e(LOG_TAG, "close: scanDisable returned an error " + ret);
                    result = -1;
                    inError = true;
                }
            }
        }
        return result;
    }

}
