package com.belnozo.scanner;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;

import com.belnozo.decode.BarcodeID;
import com.belnozo.iptech.evl.EvlManager;
import com.belnozo.iptech.evl.IEvlObserver;
import com.belnozo.iptech.evl.command.EvlCommandManager;
import com.belnozo.iptech.evl.command.EvlProperty;
import com.belnozo.iptech.evl.event.EvlEventManager;
import com.belnozo.iptech.evl.event.EvlEventRegistrationParams;
import com.belnozo.iptech.evl.result.EvlResult;
import com.belnozo.iptech.evl.result.EvlResultManager;
import com.belnozo.iptech.evl.result.EvlResultRegistrationParams;
import com.belnozo.iptech.evl.utils.EVLException;
import com.belnozo.provider.PropertyMonitor;
import com.belnozo.scanner.fsm.RecyclableMessage;
import com.belnozo.service.R;
import com.belnozo.service.internal.provider.Settings;
import com.belnozo.util.Logger;
import com.belnozo.util.Storage;

import java.io.File;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public abstract class GenericEVLScanner extends Scanner implements IEvlObserver {

    private static final String TAG = "DL-GenericEVLScanner";
    /**
     * Cached versionName of this package, filled by getAppVersionName; it holds an empty string
     * when the package lookup fails, and that then compares unequal to any real stored version.
     */
    private String mCurrentVersion = null;
    /**
     * Version string read by checkScanEngineVersionForUpdate from native property 7019; it stays
     * null until that method reaches the read.
     */
    private String mScanEngineVersionForUpdate = null;

    /**
     * Receives decode start/stop notices, failure reports and the result deque; only the
     * two-argument constructor sets it.
     */
    private IScannerListener mFormatter;

    /**
     * Absolute paths of the two sector files in the app files directory; they are static, so each
     * construction assigns them again from its own Context.
     */
    private static String sSector0Path = null;
    private static String sSector1Path = null;

    /**
     * Guarded by the mWorkerThread monitor: the worker sets it once myHandler exists, and the
     * constructor waits for it.
     */
    private boolean mInitComplete = false;

    /**
     * True between startConfigSession(true) and startConfigSession(false); while it is set,
     * property writes are buffered instead of sent.
     */
    private boolean mConfigSessionActive = false;
    /**
     * Buffered writes of a config session, keyed by property, each valued -1 until the flush; with
     * capacity 317 and load factor 1 it holds 317 entries before resizing.
     */
    private HashMap<EvlProperty, Integer> mSharedConfigMap = new HashMap<EvlProperty, Integer>(317, 1);

    /**
     * Command channel to EVL: every set, get, phase and power call goes through it, so it must
     * exist before those methods run.
     */
    protected EVLCmdThread mEVLCmdThread = null;
    /**
     * Flags set by preSetIntValue and read by manageBarcode on the worker thread to retype results
     * or to end a label early.
     */
    private boolean mCompositeGS1Conversion = false;
    private boolean mForceCompositeUpcEan = false;
    private boolean mForceGs1_128onDatabar14 = false;
    private boolean mForceGs1_128onDatabarLim = false;
    private boolean mForceGs1_128onDatabarExp = false;
    /**
     * Non-null after a successful connectToEVL; several public methods check it to decide whether
     * to talk to EVL at all.
     */
    private EvlManager mEVLManager = null;
    private EvlResultManager mEVLResultMgr;
    private EvlEventManager mEVLEventMgr;
    /**
     * Registration IDs returned by the two managers; NotificationCallback matches incoming IDs
     * against them to choose which runnable to post.
     */
    private long mEVLResultMgrID = 0L;
    private long mEVLEventMgrID = 0L;
    /**
     * Single reusable runnables. They are posted to the one worker thread, so they never run
     * concurrently, and EventRunnable keeps its failure state from one run to the next.
     */
    private ResultRunnable mResRunnable = new ResultRunnable();
    private EventRunnable mEvtRunnable = new EventRunnable();
    /**
     * Results collected by storeInternal; the same instance goes to the listener on every
     * resultsReady, and this class only ever adds to it.
     */
    private ArrayDeque<ScannerResult> mResults = new ArrayDeque<ScannerResult>();

    /**
     * Pairs of {native property ID, value} in the shape setNativeParameters expects; each pair
     * becomes one EvlProperty write.
     */
    protected int[][] mNativeParametersDebug = {{26590, 1}, {26591, 1}, {60, 1}, {16004, 1}, {17012, 1}, {80, 1},
            {26592, 1}, {26593, 1}, {26596, 1}, {26597, 1}, {26600, 1}, {26601, 1}, {463, 1}, {16014, 1}, {17027, 1}};

    private Context mContext;
    protected PropertyMonitor mPropertyMonitor;

    /**
     * Its looper runs both result and event processing, and its handler is also given to
     * EVLCmdThread.
     */
    private HandlerThread mWorkerThread;

    /**
     * Set when the sector files were written again; startEVLCommandManager then sends command 5
     * and waits before construction finishes.
     */
    private boolean mScannerRequireRestoreToDefault = false;

    /**
     * Bound to mWorkerThread's looper because it is created on that thread in onLooperPrepared; it
     * is null until the constructor's wait ends.
     */
    private Handler myHandler;

    /**
     * Per-symbology length settings: length1, length2 and mode hold the native property IDs that
     * updateLengthConfiguration writes to, and min_length/max_length bound the values written.
     */
    static class LengthParameters {
        public int length1;
        public int length2;
        public int mode;
        public int min_length;
        public int max_length;


        public LengthParameters(int l1, int l2, int m, int min_len, int max_len) {
            length1 = l1;
            length2 = l2;
            mode = m;
            min_length = min_len;
            max_length = max_len;
        }

    }

    /**
     * Lookup for the non-DISCRETE25 path of updateLengthConfiguration; every BarcodeID passed to
     * that path needs an entry here, because the lookup result is used without a check.
     */
    protected static HashMap<BarcodeID, LengthParameters> sLengthHashMap;
    /**
     * Maps the packed key from NativeBarcodeId to the SDK BarcodeID; several native keys share one
     * BarcodeID, so the mapping is many-to-one and cannot be reversed.
     */
    private static SparseArray<BarcodeID> sBarcodeIdArray;

    static {
        Logger.registerTag(TAG);
        // Initial capacity 58; SparseArray grows if more keys are added.
        sBarcodeIdArray = new SparseArray<BarcodeID>(58);
        // Keys go through NativeBarcodeId, so only symbologies 9898, 9904, 9914 and 9930 keep
        // their subtype; for all others the subtype written here becomes 0.
        sBarcodeIdArray.put(NativeBarcodeId(9914, 69), BarcodeID.EAN13);
        sBarcodeIdArray.put(NativeBarcodeId(9914, 101), BarcodeID.EAN13_ADDON2);
        sBarcodeIdArray.put(NativeBarcodeId(9914, 52), BarcodeID.EAN13_ADDON5);
        sBarcodeIdArray.put(NativeBarcodeId(9914, 68), BarcodeID.EAN8);
        sBarcodeIdArray.put(NativeBarcodeId(9914, 100), BarcodeID.EAN8_ADDON2);
        sBarcodeIdArray.put(NativeBarcodeId(9914, 51), BarcodeID.EAN8_ADDON5);
        sBarcodeIdArray.put(NativeBarcodeId(9914, 65), BarcodeID.UPCA);
        sBarcodeIdArray.put(NativeBarcodeId(9914, 97), BarcodeID.UPCA_ADDON2);
        sBarcodeIdArray.put(NativeBarcodeId(9914, 48), BarcodeID.UPCA_ADDON5);
        sBarcodeIdArray.put(NativeBarcodeId(9914, 66), BarcodeID.UPCE);
        sBarcodeIdArray.put(NativeBarcodeId(9914, 98), BarcodeID.UPCE_ADDON2);
        sBarcodeIdArray.put(NativeBarcodeId(9914, 49), BarcodeID.UPCE_ADDON5);
        sBarcodeIdArray.put(NativeBarcodeId(9914, 67), BarcodeID.UPCE1);
        sBarcodeIdArray.put(NativeBarcodeId(9914, 99), BarcodeID.UPCE1_ADDON2);
        sBarcodeIdArray.put(NativeBarcodeId(9914, 50), BarcodeID.UPCE1_ADDON5);
        // 9904 keeps its subtype, so subtypes 2, 1 and (further down) 49 lead to three different
        // types: GS1_128, CODE128 and ISBT_128.
        sBarcodeIdArray.put(NativeBarcodeId(9904, 2), BarcodeID.GS1_128);
        sBarcodeIdArray.put(NativeBarcodeId(9904, 1), BarcodeID.CODE128);
        sBarcodeIdArray.put(NativeBarcodeId(9906, 0), BarcodeID.CODE39);
        sBarcodeIdArray.put(NativeBarcodeId(9912, 0), BarcodeID.INTERLEAVED25);
        sBarcodeIdArray.put(NativeBarcodeId(9900, 0), BarcodeID.DATAMATRIX);
        // Subtypes 1 to 3 of 9930 all map to QRCODE and subtype 4 to MICRO_QR; any other 9930
        // subtype finds no key and becomes NOT_DEFINED in getSDKLabelType.
        sBarcodeIdArray.put(NativeBarcodeId(9930, 1), BarcodeID.QRCODE);
        sBarcodeIdArray.put(NativeBarcodeId(9930, 2), BarcodeID.QRCODE);
        sBarcodeIdArray.put(NativeBarcodeId(9930, 3), BarcodeID.QRCODE);
        sBarcodeIdArray.put(NativeBarcodeId(9930, 4), BarcodeID.MICRO_QR);
        sBarcodeIdArray.put(NativeBarcodeId(9902, 0), BarcodeID.PDF417);
        sBarcodeIdArray.put(NativeBarcodeId(9908, 0), BarcodeID.CODE93);
        sBarcodeIdArray.put(NativeBarcodeId(9910, 0), BarcodeID.CODABAR);
        sBarcodeIdArray.put(NativeBarcodeId(9922, 0), BarcodeID.POSTAL_PLANET);
        sBarcodeIdArray.put(NativeBarcodeId(9924, 0), BarcodeID.POSTAL_POSTNET);
        sBarcodeIdArray.put(NativeBarcodeId(9918, 0), BarcodeID.POSTAL_AUSTRALIAN);
        sBarcodeIdArray.put(NativeBarcodeId(9920, 0), BarcodeID.POSTAL_JAPAN);
        sBarcodeIdArray.put(NativeBarcodeId(9926, 0), BarcodeID.POSTAL_ROYALMAIL);
        sBarcodeIdArray.put(NativeBarcodeId(9950, 0), BarcodeID.POSTAL_4STATE);
        sBarcodeIdArray.put(NativeBarcodeId(9928, 0), BarcodeID.POSTAL_KIX);
        // GS1_14, GS1_EXP and DISCRETE25 each have two native symbologies that map to the same SDK
        // type.
        sBarcodeIdArray.put(NativeBarcodeId(9932, 0), BarcodeID.GS1_14);
        sBarcodeIdArray.put(NativeBarcodeId(9934, 0), BarcodeID.GS1_14);
        sBarcodeIdArray.put(NativeBarcodeId(9936, 0), BarcodeID.GS1_LIMIT);
        sBarcodeIdArray.put(NativeBarcodeId(9938, 0), BarcodeID.GS1_EXP);
        sBarcodeIdArray.put(NativeBarcodeId(9940, 0), BarcodeID.GS1_EXP);
        sBarcodeIdArray.put(NativeBarcodeId(9942, 0), BarcodeID.MICROPDF417);
        sBarcodeIdArray.put(NativeBarcodeId(9944, 0), BarcodeID.MAXICODE);
        sBarcodeIdArray.put(NativeBarcodeId(9948, 0), BarcodeID.AZTEC);
        sBarcodeIdArray.put(NativeBarcodeId(9960, 0), BarcodeID.MSI);
        sBarcodeIdArray.put(NativeBarcodeId(9962, 0), BarcodeID.DISCRETE25);
        sBarcodeIdArray.put(NativeBarcodeId(9966, 0), BarcodeID.DISCRETE25);
        sBarcodeIdArray.put(NativeBarcodeId(9964, 0), BarcodeID.MATRIX25);

        sBarcodeIdArray.put(NativeBarcodeId(9980, 0), BarcodeID.TRIOPTIC);

        // Composite subtypes of 9898; manageBarcode reports all of them as GS1_128 with AIM ID ]C1
        // when mCompositeGS1Conversion is on.
        sBarcodeIdArray.put(NativeBarcodeId(9898, 65), BarcodeID.COMPOSITE_GS1_128_A);
        sBarcodeIdArray.put(NativeBarcodeId(9898, 66), BarcodeID.COMPOSITE_GS1_128_B);
        sBarcodeIdArray.put(NativeBarcodeId(9898, 67), BarcodeID.COMPOSITE_GS1_128_C);
        sBarcodeIdArray.put(NativeBarcodeId(9898, 81), BarcodeID.COMPOSITE_GS1_14_A);
        sBarcodeIdArray.put(NativeBarcodeId(9898, 82), BarcodeID.COMPOSITE_GS1_14_B);
        sBarcodeIdArray.put(NativeBarcodeId(9898, 113), BarcodeID.COMPOSITE_GS1_EXP_A);
        sBarcodeIdArray.put(NativeBarcodeId(9898, 114), BarcodeID.COMPOSITE_GS1_EXP_B);
        sBarcodeIdArray.put(NativeBarcodeId(9898, 97), BarcodeID.COMPOSITE_GS1_LIMIT_A);
        sBarcodeIdArray.put(NativeBarcodeId(9898, 98), BarcodeID.COMPOSITE_GS1_LIMIT_B);
        sBarcodeIdArray.put(NativeBarcodeId(9898, 49), BarcodeID.COMPOSITE_CC_A);
        sBarcodeIdArray.put(NativeBarcodeId(9898, 50), BarcodeID.COMPOSITE_CC_B);


        sBarcodeIdArray.put(NativeBarcodeId(9994, 0), BarcodeID.DOTCODE);
        sBarcodeIdArray.put(NativeBarcodeId(9904, 49), BarcodeID.ISBT_128);
        // 9896 is not one of the symbologies that keep a subtype, so the 50 is dropped and every
        // 9896 result maps to ISBT_128_CONCATENATED.
        sBarcodeIdArray.put(NativeBarcodeId(9896, 50), BarcodeID.ISBT_128_CONCATENATED);

    }

    /**
     * Loads the native libraries, writes the sector files if needed and starts the worker thread,
     * blocking until its Handler exists; a missing library ends construction with a
     * RuntimeException.
     */
    public GenericEVLScanner(Context ctx) {
        mContext = ctx;

        // The libraries must be loaded before any native method here (connectToEVL,
        // deinitLowLevel) can be called.
        try {
            System.loadLibrary("scanengine2");
            System.loadLibrary("EVL");
            System.loadLibrary("scanToEVL");
            System.loadLibrary("scanformatting");
        } catch (UnsatisfiedLinkError ule) {
            Logger.wtf(TAG, "GenericEVLScanner: Terrible error cannot find a library!\n " +
                    "Services won't be published!", ule);
            throw new RuntimeException(ule);
        }

        sSector0Path = mContext.getFilesDir().getAbsolutePath() + "/HalSector0.bin";
        File f0 = new File(sSector0Path);

        sSector1Path = mContext.getFilesDir().getAbsolutePath() + "/HalSector1.bin";
        File f1 = new File(sSector1Path);


        // The sectors are written from raw resources sec0/sec1 when no version is stored, when the
        // stored version differs from this package's, or when either file is missing; the rewrite
        // also sets mScannerRequireRestoreToDefault so that command 5 is sent later.
        if (!isFirstBootForThisUpdate() && f0.exists() && f1.exists()) {
            Logger.d(TAG, "GenericEVLScanner: skipping overwriting of sectors, not needed");
        } else {
            Logger.d(TAG, "GenericEVLScanner: Rewriting the sectors, update!");
            Storage.openStreamAndStoreToPath(R.raw.sec0, mContext, sSector0Path);
            Storage.openStreamAndStoreToPath(R.raw.sec1, mContext, sSector1Path);
            // Storing the version after writing means the next construction with the same version
            // and both files present skips the rewrite.
            storeAppVersionToDB();
            mScannerRequireRestoreToDefault = true;
        }

        mPropertyMonitor = PropertyMonitor.getInstance();

        mWorkerThread = new HandlerThread("DL-EVLHandlerThr") {
            @Override
            protected void onLooperPrepared() {
                super.onLooperPrepared();
                // Runs on the new thread itself, so the negative nice value raises the worker's
                // own scheduling priority.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

                // Created inside onLooperPrepared, so the no-argument Handler binds to this
                // thread's looper and not the constructor's.
                myHandler = new Handler();
                // The flag is set and the notify sent under the same monitor the constructor waits
                // on, so the wakeup cannot be missed.
                synchronized (mWorkerThread) {
                    mInitComplete = true;
                    mWorkerThread.notifyAll();
                }
            }
        };

        mWorkerThread.start();

        // Block until the worker thread has created its Handler
        synchronized (mWorkerThread) {
            // The loop guards against spurious wakeups; an interrupt is logged and the wait
            // resumes, so construction returns only once myHandler is set.
            while (!mInitComplete) {
                try {
                    mWorkerThread.wait();
                } catch (InterruptedException e) {
                    Logger.e(TAG, "Failed while waiting for Handler", e);
                }
            }
        }
    }

    /**
     * Reads this package's versionName into mCurrentVersion and returns it; a failed lookup stores
     * an empty string instead of null.
     */
    private String getAppVersionName() {
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0);
            mCurrentVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.wtf(TAG, "getAppVersionName: Cannot retrieve my own package name!");
            mCurrentVersion = "";
        }
        return mCurrentVersion;
    }


    /**
     * Returns false only when a version is stored and it equals this package's current versionName
     * (or the lookup yields null); no stored value counts as a first boot. Example: stored x and
     * current y give true, and the sectors are written again. mCurrentVersion is filled only when
     * a stored value exists.
     */
    private boolean isFirstBootForThisUpdate() {
        boolean first = true;
        String storedVersion = Settings.System.getString(mContext.getContentResolver(),
                Settings.DBTable.SCANNER,
                "ServiceApplication.VersionName");

        if (storedVersion != null) {
            getAppVersionName();
            if (mCurrentVersion == null || mCurrentVersion.equals(storedVersion)) {
                first = false;
            }
        }
        return first;
    }

    /**
     * Writes mCurrentVersion to the scanner settings table, looking it up first when
     * isFirstBootForThisUpdate did not.
     */
    private boolean storeAppVersionToDB() {
        if (mCurrentVersion == null)
            getAppVersionName();
        return Settings.System.putString(mContext.getContentResolver(),
                Settings.DBTable.SCANNER,
                "ServiceApplication.VersionName", mCurrentVersion);
    }

    /**
     * Full construction: runs the basic constructor, connects to EVL, registers the result and
     * event managers, then starts the command thread. Any failure along the way throws, so a
     * returned instance always has all of them.
     */
    public GenericEVLScanner(Context ctx, IScannerListener listener) {
        this(ctx);

        // On failure connectToEVL returns null but may leave the field set; this assignment
        // replaces it with the return value, so the null check below sees the failure.
        mEVLManager = connectToEVL(this);

        if (null == mEVLManager) {
            throw new NullPointerException("HalogenScanner: EVL still null, cannot continue");
        }

        try {
            mEVLResultMgr = mEVLManager.CreateResultManager(new EvlResultRegistrationParams());
            mEVLResultMgrID = mEVLResultMgr.GetID();
            Logger.d(TAG, "HalogenScanner: ResultManager registered id is " + mEVLResultMgrID);

            final EvlEventRegistrationParams eventRegParam = new EvlEventRegistrationParams();
            // Registration requests eventType 65535; EventRunnable later drains whatever events
            // this manager queues.
            eventRegParam.eventType = 65535;
            mEVLEventMgr = mEVLManager.CreateEventManager(eventRegParam);
            mEVLEventMgrID = mEVLEventMgr.GetID();
            Logger.d(TAG, "HalogenScanner: EventManager registered id is " + mEVLEventMgrID);
            // Must come after the constructor's Handler wait, because the command thread receives
            // myHandler; it also sends command 5 when the sectors were written again.
            startEVLCommandManager(mEVLManager);
        } catch (EVLException e) {
            Logger.wtf(TAG, "HalogenScanner: Cannot create HalogenScanner");
            throw new RuntimeException(e);
        }


        mFormatter = listener;
    }

    /**
     * Opens a separate EVL session only to read property 7019 into mScanEngineVersionForUpdate,
     * then destroys that session. A GetProperty result other than 1 is only logged, and the value
     * is still read.
     */
    protected void checkScanEngineVersionForUpdate() {

        mEVLManager = connectToEVL(this);

        if (null == mEVLManager) {
            Logger.e(TAG, "Scanner-service: scan engine cannot be opened");
        } else {
            EvlCommandManager eVLCmdMgr = null;
            try {
                eVLCmdMgr = mEVLManager.GetCommandManager();
            } catch (EVLException e) {
                Logger.e(TAG, "Scanner-service: cannot retrieve commands", e);
            }

            if (null != eVLCmdMgr) {
                try {
                    EvlProperty fwPropertyVersion = new EvlProperty(7019);
                    int eVLPropertyReturnValue = eVLCmdMgr.GetProperty(fwPropertyVersion);
                    if (eVLPropertyReturnValue != EvlManager.EVL_SUCCESS) {
                        Logger.w(TAG, "Scanner-service: " + "Evl cannot retrieve FW version!");
                    }

                    // getEvlPropertyStringValue falls back to the integer value, or to EMPTY for a
                    // blank string, so once this line is reached the field is never null.
                    mScanEngineVersionForUpdate = getEvlPropertyStringValue(fwPropertyVersion);
                } catch (EVLException e) {
                    Logger.e(TAG, "Scanner-service: cannot detect version", e);
                }
            }

            // Destroy runs whether or not the command manager lookup and the property read
            // succeeded.
            try {
                mEVLManager.EVLDestroy();
            } catch (EVLException e) {
                Logger.wtf(TAG, "Scanner-service: cannot destroy", e);
            }
        }
    }

    public String getScanEngineVersionForUpdate() {
        return mScanEngineVersionForUpdate;
    }

    /**
     * Connects in two steps: the native connectToEVL(String) attaches by package name, then the
     * EvlManager singleton is created with the given observer. Returns null if either step fails;
     * otherwise it logs the EVLCreate return code and returns the manager.
     */
    private EvlManager connectToEVL(IEvlObserver evlObserverClient) {
        EvlManager manager = null;
        if (!connectToEVL(this.mContext.getPackageName())) {
            Logger.wtf(TAG, "Cannot attach to EVL");
        } else {
            int nRet;
            Logger.v(TAG, "connectToEVL: Success low level");
            mEVLManager = EvlManager.getEvlInstance();
            try {
                // Catches Throwable, so errors thrown by EVLCreate, including linkage errors, also
                // yield null instead of propagating.
                nRet = mEVLManager.EVLCreate(evlObserverClient);
            } catch (Throwable t) {
                Logger.wtf(TAG, "connectToEVL: EVLCreate failure", t);
                return manager;
            }
            Logger.v(TAG, "connectToEVL: EVLCreate returned " + nRet);
            manager = mEVLManager;
        }
        return manager;
    }

    /**
     * True whenever mEVLManager is non-null; connectToEVL and the assignments of its result are
     * what set it.
     */
    protected boolean isConnectedToEVL() {
        return mEVLManager != null;
    }

    @Override
    public boolean requireParamUpdateAfterLock() {
        return false;
    }

    /**
     * Creates and starts the command thread with the worker handler; when the sector files were
     * just written it also blocks on command 5 before returning.
     */
    private void startEVLCommandManager(EvlManager evlManager) {

        mEVLCmdThread = new EVLCmdThread(evlManager, myHandler);
        mEVLCmdThread.start();
        if(mScannerRequireRestoreToDefault){
            mEVLCmdThread.sendCommandAndWait(RecyclableMessage.RESTORE_FACTORY_DEF);
        }
    }

    // Packs symbology and subtype into one key; the subtype only counts for a few symbologies
    private static int NativeBarcodeId(int symbology, int subtype) {
        // Any symbology not listed here has its subtype zeroed, so all of its variants share one
        // key.
        switch(symbology) {
            case 9898:
            case 9904:
            case 9914:
            case 9930:
                break;
            default:
                subtype = 0;
        }
        // Example: (9914, 69) packs to 9914*256+69 = 2538053, while (9906, 5) becomes (9906, 0) =
        // 2535936. The subtype takes the low 8 bits, so it must stay below 256 to avoid
        // overlapping the symbology.
        return (symbology << 8) | subtype;
    }

    /**
     * Opening a session clears the buffer and returns 0. Closing it flushes the buffer with
     * command 2, logs every entry whose value is not 1 as a failed set, then sends command 12 and
     * returns that result.
     */
    @Override
    public int startConfigSession(final boolean enable) {
        int ret = 0;
        if (enable) {
            mSharedConfigMap.clear();
        } else {
            mEVLCmdThread.sendCommandAndWait(RecyclableMessage.CONFIG_MAP, mSharedConfigMap);

            for (Map.Entry<EvlProperty, Integer> entry : mSharedConfigMap.entrySet()) {
                // Entries are queued with -1, so any entry not reported back as 1 after the flush
                // is logged; string properties are shown by their string value.
                if (entry.getValue() != EvlManager.EVL_SUCCESS) {
                    EvlProperty current = entry.getKey();
                    Logger.e(TAG, "startConfigSession: cannot set ID=" + current.GetId() + ", desiredVal=" + (current.GetType() == EvlProperty.PROPERTY_TYPE_STRING ? current.GetStringVal() : current.GetIntVal()));
                }
            }
            ret = mEVLCmdThread.sendCommandAndWait(RecyclableMessage.CLOSE_CONFIG);
        }
        // The flag changes only after the flush, so the session stays marked active until command
        // 12 has returned.
        mConfigSessionActive = enable;
        return ret;
    }

    /**
     * Returns true when the property is buffered in an active session, or when the synchronous
     * command 0 with subcode 0 returns a positive value; a null property returns false without
     * calling EVL.
     */
    protected boolean setPropertyOnEVL(EvlProperty prop) {
        boolean retValue = false;

        if (prop != null) {
            int ret = -1;
            if (mConfigSessionActive) {
                // Buffered with -1 as the pending result; the caller gets true at once, and the
                // real outcome shows only in the log written by startConfigSession(false).
                mSharedConfigMap.put(prop, ret);
                ret = 1;
            } else {
                // Blocks the caller until the command thread answers; 1 is success, and any other
                // positive value still returns true below but is logged.
                ret = mEVLCmdThread.sendCommandAndWait(RecyclableMessage.SET_PROPERTY, RecyclableMessage.SINGLE_PROP, prop);
                if (ret != EvlManager.EVL_SUCCESS) {
                    Logger.w(TAG, "setPropertyOnEVL: -> Check me! EVL did not set correctly the ID " + prop.GetId() + " val " + prop.GetIntVal());
                }
            }
            retValue = ret > 0;
        } else {
            Logger.e(TAG, "setPropertyOnEVL: Cannot set a null property!");
        }

        return retValue;
    }

    /**
     * Batch form of setPropertyOnEVL: subcode 1 sends the whole array in one command. In a session
     * each element is buffered separately and true is returned, even for an empty array.
     */
    protected boolean setPropertiesOnEVL(EvlProperty[] props) {
        boolean retValue = false;

        if (props != null) {
            int ret = -1;
            if (mConfigSessionActive) {
                for (EvlProperty prop : props) {
                    mSharedConfigMap.put(prop, ret);
                }
                ret = 1;
            } else {
                ret = mEVLCmdThread.sendCommandAndWait(RecyclableMessage.SET_PROPERTY, RecyclableMessage.ARRAY_PROP, props);
                if (ret != EvlManager.EVL_SUCCESS) {
                    Logger.w(TAG, "setPropertiesOnEVL: -> Check me! EVL did not set correctly the set of desired properties!");
                }
            }
            retValue = ret > 0;
        } else {
            Logger.e(TAG, "setPropertiesOnEVL: Cannot set null properties!");
        }

        return retValue;
    }

    /**
     * Synchronous read via command 1. If the command thread returns anything other than an
     * EvlProperty, the input gets value -1 and is returned, so callers reading GetIntVal see -1 on
     * failure; the result is null only for null input.
     */
    protected EvlProperty getPropertyFromEVL(EvlProperty prop) {
        EvlProperty retProp = null;

        if (prop != null) {
            Object sendCommandReturn = mEVLCmdThread.sendCommandAndWaitForObject(RecyclableMessage.GET_PROPERTY, RecyclableMessage.SINGLE_PROP, prop);
            if (sendCommandReturn instanceof EvlProperty) {
                retProp = (EvlProperty) sendCommandReturn;
            } else {
                Logger.wtf(TAG, "Error while retrieving Evl property " + prop.GetId());
                prop.SetIntVal(-1);
                retProp = prop;
            }
        } else {
            Logger.e(TAG, "getPropertyFromEVL: Cannot use a null property!");
        }

        return retProp;
    }

    /**
     * Trigger phase on and off uses the non-waiting sendCommand, unlike the other helpers, so
     * startDecode and stopDecode return without waiting for EVL.
     */
    private int phase(boolean on) {
        return on ? mEVLCmdThread.sendCommand(RecyclableMessage.PHASE_ON) : mEVLCmdThread.sendCommand(RecyclableMessage.PHASE_OFF);
    }

    /**
     * Each wrapper from here on maps to one command code and blocks until the command thread
     * answers: aim 8/9, low power 6/7, deinit 11, scan enable/disable 10 with argument 1/0, power
     * down 13, resume 14.
     */
    private int aim(boolean on) {
        return mEVLCmdThread.sendCommandAndWait(on ? RecyclableMessage.AIM_START : RecyclableMessage.AIM_STOP);
    }

    protected int lowPower(boolean on) {
        return mEVLCmdThread.sendCommandAndWait(on ? RecyclableMessage.LOW_POWER_ENABLE : RecyclableMessage.LOW_POWER_DISABLE);
    }

    private int deInitEVL(){
        return mEVLCmdThread.sendCommandAndWait(RecyclableMessage.DEINIT);
    }

    protected int scanEnableEVL(){
        return mEVLCmdThread.sendCommandAndWait(RecyclableMessage.SCAN_ENABLE, 1, null);
    }

    protected int scanDisableEVL(){
        return mEVLCmdThread.sendCommandAndWait(RecyclableMessage.SCAN_ENABLE, 0, null);
    }

    protected int goPowerDown(){
        return mEVLCmdThread.sendCommandAndWait(13, 0, null);
    }

    protected int resumeFromPowerDown(){
        return mEVLCmdThread.sendCommandAndWait(14, 0, null);
    }

    /**
     * Derives native 17514 from properties 1546 and 1548: 1546=0 gives 1; 1546=1 gives 3 when
     * 1548=0 and 2 when 1548=1. Any other combination leaves the 0xFF marker, and nothing is
     * written.
     */
    private void setMsiCheckCalculation() {
        int msiCheckCalculation = 0xFF;
        switch (mPropertyMonitor.getPropertyInt(1546)) {
            case 0:
                msiCheckCalculation = 1;
                break;
            case 1:
                switch (mPropertyMonitor.getPropertyInt(1548)) {
                    case 0:
                        msiCheckCalculation = 3;
                        break;
                    case 1:
                        msiCheckCalculation = 2;
                        break;
                }
                break;
        }
        if (msiCheckCalculation != 0xFF) {
            EvlProperty prop = new EvlProperty(17514, msiCheckCalculation);
            setPropertyOnEVL(prop);
        }
    }

    /**
     * Reads the two lengths and the mode for a symbology from the property monitor, adjusts them
     * by mode, clamps them, and writes the lengths and mode control to native IDs; an unknown mode
     * writes nothing.
     */
    private void updateLengthConfiguration(BarcodeID type) {
        int l1 = mPropertyMonitor.getPropertyInt(type.getLength1ID());
        int l2 = mPropertyMonitor.getPropertyInt(type.getLength2ID());
        int mode = mPropertyMonitor.getPropertyInt(type.getLengthModeID());

        int cntl;

        // Mode 0 zeroes both lengths with control 2; mode 1 uses length1 for both with control 1;
        // modes 2 and 3 order the pair so that l1 <= l2, with control 1 and 0. Example: mode 2
        // with l1=20 and l2=8 becomes l1=8, l2=20, control 1.
        switch (mode) {
            case 0:
                l1 = 0;
                l2 = 0;
                cntl = 2;
                break;
            case 1:
                l2 = l1;
                cntl = 1;
                break;
            case 2:
                if (l1 > l2) {
                    int tmp = l2;
                    l2 = l1;
                    l1 = tmp;
                }
                cntl = 1;
                break;
            case 3:
                if (l1 > l2) {
                    int tmp = l2;
                    l2 = l1;
                    l1 = tmp;
                }
                cntl = 0;
                break;
            default:
                return;
        }

        switch (type) {
            // DISCRETE25 uses a fixed range of 1 to 66 and writes the same values to two native ID
            // triples (17351-17353 and 17371-17373); the zeros from mode 0 are raised to 1 here.
            case DISCRETE25:
                if (l1 > 66) l1 = 66;
                if (l1 < 1) l1 = 1;
                if (l2 > 66) l2 = 66;
                if (l2 < 1) l2 = 1;
                setNativePropertyInt(17352, l1);
                setNativePropertyInt(17353, l2);
                setNativePropertyInt(17351, cntl);

                setNativePropertyInt(17372, l1);
                setNativePropertyInt(17373, l2);
                setNativePropertyInt(17371, cntl);
                break;
            default:
                Logger.e(TAG, "Type " + type);
                // The max clamp comes before the min clamp, so the min wins if an entry has
                // min_length above max_length, and the zeros from mode 0 become min_length.
                // Example: range 1 to 20 with l2=50 writes 20.
                if (l1 > sLengthHashMap.get(type).max_length) {
                    l1 = sLengthHashMap.get(type).max_length;
                }
                if (l1 < sLengthHashMap.get(type).min_length) {
                    l1 = sLengthHashMap.get(type).min_length;
                }
                if (l2 > sLengthHashMap.get(type).max_length) {
                    l2 = sLengthHashMap.get(type).max_length;
                }
                if (l2 < sLengthHashMap.get(type).min_length) {
                    l2 = sLengthHashMap.get(type).min_length;
                }
                // Writes go through setNativePropertyInt, so they are buffered during a config
                // session and skipped with a log when no EVL manager exists.
                setNativePropertyInt(sLengthHashMap.get(type).length1, l1);
                setNativePropertyInt(sLengthHashMap.get(type).length2, l2);
                setNativePropertyInt(sLengthHashMap.get(type).mode, cntl);
                break;
        }
    }

    /**
     * Turns an SDK property value into the value stored for it natively and returns it. Many cases
     * also send related native properties or set the flags that manageBarcode reads; unknown
     * indexes return the value unchanged.
     */
    @Override
    public int preSetIntValue(int propertyIndex, int value) {
        int newValue = value;
        switch (propertyIndex) {
            // 1 becomes 2; anything else becomes 0.
            case 6:
                if (value == 1) {
                    newValue = 2;
                } else {
                    newValue = 0;
                }
                break;

            // Properties 96 and 97 map 0/1/2 to 2/4/6; choosing 2 also turns on
            // mForceCompositeUpcEan, which only case 2610 turns off again. Unknown values fall
            // back to 2 for 96 and 6 for 97.
            case 96:
                switch(value) {
                    case 0:
                        newValue = 2;
                        break;
                    case 1:
                        newValue = 4;
                        break;
                    case 2:
                        newValue = 6;
                        mForceCompositeUpcEan = true;
                        break;
                    default:
                        Logger.d(TAG, "INVERSE_1D_SYMBOLOGIES default value set for requested value: " + value);
                        newValue = 2;
                        break;
                }
                break;
            case 97:
                switch(value) {
                    case 0:
                        newValue = 2;
                        break;
                    case 1:
                        newValue = 4;
                        break;
                    case 2:
                        newValue = 6;
                        mForceCompositeUpcEan = true;
                        break;
                    default:
                        Logger.d(TAG, "INVERSE_2D_SYMBOLOGIES default value set for requested value: " + value);
                        newValue = 6;
                        break;
                }
                break;
            // The value selects what goes to native 16053: 0, 40, 70, or property 13's current
            // value for 3. The returned value is the input unchanged.
            case 12:
                switch (value) {
                    case 0: {
                        EvlProperty prop = new EvlProperty(16053, 0);
                        setPropertyOnEVL(prop);
                        break;
                    }
                    case 1: {
                        EvlProperty prop = new EvlProperty(16053, 40);
                        setPropertyOnEVL(prop);
                        break;
                    }
                    case 2: {
                        EvlProperty prop = new EvlProperty(16053, 70);
                        setPropertyOnEVL(prop);
                        break;
                    }
                    case 3: {
                        EvlProperty prop = new EvlProperty(16053, mPropertyMonitor.getPropertyInt(13));
                        setPropertyOnEVL(prop);
                        break;
                    }
                    default:
                        Logger.d(TAG, "IMAGE CAPTURE PROFILE not allowed, default value set for requested value: " + value);
                        break;
                }
                break;

            // Each group of three consecutive indexes (length1, length2, mode) makes
            // updateLengthConfiguration recompute and send the whole length setting for one
            // symbology, whichever of the three changed.
            case 288:
            case 289:
            case 290:
                updateLengthConfiguration(BarcodeID.CODE39);
                break;
            // The same value is written to two native IDs in one batch.
            case 512: {
                EvlProperty[] props = {new EvlProperty(17370, value), new EvlProperty(17390, value)};
                setPropertiesOnEVL(props);
                newValue = value;
                break;
            }
            // 17424 is set to 0 only when the new value is non-zero; a zero value leaves 17424
            // untouched.
            case 520: {
                newValue = value;
                EvlProperty prop = new EvlProperty(17424, 0);
                if (newValue != 0) {
                    setPropertyOnEVL(prop);
                }
                break;
            }
            case 544:
            case 545:
            case 546:
                updateLengthConfiguration(BarcodeID.DISCRETE25);
                break;
            case 548:
            case 549:
            case 550:
                updateLengthConfiguration(BarcodeID.MATRIX25);
                break;
            case 552:
            case 553:
            case 554:
                updateLengthConfiguration(BarcodeID.INTERLEAVED25);
                break;
            case 800:
            case 801:
            case 802:
                updateLengthConfiguration(BarcodeID.CODABAR);
                break;
            // 0 becomes 2; anything else becomes 1.
            case 1036:
                newValue = value == 0 ? 2 : 1;
                break;
            case 1056:
            case 1057:
            case 1058:
                updateLengthConfiguration(BarcodeID.CODE93);
                break;
            case 1060:
            case 1061:
            case 1062:
                updateLengthConfiguration(BarcodeID.CODE128);
                break;

            // 1 becomes 100; anything else becomes 500.
            case 1312:
                newValue = value == 1 ? 100 : 500;
                break;

            // Offset by one, e.g. 0 becomes 1 and 2 becomes 3; 1576 below does the same.
            case 1065:
                newValue = value + 1;
                break;

            // A change to either MSI property recomputes 17514 from both current values.
            case 1546:
            case 1548:
                setMsiCheckCalculation();
                break;

            case 1572:
            case 1573:
            case 1574:
                updateLengthConfiguration(BarcodeID.MSI);
                break;
            case 1576:
                newValue = value + 1;
                break;
            case 2048: {
                newValue = value;
                EvlProperty prop = new EvlProperty(17473, value);
                setPropertyOnEVL(prop);
                break;
            }
            // Also sets mForceGs1_128onDatabar14, which makes manageBarcode report GS1_14 results
            // as GS1_128 with ]C1.
            case 2051: {
                newValue = value;
                EvlProperty prop = new EvlProperty(17487, value);
                setPropertyOnEVL(prop);
                mForceGs1_128onDatabar14 = value == 1;
                break;
            }
            // 2059 and 2067 only set flags read by manageBarcode; the value is returned unchanged.
            case 2059:
                mForceGs1_128onDatabarLim = value == 1;
                break;
            case 2064: {
                newValue = value;
                EvlProperty prop = new EvlProperty(17483, value);
                setPropertyOnEVL(prop);
                break;
            }
            case 2067:
                mForceGs1_128onDatabarExp = value == 1;
                break;
            case 2320: {
                newValue = value;
                EvlProperty[] props = {new EvlProperty(19370, newValue), new EvlProperty(19371, newValue)};
                setPropertiesOnEVL(props);
                break;
            }
            case 2560: {
                newValue = value;
                EvlProperty prop = new EvlProperty(19337, value);
                setPropertyOnEVL(prop);
                break;
            }
            case 2592:
            case 2593:
            case 2594:
                updateLengthConfiguration(BarcodeID.PDF417);
                break;
            // 0/1/2 map to 500/10000/100; only 2 lets a UPC/EAN part of a multi-part result
            // complete a label in manageBarcode. Unknown values fall back to 500 and clear the
            // flag.
            case 2610:
                switch (value) {
                    case 0:
                        newValue = 500;
                        mForceCompositeUpcEan = false;
                        break;
                    case 1:
                        newValue = 10000;
                        mForceCompositeUpcEan = false;
                        break;
                    case 2:
                        newValue = 100;
                        mForceCompositeUpcEan = true;
                        break;
                    default:
                        Logger.e(TAG, "Unrecognized EAN/UPC composite mode");
                        newValue = 500;
                        mForceCompositeUpcEan = false;
                        break;
                }
                break;
            // Turns on manageBarcode's retyping of every composite type to GS1_128 with ]C1.
            case 2611:
                mCompositeGS1Conversion = value == 1;
                break;
            // 1 becomes 127; anything else becomes 0.
            case 2824:
                newValue = value == 1 ? 127 : 0;
                break;

            case 2848:
            case 2849:
            case 2850:
                updateLengthConfiguration(BarcodeID.DATAMATRIX);
                break;
            case 2852:
            case 2853:
            case 2854:
                updateLengthConfiguration(BarcodeID.MAXICODE);
                break;
            case 2856:
            case 2857:
            case 2858:
                updateLengthConfiguration(BarcodeID.QRCODE);
                break;
            case 2860:
            case 2861:
            case 2862:
                updateLengthConfiguration(BarcodeID.AZTEC);
                break;
            case 2864:
            case 2865:
            case 2866:
                updateLengthConfiguration(BarcodeID.MICRO_QR);
                break;
            case 2596:
            case 2597:
            case 2598:
                updateLengthConfiguration(BarcodeID.MICROPDF417);
                break;
            case 3104:
            case 3105:
            case 3106:
                updateLengthConfiguration(BarcodeID.DOTCODE);
                break;
            // Mode 0 writes 0, 0, 0 to 17312-17314, mode 1 writes 1, 1, 1000 and mode 2 writes 1,
            // 0, 1000. manageBarcode reads the same property and keeps single ISBT 128 only in
            // modes 0 and 2, and concatenated only in modes 1 and 2.
            case 3331:
                switch (value) {
                    case 0: {
                        EvlProperty prop = new EvlProperty(17312, 0);
                        setPropertyOnEVL(prop);
                        EvlProperty prop1 = new EvlProperty(17313, 0);
                        setPropertyOnEVL(prop1);
                        EvlProperty prop2 = new EvlProperty(17314, 0);
                        setPropertyOnEVL(prop2);
                        break;
                    }
                    case 1: {
                        EvlProperty prop = new EvlProperty(17312, 1);
                        setPropertyOnEVL(prop);
                        EvlProperty prop1 = new EvlProperty(17313, 1);
                        setPropertyOnEVL(prop1);
                        EvlProperty prop2 = new EvlProperty(17314, 1000);
                        setPropertyOnEVL(prop2);
                        break;
                    }
                    case 2: {
                        EvlProperty prop = new EvlProperty(17312, 1);
                        setPropertyOnEVL(prop);
                        EvlProperty prop1 = new EvlProperty(17313, 0);
                        setPropertyOnEVL(prop1);
                        EvlProperty prop2 = new EvlProperty(17314, 1000);
                        setPropertyOnEVL(prop2);
                        break;
                    }
                    default:
                        Logger.d(TAG, "ISBT 128 Mode not allowed!");
                        break;
                }
                break;
        }
        // By the time this value returns, the side-effect writes above have already been sent or
        // buffered.
        return newValue;
    }

    /**
     * Writes each {ID, value} row in order through setPropertyOnEVL, so rows are buffered during a
     * session; a row with fewer than two entries throws.
     */
    protected void setNativeParameters(int[][] nativeParametersMatrix) {
        for (int[] pair : nativeParametersMatrix) {
            EvlProperty prop = new EvlProperty(pair[0], pair[1]);
            setPropertyOnEVL(prop);
        }
    }

    /**
     * Skips the write with a log when no EVL manager is connected; failures of the write itself
     * are only logged by setPropertyOnEVL.
     */
    @Override
    public void setNativePropertyInt(int index, int value) {
        if (mEVLManager != null) {
            EvlProperty prop = new EvlProperty(index, value);
            setPropertyOnEVL(prop);
        } else {
            Logger.e(TAG, "setNativePropertyInt: Tried with a null EVL manager");
        }
    }

    /**
     * Returns -1 without a manager. Otherwise it reads the value from the same EvlProperty passed
     * to getPropertyFromEVL, which holds -1 if the command thread returned no EvlProperty.
     */
    @Override
    public int getNativePropertyInt(int index) {
        EvlProperty prop;
        int tempValue = -1;
        if (mEVLManager != null) {
            prop = new EvlProperty(index);
            getPropertyFromEVL(prop);
            tempValue = prop.GetIntVal();
        } else {
            Logger.e(TAG, "getNativePropertyInt: Tried with a null EVL manager");
        }
        return tempValue;
    }

    /**
     * The trigger phase is requested without waiting, then the listener is told decoding started;
     * stopDecode does the same in the same order.
     */
    @Override
    public void startDecode() {
        // The formatter starts its session first, so a label read at once finds it reset.
        mFormatter.startDecode();
        phase(true);
    }

    @Override
    public void stopDecode() {
        phase(false);
        mFormatter.stopDecode();
    }

    /**
     * 7011 is written as 0 before the phase starts here, and as 1 after it stops in
     * disableIllumination.
     */
    @Override
    public void enableIllumination() {
        EvlProperty prop = new EvlProperty(7011, 0);
        setPropertyOnEVL(prop);
        phase(true);
    }

    @Override
    public void disableIllumination() {
        phase(false);
        EvlProperty prop = new EvlProperty(7011, 1);
        setPropertyOnEVL(prop);
    }

    @Override
    public void targetPattern(boolean enable) {
        aim(enable);
    }

    /**
     * Both teardown steps always run, because each is called before the check; the result is true
     * only when command 11 returns exactly 1 and the native deinit succeeds. The instance is done
     * afterwards: its worker looper is quit, dropping a pending config close, and the command
     * thread ends after command 11.
     */
    @Override
    public boolean deinit() {
        boolean result = false;
        mWorkerThread.quit();
        int deInitRet = deInitEVL();
        boolean deinitLowLevelRet = deinitLowLevel();
        if (EvlManager.EVL_SUCCESS == deInitRet && deinitLowLevelRet) {
            Logger.e(TAG, "Scanner deinit fails deInitEVL: " + deInitRet + " | deinitLowLevel(): " + deinitLowLevelRet);
            result = true;
        }
        return result;
    }

    /**
     * Native attach by package name; it needs the libraries loaded in the constructor.
     */
    private native boolean connectToEVL(String packageName);


    private static native boolean deinitLowLevel();




    /**
     * Returns null without a manager; otherwise it reads a fixed list of native properties into
     * display strings, each one synchronously through the command thread.
     */
    @Override
    public HashMap<String, String> getScanEngineInfo() {
        HashMap<String, String> scannerInfoMap = new HashMap<String, String>();
        if (mEVLManager != null) {
            EvlProperty prop = new EvlProperty(7018);
            getPropertyFromEVL(prop);
            scannerInfoMap.put("Module Name", getEvlPropertyStringValue(prop));

            prop = new EvlProperty(7019);
            getPropertyFromEVL(prop);
            scannerInfoMap.put("Module Firmware version", getEvlPropertyStringValue(prop));

            prop = new EvlProperty(7020);
            getPropertyFromEVL(prop);
            scannerInfoMap.put("Module Name ID", getEvlPropertyStringValue(prop));

            // The extended block is read only when property 7020's integer value is neither 4 nor
            // 9; its keys carry a native# prefix, and 7019 is read a second time under its own
            // key.
            if(prop.GetIntVal()!= 4 && prop.GetIntVal()!= 9){
                prop = new EvlProperty(7025);
                getPropertyFromEVL(prop);
                scannerInfoMap.put("Module Hardware version", getEvlPropertyStringValue(prop));
                prop = new EvlProperty(7032);
                getPropertyFromEVL(prop);
                scannerInfoMap.put("native#Camera model number", getEvlPropertyStringValue(prop));
                prop = new EvlProperty(7028);
                getPropertyFromEVL(prop);
                scannerInfoMap.put("native#Camera serial number", getEvlPropertyStringValue(prop));
                prop = new EvlProperty(7033);
                getPropertyFromEVL(prop);
                scannerInfoMap.put("native#Camera manufacture date", getEvlPropertyStringValue(prop));
                prop = new EvlProperty(7034);
                getPropertyFromEVL(prop);
                scannerInfoMap.put("native#Camera service date", getEvlPropertyStringValue(prop));
                prop = new EvlProperty(7035);
                getPropertyFromEVL(prop);
                scannerInfoMap.put("native#FW Version report", getEvlPropertyStringValue(prop));
                prop = new EvlProperty(7036);
                getPropertyFromEVL(prop);
                scannerInfoMap.put("native#Camera bootloader version", getEvlPropertyStringValue(prop));
                prop = new EvlProperty(7019);
                getPropertyFromEVL(prop);
                scannerInfoMap.put("native#Camera FW version", getEvlPropertyStringValue(prop));
                prop = new EvlProperty(7037);
                getPropertyFromEVL(prop);
                scannerInfoMap.put("native#Camera ID number", getEvlPropertyStringValue(prop));
                prop = new EvlProperty(7038);
                getPropertyFromEVL(prop);
                scannerInfoMap.put("native#Camera device class", getEvlPropertyStringValue(prop));
                prop = new EvlProperty(7039);
                getPropertyFromEVL(prop);
                scannerInfoMap.put("native#GUID", getEvlPropertyStringValue(prop));

                prop = new EvlProperty(7040);
                getPropertyFromEVL(prop);
                scannerInfoMap.put("native#PCB number", getEvlPropertyStringValue(prop));
            }
            // These two are read for every module.
            prop = new EvlProperty(152);
            getPropertyFromEVL(prop);
            scannerInfoMap.put("Software Application version", getEvlPropertyStringValue(prop));

            prop = new EvlProperty(17011);
            getPropertyFromEVL(prop);
            scannerInfoMap.put("Decoding library version", getEvlPropertyStringValue(prop));

            return scannerInfoMap;
        } else {
            return null;
        }
    }

    /**
     * Prefers the string value, trimmed, with EMPTY for a blank one; falls back to the integer
     * value when no string is set, and returns the text null for a null property.
     */
    protected static String getEvlPropertyStringValue(EvlProperty prop) {
        String retStr = "null";

        if (prop != null) {
            retStr = prop.GetStringVal();
            if (null == retStr) {
                retStr = Integer.toString(prop.GetIntVal()).trim();
            } else {
                retStr = retStr.trim();
                if (0 == retStr.length()) {
                    retStr = "EMPTY";
                }
            }

        }

        return retStr;
    }

    /**
     * Used only for logging; codes not listed are printed by number.
     */
    private String stringifyEvlEvent(int event){
        String descr;

        switch(event){
            case 0:
                descr = "EVENT_NO_EVENT";
                break;
            case 3:
                descr = "EVENT_TRIGGER_PHASE_ON_REQUESTED";
                break;
            case 4:
                descr = "EVENT_TRIGGER_PHASE_OFF_REQUESTED";
                break;
            case 14:
                descr = "EVENT_HARDWARE_FAILURE";
                break;
            case 15:
                descr = "EVENT_ACQUISITION_RUNNING";
                break;
            case 16:
                descr = "EVENT_ACQUISITION_TERMINATED";
                break;
            case 17:
                descr = "EVENT_PROCESSING_RUNNING";
                break;
            case 18:
                descr = "EVENT_PROCESSING_TERMINATED";
                break;
            default:
                descr = "EVENT_UNKNOWN N° " + event ;
                break;
        }
        return descr;
    }


    /**
     * EVL calls this when one of the registered managers has data. It only posts work to the
     * worker handler, so processing runs one job at a time on that thread and never on the
     * caller's thread.
     */
    @Override
    public void NotificationCallback(long lID) {

        if(lID == mEVLResultMgrID){

            myHandler.post(mResRunnable);
        }else if(lID == mEVLEventMgrID){
            myHandler.post(mEvtRunnable);
        }else{
            Logger.w(TAG, "NotificationCallback: No listener found with ID "+lID);
        }
  }

    /**
     * Drains all pending events until GetEvent returns 0, and reports a failure to the listener
     * when event 14 was among them.
     */
    class EventRunnable implements Runnable {
        /**
         * Never cleared once set, so after the first reported failure every later run does nothing
         * and no further events are read; the listener is told only once.
         */
        private boolean onFailure = false;

        @Override
        public void run() {
            try {

                if(!onFailure){
                    int currentEvent = mEVLEventMgr.GetEvent();
                    // Event 14 does not stop the loop; the remaining events are still drained
                    // before the listener is told.
                    while (currentEvent != 0){
                        if(currentEvent == 14){
                            Logger.e(TAG, "Error event: " + stringifyEvlEvent(currentEvent));
                            onFailure = true;
                        }
                        currentEvent = mEVLEventMgr.GetEvent();
                    }

                    if (onFailure) {
                        mFormatter.onScannerFailure(0);
                    }
                }
            } catch (EVLException e) {
                Logger.e(TAG, "EventRunnable: Problems while getting events", e);
            }

        }
    }

    /**
     * Pulls results until manageBarcode says the label is complete or the manager is empty, then
     * hands the collected deque to the listener.
     */
    class ResultRunnable implements Runnable {
        /**
         * Cleared by manageBarcode when a label completes; set back to true at the end of every
         * run, so the next notification starts a new label.
         */
        boolean anotherLabelRequired = true;

        @Override
        public void run() {

            try {
                EvlResult tmpResult = mEVLResultMgr.GetResult();
                // When a label completes, any further results stay in the manager until the next
                // notification. If the manager empties first, the parts gathered so far stay in
                // the deque and nothing is sent yet.
                while (tmpResult != null && anotherLabelRequired) {
                    Logger.v(TAG, "ResultRunnable: Result = \n" + tmpResult);
                    anotherLabelRequired = manageBarcode(tmpResult);
                    tmpResult = anotherLabelRequired ? mEVLResultMgr.GetResult() : null;
                }
                if (!anotherLabelRequired) {
                    resultsReady();
                }
            } catch (EVLException e) {
                Logger.e(TAG, "ResultRunnable: problems while getting results!", e);
            }


            // Set back even after an exception, because this line sits outside the try.
            anotherLabelRequired = true;
        }

    }

    /**
     * Turns one EvlResult into a stored ScannerResult and returns whether more parts are still
     * expected. True means keep reading, including after a discarded result; false means the label
     * is complete. The byte array is stored as it is, so the TRIOPTIC reorder below changes the
     * result's own array.
     */
    public boolean manageBarcode(EvlResult result){
        boolean lookingForParts = true;
        int symID = result.symbology;
        int subType = result.subtype;
        int stringLength = result.stringLength;
        byte[] stringVal = result.stringValue;
        boolean partialResult = result.partOfMultipleResult ;
        String AimID = result.AimID ;

        // Unknown symbology/subtype pairs come back as NOT_DEFINED and reach the discard branch at
        // the end.
        BarcodeID type = getSDKLabelType(symID, subType);
        switch (type) {
            case TRIOPTIC:
                if (6 != stringLength) {
                    Logger.w(TAG, "manageBarcode: TRIOPTIC lenght not 6, discarding result");
                    return lookingForParts;
                } else {
                    // Swap the two 3-byte halves in place
                    for (int i = 0; i < 3; i++) {
                        // Three XORs swap bytes i and i+3 without a temporary, e.g. bytes 1 2 3 4
                        // 5 6 become 4 5 6 1 2 3; any length other than 6 was discarded above.
                        stringVal[i] = (byte) (stringVal[i] ^ stringVal[i + 3]);
                        stringVal[i + 3] = (byte) (stringVal[i + 3] ^ stringVal[i]);
                        stringVal[i] = (byte) (stringVal[i] ^ stringVal[i + 3]);
                    }
                }
                break;
            // With mCompositeGS1Conversion set, every composite type below is reported as GS1_128
            // with AIM ID ]C1; otherwise the composite type and EVL's AIM ID are kept.
            case COMPOSITE_GS1_128_C:
                if (mCompositeGS1Conversion) {
                    type = BarcodeID.GS1_128;
                    AimID = "]C1";
                }
                break;
            case COMPOSITE_GS1_128_B:
                if (mCompositeGS1Conversion) {
                    type = BarcodeID.GS1_128;
                    AimID = "]C1";
                }
                break;
            case COMPOSITE_GS1_128_A:
                if (mCompositeGS1Conversion) {
                    type = BarcodeID.GS1_128;
                    AimID = "]C1";
                }
                break;

            case COMPOSITE_GS1_14_B:
                if (mCompositeGS1Conversion) {
                    type = BarcodeID.GS1_128;
                    AimID = "]C1";
                }
                break;

            case COMPOSITE_GS1_14_A:
                if (mCompositeGS1Conversion) {
                    type = BarcodeID.GS1_128;
                    AimID = "]C1";
                }
                break;
            case COMPOSITE_GS1_EXP_B:
                if (mCompositeGS1Conversion) {
                    type = BarcodeID.GS1_128;
                    AimID = "]C1";
                }
                break;

            case COMPOSITE_GS1_EXP_A:
                if (mCompositeGS1Conversion) {
                    type = BarcodeID.GS1_128;
                    AimID = "]C1";
                }
                break;
            case COMPOSITE_GS1_LIMIT_B:
                if (mCompositeGS1Conversion) {
                    type = BarcodeID.GS1_128;
                    AimID = "]C1";
                }
                break;

            case COMPOSITE_GS1_LIMIT_A:
                if (mCompositeGS1Conversion) {
                    type = BarcodeID.GS1_128;
                    AimID = "]C1";
                }
                break;
            case COMPOSITE_CC_B:
                if (mCompositeGS1Conversion) {
                    type = BarcodeID.GS1_128;
                    AimID = "]C1";
                }
                break;

            case COMPOSITE_CC_A:
                if (mCompositeGS1Conversion) {
                    type = BarcodeID.GS1_128;
                    AimID = "]C1";
                }
                break;
            // UPC-E1 variants are dropped unless property 1289 is exactly 1.
            case UPCE1:
            case UPCE1_ADDON2:
            case UPCE1_ADDON5:
                if (1 != mPropertyMonitor.getPropertyInt(1289)) {
                    Logger.d(TAG, "manageBarcode: barcode has been discarded, because the UPC-E1 subtype variation are disabled");
                    return lookingForParts;
                }
                break;
            // Both ISBT types are dropped when property 3328 is 0; single ISBT passes only in 3331
            // modes 0 and 2, and concatenated only in modes 1 and 2.
            case ISBT_128:
                if (mPropertyMonitor.getPropertyInt(3328) == 0) {
                    Logger.d(TAG, "manageBarcode: barcode (ISBT_128) has been discarded, because ISBT 128 symbology is disabled");
                    return lookingForParts;
                }
                if (mPropertyMonitor.getPropertyInt(3331) != 0 && 2 != mPropertyMonitor.getPropertyInt(3331)) {
                    Logger.d(TAG, "manageBarcode: barcode has been discarded, because single ISBT 128 symbology or single+concatenated are disabled");
                    return lookingForParts;
                }
                break;
            case ISBT_128_CONCATENATED:
                if (mPropertyMonitor.getPropertyInt(3328) == 0) {
                    Logger.d(TAG, "manageBarcode: barcode (ISBT_128_CONCATENATED) has been discarded, because ISBT 128 symbology is disabled");
                    return lookingForParts;
                }
                if (1 != mPropertyMonitor.getPropertyInt(3331) && 2 != mPropertyMonitor.getPropertyInt(3331)) {
                    Logger.d(TAG, "manageBarcode: barcode has been discarded, because concatenated ISBT 128 symbology or single+concatenated are disabled");
                    return lookingForParts;
                }
                break;
            // Results with inverseCode 1 are dropped for these types; returning true keeps the
            // search going.
            case MICROPDF417:
            case PDF417:
            case MAXICODE:
                if (1 == result.inverseCode) {
                    return true;
                }
                break;

            // Normal postal results get AIM ID ]X0; inverse ones are dropped.
            case POSTAL_PLANET:
            case POSTAL_POSTNET:
            case POSTAL_AUSTRALIAN:
            case POSTAL_JAPAN:
            case POSTAL_ROYALMAIL:
            case POSTAL_4STATE:
            case POSTAL_KIX:
                if (1 != result.inverseCode) {
                    AimID = "]X0";
                } else {
                    return true;
                }
                break;
            case MATRIX25:
                AimID = "]X0";
                break;
            // For each DataBar variant, inverse results are dropped, and the rest are retyped to
            // GS1_128 with ]C1 when that variant's flag from preSetIntValue is set.
            case GS1_14:
                if (1 != result.inverseCode) {
                    if (mForceGs1_128onDatabar14) {
                        type = BarcodeID.GS1_128;
                        AimID = "]C1";
                    }
                } else {
                    return true;
                }
                break;
            case GS1_LIMIT:
                if (1 != result.inverseCode) {
                    if (mForceGs1_128onDatabarLim) {
                        type = BarcodeID.GS1_128;
                        AimID = "]C1";
                    }
                } else {
                    return true;
                }
                break;
            case GS1_EXP:
                if (1 != result.inverseCode) {
                    if (mForceGs1_128onDatabarExp) {
                        type = BarcodeID.GS1_128;
                        AimID = "]C1";
                    }
                } else {
                    return true;
                }
                break;
        }


        // A partial result ends the label only when mForceCompositeUpcEan is on and its final type
        // is a UPC/EAN variant. Example: a partial EAN13 part with the flag on is stored and
        // returns false, so ResultRunnable delivers at once; with the flag off it returns true and
        // the next part is read.
        boolean isUpcEan = partialResult && mForceCompositeUpcEan;
        if (isUpcEan) {
            switch (type) {
                case EAN13:
                case UPCE1:
                case UPCE1_ADDON2:
                case UPCE1_ADDON5:
                case EAN13_ADDON2:
                case EAN13_ADDON5:
                case EAN13_ISBN:
                case EAN13_ISSN:
                case EAN8:
                case EAN8_ADDON2:
                case EAN8_ADDON5:
                case UPCA:
                case UPCA_ADDON2:
                case UPCA_ADDON5:
                case UPCE:
                case UPCE_ADDON2:
                case UPCE_ADDON5: {
                    isUpcEan = true;
                    break;
                }
                default: {
                    isUpcEan = false;
                    break;
                }
            }
        }

        // Every defined result is stored, partial or not; a full result, or a UPC/EAN part allowed
        // to end the label, stops the search.
        if (type != BarcodeID.NOT_DEFINED) {
            storeInternal(stringVal,type,stringLength,AimID,stringVal);
            if (isUpcEan || !partialResult) {
                lookingForParts = false;
            } else {
                lookingForParts = true;
            }
        } else{
            // Undefined types are not stored, and the return value stays true, so the search goes
            // on.
            Logger.w(TAG, "manageBarcode: discarding a result with BarcodeID NOT_DEFINED\nEVL aim_id: " + AimID + ", symbology_id: " + symID + ", subtype: " + subType);
        }
        return lookingForParts;
    }

    /**
     * Hands the shared deque itself to the listener; this class never removes entries from it.
     */
    private void resultsReady(){
        mFormatter.scannerResultsReady(mResults);
    }

    private void storeInternal(byte[] data, BarcodeID barcodeType, int length,String aimId, byte[] rawData) {
        ScannerResult tmpResult = new ScannerResult();
        // The AIM ID string is turned into bytes with the platform default charset; the stored
        // length is the one EVL reported, not the array size.
        tmpResult.setAIMid(aimId.getBytes());
        tmpResult.setBarcodeType(barcodeType);
        tmpResult.setRawData(data);
        tmpResult.setBarcodeLength(length);
        mResults.addLast(tmpResult);
    }

    /**
     * Looks up the packed key; a missing key yields NOT_DEFINED, so callers never receive null.
     */
    private static BarcodeID getSDKLabelType(int symID, int subType) {
        BarcodeID tmpLabelType = sBarcodeIdArray.get(NativeBarcodeId(symID, subType));

        if (tmpLabelType == null) {
            tmpLabelType = BarcodeID.NOT_DEFINED;
            Logger.w(TAG, "getSDKLabelType: no matching label found!");
        }
        return tmpLabelType;
    }

}
