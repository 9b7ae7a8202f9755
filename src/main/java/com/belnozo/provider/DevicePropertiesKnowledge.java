/*
 * Applies device-specific overrides to a table of default properties keyed by id.
 * adaptDeviceProperties chooses a raw JSON resource from the numeric device id, and
 * readOverriddenDeviceProps parses that resource into DefaultProperty entries. Each entry's value
 * is then copied in place onto the matching default entry, so the caller's SparseArray is updated
 * rather than replaced.
 */
package com.belnozo.provider;

import android.content.Context;
import android.util.SparseArray;

import com.belnozo.service.R;
import com.belnozo.util.Logger;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class DevicePropertiesKnowledge {
    static {
        Logger.registerTag("DL-DevicePropertiesKnowledge");
    }

    /**
     * Parses a resource that holds an object whose "overridden-properties" array contains objects
     * with an int "id" and a string "value"; other keys in an entry are read with nextString and
     * ignored. A missing id becomes 0 and a missing value becomes null. Returns null only when
     * UTF-8 is unsupported; after an IOException it returns the entries read so far.
     */
    private static List<PropertiesKnowledge.DefaultProperty> readOverriddenDeviceProps(Context ctx, int correspondingRes) {
        List<PropertiesKnowledge.DefaultProperty> result = new ArrayList<PropertiesKnowledge.DefaultProperty>();
        InputStream is = ctx.getResources().openRawResource(correspondingRes);
        Reader reader;
        try {
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Logger.e("DL-DevicePropertiesKnowledge", "readOverriddenDeviceProps: error encoding", e);
            return null;
        }
        JsonReader jsonReader = new JsonReader(reader);
        try {
            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();
                if (name.equals("overridden-properties")) {
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        int id = 0;
                        String value = null;
                        jsonReader.beginObject();
                        while (jsonReader.hasNext()) {
                            String key = jsonReader.nextName();
                            if (key.equals("id")) {
                                id = jsonReader.nextInt();
                            } else if (key.equals("value")) {
                                value = jsonReader.nextString();
                            } else {
                                jsonReader.nextString();
                            }
                        }
                        jsonReader.endObject();
                        // Entries are added in file order without removing duplicates.
                        result.add(new PropertiesKnowledge.DefaultProperty(id, value));
                    }
                    jsonReader.endArray();
                }
            }
            jsonReader.endObject();
        } catch (IOException e) {
            Logger.e("DL-DevicePropertiesKnowledge", "readOverriddenDeviceProps: error", e);
        } finally {
            // Closes the JSON reader, the buffered reader and the raw stream in that order; if one
            // close fails, the closes after it are skipped and the failure is only logged.
            try {
                jsonReader.close();
                reader.close();
                is.close();
            } catch (IOException e) {
                Logger.e("DL-DevicePropertiesKnowledge", "readOverriddenDeviceProps: cannot close", e);
            }
        }
        return result;
    }

    public static void adaptDeviceProperties(Context context, SparseArray<PropertiesKnowledge.DefaultProperty> defaultProperties, int deviceID) {
        List<PropertiesKnowledge.DefaultProperty> overrides = null;
        // Device ids 13 to 15 share one override file, and 17 and 18 share another. Id 0 only logs
        // a warning, and every other id gets no overrides, which leaves the defaults untouched.
        switch (deviceID) {
            case 0:
                Logger.w("DL-DevicePropertiesKnowledge", "Seriously? Unknown device?");
                break;
            case 13:
            case 14:
            case 15:
                overrides = readOverriddenDeviceProps(context, R.raw.device_default_override_sx4);
                break;
            case 17:
            case 18:
                overrides = readOverriddenDeviceProps(context, R.raw.device_default_override_joya_android);
                break;
            default:
                break;
        }

        // A null list, from an unmatched id or an encoding failure, means nothing is changed.
        if (overrides != null) {
            for (PropertiesKnowledge.DefaultProperty prop : overrides) {
                // Each override id must already be a key in defaultProperties, because the entry
                // found here is used without a null check. Its value is replaced on the shared
                // object, so when an id appears twice, the last override wins.
                PropertiesKnowledge.DefaultProperty original = defaultProperties.get(prop.getId());
                original.setValue(prop.getValue());
            }
        }
    }
}
