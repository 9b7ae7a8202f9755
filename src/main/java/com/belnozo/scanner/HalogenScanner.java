/*
 * Adapts the generic EVL scanner base to one scanner family by filling inherited static tables and
 * driving the open and close lifecycle. A static initializer fills three tables once per class
 * load: index-to-native-id translations, per-symbology length parameters, and default native
 * parameter pairs. The constructor writes those defaults, plus two aiming properties, inside one
 * configuration session. open() and close() then move the device between low power and
 * scan-enabled states. Two instance flags track whether the scanner is closed and whether it has
 * hit an unrecoverable enable or disable failure.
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
 * HalogenScanner class.
 * This class is intended to drive halogen family scanners.
 *
 */

public class HalogenScanner extends GenericEVLScanner
{
    /**
     * Runs once when the class loads, before any constructor, so every table below is complete by
     * the time the constructor reads mNativeParametersDefault.
     */
    static
    {
        // Registers the tag that every Logger call in this class passes, so the tag must exist
        // before any instance logs.
        Logger.registerTag("DL-HalogenScanner");

        // Each entry maps an index used by the generic layer to a native property id of the same
        // kind that appears in the defaults table below. For example, 96 maps to 17100, and the
        // defaults write 17100 with value 2.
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
        // Some indexes are mapped to Integer.MAX_VALUE rather than to a real id in the 7000 to
        // 22021 range used elsewhere. Any lookup of these keys gets that sentinel back, not a
        // writable property.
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
        // From here, many indexes come in consecutive triples (for example 2860, 2861, 2862) that
        // all share Integer.MAX_VALUE. When adding a triple, keep all three members mapped the
        // same way.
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
        // These triples sit next to real mappings for neighbouring indexes, such as 530 to 17334
        // just below. Each key is mapped individually, so changing one triple leaves the nearby
        // symbology entries untouched.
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

        // There are 15 entries put below. An initial capacity of 14 is rounded up to a 16-bucket
        // table, and with load factor 1.0 the resize threshold is 16, so all 15 fit without a
        // rehash. Adding a second new symbology would trigger one resize, but lookups would still
        // work.
        sLengthHashMap = new HashMap<BarcodeID, GenericEVLScanner.LengthParameters>(14, 1.0F);

        // Code 39

        sLengthHashMap.put(
                BarcodeID.CODE39,
                new LengthParameters(17243, 17244, 17242, 1, 66));

        // Code 25

        sLengthHashMap.put(
                BarcodeID.MATRIX25,
                new LengthParameters(17422, 17423, 17421, 1, 66));

        // Interleaved 2 of 5

        sLengthHashMap.put(
                BarcodeID.INTERLEAVED25,
                new LengthParameters(17332, 17333, 17331, 1, 66));

        // Codabar

        sLengthHashMap.put(
                BarcodeID.CODABAR,
                new LengthParameters(17442, 17443, 17441, 1, 66));

        // Code 93

        sLengthHashMap.put(
                BarcodeID.CODE93,
                new LengthParameters(17492, 17493, 17491, 1, 66));

        // Code 128

        sLengthHashMap.put(
                BarcodeID.CODE128,
                new LengthParameters(17263, 17264, 17262, 1, 66));

        // MSI

        sLengthHashMap.put(
                BarcodeID.MSI,
                new LengthParameters(17512, 17513, 17511, 1, 66));

        // Aztec

        sLengthHashMap.put(
                BarcodeID.AZTEC,
                new LengthParameters(19202, 19203, 19201, 1, 3832));

        // MicroQR

        sLengthHashMap.put(
                BarcodeID.MICRO_QR,
                new LengthParameters(19312, 19313, 19311, 1, 35));

        // Datamatrix

        sLengthHashMap.put(
                BarcodeID.DATAMATRIX,
                new LengthParameters(19242, 19243, 19241, 1, 3116));

        // Dotcode

        sLengthHashMap.put(
                BarcodeID.DOTCODE,
                new LengthParameters(19352, 19353, 19351, 1, 10000));

        // QRCode

        sLengthHashMap.put(
                BarcodeID.QRCODE,
                new LengthParameters(19342, 19343, 19341, 1, 7089));

        // PDF417

        sLengthHashMap.put(
                BarcodeID.PDF417,
                new LengthParameters(19332, 19333, 19331, 1, 2710));

        // MicroPDF417

        sLengthHashMap.put(
                BarcodeID.MICROPDF417,
                new LengthParameters(19302, 19303, 19301, 1, 366));

        // MaxiCode

        sLengthHashMap.put(
                BarcodeID.MAXICODE,
                new LengthParameters(19322, 19323, 19321, 1, 138));

        // Default native parameters: { property id, value }
        mNativeParametersDefault = new int[][] {
                { 19042, 1 },
                { 19043, 1000 },

                // BARCODE  ****************************************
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

                { 17479, 1},
                { 17480, 74},

                { 22014, 0 },

                { 19356, 1 },
                { 19357, 8 },

                { 17100, 2},

                { 19039, 6 },

                // AIM parameters  *************************************
                { 17312, 0 },
                { 17313, 0 },
                { 17314, 0 },

                { 17316, 0 },

                // AIM ID codes  ***********************************
                { 17280, 1 },
                { 17281, 2 },
                { 17282, 3 },
                { 17283, 5 },
                { 17284, 1 },
                { 17285, 3 },
                { 17286, 1 },
                { 17287, 19 },
                { 17288, 17 },
                { 17289, 18 },
                { 17290, 21 },
                { 17291, 22 },
                { 17292, 24 },
                { 17293, 25 },
                { 17294, 0 },
                { 17295, 0 },
                { 17296, 0 },
                { 17297, 0 },
                { 17298, 0 },
                { 17299, 0 },
                { 17300, 0 },
                { 17301, 0 },
                { 17302, 0 },
                { 17303, 0 },
                { 17304, 0 },
                { 17305, 0 },
                { 17306, 0 },
                { 17307, 0 },

                { 17308, 0 },
                { 17309, 0 },
                { 17310, 0 },
                { 17311, 0 },
                { 19254, 1 },
                { 17268, 3 },
                { 17517, 3 },
                { 17274, 0 },
        };

    }

    /**
     * Rows of { native property id, value } that the constructor writes to the device on every
     * instantiation. Because the array is static, it is shared by all instances and is filled only
     * in the static block.
     */
    private static int[][] mNativeParametersDefault;

    /**
     * True only after a successful close(). It starts false, so a fresh instance counts as open,
     * and open() on it returns 0 without touching the device.
     */
    private boolean wasClosed;
    /**
     * Set when scanEnableEVL fails inside open() or scanDisableEVL fails inside close(). Nothing
     * in this class resets it, so once it is set, every later open() and close() returns -1
     * immediately.
     */
    private boolean inError;

    /**
     * Writes the default native parameters and the two aiming properties between
     * startConfigSession(true) and startConfigSession(false). All of these writes belong to one
     * session, and the closing call must stay last.
     */
    public HalogenScanner(IScannerListener listener, Context context, boolean accelerated)
    {
        super(context, listener);
        this.wasClosed = false;
        this.inError = false;

        // Opens the configuration session before any native parameter or EVL property is written;
        // the writes below depend on it already being open.
        super.startConfigSession(true);
        // The debug table is written only when this system property reads true. It is written
        // first, so the defaults table always goes out after it within the same session.
        boolean debugEnabled = DLSystemProperties.getBoolean("persist.scanner.debug_props", false);
        if(debugEnabled)
        {
            super.setNativeParameters(mNativeParametersDebug);
        }
        super.setNativeParameters(mNativeParametersDefault);

        // Property 19052 gets 0 when accelerated is true and 1 otherwise. For example, new
        // HalogenScanner(l, ctx, true) sends value 0 here and then sends 19049 with value 1 below.
        EvlProperty hideAiming = new EvlProperty(19052, accelerated ? 0 : 1);
        setPropertyOnEVL(hideAiming);

        // Property 19049 is written only on the accelerated path. On the non-accelerated path it
        // is left at whatever value the device already holds.
        if (accelerated)
        {
            EvlProperty alwaysOnAiming = new EvlProperty(19049, 1);
            setPropertyOnEVL(alwaysOnAiming);
        }
        super.startConfigSession(false);
    }

    /**
     * Returns 0 on success or when there is nothing to do, and -1 on any failure; the checks run
     * in order: error state, already open, EVL connection.
     */
    @Override
    public int open()
    {
        int result = 0;
        // err starts at -1, so the error and not-connected branches return -1 without ever calling
        // into the device.
        int err = -1;
        if(this.inError)
        {
            Logger.e("DL-HalogenScanner", "open: cannot while in error!");
            result = err;
        }
        else if(!this.wasClosed)
        {
            Logger.d("DL-HalogenScanner", "open: ignoring , already open");
            result = 0;
        }
        else if(super.isConnectedToEVL())
        {
            // Low power must be left before scanning is enabled. Only a return of exactly 1 counts
            // as success; any other value returns -1 but leaves inError false, so a later open()
            // will try again.
            err = super.lowPower(false);
            if(err != EvlManager.EVL_SUCCESS)
            {
                Logger.e("DL-HalogenScanner", "close: error while exiting from low power" );
                result = -1;
            }
            else
            {
                // Any return of 1 or more enables scanning and clears wasClosed. Zero or a
                // negative value returns -1 and sets inError, after which every call is refused.
                err = super.scanEnableEVL();
                if (err >= 1)
                {
                    result = 0;
                    this.wasClosed = false;
                }
                else
                {
                    Logger.e("DL-HalogenScanner", "open: scanEnable returned an error " + err);
                    result = -1;
                    this.inError = true;
                }
            }
        }
        else
        {
            result = err;
            Logger.w("DL-HalogenScanner", "open: failed, tried with a null EVL manager");
        }

        return result;
    }

    /**
     * Mirrors open(): it checks the same error and state flags in the same order, then disables
     * scanning and enters low power, returning 0 on success and -1 on failure.
     */
    @Override
    public int close()
    {
        int result;
        int err = -1;
        if(this.inError)
        {
            result = err;
            Logger.e("DL-HalogenScanner", "close: cannot while in error!");
        }
        else if (this.wasClosed)
        {
            result = 0;
            Logger.d("DL-HalogenScanner", "close: ignoring, already closed");
        }
        else if(super.isConnectedToEVL())
        {
            // Scanning is disabled before low power is entered.
            int disableErr = super.scanDisableEVL();
            err = super.lowPower(true);
            // A return other than exactly 1 from lowPower(true) returns -1 and leaves both
            // wasClosed and inError unchanged, so close() can be retried. After low power, a
            // scanDisableEVL result below 1 returns -1 and latches inError.
            if(err != EvlManager.EVL_SUCCESS)
            {
                Logger.e("DL-HalogenScanner", "close: error while putting on low power");
                result = -1;
            }
            else if (disableErr >= 1)
            {
                result = 0;
                this.wasClosed = true;
            }
            else
            {
                Logger.e("DL-HalogenScanner", "close: scanDisable returned an error " + disableErr);
                result = -1;
                this.inError = true;
            }
        }
        else
        {
            // No EVL connection: err is still -1 from its initializer, so -1 is returned and
            // wasClosed keeps its previous value.
            result = err;
            Logger.w("DL-HalogenScanner", "close: failed, tried with a null EVL manager");
        }
        return result;
    }

}
