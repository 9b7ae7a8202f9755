/*
 * Singleton hub between the scanner and two formatters. It caches a few decoder properties and
 * turns raw barcode bytes into strings, using the character set configured for each symbology. It
 * forwards every scanner event to either the custom or the standard formatter. Decoder values
 * arrive through setDecodeParameters or setPropertyInt and are kept in static int fields that
 * start at -1, which getPropertyInt reads back. init must run before any property update, because
 * setting the external formatting property calls into the custom formatter that init creates.
 * isPropertySupported combines a fixed list of property IDs, a table linking each formatting
 * property to its symbology enable property, and a set of symbologies disabled at run time.
 */
package com.belnozo.formatter;

import android.content.Context;
import android.util.SparseIntArray;

import com.belnozo.decode.BarcodeID;
import com.belnozo.provider.PropertyIDConversion;
import com.belnozo.provider.PropertyMonitor;
import com.belnozo.scanner.IScannerListener;
import com.belnozo.scanner.ScannerResult;
import com.belnozo.util.Logger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implements IFormatter for property reads and charset decoding, and IScannerListener so the
 * scanner can hand it events, which it passes on to a formatter rather than formatting them
 * itself.
 */
public class Formatter implements IFormatter, IScannerListener {

    private static final String TAG = "DL-Formatter";
    static {
        Logger.registerTag(TAG);
    }

    private boolean amIinitialized = false;

    /**
     * Created lazily by getInstance; the private constructor makes this the only instance.
     */
    private static Formatter INSTANCE = null;

    /**
     * Bound in the constructor and read on every scanner event to pick a formatter; also used to
     * describe a property when a map value cannot be cached.
     */
    private static PropertyMonitor mPropertyMonitor;

    /**
     * Both formatter references are static, assigned only in init, and null until init runs.
     */
    private static StandardFormatter mStandardFormatter = null;
    private static CustomFormatter mCustomFormatter = null;

    /**
     * Stored by init, which then calls its confirmInitialization; the same listener is also handed
     * to both formatters there.
     */
    private static IFormatterListener mController = null;

    /**
     * Keys are formatting property IDs and values are the property ID that enables their
     * symbology, filled once in the static block. Looking up an absent key gives 0, which
     * isPropertySupported treats as a bad mapping; the constructor argument only sets initial
     * capacity.
     */
    private static SparseIntArray sSymbologyFormattingToSymbologyEn = new SparseIntArray(103);

    /**
     * Cached decoder values, one per property handled by setPropertyInt. The value -1 means never
     * set, and getPropertyInt returns it unchanged. For the character set modes, -1 makes
     * convertSDKEncToJavaEncoding fall back to cp1252.
     */
    private static int sPROP_AZTEC_CHARACTER_SET_MODE = -1;
    private static int sPROP_DATAMATRIX_CHARACTER_SET_MODE = -1;
    private static int sPROP_DOTCODE_CHARACTER_SET_MODE = -1;
    private static int sPROP_MICROPDF417_CHARACTER_SET_MODE = -1;
    private static int sPROP_PDF417_CHARACTER_SET_MODE = -1;
    private static int sPROP_QRCODE_CHARACTER_SET_MODE = -1;
    private static int sPROP_MICRO_QR_CHARACTER_SET_MODE = -1;
    private static int sPROP_REMOVE_NON_PRINTABLE_CHARS = -1;
    private static int sPROP_SEND_CODE_ID = -1;
    private static int sPROP_EXTERNAL_FORMATTING_ENABLE = -1;
    private static int sPROP_QRCODE_WIFI_ENABLE = -1;
    
    /**
     * Only getInstance calls this. It binds the shared PropertyMonitor, which scanner event
     * routing and the logging in updateInternalPropFromMap rely on.
     */
    private Formatter() {
        super();
        mPropertyMonitor = PropertyMonitor.getInstance();
    }

    /**
     * Synchronized so concurrent first calls cannot build two instances; every later call returns
     * the same object.
     */
    public static synchronized Formatter getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new Formatter();
        }
        return INSTANCE;
    }


    /**
     * Copies eleven decoder properties from the map into the local cache. Each ID goes through
     * updateInternalPropFromMap and then setPropertyInt, so the external formatting entry also
     * binds or unbinds the external formatter, and init must therefore have run. An entry missing
     * from the map is only logged and leaves the previous cached value in place.
     */
    public void setDecodeParameters(Map<Integer, Object> decodeParameters) {
        // Store locally the decoder parameters the formatter depends on.
        updateInternalPropFromMap(decodeParameters, 2842);   // Aztec character set mode
        updateInternalPropFromMap(decodeParameters, 2818);   // Datamatrix character set mode
        updateInternalPropFromMap(decodeParameters, 3074);   // Dotcode character set mode
        updateInternalPropFromMap(decodeParameters, 2570);   // MicroPDF417 character set mode
        updateInternalPropFromMap(decodeParameters, 2562);   // PDF417 character set mode
        updateInternalPropFromMap(decodeParameters, 2834);   // QR Code character set mode
        updateInternalPropFromMap(decodeParameters, 2838);   // Micro QR character set mode
        updateInternalPropFromMap(decodeParameters, 24);     // remove non printable chars
        updateInternalPropFromMap(decodeParameters, 37);     // send code ID
        updateInternalPropFromMap(decodeParameters, 262144); // external formatting enable
        updateInternalPropFromMap(decodeParameters, 200257); // QR Code wifi enable
    }

    /**
     * The map is keyed by the cached array index, not the decoder ID, so the ID is converted
     * first. Only Integer values are stored. A missing key yields null, fails the instanceof check
     * and is logged at wtf level, leaving the cached field untouched.
     */
    private void updateInternalPropFromMap(Map<Integer, Object> p_map, int propertyID) {
        // Caching identifier is the property array index and the propertyID is the decoder property ID
        int p_index = PropertyIDConversion.getCachedFromPropertyID(propertyID);

        Object objectValue = p_map.get(p_index);
        if (objectValue instanceof Integer) {
            setPropertyInt(propertyID, (Integer) objectValue);
        } else {
            // Describing the property here needs mPropertyMonitor, which the constructor always
            // sets before any instance method can run.
            Logger.wtf(TAG, "Cannot updateInternalPropFromMap for " + mPropertyMonitor.getDecodingProperty(propertyID).toString());
        }
    }

    /**
     * Order matters: the standard formatter is initialized first because the custom formatter's
     * init takes it as an argument. The controller is told initialization is confirmed only after
     * both formatters are ready and the controller is stored. Synchronized so two init calls
     * cannot interleave; a second call re-runs init on the same formatter singletons.
     */
    public synchronized void init(IFormatterListener controller, Context ctx) {
        amIinitialized = true;

        mStandardFormatter = StandardFormatter.getInstance();
        mStandardFormatter.init(this, controller, ctx);

        mCustomFormatter = CustomFormatter.getInstance();
        mCustomFormatter.init(this, mStandardFormatter, controller, ctx);

        mController = controller;
        mController.confirmInitialization();
    }

    // Allow the Formatter library to react directly on the property as it is set in the Decoder (like a local decoder parameter "cache").
    public void setPropertyInt(int propertyID, int value) {
        // IDs outside these eleven reach the default branch and change nothing, so only the cached
        // properties are ever written.
        switch (propertyID) {
        case 2842:
            sPROP_AZTEC_CHARACTER_SET_MODE = value;
            break;
        case 2818:
            sPROP_DATAMATRIX_CHARACTER_SET_MODE = value;
            break;
        case 3074:
            sPROP_DOTCODE_CHARACTER_SET_MODE = value;
            break;
        case 2570:
            sPROP_MICROPDF417_CHARACTER_SET_MODE = value;
            break;
        case 2562:
            sPROP_PDF417_CHARACTER_SET_MODE = value;
            break;
        case 2834:
            sPROP_QRCODE_CHARACTER_SET_MODE = value;
            break;
        case 2838:
            sPROP_MICRO_QR_CHARACTER_SET_MODE = value;
            break;
        case 24:
            sPROP_REMOVE_NON_PRINTABLE_CHARS = value;
            break;
        case 37:
            sPROP_SEND_CODE_ID = value;
            break;
        case 262144:
            sPROP_EXTERNAL_FORMATTING_ENABLE = value;
            // Only exactly 1 binds the external formatter; any other value, including 0 or -1,
            // unbinds it. The call is made on every set, even when the value has not changed.
            if(1 == value) mCustomFormatter.bindExternalFormatter();
            else mCustomFormatter.unbindExternalFormatter();
            break;
        case 200257:
            sPROP_QRCODE_WIFI_ENABLE = value;
            break;
        default:
            break;
        }
    }

    public void setPropertyString(int propertyID, String value) {
    }

    /**
     * Returns the cached value for the eleven IDs handled by setPropertyInt. It returns -1 both
     * for any other ID and for a cached ID never set, so a caller cannot tell those two cases
     * apart.
     */
    @Override
    public int getPropertyInt(int propertyID) {
        int propertyRetrieved = -1;
        switch (propertyID) {
        case 2842:
            propertyRetrieved = sPROP_AZTEC_CHARACTER_SET_MODE;
            break;
        case 2818:
            propertyRetrieved = sPROP_DATAMATRIX_CHARACTER_SET_MODE;
            break;
        case 3074:
            propertyRetrieved = sPROP_DOTCODE_CHARACTER_SET_MODE;
            break;
        case 2570:
            propertyRetrieved = sPROP_MICROPDF417_CHARACTER_SET_MODE;
            break;
        case 2562:
            propertyRetrieved = sPROP_PDF417_CHARACTER_SET_MODE;
            break;
        case 2834:
            propertyRetrieved = sPROP_QRCODE_CHARACTER_SET_MODE;
            break;
        case 2838:
            propertyRetrieved = sPROP_MICRO_QR_CHARACTER_SET_MODE;
            break;
        case 24:
            propertyRetrieved = sPROP_REMOVE_NON_PRINTABLE_CHARS;
            break;
        case 37:
            propertyRetrieved = sPROP_SEND_CODE_ID;
            break;
        case 262144:
            propertyRetrieved = sPROP_EXTERNAL_FORMATTING_ENABLE;
            break;
        case 200257:
            propertyRetrieved = sPROP_QRCODE_WIFI_ENABLE;
            break;
        default:
            break;
        }
        return propertyRetrieved;
    }

    static {
        Logger.registerTag(TAG);

        // Maps each formatting property ID to the ID of the property enabling its symbology
        sSymbologyFormattingToSymbologyEn.put(259, 256);
        // Several formatting IDs share one enable ID, so disabling that symbology withdraws
        // support for all of them together; for example 259, 261, 272 and 288 to 291 all map to
        // 256.
        sSymbologyFormattingToSymbologyEn.put(261, 256);
        sSymbologyFormattingToSymbologyEn.put(291, 256);
        sSymbologyFormattingToSymbologyEn.put(288, 256);
        sSymbologyFormattingToSymbologyEn.put(289, 256);
        sSymbologyFormattingToSymbologyEn.put(290, 256);
        sSymbologyFormattingToSymbologyEn.put(293, 264);
        sSymbologyFormattingToSymbologyEn.put(272, 256);
        sSymbologyFormattingToSymbologyEn.put(295, 272);
        sSymbologyFormattingToSymbologyEn.put(547, 512);
        sSymbologyFormattingToSymbologyEn.put(544, 512);
        sSymbologyFormattingToSymbologyEn.put(545, 512);
        sSymbologyFormattingToSymbologyEn.put(546, 512);
        sSymbologyFormattingToSymbologyEn.put(551, 520);
        sSymbologyFormattingToSymbologyEn.put(548, 520);
        sSymbologyFormattingToSymbologyEn.put(549, 520);
        sSymbologyFormattingToSymbologyEn.put(550, 520);
        sSymbologyFormattingToSymbologyEn.put(531, 528);
        sSymbologyFormattingToSymbologyEn.put(555, 528);
        sSymbologyFormattingToSymbologyEn.put(552, 528);
        sSymbologyFormattingToSymbologyEn.put(553, 528);
        sSymbologyFormattingToSymbologyEn.put(554, 528);
        sSymbologyFormattingToSymbologyEn.put(770, 768);
        sSymbologyFormattingToSymbologyEn.put(771, 768);
        sSymbologyFormattingToSymbologyEn.put(773, 768);
        sSymbologyFormattingToSymbologyEn.put(774, 768);
        sSymbologyFormattingToSymbologyEn.put(803, 768);
        sSymbologyFormattingToSymbologyEn.put(800, 768);
        sSymbologyFormattingToSymbologyEn.put(801, 768);
        sSymbologyFormattingToSymbologyEn.put(802, 768);
        sSymbologyFormattingToSymbologyEn.put(1059, 1024);
        sSymbologyFormattingToSymbologyEn.put(1056, 1024);
        sSymbologyFormattingToSymbologyEn.put(1057, 1024);
        sSymbologyFormattingToSymbologyEn.put(1058, 1024);
        sSymbologyFormattingToSymbologyEn.put(1063, 1032);
        sSymbologyFormattingToSymbologyEn.put(1064, 1036);
        sSymbologyFormattingToSymbologyEn.put(1060, 1032);
        sSymbologyFormattingToSymbologyEn.put(1061, 1032);
        sSymbologyFormattingToSymbologyEn.put(1062, 1032);
        sSymbologyFormattingToSymbologyEn.put(1282, 1280);
        sSymbologyFormattingToSymbologyEn.put(1283, 1280);
        sSymbologyFormattingToSymbologyEn.put(1284, 1280);
        sSymbologyFormattingToSymbologyEn.put(1313, 1280);
        sSymbologyFormattingToSymbologyEn.put(1290, 1288);
        sSymbologyFormattingToSymbologyEn.put(1291, 1288);
        sSymbologyFormattingToSymbologyEn.put(1292, 1288);
        sSymbologyFormattingToSymbologyEn.put(1315, 1288);
        sSymbologyFormattingToSymbologyEn.put(1289, 1288);
        sSymbologyFormattingToSymbologyEn.put(1298, 1296);
        sSymbologyFormattingToSymbologyEn.put(1299, 1296);
        sSymbologyFormattingToSymbologyEn.put(1300, 1296);
        sSymbologyFormattingToSymbologyEn.put(1301, 1296);
        sSymbologyFormattingToSymbologyEn.put(1317, 1296);
        sSymbologyFormattingToSymbologyEn.put(1306, 1304);
        sSymbologyFormattingToSymbologyEn.put(1307, 1304);
        sSymbologyFormattingToSymbologyEn.put(1319, 1304);
        sSymbologyFormattingToSymbologyEn.put(1547, 1544);
        sSymbologyFormattingToSymbologyEn.put(1575, 1544);
        sSymbologyFormattingToSymbologyEn.put(1572, 1544);
        sSymbologyFormattingToSymbologyEn.put(1573, 1544);
        sSymbologyFormattingToSymbologyEn.put(1574, 1544);
        sSymbologyFormattingToSymbologyEn.put(2081, 2048);
        sSymbologyFormattingToSymbologyEn.put(2083, 2056);
        sSymbologyFormattingToSymbologyEn.put(2087, 2064);
        sSymbologyFormattingToSymbologyEn.put(2084, 2064);
        sSymbologyFormattingToSymbologyEn.put(2085, 2064);
        sSymbologyFormattingToSymbologyEn.put(2086, 2064);

        // In this group each formatting property names its own target rather than sharing one, for
        // example 2346 maps to 2321 and 2347 maps to 2320.
        sSymbologyFormattingToSymbologyEn.put(2326, 2325);
        sSymbologyFormattingToSymbologyEn.put(2350, 2325);
        sSymbologyFormattingToSymbologyEn.put(2346, 2321);
        sSymbologyFormattingToSymbologyEn.put(2347, 2320);
        sSymbologyFormattingToSymbologyEn.put(2348, 2323);
        sSymbologyFormattingToSymbologyEn.put(2351, 2327);
        sSymbologyFormattingToSymbologyEn.put(2352, 2328);
        sSymbologyFormattingToSymbologyEn.put(2353, 2329);

        // The character set mode properties cached by setPropertyInt are mapped too, 2562 to 2560
        // and 2570 to 2568, so their support follows the state of those enable IDs.
        sSymbologyFormattingToSymbologyEn.put(2595, 2560);
        sSymbologyFormattingToSymbologyEn.put(2592, 2560);
        sSymbologyFormattingToSymbologyEn.put(2593, 2560);
        sSymbologyFormattingToSymbologyEn.put(2594, 2560);
        sSymbologyFormattingToSymbologyEn.put(2562, 2560);
        sSymbologyFormattingToSymbologyEn.put(2599, 2568);
        sSymbologyFormattingToSymbologyEn.put(2596, 2568);
        sSymbologyFormattingToSymbologyEn.put(2597, 2568);
        sSymbologyFormattingToSymbologyEn.put(2598, 2568);
        sSymbologyFormattingToSymbologyEn.put(2570, 2568);

        sSymbologyFormattingToSymbologyEn.put(2851, 2816);
        sSymbologyFormattingToSymbologyEn.put(2848, 2816);
        sSymbologyFormattingToSymbologyEn.put(2849, 2816);
        sSymbologyFormattingToSymbologyEn.put(2850, 2816);
        sSymbologyFormattingToSymbologyEn.put(2818, 2816);
        sSymbologyFormattingToSymbologyEn.put(2855, 2824);
        sSymbologyFormattingToSymbologyEn.put(2852, 2824);
        sSymbologyFormattingToSymbologyEn.put(2853, 2824);
        sSymbologyFormattingToSymbologyEn.put(2854, 2824);
        sSymbologyFormattingToSymbologyEn.put(2859, 2832);
        sSymbologyFormattingToSymbologyEn.put(2856, 2832);
        sSymbologyFormattingToSymbologyEn.put(2857, 2832);
        sSymbologyFormattingToSymbologyEn.put(2858, 2832);
        sSymbologyFormattingToSymbologyEn.put(2834, 2832);
        // 200257, the cached QR Code wifi property, maps to 2832, the same enable ID as 2834, the
        // QR Code character set mode.
        sSymbologyFormattingToSymbologyEn.put(200257, 2832);
        sSymbologyFormattingToSymbologyEn.put(2867, 2836);
        sSymbologyFormattingToSymbologyEn.put(2864, 2836);
        sSymbologyFormattingToSymbologyEn.put(2865, 2836);
        sSymbologyFormattingToSymbologyEn.put(2866, 2836);
        sSymbologyFormattingToSymbologyEn.put(2838, 2836);
        sSymbologyFormattingToSymbologyEn.put(2863, 2840);
        sSymbologyFormattingToSymbologyEn.put(2860, 2840);
        sSymbologyFormattingToSymbologyEn.put(2861, 2840);
        sSymbologyFormattingToSymbologyEn.put(2862, 2840);
        sSymbologyFormattingToSymbologyEn.put(2842, 2840);

        sSymbologyFormattingToSymbologyEn.put(3107, 3072);
        sSymbologyFormattingToSymbologyEn.put(3104, 3072);
        sSymbologyFormattingToSymbologyEn.put(3105, 3072);
        sSymbologyFormattingToSymbologyEn.put(3106, 3072);
        sSymbologyFormattingToSymbologyEn.put(3074, 3072);

        sSymbologyFormattingToSymbologyEn.put(2643, 2608);

        sSymbologyFormattingToSymbologyEn.put(3329, 3328);
    }

    /**
     * Returns true for the six general IDs regardless of symbology state. For the listed
     * formatting IDs it looks up the enable ID and returns true unless that ID was passed to
     * disableSupportForSymbology. For example, 2834 maps to 2832, so after
     * disableSupportForSymbology(2832) the call returns false. Any ID not listed returns false.
     */
    public boolean isPropertySupported(int prop) {
        boolean result = false;
        switch (prop) {
        case 24:
        case 37:
        case 38:
        case 39:
        case 44:
        case 262144:    // external formatting enable
            result = true;
            break;
        case 259:
        case 261:
        case 272:
        case 288:
        case 289:
        case 290:
        case 291:
        case 293:
        case 295:
        case 531:
        case 544:
        case 545:
        case 546:
        case 547:
        case 548:
        case 549:
        case 550:
        case 551:
        case 552:
        case 553:
        case 554:
        case 555:
        case 770:
        case 771:
        case 773:
        case 774:
        case 800:
        case 801:
        case 802:
        case 803:
        case 1056:
        case 1057:
        case 1058:
        case 1059:
        case 1060:
        case 1061:
        case 1062:
        case 1063:
        case 1064:
        case 1282:
        case 1283:
        case 1284:
        case 1289:
        case 1290:
        case 1291:
        case 1292:
        case 1298:
        case 1299:
        case 1300:
        case 1301:
        case 1306:
        case 1307:
        case 1313:
        case 1315:
        case 1317:
        case 1319:
        case 1547:
        case 1572:
        case 1573:
        case 1574:
        case 1575:
        case 2081:
        case 2083:
        case 2084:
        case 2085:
        case 2086:
        case 2087:
        case 2326:
        case 2346:
        case 2347:
        case 2348:
        case 2350:
        case 2351:
        case 2352:
        case 2353:
        case 2562:
        case 2570:
        case 2592:
        case 2593:
        case 2594:
        case 2595:
        case 2596:
        case 2597:
        case 2598:
        case 2599:
        case 2643:
        case 2818:
        case 2834:
        case 2838:
        case 2842:
        case 2848:
        case 2849:
        case 2850:
        case 2851:
        case 2852:
        case 2853:
        case 2854:
        case 2855:
        case 2856:
        case 2857:
        case 2858:
        case 2859:
        case 2860:
        case 2861:
        case 2862:
        case 2863:
        case 2864:
        case 2865:
        case 2866:
        case 2867:
        case 3074:
        case 3104:
        case 3105:
        case 3106:
        case 3107:
        case 3329:
        case 200257: {
            // Retrieve the symbology enable property ID of the formatting property
            int correspondingID = sSymbologyFormattingToSymbologyEn.get(prop);
            // SparseIntArray.get returns 0 for an absent key, so 0 here means a listed case has no
            // table entry; the result then stays false.
            if (0 != correspondingID) {
                // Supported only while the symbology has not been disabled
                if (!mDisabledSymbologies.contains(correspondingID)) result = true;
            } else {
                // Check invalid mapping
                Logger.e(TAG, "Check invalid mapping for " + prop);
            }
            break;
        }
        default:
            break;
        }
        return result;
    }

    /**
     * Holds enable property IDs passed to disableSupportForSymbology. Nothing in this class
     * removes entries, so a disabled symbology stays unsupported for the life of the singleton.
     * Being a set, it makes repeated disabling harmless.
     */
    private Set<Integer> mDisabledSymbologies = new HashSet<Integer>();

    /**
     * Decodes the first dataLength bytes with the charset cached for the symbology; symbologies
     * not listed in the switch keep Cp1252. For example, with the QR Code mode cached as 21,
     * QRCODE data is decoded as utf8; with the mode still -1, it falls to cp1252. dataLength must
     * not exceed byteData.length, or the String constructor throws IndexOutOfBoundsException.
     * After logging, the method returns null when the runtime does not know the charset name.
     */
    @Override
    public String applySymbologyEncoding(BarcodeID symbologyID, byte[] byteData, int dataLength) {
        String result = null;
        String charSetName = "Cp1252"; // Encoding used when the symbology has no configurable character set
        switch (symbologyID) {
        case AZTEC:
            charSetName = convertSDKEncToJavaEncoding(sPROP_AZTEC_CHARACTER_SET_MODE);
            break;
        case DATAMATRIX:
            charSetName = convertSDKEncToJavaEncoding(sPROP_DATAMATRIX_CHARACTER_SET_MODE);
            break;
        case DOTCODE:
            charSetName = convertSDKEncToJavaEncoding(sPROP_DOTCODE_CHARACTER_SET_MODE);
            break;
        case MICROPDF417:
            charSetName = convertSDKEncToJavaEncoding(sPROP_MICROPDF417_CHARACTER_SET_MODE);
            break;
        case MICRO_QR:
            charSetName = convertSDKEncToJavaEncoding(sPROP_MICRO_QR_CHARACTER_SET_MODE);
            break;
        case PDF417:
            charSetName = convertSDKEncToJavaEncoding(sPROP_PDF417_CHARACTER_SET_MODE);
            break;
        case QRCODE:
            charSetName = convertSDKEncToJavaEncoding(sPROP_QRCODE_CHARACTER_SET_MODE);
            break;
        default:
            // Keep the pre-set charset.
            break;
        }

        // Build final String using charset and byte array
        try {
            result = new String(byteData, 0, dataLength, charSetName);
        } catch (UnsupportedEncodingException e) {
            Logger.e(TAG, "UnsupportedEncodingException", e);
        }

        return result;
    }

    /**
     * The choice reads property 262144 from PropertyMonitor on every call rather than the cached
     * field, so an event goes to the custom formatter only while the monitor reports exactly 1.
     * onScannerFailure, startDecode and stopDecode use the same rule, so all events reach the same
     * formatter for a given monitor value.
     */
    @Override
    public void scannerResultsReady(ArrayDeque<ScannerResult> results) {
        // Check if external formatter is enabled and call the selected formatter
        if(1 == mPropertyMonitor.getPropertyInt(262144)) mCustomFormatter.scannerResultsReady(results);
        else mStandardFormatter.scannerResultsReady(results);
    }

    @Override
    public void onScannerFailure(int error) {
        // Check if external formatter is enabled and call the selected formatter
        if(1 == mPropertyMonitor.getPropertyInt(262144)) mCustomFormatter.onScannerFailure(error);
        else mStandardFormatter.onScannerFailure(error);
    }

    /**
     * Decode start and stop use the same test, so the formatter that receives startDecode also
     * receives stopDecode unless the monitor value changes in between.
     */
    @Override
    public void startDecode() {
        // Check if external formatter is enabled and call the selected formatter
        if(1 == mPropertyMonitor.getPropertyInt(262144)) mCustomFormatter.startDecode();
        else mStandardFormatter.startDecode();
    }

    @Override
    public void stopDecode() {
        // Check if external formatter is enabled and call the selected formatter
        if(1 == mPropertyMonitor.getPropertyInt(262144)) mCustomFormatter.stopDecode();
        else mStandardFormatter.stopDecode();
    }

    /**
     * Expects an enable property ID, one of the values in sSymbologyFormattingToSymbologyEn,
     * because isPropertySupported checks those values against this set.
     */
    @Override
    public void disableSupportForSymbology(int symbologyID) {
        mDisabledSymbologies.add(symbologyID);
    }
    
    // Converts an SDK character set mode value into a Java charset name
    private static String convertSDKEncToJavaEncoding(int encMode) {
        // Maps the numeric mode to a charset name for String's constructor; for example 6 gives
        // iso8859_1 and 21 gives utf8. Any unlisted mode, including 25 and the unset -1, falls to
        // cp1252, the same as the fixed default in applySymbologyEncoding.
        switch (encMode) {
        case 0:
            return "big5";
        case 1:
            return "euc_cn";
        case 2:
            return "euc_kr";
        case 3:
            return "gb18030";
        case 4:
            return "gbk";

        case 5:
            return "cp437";

        case 6:
            return "iso8859_1";

        case 7:
            return "iso8859_2";

        case 8:
            return "iso8859_3";

        case 9:
            return "iso8859_4";

        case 10:
            return "iso8859_5";

        case 11:
            return "iso8859_6";

        case 12:
            return "iso8859_7";

        case 13:
            return "iso8859_8";

        case 14:
            return "iso8859_9";

        case 15:
            return "iso8859_11";

        case 16:
            return "iso8859_13";

        case 17:
            return "iso8859_14";

        case 18:
            return "iso8859_15";

        case 19:
            return "sjis";

        case 20:
            return "ascii";

        case 21:
            return "utf8";

        case 22:
            return "utf-16";

        case 23:
            return "cp1250";

        case 24:
            return "cp1251";

        case 26:
            return "cp1254";

        case 27:
            return "cp1256";

        default:
            return "cp1252";
        }
    }
}
