/*
 * Keeps the scanner's decoding-property settings in two in-memory maps backed by the SCANNER table
 * of the Settings database. init must run first: it builds the per-ID knowledge (name, type, valid
 * values) and the default table for the reader type. loadPropertiesFromDataBase then fills
 * databaseCacheMap from the table, adding defaults for missing entries and writing those back
 * through StoreToDBTask in the background. Callers stage edits with fillTempValues, the getters
 * read tempPropertyMap before databaseCacheMap, and toStorage writes the staged values
 * synchronously, merges them into the database cache and removes them from the staged map.
 * mUpdateDBInProgress, guarded by the mContentResolver monitor, makes toStorage wait while a
 * background store runs.
 */
package com.belnozo.provider;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import com.belnozo.service.internal.provider.Settings;
import com.belnozo.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lazily created singleton; every field stays null until init succeeds, so init must be called
 * before any other instance method.
 */
public class PropertyMonitor {

    private static final String LOG_TAG = "DL-PropertyMonitor";

    // This instance (singleton).
    private static PropertyMonitor INSTANCE = null;

    static {
        // Runs once when the class is loaded, so the tag is registered before any instance logs
        // with it.
        Logger.registerTag(LOG_TAG);
    }

    // Reaches the "Scanner" table in Settings data base.
    private ContentResolver mContentResolver = null;

    // This table holds important informations of the Decoding properties,
    // the most important are:
    // name, range of values (enumeration, lower-upper bound or single value),type.
    // KEY(id) - Value("DecodingProperty")
    private SparseArray<PropertiesKnowledge.DecodingProperty> mKnownProperties = null;

    // This table holds values to be assigned to some Decoding Property at device first startup,
    // e.g. if machine is started and data base is empty
    // KEY(id) - Value("Default")
    private SparseArray<PropertiesKnowledge.DefaultProperty> mDefaultProperties = null;

    /**
     * Snapshot of the knowledge keys taken in init, in SparseArray key order (ascending); every
     * loop over properties walks this array.
     */
    private int[] mDecodingPropertyIDs = null;

    /**
     * Cache of the values stored in the data base.
     * The new incoming values, before being committed to property/storage must be compared to these.
     */
    private ConcurrentHashMap<Integer, Object> databaseCacheMap;

    /**
     * A map where to put changed values, not yet stored in the data base
     */
    private ConcurrentHashMap<Integer, Object> tempPropertyMap;
    
    /**
     * Set while a background store to the DB is running
     */
    private boolean mUpdateDBInProgress;




    /**
     * This class' singleton
     *
     * @return singleton unique instance
     */
    public static synchronized PropertyMonitor getInstance() {
        // The synchronized method keeps two threads from each creating an instance on the first
        // call.
        if (INSTANCE == null)
            INSTANCE = new PropertyMonitor();
        return INSTANCE;
    }

    /**
     * Construct the only <code>PropertyMonitor</code> singleton.
     */
    private PropertyMonitor() {
    }

    /**
     * Initializes the internal knowledge and the default values for the given reader type.
     *
     * @param ctx
     *            The Android's <code>Context</code>, needed for data base access.
     * @param readerType
     *            The reader type, selecting which default values are loaded.
     * @param deviceID
     *            The device identifier used to adapt the default values.
     *
     * @return <code>true</code> if the knowledge was created.
     */
    public boolean init(Context ctx,int readerType, int deviceID) {

        boolean retVal = false;

        // The resolver also serves as the lock object for mUpdateDBInProgress in toStorage and
        // StoreToDBTask.
        mContentResolver = ctx.getContentResolver();

        mKnownProperties = PropertiesKnowledge.prepareKnowledge(ctx);
        final int numberOfKnownProp = mKnownProperties.size();

        // On empty knowledge the method returns false and leaves the maps and ID array null, so
        // the other methods must not be used afterwards.
        if (numberOfKnownProp == 0)
            Logger.wtf(LOG_TAG, "init: error while creating knowledge");

        else {
            // The arguments only tune initial sizing and concurrency; both maps behave like
            // ordinary concurrent maps keyed by the cached ID form.
            databaseCacheMap = new ConcurrentHashMap<Integer,Object>(219, 1.0f, 1);

            tempPropertyMap = new ConcurrentHashMap<Integer,Object>(219, 1.0f, 1);

            mUpdateDBInProgress = false;

            // The reader type only picks which default table is loaded; imager,
            // imager-with-Digimarc and linear readers each get their own prepare call.
            switch (readerType) {

                case 4:
                case 5:
                case 6:
                case 7:
                case 13:
                case 15:
                case 16:
                case 17:
                case 18:
                    // IMAGER
                    mDefaultProperties = PropertiesKnowledge
                            .prepareImagerDefaults(ctx);
                    break;

                case 9:
                case 10:
                case 14:

                    mDefaultProperties = PropertiesKnowledge
                            .prepareImagerWithDigimarcDefaults(ctx);
                    break;
                case 8:

                    mDefaultProperties = PropertiesKnowledge
                            .prepareLinearDefaults(ctx);
                    break;
                // With an empty default table getDefaultValue returns null for every ID.
                default:
                    // NO default required!
                    mDefaultProperties = new SparseArray<PropertiesKnowledge.DefaultProperty>();
                    Logger.w(LOG_TAG, "init: NO default required!");
                    break;
            }
            // Runs after the switch, so the device adaptation receives whichever default table was
            // chosen, including the empty one.
            DevicePropertiesKnowledge.adaptDeviceProperties(ctx, mDefaultProperties,deviceID);

            mDecodingPropertyIDs = new int[numberOfKnownProp];

            // keyAt walks positions 0..size-1, so the array holds exactly the known IDs.
            for (int s = 0; s < numberOfKnownProp; s++)
                mDecodingPropertyIDs[s] = mKnownProperties.keyAt(s);

            retVal = true;
        }

        return retVal;
    }

    /**
     * Returns the Decoding Property proxy for its identifier.
     *
     * @param id
     *            The identifier of the Decoding Property.
     *
     * @return The Decoding Property found, or <code>null</code> if not found.
     */
    public PropertiesKnowledge.DecodingProperty getDecodingProperty(final int id) {
        // Returns null for an ID absent from the knowledge.
        return mKnownProperties.get(id);
    }

    /**
     * Returns the default value for a property identifier.
     *
     * @param id
     *            The identifier of the Default Property.
     *
     * @return The default value read, or <code>null</code> if missed.
     */
    public String getDefaultValue(final int id) {
        final PropertiesKnowledge.DefaultProperty defProp = mDefaultProperties.get(id);
        if (defProp != null)
            return defProp.getValue();
        else
            return null;
    }

    /**
     * Returns an array of all the known valid Decoding Properties identifiers.
     *
     * @return The array of IDs.
     */
    public int[] getAllKnownDecodingPropertiesID() {
        // Returns the internal array itself, so a caller that changes it also changes the IDs
        // every loop here walks.
        return mDecodingPropertyIDs;
    }

    /**
     * Retrieves the known property with the specified property ID from
     * the knownProperties SparseArray,and then determines if the specified
     * value is valid for the selected property.
     *
     * @param propertyID
     *            The property ID, used as key of the knownProperties SparseArray
     * @param value
     *            The value to be verified.
     *
     * @return <code>true</code> Valid property's value.
     */
    public boolean isPropertyValueValid(final int propertyID, final int value) {
        // An unknown ID gives false.
        boolean retVal = false;

        final PropertiesKnowledge.DecodingProperty prop = mKnownProperties.get(propertyID);
        if (prop == null)
            return retVal;

        retVal = prop.isPropertyValueValid(value);
        return retVal;
    }

    /**
     * String overload with the same ID lookup; unknown IDs give false, known ones delegate to the
     * property's string check.
     */
    public boolean isPropertyValueValid(final int propertyID, final String value) {
        boolean retVal = false;

        final PropertiesKnowledge.DecodingProperty prop = mKnownProperties.get(propertyID);
        if (prop == null)
            return retVal;

        retVal = prop.isPropertyValueValid(value);
        return retVal;
    }

    // Parses the string, returning defaultValue when it is null or not a number.
    private int convertStringToInt(final String valueString, final int defaultValue){
        // Example: "12" gives 12; "abc" logs and gives defaultValue; null gives defaultValue.
        // Callers pass -1, so a stored "-1" looks the same as a missing value.
        int returnInt = defaultValue;

        if (valueString != null) {
            try {
                returnInt = Integer.parseInt(valueString);
            } catch (Exception e) {
                Log.e(LOG_TAG,"loadPropertiesFromDataBase: fallback to int default error value",e);
                returnInt = defaultValue;
            }
        }
        else {
            returnInt = defaultValue;
        }
        return returnInt;

    }

    /**
     * This method must be called to put in common cache, read from DB, the misuse of same method
     * could cause dangerous undefined behavior when cache iterated and propagated to DB
     */
    @SuppressLint("UseSparseArrays")
    public void loadPropertiesFromDataBase() {
        // -1 marks "no usable value"; it is reset at the end of each iteration, so
        // convertStringToInt always receives -1 as its fallback.
        int valueInt = -1;
        int currentPropertyID;
        PropertiesKnowledge.DecodingProperty knownProp;
        String key, valueString;

        Map<String,String> dbDump ;
        // Stays null unless some property needs its default written to the DB; keys are raw
        // property IDs.
        Map<Integer,Object> desiredPairsOnDB = null;
        int numOfDecProp = mDecodingPropertyIDs.length; //they must be the same decoding properties of local cache

        // Map from property name to its stored string, covering the whole SCANNER table.
        dbDump = Settings.System.getAllDatabaseValues(mContentResolver, Settings.DBTable.SCANNER);

        // With no dump nothing is cached and nothing is written.
        if (dbDump == null) {
            Log.e(LOG_TAG, "loadPropertiesFromDataBase: Collecting values from DB failed!");
        }

        else {
                if (dbDump.size() == 0) {
                    Log.w(LOG_TAG, "loadPropertiesFromDataBase: DB seems empty");
                    // Sized with load factor 1.0 so every property's default fits without
                    // rehashing, since an empty table means all of them will be added.
                    desiredPairsOnDB = new HashMap<Integer, Object>(numOfDecProp + 2, 1.0f);
                }

            // Holding the lock through execute matters: onPreExecute runs inside execute on this
            // thread and re-enters the monitor, so the in-progress flag is already set when any
            // waiting toStorage can enter.
            synchronized (mContentResolver) {
                for (int i = 0; i < numOfDecProp; i++) {
                    currentPropertyID = mDecodingPropertyIDs[i];
                    // Never null, because the ID came from the knowledge keys.
                    knownProp = mKnownProperties.get(currentPropertyID);
                    key = knownProp.getName();
                    valueString = dbDump.get(key);

                    switch (knownProp.getType()) {

                        // Char-type properties are stored as the decimal character code; "65" is
                        // cached as Integer 65.
                        case 2: {
                            valueInt = convertStringToInt(valueString,valueInt);
                            // -1 means missing or unparseable, and the default is used instead.
                            if (valueInt != -1) {
                                Logger.d(LOG_TAG, "Char type: " + (char) valueInt + ", index: " + currentPropertyID + ", value: " + valueInt);
                                fillDbCache(currentPropertyID, valueInt);
                                break;
                            }//else null or default prop skipped
                            if (desiredPairsOnDB == null)
                                desiredPairsOnDB = new HashMap<Integer, Object>(numOfDecProp);

                            Logger.i(LOG_TAG, "loadPropertiesFromDataBase: Property " + key + " not found on DB! Loading default now...");
                            final PropertiesKnowledge.DefaultProperty defProp = mDefaultProperties.get(currentPropertyID);
                            if (defProp == null)
                                break;
                            // Takes the default's first character, e.g. default "A" becomes 65,
                            // written to the DB as "65" and cached as Integer 65; the default
                            // string must not be empty.
                            valueInt = defProp.getValue().charAt(0);
                            desiredPairsOnDB.put(currentPropertyID, Integer.toString(valueInt));
                            fillDbCache(currentPropertyID, valueInt);
                            Logger.d(LOG_TAG, "loadPropertiesFromDataBase inserted Property " + key + " value " + valueInt + " char " + (char) valueInt);
                            break;
                        }



                        // Int-type properties: same flow, but the default is parsed as a number.
                        case 0: {
                            valueInt = convertStringToInt(valueString,valueInt);
                            if (valueInt != -1) {
                                Logger.d(LOG_TAG, "Int type index: " + currentPropertyID + ", value: " + valueInt);
                                fillDbCache(currentPropertyID, valueInt);
                                break;
                            }//else null or default prop skipped
                            if (desiredPairsOnDB == null)
                                desiredPairsOnDB = new HashMap<Integer, Object>(numOfDecProp);

                            Logger.i(LOG_TAG, "loadPropertiesFromDataBase: Property " + key + " not found on DB! Loading default now...");
                            final PropertiesKnowledge.DefaultProperty defProp = mDefaultProperties.get(currentPropertyID);
                            if (defProp == null)
                                break;
                            // A non-numeric default throws NumberFormatException out of this
                            // method, leaving later properties unloaded.
                            valueInt = Integer.parseInt(defProp.getValue());
                            desiredPairsOnDB.put(currentPropertyID, Integer.toString(valueInt));
                            fillDbCache(currentPropertyID, valueInt);
                            Logger.d(LOG_TAG, "loadPropertiesFromDataBase inserted Property " + key + " value " + valueInt);
                            break;
                        }

                        // String-type properties: any non-null string, including an empty one, is
                        // accepted as stored.
                        case 1: {
                            if (valueString != null) {
                                fillDbCache(currentPropertyID, valueString);
                                Logger.d(LOG_TAG, "String type: " + valueString + ", index: " + currentPropertyID);
                                break;
                            }//else null or default prop skipped
                            if (desiredPairsOnDB == null)
                                desiredPairsOnDB = new HashMap<Integer, Object>(numOfDecProp);

                            Logger.i(LOG_TAG, "loadPropertiesFromDataBase: Property " + key + " not found on DB! Loading default now...");
                            final PropertiesKnowledge.DefaultProperty defProp = mDefaultProperties.get(currentPropertyID);
                            if (defProp == null)
                                break;
                            // The default string goes to both the DB write map and the cache
                            // unchanged.
                            desiredPairsOnDB.put(currentPropertyID, defProp.getValue());
                            fillDbCache(currentPropertyID, defProp.getValue());
                            Logger.d(LOG_TAG , "loadPropertiesFromDataBase inserted Property " + key + " value " + defProp.getValue());
                            break;
                        }



                        // A property of an unknown type is neither cached nor written back.
                        default:
                            Logger.e(LOG_TAG, "Unknown type of property in knowledge!");
                    }
                    valueInt = -1;
                }//end of cycle on decoding properties

                // The defaults are already in the cache, so getters see them at once while the DB
                // write runs on a worker thread.
                if (desiredPairsOnDB != null && desiredPairsOnDB.size() > 0)
                    new StoreToDBTask().execute(desiredPairsOnDB);
            } //end of synch

        }//end of else
    }

    /**
     * Updates the cache's values to be default ones
     */
    public void updateCacheToDefault() {
        // Clearing first means that afterwards the staged map holds only defaults; the database
        // cache is untouched until toStorage persists them.
        tempPropertyMap.clear();
        int propertyID;
        PropertiesKnowledge.DefaultProperty defProp;
        PropertiesKnowledge.DecodingProperty knownProperty;
        int type,internalKey;

        for (int i = 0; i < mDecodingPropertyIDs.length; i++) {

            propertyID = mDecodingPropertyIDs[i];
            defProp = mDefaultProperties.get(propertyID);
            if (defProp == null)
                continue;
            knownProperty = mKnownProperties.get(propertyID);
            type = knownProperty.getType();
            // Same key conversion as fillTempValues, so getters and toStorage find these entries.
            internalKey = PropertyIDConversion.getCachedFromPropertyID(propertyID);

            switch (type) {

                // Char defaults are staged as their Integer character code, matching how
                // loadPropertiesFromDataBase caches them.
                case 2:
                    tempPropertyMap
                            .put(internalKey, (int)defProp.getValue()
                                    .charAt(0));
                    break;
                case 0:
                    tempPropertyMap
                            .put(internalKey, Integer.parseInt(defProp.getValue()));
                    break;
                case 1:
                    tempPropertyMap
                            .put(internalKey, defProp.getValue());
                    break;
                default:

                    Logger.e(LOG_TAG,
                            "updateCacheToDefault: unknown property type!");
                    break;
            }
        }

    }

    /**
     * Fills the data base cache that will be emptied only at reboot, after boot cache will contain
     * the coherence between property and database
     *
     * @param propertyID
     *            The identifier of the Decoding Property.
     * @param value
     *            The value to be
     *            updated.
     */
    public void fillDbCache(int propertyID, Object value) {
        // Nulls are skipped because ConcurrentHashMap rejects null values with a
        // NullPointerException.
        if (value == null) {
            Logger.e(LOG_TAG, "fillDbCache: " + propertyID + " null value. Skipping!");
        } else{
            propertyID = PropertyIDConversion.getCachedFromPropertyID(propertyID);
            databaseCacheMap.put(propertyID, value);
        }
    }

    /**
     * Converts the ID to cached form before lookup; returns null when nothing is cached.
     */
    public Object dbCacheValueFromPropertyID(int propertyID) {
        propertyID = PropertyIDConversion.getCachedFromPropertyID(propertyID);
        return databaseCacheMap.get(propertyID);
    }

    /**
     * Returns the live map; changes made through it alter the cache directly.
     */
    public ConcurrentHashMap<Integer, Object> getDbCache() {
        return databaseCacheMap;
    }
    /**
     * Returns the live staged map, not a snapshot.
     */
    public ConcurrentHashMap<Integer, Object> getTempValues() {
        return tempPropertyMap;
    }

    /**
     * True for any staged entry, even one equal to the cached value.
     */
    public boolean tempValuesHasChanged(){
        return tempPropertyMap.size() > 0;
    }

    /**
     * Puts a changed value in the temporary map, waiting to be stored in the data base
     *
     * @param propertyID
     *            The identifier of the Decoding Property.
     * @param value
     *            The value to be
     *            updated.
     */
    public void fillTempValues(int propertyID, Object value) {
        // Null is skipped for the same reason as in fillDbCache.
        if (value == null) {
            Logger.e(LOG_TAG, "fillTempValues: " + propertyID + " null value. Skipping!");
        } else {
            propertyID = PropertyIDConversion.getCachedFromPropertyID(propertyID);
            tempPropertyMap.put(propertyID, value);
        }
    }

    public Object tempValueFromPropertyID(int propertyID) {
        propertyID = PropertyIDConversion.getCachedFromPropertyID(propertyID);
        return tempPropertyMap.get(propertyID);
    }

    /**
     * A staged value wins over the cached one; -1 is returned when neither exists or the found
     * value is not an Integer. A staged String does not fall back to the cache: with "x" staged
     * and 5 cached the result is -1.
     */
    public int getPropertyInt(int propertyID) {
        int value = -1;
        Object v = tempValueFromPropertyID(propertyID);
        if (v != null) {
            if (v instanceof Integer) {
                value = (Integer) v;
            } else {
                Logger.w(LOG_TAG, "getPropertyInt: passed " + propertyID + " is not a int!");
            }
        } else {
            v = dbCacheValueFromPropertyID(propertyID);
            if (v != null) {
                if (v instanceof Integer) {
                    value = (Integer) v;
                } else {
                    Logger.w(LOG_TAG, "getPropertyInt: passed " + propertyID + " is not a int!");
                }
            }
        }
        return value;
    }

    /**
     * Same lookup order as getPropertyInt, returning null instead of -1.
     */
    public String getPropertyString(int propertyID) {
        String value = null;
        Object v = tempValueFromPropertyID(propertyID);
        if (v != null) {
            if (v instanceof String) {
                value = (String) v;
            } else {
                Logger.w(LOG_TAG, "getPropertyString: passed " + propertyID + " is not a String!");
            }
        } else {
            v = dbCacheValueFromPropertyID(propertyID);
            if (v != null) {
                if (v instanceof String) {
                    value = (String) v;
                } else {
                    Logger.w(LOG_TAG, "getPropertyString: passed " + propertyID + " is not a String!");
                }
            }
        }
        return value;
    }



    /**
     * Persists the Decoding Properties in the data base.
     * It stores all the values staged in tempPropertyMap, without the need of any check,
     * even if value doesn't diverge from the current one.
     */
    public void toStorage() {

        // Nothing staged means no DB access and no waiting.
        if (tempPropertyMap.size() == 0)
            return;

        synchronized (mContentResolver) {
            // The loop re-checks the flag after every wake, since wait can return spuriously or
            // via notifyAll; an interrupt is only logged and waiting continues.
            while (mUpdateDBInProgress) {
                try {
                    mContentResolver.wait();
                } catch (InterruptedException e) {
                    Logger.e(LOG_TAG, "cannot wait for db update", e);
                }
            }
        }

        // A snapshot: a value staged by another thread meanwhile stays staged for the next call.
        final Map<Integer, Object> staged = new HashMap<Integer, Object>(tempPropertyMap);
        // true because staged keys are in cached form and must be mapped back to property IDs to
        // find the names.
        final ContentValues[] keyValuePairs = convertDecodingPropertyToDBPairs(staged, true);

        // Synchronous write on the calling thread; it happens before the merge, so the database
        // cache is updated only after the values were sent.
        Settings.System.putBulkStrings(mContentResolver,
                Settings.DBTable.SCANNER, keyValuePairs); // sync write

        databaseCacheMap.putAll(staged);
        // After removing the written values, the getters read the freshly merged database cache.
        for (Map.Entry<Integer, Object> entry : staged.entrySet())
            tempPropertyMap.remove(entry.getKey(), entry.getValue());

    }



    /**
     * Builds one ContentValues per map entry holding the property name under "name" and the value
     * under "value"; requireConversion says whether keys are in cached form.
     */
    private ContentValues[] convertDecodingPropertyToDBPairs(Map<Integer,Object> map,boolean requireConversion) {

        // The map may be concurrent and can grow during iteration; the array is sized from this
        // snapshot and the check below stops before it overflows.
        int sizeOfMap = map.size();

        final ContentValues[] pairs = new ContentValues[sizeOfMap];

        int i = 0;
        Set<Map.Entry<Integer, Object>> entries = map.entrySet();
        Iterator<Map.Entry<Integer, Object>> iterator = entries.iterator();
        while (iterator.hasNext()) {

            if (i >= sizeOfMap) {
                Logger.w(LOG_TAG,"convertDecodingPropertyToDBPairs: size mismatch while converting."
                        +"A pair won't be stored");
                break;
            }

            Map.Entry<Integer, Object> entry = iterator.next();
            ContentValues pair = new ContentValues(2);

            int propertyID ;

            if (requireConversion)
                propertyID = PropertyIDConversion.getSdkPropertyID(entry.getKey());
            else
                propertyID = entry.getKey();

            // The resolved ID must exist in the knowledge, otherwise get returns null here.
            String propName = mKnownProperties.get(propertyID).getName();
            pair.put("name", propName);
            Object value = entry.getValue();
            // Strings and Integers are stored with their own types; any other value is logged and
            // the pair keeps only its name.
            if (value instanceof CharSequence)
                pair.put("value", (String)value);
            else if (value instanceof Integer)
                pair.put("value", (Integer)value);
            else {
                Logger.wtf(LOG_TAG,"convertDecodingPropertyToDBPairs: not admitted object type");
            }
            pairs[i] = pair;
            i++;
        }

        return pairs;
    }

   /**
    * Writes the defaults collected by loadPropertiesFromDataBase on a worker thread, holding
    * mUpdateDBInProgress true for the duration.
    */
   private class StoreToDBTask extends AsyncTask<Map<Integer,Object>,Void,Void> {

       @Override
       protected void onPreExecute() {
           super.onPreExecute();


           synchronized (mContentResolver) {
               // Set under the same monitor toStorage waits on.
               mUpdateDBInProgress = true;
           }

       }

       @Override
       protected Void doInBackground(Map<Integer,Object>... params) {

           // false because the defaults map is keyed by raw property IDs.
           final ContentValues[] keyValuePairs = convertDecodingPropertyToDBPairs(params[0], false);

           Settings.System.putBulkStrings(mContentResolver,
                   Settings.DBTable.SCANNER, keyValuePairs); // sync write

           return null;
       }

       @Override
       protected void onPostExecute(Void aVoid) {
           super.onPostExecute(aVoid);


           synchronized (mContentResolver) {
               // Clearing the flag and calling notifyAll under the monitor wakes any toStorage
               // blocked in its wait loop.
               mUpdateDBInProgress = false;
               mContentResolver.notifyAll();
           }
       }
   }

}
