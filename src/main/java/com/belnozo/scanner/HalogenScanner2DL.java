/*
 * Drives a scanner engine reached through the EVL layer inherited from GenericEVLScanner. When the
 * class loads, a static block fills three inherited tables: a map from generic property ids to EVL
 * ids, per-symbology length settings, and a table of native defaults. Each constructor opens a
 * configuration session, pushes the optional debug table and then the defaults, sets two
 * acceleration properties, and closes the session. After that, open() and close() switch between
 * scanning and low power. They share two flags: wasClosed, which makes repeated calls no-ops, and
 * inError, which makes every later call fail.
 */
package com.belnozo.scanner;

import android.content.Context;

import com.belnozo.decode.BarcodeID;
import com.belnozo.framework.os.DLSystemProperties;
import com.belnozo.iptech.evl.EvlManager;
import com.belnozo.iptech.evl.command.EvlProperty;
import com.belnozo.util.Logger;

import java.util.HashMap;

public class HalogenScanner2DL extends GenericEVLScanner {
  /**
   * Registered with Logger in the static initializer before any message is logged under it.
   */
  private static final String TAG = "DL-HalogenScanner2DL";

  /**
   * Filled once during class initialization and sent to the engine by every constructor call, so
   * all instances start from the same defaults.
   */
  private static int[][] mNativeParametersDefault;

  static {
    // Registered first, so the tag exists before any instance can log with it.
    Logger.registerTag(TAG);

      // Maps generic property ids to EVL property ids; Integer.MAX_VALUE marks unsupported ones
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
      // Unsupported keys mostly come in runs of three consecutive ids, such as 2860, 2861 and
      // 2862, and each is mapped explicitly to the marker rather than left out of the map.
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

      // With a requested capacity of 14 and a load factor of 1.0, HashMap rounds the table up to
      // 16 buckets with a resize threshold of 16, so the 15 entries below fit without rehashing.
      sLengthHashMap = new HashMap<>(14, 1.0F);
      // Each entry takes three EVL ids that sit just above the symbology's base id in the map
      // above, given in the order base+2, base+3, base+1. For example, CODE39 uses 17243, 17244
      // and 17242, next to the 17240 mapped from key 256. These are followed by 1 and a
      // per-symbology number.
      sLengthHashMap.put(BarcodeID.CODE39,
          new LengthParameters(17243, 17244, 17242, 1, 66));
      sLengthHashMap.put(BarcodeID.MATRIX25,
          new LengthParameters(17422, 17423, 17421, 1, 66));
      sLengthHashMap.put(BarcodeID.INTERLEAVED25,
          new LengthParameters(17332, 17333, 17331, 1, 66));
      sLengthHashMap.put(BarcodeID.CODABAR,
          new LengthParameters(17442, 17443, 17441, 1, 66));
      sLengthHashMap.put(BarcodeID.CODE93,
          new LengthParameters(17492, 17493, 17491, 1, 66));
      sLengthHashMap.put(BarcodeID.CODE128,
          new LengthParameters(17263, 17264, 17262, 1, 66));
      sLengthHashMap.put(BarcodeID.MSI,
          new LengthParameters(17512, 17513, 17511, 1, 66));
      // The last argument is 66 for every linear symbology above, but differs for each 2D one:
      // 3832 here, 35 for MICRO_QR, and up to 10000 for DOTCODE.
      sLengthHashMap.put(BarcodeID.AZTEC,
          new LengthParameters(19202, 19203, 19201, 1, 3832));
      sLengthHashMap.put(BarcodeID.MICRO_QR,
          new LengthParameters(19312, 19313, 19311, 1, 35));
      sLengthHashMap.put(BarcodeID.DATAMATRIX,
          new LengthParameters(19242, 19243, 19241, 1, 3116));
      sLengthHashMap.put(BarcodeID.DOTCODE,
          new LengthParameters(19352, 19353, 19351, 1, 10000));
      sLengthHashMap.put(BarcodeID.QRCODE,
          new LengthParameters(19342, 19343, 19341, 1, 7089));
      sLengthHashMap.put(BarcodeID.PDF417,
          new LengthParameters(19332, 19333, 19331, 1, 2710));
      sLengthHashMap.put(BarcodeID.MICROPDF417,
          new LengthParameters(19302, 19303, 19301, 1, 366));
      sLengthHashMap.put(BarcodeID.MAXICODE,
          new LengthParameters(19322, 19323, 19321, 1, 138));

      // Pairs of {EVL property id, default value}
      mNativeParametersDefault = new int[][] {
          {19042,1},
          {19043,1000},
          {17249,1},
          {17245,0},
          {17241,0},
          {17447,1},
          {17445,0},
          {17444,1},
          {17335,1},
          {17515,1},
          {17151,1},
          {17152,0},
          {17153,1},
          {17157,1},
          {17158,0},
          {17160,1},
          {17163,1},
          {17164,0},
          {17165,0},
          {17166,1},
          {17171,1},
          {17172,0},
          {17178,1},
          {19375,1},
          {19380,0},
          {19381,0},
          {19374,0},
          {19388,-1},
          {22021,0},
          {19403,0},
          {19404,500},
          {19405,1},
          {17266,0},
          {17478,2},
          {17479,1},
          {17480,74},
          {22014,0},
          {19356,1},
          {19357,8},
          {17100,2},
          {19039,6},
          {17312,0},
          {17313,0},
          {17314,0},
          {17316,0},
          {17280,1},
          {17281,2},
          {17282,3},
          {17283,5},
          {17284,1},
          {17285,3},
          {17286,1},
          {17287,19},
          {17288,17},
          {17289,18},
          {17290,21},
          {17291,22},
          {17292,24},
          {17293,25},
          {17294,0},
          {17295,0},
          {17296,0},
          {17297,0},
          {17298,0},
          {17299,0},
          {17300,0},
          {17301,0},
          {17302,0},
          {17303,0},
          {17304,0},
          {17305,0},
          {17306,0},
          {17307,0},
          {17308,0},
          {17309,0},
          {17310,0},
          {17311,0},
          {19254,1}
      };
  }

  /**
   * Starts false, so an open() right after construction returns 0 without contacting the engine;
   * the engine is treated as already open.
   */
  private boolean wasClosed = false;
  /**
   * This class only ever sets this flag to true. Once an enable or the result check in close()
   * fails, every later open() and close() on the instance returns -1.
   */
  private boolean inError   = false;

  /**
   * The accelerated flag decides both 19052 and whether 19049 is written. All writes happen
   * between the two startConfigSession calls.
   */
  public HalogenScanner2DL(IScannerListener listener, Context ctx, boolean accelerated) {
    super(ctx, listener);

    // Opens the configuration session that the call with false at the end of the constructor
    // closes. Every property write below must stay between these two calls.
    super.startConfigSession(true);

    // Absent or unreadable, the property counts as false, so the debug table is sent only when it
    // is explicitly enabled.
    boolean debug = DLSystemProperties.getBoolean("persist.scanner.debug_props", false);

    if (debug) {
      // Sent before the defaults, so in debug mode both tables go to the engine and the defaults
      // are written second.
      super.setNativeParameters(mNativeParametersDebug);
    }

    // Sent on every construction, whether or not debug mode is on.
    super.setNativeParameters(mNativeParametersDefault);

    // property 19052 is 0 in accelerated mode, 1 otherwise
    EvlProperty prop = new EvlProperty(19052, accelerated ? 0 : 1);
    setPropertyOnEVL(prop);

    // 19049 is written only in accelerated mode; otherwise it is left untouched.
    if (accelerated) {
      EvlProperty acceleratedProp = new EvlProperty(19049, 1);
      setPropertyOnEVL(acceleratedProp);
    }

    // Ends the session started above and must stay after the last property write.
    super.startConfigSession(false);
  }

    /**
     * Leaves low power and enables scanning on EVL.
     * @return 0 on success or when already open, -1 on error
     */
    @Override
    public int open() {
        // The error flag is checked before the closed flag, so an instance in error refuses to
        // open even if it is closed.
        if (inError) {
            Logger.e(TAG, "open: cannot while in error!");
            return -1;
        } else if (!wasClosed) {
            Logger.d(TAG, "open: ignoring , already open");
            return 0;
        }
        // A missing EVL connection returns -1 but leaves inError false, so a later call can try
        // again.
        if (!super.isConnectedToEVL()) {
            Logger.w(TAG, "open: failed, tried with a null EVL manager");
            return -1;
        } else {
            // Low power must be left before scanning is enabled. Only a result of exactly 1 counts
            // as success, and a failure here returns -1 without setting inError.
            int result = super.lowPower(false);
            if (result != EvlManager.EVL_SUCCESS) {
                Logger.e(TAG, "close: error while exiting from low power");
                return -1;

            }
            // Any result of 1 or more means success. Only then is wasClosed cleared, so a failed
            // enable leaves the instance marked closed.
            result = super.scanEnableEVL();
            if (result >= 1) {
                wasClosed = false;
                return 0;
            } else {
                Logger.e(TAG, "open: scanEnable returned an error " + result);
                // This latches the instance into error, and both open() and close() refuse from
                // then on.
                inError = true;
                return -1;
            }
        }
    }

    /**
     * Disables scanning on EVL and puts the scanner in low power.
     * @return 0 on success or when already closed, -1 on error
     */
    @Override
    public int close() {
        // As in open(), the error check comes first, so an instance in error cannot be closed
        // either.
        if (inError) {
            Logger.e(TAG, "close: cannot while in error!");
            return -1;
        } else if (wasClosed) {
            Logger.d(TAG, "close: ignoring, already closed");
            return 0;
        }

        if (!super.isConnectedToEVL()) {
            Logger.w(TAG, "close: failed, tried with a null EVL manager");
            return -1;
        } else {
            // Scanning is disabled before entering low power, the reverse of the order in open().
            int disableResult = super.scanDisableEVL();
            // Only a result of exactly 1 lets close continue. Any other value returns -1 while
            // wasClosed stays false.
            int result = super.lowPower(true);
            if (result != EvlManager.EVL_SUCCESS) {
                Logger.e(TAG, "close: error while putting on low power");
                return -1;
            }

            if (disableResult >= 1) {
                // Marking the instance closed is what allows the next open() to actually re-enable
                // the engine.
                wasClosed = true;
                return 0;
            } else {
                Logger.e(TAG, "close: scanDisable returned an error " + disableResult);
                inError = true;
                return -1;
            }
        }
    }

}
