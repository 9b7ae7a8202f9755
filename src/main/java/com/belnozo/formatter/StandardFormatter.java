/*
 * Turns decoded scanner results into delivered text. Each result is checked for length, its raw
 * bytes are rewritten per symbology, and it is converted to text. The text then gets a substitute
 * for the group separator, optional control-character stripping, a label identifier, and a prefix
 * and suffix, and is queued as a FormattedResult for the controller. A QR code whose text starts
 * with "WIFI:" can instead be parsed into a WifiConfiguration and handed to the controller, at
 * most once per decode session. The object is a singleton whose constructor loads the native
 * library behind the conversion helpers. init must run before any results arrive, because it
 * supplies the controller, formatter, property monitor and crypto service that the static state
 * relies on.
 */
package com.belnozo.formatter;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.os.IBinder;
import android.os.ServiceManager;
import android.util.Log;

import com.belnozo.decode.BarcodeID;
import com.belnozo.interfaces.device.ICryptoManager;
import com.belnozo.provider.PropertyMonitor;
import com.belnozo.scanner.IScannerListener;
import com.belnozo.scanner.ScannerResult;
import com.belnozo.util.Logger;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.regex.Pattern;

public class StandardFormatter implements IScannerListener {

    private static final String TAG = "DL-StdFormatter";
    private static StandardFormatter INSTANCE = null;
    private static boolean amIinitialized = false;
    private static IFormatterListener sController = null;
    private static PropertyMonitor sPropertyMonitor;
    private static IFormatter mFormatter = null;
    /**
     * Reused on every scannerResultsReady call: it is cleared at the start of each batch, and the
     * same instance is what the controller receives.
     */
    private static ArrayDeque<FormattedResult> sFormattedResults = new ArrayDeque<FormattedResult>();
    /**
     * Scratch builders shared by all calls; each use resets them with setLength(0) before
     * appending.
     */
    private static StringBuilder sBuilderForWedge = new StringBuilder();
    private static StringBuilder sBuilderForLabelData = new StringBuilder();
    private static Context mContext = null;
    private ICryptoManager mCryptoManager;
    /**
     * Limits Wi-Fi handling to the first accepted code per decode session; startDecode clears it
     * and scannerResultsReady sets it.
     */
    private boolean mWifiCodeFound = false;

    static {
        Logger.registerTag(TAG);
    }

    /**
     * The native methods at the bottom of the class need this library. If loading fails, the error
     * is rethrown as a RuntimeException, so getInstance never returns a half-built instance.
     */
    private StandardFormatter() {
        try {
            System.loadLibrary("scanformatting");
        }
        catch (UnsatisfiedLinkError e) {
            Logger.wtf(TAG, "Terrible error cannot find a library!\n" + " Services won't be published!", e);
            throw new RuntimeException(e);
        }

    }
    /**
     * Lazy singleton; synchronized so concurrent first calls still create only one instance.
     */
    public static synchronized StandardFormatter getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new StandardFormatter();
        }
        return INSTANCE;
    }

    /**
     * Must be called before results are delivered: scannerResultsReady, CheckLength and the
     * formatting helpers dereference sController, sPropertyMonitor and mFormatter with no null
     * checks. The controller is told about initialization before the other fields are assigned.
     */
    public synchronized void init(IFormatter formatter, IFormatterListener controller, Context ctx) {
        amIinitialized = true;
        sController = controller;
        sController.confirmInitialization();
        sPropertyMonitor = PropertyMonitor.getInstance();
        mFormatter = formatter;
        mContext = ctx;
        // The crypto service is optional. If it is not registered yet, mCryptoManager stays null
        // until the WPA path with an encrypted password in setupWifiCode looks it up again.
        IBinder cryptoBinder= ServiceManager.getService("crypto_manager");
        if( cryptoBinder == null)
        {
            Logger.e(TAG, "Can't connect to crypto service; published?");
            mCryptoManager = null;
        }
        else {
            mCryptoManager = ICryptoManager.Stub.asInterface(cryptoBinder);
            if (mCryptoManager == null)
                Logger.e(TAG, "Can't connect to crypto service");
        }
    }

    @Override
    public void scannerResultsReady(ArrayDeque<ScannerResult> results) {
        // Clears results from the previous batch, since the deque is shared across calls; the
        // results argument is consumed by pop until empty.
        sFormattedResults.clear();
        while(results.size()>0) {
            ScannerResult singleResult = results.pop();
            // Results rejected by the configured length rule are dropped before any copying or
            // formatting.
            if(CheckLength(singleResult)) {
                // Keeps a copy of the first getBarcodeLength() bytes taken before symbology
                // formatting rewrites the result, so FormattedResult always carries the original
                // decoded bytes.
                byte[] rawData = new byte[singleResult.getBarcodeLength()];
                System.arraycopy(singleResult.getRawData(), 0, rawData, 0, singleResult.getBarcodeLength());
                // May return null (see applyCodabarFormatting), in which case the label is
                // discarded.
                singleResult = applySymbologyFormatting(singleResult);
                if (singleResult != null) {
                    BarcodeID labelID = singleResult.getBarcodeType();
                    // Converts the possibly rewritten raw bytes to text according to the possibly
                    // changed barcode type; null or empty text is not delivered.
                    String barcode_text = mFormatter.applySymbologyEncoding(labelID, singleResult.getRawData(),
                            singleResult.getBarcodeLength());

                    if (barcode_text != null && barcode_text.length() != 0) {

                        // A Wi-Fi QR code is handled only if no code has been accepted yet this
                        // session and property 200257 equals 1. A code that fails to parse falls
                        // through and is delivered as ordinary data.
                        if (!mWifiCodeFound && labelID == BarcodeID.QRCODE &&
                                sPropertyMonitor.getPropertyInt(200257) == 1 &&
                                barcode_text.startsWith("WIFI:")) {

                            WifiConfiguration wifiConfig = setupWifiCode(barcode_text);
                            if (wifiConfig != null) {
                                mWifiCodeFound = true;
                                sController.onWifiConfigurationReady(wifiConfig);
                                // An accepted Wi-Fi code goes only to onWifiConfigurationReady and
                                // is not added to the formatted results.
                                continue;
                            }
                        }

                        //keep the trimmed, unformatted text
                        final String unFormattedString = barcode_text.trim();

                        //if FNC1 character is present replaces it with the selected substitute
                        if (labelID == BarcodeID.CODE128   || labelID == BarcodeID.GS1_128   ||
                                labelID == BarcodeID.GS1_14    || labelID == BarcodeID.GS1_LIMIT ||
                                labelID == BarcodeID.GS1_EXP   ||
                                ((labelID == BarcodeID.DATAMATRIX) && (singleResult.getAIMid()[2] == '2'))||
                                ((labelID == BarcodeID.QRCODE)  && (singleResult.getAIMid()[2] == '3'))){
                            // Substitution happens before control-character stripping because the
                            // 0x1d character is inside \p{Cntrl}; in the other order, it would be
                            // deleted instead of replaced.
                            String gsString = sPropertyMonitor.getPropertyString(44);
                            barcode_text = barcode_text.replace(new String(new char[]{0x1d}), gsString);
                        }

                        //remove the non printable chars
                        if (mFormatter.getPropertyInt(24) == 1) {
                            // Strips every character matched by \p{Cntrl}, including any left
                            // after substitution.
                            barcode_text = barcode_text.replaceAll("\\p{Cntrl}", "");
                        }

                        //add label identifier to the barcode string
                        barcode_text = buildLabelData(barcode_text, labelID, singleResult.getAIMid());

                        //adds prefix and suffix settings

                        sBuilderForWedge.setLength(0);
                        // The prefix and suffix wrap the text after the label identifier was
                        // added, so an identifier placed in front ends up after the prefix.
                        String prefix = sPropertyMonitor.getPropertyString(38);
                        sBuilderForWedge.append(prefix);
                        sBuilderForWedge.append(barcode_text);
                        String label_Suffix = sPropertyMonitor.getPropertyString(39);
                        sBuilderForWedge.append(label_Suffix);

                        // Each FormattedResult pairs the untouched raw bytes, the fully formatted
                        // string and the trimmed text as it came from the encoder.
                        sFormattedResults.add(new FormattedResult(labelID, rawData, sBuilderForWedge.toString(),
                                unFormattedString));
                    }
                }
            }
        }

        // An empty batch, for example all labels filtered or one consumed Wi-Fi code, produces no
        // callback at all.
        if (sFormattedResults.size() > 0)
            sController.formatterResultsReady(sFormattedResults);
    }

    /**
     * Parses text of the form WIFI:T:WPA;S:name;P:secret;; into a WifiConfiguration, or returns
     * null on any problem. Example: the fields S:Home, T:WPA and P:pass give SSID "\"Home\"", a
     * WPA_PSK key "\"pass\"" and hiddenSSID false.
     */
    private WifiConfiguration setupWifiCode(String barcode) {

        WifiConfiguration configuration = null;

        // Without a Context from init, Wi-Fi parsing is never attempted.
        if (mContext == null)
            return null;

        String authType = null;
        String ssid = null;
        String password = null;
        boolean hidden = false;
        boolean encrypted = false;

        try {
            // Splits on semicolons not preceded by a backslash, so an escaped "\;" stays inside a
            // value; trailing empty fields from ";;" are dropped by String.split.
            String regex = "(?<!\\\\)" + Pattern.quote(";");
            // Only the first occurrence of "WIFI:" needs removing, but replace removes every
            // occurrence, including any inside a value.
            String[] fields = barcode.replace("WIFI:", "").split(regex);

            for (String field : fields) {

                // Key and value are split on the first unescaped colon only if there is exactly
                // one. A field such as "S:a:b" yields three parts and is silently ignored, while
                // "S:a\:b" yields two.
                String regexInternal = "(?<!\\\\)" + Pattern.quote(":");
                String[] keyAndValue = field.split(regexInternal);

                if (keyAndValue.length == 2) {

                    // Any value that is empty or has a bad escape aborts the whole parse, not just
                    // that field.
                    String normalizedValueString = normalizeWifiString(keyAndValue[1]);
                    if (normalizedValueString == null || normalizedValueString.isEmpty()) {
                        return null;
                    }

                    Logger.e(TAG, "setupWifiCode: " + keyAndValue[0]);

                    // Keys must be one character or DL_ENC; any longer key rejects the code.
                    // Unknown one-character keys are accepted and ignored.
                    if (keyAndValue[0].length() == 1 || keyAndValue[0].equals("DL_ENC")) {
                        if ("T".equals(keyAndValue[0])) {
                            authType = normalizedValueString;
                        }
                        else if ("S".equals(keyAndValue[0])) {
                            ssid = normalizedValueString;
                        }
                        else if ("P".equals(keyAndValue[0])) {
                            password = normalizedValueString;
                        }
                        else if ("H".equals(keyAndValue[0])) {
                            // Boolean.parseBoolean is true only for "true" in any case, so values
                            // like "1" or "yes" mean false.
                            hidden = Boolean.parseBoolean(normalizedValueString);
                        }
                        else if ("DL_ENC".equals(keyAndValue[0])) {
                            encrypted = Boolean.parseBoolean(normalizedValueString);
                        }
                    }
                    else {
                        Logger.e(TAG, "setupWifiCode: authentication type length error");
                        return null;
                    }
                }
            }

            // SSID is the only mandatory field; without it no configuration is built.
            if (ssid == null || ssid.isEmpty()) {
                Logger.e(TAG, "setupWifiCode: missing SSID");
                return null;
            }

            configuration = new WifiConfiguration();
            // Android expects a plain-text SSID wrapped in double quotes, so Home becomes "Home"
            // with quotes.
            configuration.SSID = "\"" + ssid + "\"";

            // A missing T field is treated like nopass, giving an open network.
            if (authType == null || authType.equals("nopass"))
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            else if (authType.equals("WEP")) {
                if (password == null) {
                    Logger.e(TAG, "setupWifiCode: missing password with WEP authentication");
                    return null;
                }
                // WEP keys are stored quoted in slot 0, and that slot is selected for transmit.
                configuration.wepKeys[0] = "\"" + password + "\"";
                configuration.wepTxKeyIndex = 0;
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            }
            else if (authType.equals("WPA")) {
                if (password == null) {
                    Logger.e(TAG, "setupWifiCode: missing password with WPA authentication");
                    return null;
                }
                // When DL_ENC is true, the P value is passed to the crypto service's
                // decryptWiFiPassword and its result becomes the pre-shared key.
                if (encrypted) {
                    Logger.e(TAG, "Calling cryptoservice");
                    if (mCryptoManager == null)
                        mCryptoManager = ICryptoManager.Stub.asInterface(ServiceManager.getService("crypto_manager"));
                    String dec_password = mCryptoManager.decryptWiFiPassword(password);
                    configuration.preSharedKey = "\"" + dec_password + "\"";
                }
                else
                    configuration.preSharedKey = "\"" + password + "\"";
                // Any authentication type other than nopass, WEP or WPA is rejected, so the match
                // is exact and case-sensitive.
                configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            }
            else {
                Logger.e(TAG, "setupWifiCode: authentication type not recognized");
                return null;
            }

            configuration.hiddenSSID = hidden;
        }
        catch (Exception e) {
            Logger.e(TAG, "setupWifiCode: Exception handling ...");
            e.printStackTrace();
            configuration = null;
        }

        return configuration;
    }

    /**
     * Removes backslash escapes; only \\, \;, \,, \: and \" are accepted. Example: a\;b becomes
     * a;b, while a\x or a value ending in a lone backslash returns null.
     */
    private String normalizeWifiString(String wifiString) {

        StringBuilder normalizedString = new StringBuilder("");

        for (int i=0; i<wifiString.length(); i++) {

            if (wifiString.charAt(i) == '\\' ) {
                if (i < wifiString.length() - 1) {
                    switch (wifiString.charAt(i+1)) {
                        case '\\':
                        case ';':
                        case ',':
                        case ':':
                        case '\"':
                            normalizedString.append(wifiString.charAt(i+1));
                            // Skips the escaped character so it is not examined again as a
                            // possible escape start.
                            i++;
                            break;
                        default:
                            return null;
                    }
                }
                else
                    return null;
            }
            else
                normalizedString.append(wifiString.charAt(i));
        }

        return normalizedString.toString();
    }

    @Override
    public void onScannerFailure(int status) {
        // Scanner failures are passed to the controller unchanged.
        sController.onFormatterFailure(status);
    }


    @Override
    public void startDecode(){
        //Reset wifi code found
        mWifiCodeFound = false;

    }

    @Override
    public void stopDecode() { }

    @Override
    public void disableSupportForSymbology(int propertyID) {
    }


    /**
     * Applies the symbology's length rule; symbologies with a negative length-mode ID always pass.
     * Mode 1 needs an exact match with l1, mode 2 a match with l1 or l2, and mode 3 an inclusive
     * range. An unknown mode accepts the label.
     */
    private static  boolean CheckLength(ScannerResult res) {
        BarcodeID barcode_id = res.getBarcodeType();
        boolean retVal = true;

        int barcodeLength = res.getBarcodeLength();
        if (barcode_id.getLengthModeID() >= 0) {
            int l1 = sPropertyMonitor.getPropertyInt(barcode_id.getLength1ID());
            int l2 = sPropertyMonitor.getPropertyInt(barcode_id.getLength2ID());
            int mode = sPropertyMonitor.getPropertyInt(barcode_id.getLengthModeID());

            switch (mode) {
                case 0: //ANY
                    retVal = true;
                    break;
                case 1: //ONE-EQUAL
                    retVal = barcodeLength == l1;
                    break;
                case 2: //TWO-EQUAL
                    retVal = barcodeLength == l1 || barcodeLength == l2;
                    break;
                case 3: //RANGE
                    // Range bounds may be configured in either order. Example: l1 = 10 and l2 = 4
                    // are swapped to 4..10, so a 7-byte label passes and a 12-byte label does not.
                    if (l1 > l2) {
                        int tmp = l2;
                        l2 = l1;
                        l1 = tmp;
                    }
                    retVal = barcodeLength >= l1 && barcodeLength <= l2;
                    break;
            }
        }
        return retVal;
    }

    /**
     * Adds an identifier according to mode property 37 read from mFormatter. For barcode 123, mode
     * 1 gives the Datalogic ID, a space and 123; mode 2 gives the AIM bytes followed by 123; mode
     * 4 gives 123, a space and the Datalogic ID. Any unlisted mode leaves the text unchanged.
     */
    private static String buildLabelData(String barcode, BarcodeID barcode_id, byte[] aimId) {
        String resultStr;
        switch (mFormatter.getPropertyInt(37)) {
            case 1: //datalogic
                sBuilderForLabelData.setLength(0);
                sBuilderForLabelData.append(barcode_id.getDatalogicID()).append(" ").append(barcode);
                resultStr = sBuilderForLabelData.toString();
                break;
            case 2: //aimID
                sBuilderForLabelData.setLength(0);
                sBuilderForLabelData.append(new String(aimId)).append(barcode);
                resultStr = sBuilderForLabelData.toString();
                break;
            case 3: //user

                // Modes 3 and 5 read a per-symbology property holding a character code and place
                // that single character before (mode 3) or after (mode 5) the text. A user
                // property ID of -1 means no character is added.
                int userPropertyID = barcode_id.getUserPropertyID();
                sBuilderForLabelData.setLength(0);
                if (userPropertyID != -1) {
                    String s = Character.toString((char) sPropertyMonitor.getPropertyInt(userPropertyID));
                    sBuilderForLabelData.append(s).append(barcode);
                }
                else
                    sBuilderForLabelData.append(barcode);

                resultStr = sBuilderForLabelData.toString();
                break;
            case 4: //datalogic
                sBuilderForLabelData.setLength(0);
                sBuilderForLabelData.append(barcode).append(" ").append(barcode_id.getDatalogicID());
                resultStr = sBuilderForLabelData.toString();
                break;
            case 5: //user
                // Reuses the userPropertyID variable declared in case 3, which is in scope for the
                // whole switch.
                userPropertyID = barcode_id.getUserPropertyID();
                sBuilderForLabelData.setLength(0);
                if (userPropertyID != -1) {
                    String s = Character.toString((char) sPropertyMonitor.getPropertyInt(userPropertyID));
                    sBuilderForLabelData.append(barcode).append(s);
                }
                else
                    sBuilderForLabelData.append(barcode);
                resultStr = sBuilderForLabelData.toString();
                break;
            default: //none
                resultStr = barcode;
                break;
        }
        Log.i(TAG, "buildLabelData: " + resultStr);

        return resultStr;
    }

    /**
     * Dispatches on the decoded type to the rewrite helpers, which change the result's bytes,
     * length, type or AIM ID in place. Types not listed pass through unchanged.
     */
    private static ScannerResult applySymbologyFormatting(ScannerResult sr) {
        switch (sr.getBarcodeType()) {
            case CODE39:
                sr = applyCode39Formatting(sr);
                break;
            case CODABAR:
                sr = applyCodabarFormatting(sr);
                break;
            case INTERLEAVED25:
                sr = applyInterleaved25Formatting(sr);
                break;
            case MSI:
                sr = applyMsiFormatting(sr);
                break;
            case TRIOPTIC:
                // Trioptic keeps its data and gets the fixed AIM ID "]X0".
                sr.setAIMid("]X0".getBytes());
                break;
            case POSTAL_ROYALMAIL:
                sr = applyRoyalMailFormatting(sr);
                break;
            case EAN8:
            case EAN8_ADDON2:
            case EAN8_ADDON5:
                sr = applyEan8Formatting(sr);
                break;
            case EAN13:
            case EAN13_ADDON2:
            case EAN13_ADDON5:
                sr = applyEan13Formatting(sr);
                break;
            case UPCE:
            case UPCE_ADDON2:
            case UPCE_ADDON5:
            case UPCE1:
            case UPCE1_ADDON2:
            case UPCE1_ADDON5:
                sr = applyUpceFormatting(sr);
                break;
            case UPCA:
            case UPCA_ADDON2:
            case UPCA_ADDON5:
                sr = applyUpcaFormatting(sr);
                break;
            case POSTAL_AUSTRALIAN:
                sr = applyAusPostalFormatting(sr);
                break;
            default:
                break;
        }

        return sr;
    }


    /**
     * Tries three rewrites in order. A successful Code 32 conversion returns at once, so the
     * check-character and full-ASCII steps never run on a Code 32 result.
     */
    private static ScannerResult applyCode39Formatting(ScannerResult sr) {
        if (sPropertyMonitor.getPropertyInt(272) == 1){
            byte[] code32 = new byte[10];
            // The conversion writes into a 10-byte buffer; only a positive return length is
            // accepted.
            int len = code32Conversion(sr.getRawData(), sr.getBarcodeLength(), code32, 10);
            if (len > 0) {
                sr.setRawData(code32);
                sr.setBarcodeLength(len);
                sr.setBarcodeType(BarcodeID.CODE32);
                sr.setAIMid("]X0".getBytes());
                return sr;
            }
        }
        // With property 258 set and 259 cleared, the last character is dropped from the length and
        // the third AIM byte becomes 0x33.
        if (sPropertyMonitor.getPropertyInt(258) == 1) {
            if (sPropertyMonitor.getPropertyInt(259) == 0) {
                sr.setBarcodeLength(sr.getBarcodeLength() - 1);
                byte[] aim = sr.getAIMid();
                aim[2] = 0x33;
                sr.setAIMid(aim);
            }
        }
        if (sPropertyMonitor.getPropertyInt(261) == 1) {
            byte[] code = sr.getRawData();
            // Converts in place and reports the new length. An unchanged length is taken to mean
            // nothing was converted, so type and AIM stay as they were.
            int newLength = code39FullAsciiConversion(code, sr.getBarcodeLength());
            if (newLength != sr.getBarcodeLength()) {
                byte[] aim = sr.getAIMid();
                // Raises the third AIM byte by 4 on top of any earlier change. Example: 0x33 from
                // the check-character step becomes 0x37.
                aim[2] = (byte) (aim[2] + 4);
                sr.setBarcodeLength(newLength);
                sr.setRawData(code);
                sr.setAIMid(aim);
                sr.setBarcodeType(BarcodeID.CODE39_FULLASCII);
            }
        }
        return sr;
    }

    private static ScannerResult applyCodabarFormatting(ScannerResult sr) {

        int config = 0;
        byte[] aim = sr.getAIMid();

        if (sPropertyMonitor.getPropertyInt(770) == 1) {
            // Only when belongToMe(770) holds does a zero result from codabarCheckMod16 discard
            // the label by returning null. Otherwise the label continues with bit 1 set.
            if(belongToMe(770) && codabarCheckMod16(sr.getRawData(), sr.getBarcodeLength()) == 0)
                return null;
            else {
                config++;
                if (sPropertyMonitor.getPropertyInt(771) == 1) {
                    config += 2;
                    aim[2] = 0x32;
                } else
                    aim[2] = 0x34;
            }
        }
        if (sPropertyMonitor.getPropertyInt(773) == 0)
            config += 4;
        if (sPropertyMonitor.getPropertyInt(774) == 1)
            config += 8;

        // The output buffer is one byte longer than the input, giving the native formatter room to
        // grow the data by one.
        byte[] formatted = new byte[sr.getBarcodeLength()+1];
        int newLength = CodabarFormatter(sr.getRawData(), sr.getBarcodeLength(), formatted, formatted.length, config);
        // The result is updated only when the length changes. A negative return is taken as its
        // absolute value and also resets the AIM ID to "]X0". A zero return leaves the result
        // untouched.
        if (newLength != sr.getBarcodeLength()) {
            if (newLength < 0) {
                newLength = - newLength;
                aim = "]X0".getBytes();
            }
            if (newLength > 0) {
                sr.setBarcodeLength(newLength);
                sr.setRawData(formatted);
                sr.setAIMid(aim);
            }
        }
        return sr;
    }

    /**
     * With property 530 set and 531 cleared, the last character is dropped and the third AIM byte
     * becomes 0x33.
     */
    private static ScannerResult applyInterleaved25Formatting(ScannerResult sr) {
        if (sPropertyMonitor.getPropertyInt(530) == 1) {
            if (sPropertyMonitor.getPropertyInt(531) == 0) {
                sr.setBarcodeLength(sr.getBarcodeLength() - 1);
                byte[] aim = sr.getAIMid();
                aim[2] = 0x33;
                sr.setAIMid(aim);
            }
        }
        return sr;
    }

    private static ScannerResult applyRoyalMailFormatting(ScannerResult sr) {
        // With property 2326 cleared, the last character is dropped from the reported length; the
        // bytes themselves are not changed.
        if (sPropertyMonitor.getPropertyInt(2326) == 0) {
            sr.setBarcodeLength(sr.getBarcodeLength() - 1);
        }
        return sr;
    }


    private static ScannerResult applyMsiFormatting(ScannerResult sr) {
        // With property 1547 cleared, two trailing characters are dropped if 1546 is set and one
        // otherwise, and the third AIM byte becomes 0x31 either way.
        if (sPropertyMonitor.getPropertyInt(1547) == 0) {
            if (sPropertyMonitor.getPropertyInt(1546) == 1) {
                sr.setBarcodeLength(sr.getBarcodeLength() - 2);
            } else {
                sr.setBarcodeLength(sr.getBarcodeLength() - 1);
            }
            byte[] aim = sr.getAIMid();
            aim[2] = 0x31;
            sr.setAIMid(aim);
        }
        return sr;
    }


    /**
     * Expands UPC-E data into a buffer four bytes longer. Bytes from index 8 on, such as an
     * add-on, are copied to index 12 and follow the expanded body. Example: a 10-byte input with a
     * 12-byte expansion becomes 12 + 2 = 14 bytes. If the native call returns 0 or less, the
     * result is unchanged.
     */
    private static ScannerResult upceToGtin12(ScannerResult sr) {

        int upceLen = sr.getBarcodeLength();
        byte[] gtin12 = new byte[upceLen + 4];
        int len = upcEtoUpcA(sr.getRawData(), upceLen, gtin12, gtin12.length);
        if (len > 0) {
            System.arraycopy(sr.getRawData(), 8, gtin12, 12, upceLen - 8);
            sr.setRawData(gtin12);
            sr.setBarcodeLength(len + upceLen - 8);
        }
        return sr;
    }

    private static ScannerResult applyUpceFormatting(ScannerResult sr) {
        // With property 1292 set, the type moves to the matching UPC-A variant and the expanded
        // data goes through UPC-A formatting as well.
        if (sPropertyMonitor.getPropertyInt(1292) == 1) {
            switch (sr.getBarcodeType()) {
                case UPCE:
                case UPCE1:
                    sr.setBarcodeType(BarcodeID.UPCA);
                    break;
                case UPCE_ADDON2:
                case UPCE1_ADDON2:
                    sr.setBarcodeType(BarcodeID.UPCA_ADDON2);
                    break;
                case UPCE_ADDON5:
                case UPCE1_ADDON5:
                    sr.setBarcodeType(BarcodeID.UPCA_ADDON5);
                    break;
                default:
                    Logger.w(TAG, "applyUpceFormatting unrecognized");
                    break;
            }
            sr = applyUpcaFormatting(upceToGtin12(sr));
        }
        else {
            // Under AIM identifiers, the data is expanded and given a leading zero, and no digits
            // are removed.
            if (sPropertyMonitor.getPropertyInt(37) == 2) { // AIM ID selected
                sr = upcaToGtin13(upceToGtin12(sr));
            }
            else {
                // Property 1290 removes the byte at index 7 by shifting the tail left, and then
                // 1291 removes the first byte. The order matters because index 7 refers to the
                // unshifted data. Example: 8 bytes 01234565 with both cleared become 0123456 and
                // then 123456.
                if (sPropertyMonitor.getPropertyInt(1290) == 0) {
                    System.arraycopy(sr.getRawData(), 8, sr.getRawData(), 7, sr.getBarcodeLength() - 8);
                    sr.setBarcodeLength(sr.getBarcodeLength() - 1);
                }
                if (sPropertyMonitor.getPropertyInt(1291) == 0) {
                    System.arraycopy(sr.getRawData(), 1, sr.getRawData(), 0, sr.getBarcodeLength() - 1);
                    sr.setBarcodeLength(sr.getBarcodeLength() - 1);
                }
            }
        }
        return sr;
    }

    /**
     * Prepends one 0x30 byte and grows the length by one, so a 12-byte UPC-A becomes 13 bytes.
     */
    private static ScannerResult upcaToGtin13(ScannerResult sr) {
        int upcaLen = sr.getBarcodeLength();
        byte[] gtin13 = new byte[upcaLen + 1];
        gtin13[0] = 0x30;
        System.arraycopy(sr.getRawData(), 0, gtin13, 1, upcaLen);
        sr.setRawData(gtin13);
        sr.setBarcodeLength(upcaLen+1);
        return sr;
    }

    private static ScannerResult applyAusPostalFormatting(ScannerResult sr){
        int ausPostalLen = sr.getBarcodeLength();
        // Gives the native formatter 12 extra bytes of room; its result is used only when the
        // returned length is positive.
        byte[] formatted = new byte[ausPostalLen + 12];
        int len = ausPostalFormatter(sr.getRawData(), ausPostalLen, formatted, formatted.length);
        if(len>0){
            sr.setRawData(formatted);
            sr.setBarcodeLength(len);
        }
        return sr;
    }

    private static ScannerResult applyUpcaFormatting(ScannerResult sr) {
        // With property 1284 set, the type moves to the matching EAN-13 variant, and the data gets
        // a leading zero before EAN-13 formatting.
        if (sPropertyMonitor.getPropertyInt(1284) == 1) {
            switch (sr.getBarcodeType()) {
                case UPCA:
                    sr.setBarcodeType(BarcodeID.EAN13);
                    break;
                case UPCA_ADDON2:
                    sr.setBarcodeType(BarcodeID.EAN13_ADDON2);
                    break;
                case UPCA_ADDON5:
                    sr.setBarcodeType(BarcodeID.EAN13_ADDON5);
                    break;
                default:
                    Logger.w(TAG, "applyUpcaFormatting unrecognized");
                    break;
            }
            sr = applyEan13Formatting(upcaToGtin13(sr));
        }
        else {
            if (sPropertyMonitor.getPropertyInt(37) == 2) { // AIM ID
                sr = upcaToGtin13(sr);
            }
            else {
                // Same pattern as UPC-E: property 1282 removes the byte at index 11, then 1283
                // removes the first byte. Example: 12 bytes shrink to 11 and then 10.
                if (sPropertyMonitor.getPropertyInt(1282) == 0) {
                    System.arraycopy(sr.getRawData(), 12, sr.getRawData(), 11, sr.getBarcodeLength() - 12);
                    sr.setBarcodeLength(sr.getBarcodeLength() - 1);
                }
                if (sPropertyMonitor.getPropertyInt(1283) == 0) {
                    System.arraycopy(sr.getRawData(), 1, sr.getRawData(), 0, sr.getBarcodeLength() - 1);
                    sr.setBarcodeLength(sr.getBarcodeLength() - 1);
                }
            }
        }
        return sr;
    }

    private static ScannerResult applyEan13Formatting(ScannerResult sr) {
        // The ISSN conversion is tried before ISBN, so it wins when both properties are set. Each
        // converts in place, and on success sets the type and AIM ID "]X0" and returns without
        // trimming digits.
        if (sPropertyMonitor.getPropertyInt(1301) == 1) {
            int len = convertToISSN(sr.getRawData(), sr.getBarcodeLength());
            if (len > 0) {
                sr.setBarcodeLength(len);
                sr.setBarcodeType(BarcodeID.EAN13_ISSN);
                sr.setAIMid("]X0".getBytes());
                return sr;
            }
        }
        if (sPropertyMonitor.getPropertyInt(1300) == 1) {
            int len = convertToISBN(sr.getRawData(), sr.getBarcodeLength());
            if (len > 0) {
                sr.setBarcodeLength(len);
                sr.setBarcodeType(BarcodeID.EAN13_ISBN);
                sr.setAIMid("]X0".getBytes());
                return sr;
            }
        }
        // Digit trimming is skipped under AIM identifiers. Otherwise property 1298 removes the
        // byte at index 12, then 1299 removes the first byte.
        if (sPropertyMonitor.getPropertyInt(37) != 2) { // different from AIM ID
            if (sPropertyMonitor.getPropertyInt(1298) == 0) {
                System.arraycopy(sr.getRawData(), 13, sr.getRawData(), 12, sr.getBarcodeLength() - 13);
                sr.setBarcodeLength(sr.getBarcodeLength() - 1);
            }
            if (sPropertyMonitor.getPropertyInt(1299) == 0) {
                System.arraycopy(sr.getRawData(), 1, sr.getRawData(), 0, sr.getBarcodeLength() - 1);
                sr.setBarcodeLength(sr.getBarcodeLength() - 1);
            }
        }
        return sr;
    }


    private static ScannerResult applyEan8Formatting(ScannerResult sr) {
        // With property 1307 set, the label becomes the matching EAN-13 type with a fixed AIM ID.
        // The data gets five leading 0x30 bytes, so 8 bytes become 13, and it then goes through
        // EAN-13 formatting.
        if (sPropertyMonitor.getPropertyInt(1307) == 1) {
            switch (sr.getBarcodeType()) {
                case EAN8:
                    sr.setBarcodeType(BarcodeID.EAN13);
                    sr.setAIMid("]E0".getBytes());
                    break;
                case EAN8_ADDON2:
                    sr.setBarcodeType(BarcodeID.EAN13_ADDON2);
                    sr.setAIMid("]E3".getBytes());
                    break;
                case EAN8_ADDON5:
                    sr.setBarcodeType(BarcodeID.EAN13_ADDON5);
                    sr.setAIMid("]E3".getBytes());
                    break;
                default:
                    Logger.w(TAG, "applyEan8Formatting unrecognized");
                    break;
            }
            int ean8Len = sr.getBarcodeLength();
            byte[] ean13 = new byte[ean8Len + 5];
            Arrays.fill(ean13, 0, 5, (byte) 0x30);
            System.arraycopy(sr.getRawData(), 0, ean13, 5, ean8Len);
            sr.setRawData(ean13);
            sr.setBarcodeLength(ean8Len + 5);
            sr = applyEan13Formatting(sr);
        }
        else {
            // Outside AIM mode, property 1306 cleared removes the byte at index 7 and shifts any
            // add-on left.
            if (sPropertyMonitor.getPropertyInt(37) != 2)   // not AIM ID
                if (sPropertyMonitor.getPropertyInt(1306) == 0) {
                    System.arraycopy(sr.getRawData(), 8, sr.getRawData(), 7, sr.getBarcodeLength() - 8);
                    sr.setBarcodeLength(sr.getBarcodeLength() - 1);
                }
        }
        return sr;
    }

    /**
     * Implemented in the library loaded by the constructor. Each returns a length: the buffer
     * variants write into barcodeData, and the others rewrite rawData in place.
     */
    private native static int code32Conversion(byte[] rawData, int barcodeLength, byte[]
            barcodeData, int len);
    private native static int upcEtoUpcA(byte[] rawData, int barcodeLength, byte[] barcodeData, int len);
    private native static int code39FullAsciiConversion(byte[] rawData, int barcodeLength);
    private native static int ausPostalFormatter(byte[] rawData, int barcodeLength, byte[] barcodeData, int len);
    private native static int codabarCheckMod16(byte[] rawData, int barcodeLength);
    private native static int CodabarFormatter(byte[] rawData, int barcodeLength, byte[] barcodeData, int len, int mask);
    private native static int convertToISBN(byte[] rawData, int barcodeLength);
    private native static int convertToISSN(byte[] rawData, int barcodeLength);

    /**
     * True when the decoding property's owner code equals 2; applyCodabarFormatting uses it to
     * decide whether a zero check result discards the label.
     */
    static boolean belongToMe(int propertyID) {
        return sPropertyMonitor.getDecodingProperty(propertyID).getOwner() == 2;
    }}
