/*
 * Loads scanner decoding-property definitions and per-engine default values from JSON raw
 * resources into SparseArrays keyed by property id. prepareKnowledge has to run before any
 * defaults reader, because it stores the definition file's version in a static field that
 * readDefaultProperties compares each defaults file against. DecodingProperty holds one
 * definition, with its numeric type and owner codes, and checks candidate values against them.
 * DefaultProperty pairs an id with a string value. Both readers stream the JSON with Gson's
 * JsonReader and return whatever entries they collected when reading stops early.
 */
package com.belnozo.provider;

import android.content.Context;
import android.util.SparseArray;

import com.belnozo.framework.content.pm.DLIPackageManager;
import com.belnozo.service.R;
import com.belnozo.util.Logger;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class PropertiesKnowledge {
  static {
    Logger.registerTag("DL-Knowledge");
  }
  
  /**
   * Set from the "version" key by prepareKnowledge and read by readDefaultProperties. While it is
   * still null, the version check there always fails, because String.equals(null) is false.
   */
  private static String sVersion;
  
  /**
   * One property definition. Type and owner are stored as the numeric codes produced by the nested
   * Type and Owner mappers, and -1 means the JSON value was unrecognised or missing.
   */
  public static class DecodingProperty {
    private int id;
    private String name;
    private int[] range;
    private int type;
    private int owner;
    /**
     * Shared by every instance and created lazily, the first time a string value is validated for
     * property 200001.
     */
    private static DLIPackageManager sPM = null;
    
    public DecodingProperty(int id, String name, int[] range, int type, int owner) {
      super();
      this.id = id;
      this.name = name;
      this.range = range;
      this.type = type;
      this.owner = owner;
    }
    
    public int getId() {
      return id;
    }
    
    public String getName() {
      return name;
    }
    
    public int[] getRange() {
      return range;
    }
    
    public int getType() {
      return type;
    }
    
    public int getOwner() {
      return owner;
    }
    
    public void setOwner(int owner) {
      this.owner = owner;
    }
    
    /**
     * The range is inclusive at both ends. For example, with range {0, 255}, the value 255 passes
     * and 256 fails. A string-typed property is rejected even if it has a range, and so is a
     * property whose range was never read.
     */
    public boolean isPropertyValueValid(int value) {
      // only integer (0) and char (2) properties carry a range
      if ((range == null) || (type != 0 && type != 2)) {
        return false;
      }
      return range[0] <= value && value <= range[1];
    }
    
    /**
     * A null value is always rejected. For property 200001, any value the package manager reports
     * as a protected broadcast is refused before the type is looked at. Apart from that, only
     * string-typed (1) properties accept a string, so int and char properties always return false
     * here.
     */
    public boolean isPropertyValueValid(String value) {
      if (value != null) {
        // the broadcast property must not name a protected broadcast
        if (id == 200001) {
          
          if (sPM == null) {
            sPM = new DLIPackageManager();
          }
          
          if (sPM.isProtectedBroadcast(value)) {
            return false;
          }
          
        }
        // string type
        if (this.type == 1) {
          return true;
        }
      }
      
      return false;
    }
    
    /**
     * Covers the same five fields that equals compares, so calling setOwner changes the hash code
     * of an existing instance.
     */
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + id;
      result = prime * result + ((name == null) ? 0 : name.hashCode());
      result = prime * result + owner;
      result = prime * result + Arrays.hashCode(range);
      result = prime * result + type;
      return result;
    }
    
    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      final DecodingProperty other = (DecodingProperty) obj;
      if (id != other.id) {
        return false;
      }
      if (name == null) {
        if (other.name != null) {
          return false;
        }
      } else if (!name.equals(other.name)) {
        return false;
      }
      if (owner != other.owner) {
        return false;
      }
      if (!Arrays.equals(range, other.range)) {
        return false;
      }
      if (type != other.type) {
        return false;
      }
      return true;
    }
    
    @Override
    public String toString() {
      // Type and owner codes are rendered through the nested mappers, and any code outside their
      // known set prints as INVALID!.
      return "DecodingProperty [id=" + id + ", name=" + name + ", range=" + Arrays.toString(range) + ", type=" + Type.toString(type) + ", owner="
          + Owner.toString(owner) + "]";
    }
    
    /**
     * The JSON words map to codes int→0, string→1, char→2, so the numbers do not follow the order
     * of the words. typeString must be non-null, since equals is called on it.
     */
    public static class Type {
      public static int fromString(String typeString) {
        int type = -1;
        
        if (typeString.equals("int")) {
          type = 0;
        } else if (typeString.equals("char")) {
          type = 2;
        } else if (typeString.equals("string")) {
          type = 1;
        } else {
          Logger.e("DL-Knowledge", "typeFromString: unknown Type");
        }
        
        return type;
      }
      
      public static String toString(int type) {
        String typeString;
        
        switch (type) {
          case 0:
            typeString = "INTEGER";
            break;
          case 1:
            typeString = "STRING";
            break;
          case 2:
            typeString = "CHAR";
            break;
          default:
            typeString = "INVALID!";
        }
        
        return typeString;
      }
    }
    
    /**
     * The JSON words map to codes device→0, scanner→1, post_processing→2, dynamic→3,
     * scanner_controller→4. Anything else is logged and gives -1, and a null argument throws
     * because equals is called on it.
     */
    public static class Owner {
      public static int fromString(String ownerString) {
        int owner = -1;
        
        if (ownerString.equals("device")) {
          owner = 0;
        } else if (ownerString.equals("scanner")) {
          owner = 1;
        } else if (ownerString.equals("post_processing")) {
          owner = 2;
        } else if (ownerString.equals("dynamic")) {
          owner = 3;
        } else if (ownerString.equals("scanner_controller")) {
          owner = 4;
        } else {
          Logger.e("DL-Knowledge", "ownerFromString: unknown Owner");
        }
        
        return owner;
      }
      
      public static String toString(int owner) {
        String ownerString;
        
        switch (owner) {
          case 0:
            ownerString = "DEVICE";
            break;
          case 1:
            ownerString = "SCANNER";
            break;
          case 2:
            ownerString = "POST PROCESSING";
            break;
          case 3:
            ownerString = "DYNAMIC";
            break;
          case 4:
            ownerString = "SCANNER CONTROLLER";
            break;
          default:
            ownerString = "INVALID!";
        }
        
        return ownerString;
      }
    }
  }
  
  /**
   * Pairs a property id with its default value as text. Equality and hashing use both fields, and
   * setValue changes both results.
   */
  public static class DefaultProperty {
    private int id;
    private String value;
    
    public DefaultProperty(int id, String value) {
      super();
      this.id = id;
      this.value = value;
    }
    
    public int getId() {
      return id;
    }
    
    public String getValue() {
      return value;
    }
    
    public void setValue(String value) {
      this.value = value;
    }
    
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + id;
      result = prime * result + ((value == null) ? 0 : value.hashCode());
      return result;
    }
    
    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      final DefaultProperty other = (DefaultProperty) obj;
      if (id != other.id) {
        return false;
      }
      if (value == null) {
        if (other.value != null) {
          return false;
        }
      } else if (!value.equals(other.value)) {
        return false;
      }
      return true;
    }
    
    @Override
    public String toString() {
      return "DefaultProperty [id=" + id + ", value=" + value + "]";
    }
  }
  
  /**
   * Returns null only when UTF-8 decoding is unavailable. When a read fails with an IOException,
   * the entries parsed so far are returned.
   */
  static SparseArray<DecodingProperty> prepareKnowledge(Context context) {
    // 217 is only a starting capacity; the SparseArray grows if more ids arrive.
    SparseArray<DecodingProperty> definitions = new SparseArray<DecodingProperty>(217);
    
    InputStream is = context.getResources().openRawResource(R.raw.decoding_properties_definition);
    Reader r;
    try {
      r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
    } catch (UnsupportedEncodingException e1) {
      Logger.e("DL-Knowledge", "prepareKnowledge: error encoding", e1);
      return null;
    }
    JsonReader reader = new JsonReader(r);
    
    try {
      // The expected shape is a top-level object holding a "version" string and a
      // "decoding-properties" array. Each element of that array is an object with id, name, owner,
      // type and range.
      reader.beginObject();
      while (reader.hasNext()) {
        String name = reader.nextName();
        if (name.equals("version")) {
          sVersion = reader.nextString();
          continue;
        }
        if (name.equals("decoding-properties")) {
          reader.beginArray();
          while (reader.hasNext()) {
            
            reader.beginObject();
            
            // These defaults stand when a key is absent. An entry with no id is stored under 0,
            // and one with no range gets null, which makes the int validator reject every value.
            int do_id = 0;
            String do_name = null;
            int do_owner = -1;
            int do_type = -1;
            int[] do_range = null;
            while (reader.hasNext()) {
              String key = reader.nextName();
              if (key.equals("id")) {
                do_id = reader.nextInt();
                continue;
              }
              if (key.equals("name")) {
                do_name = reader.nextString();
                continue;
              }
              if (key.equals("owner")) {
                do_owner = DecodingProperty.Owner.fromString(reader.nextString());
                continue;
              }
              if (key.equals("type")) {
                do_type = DecodingProperty.Type.fromString(reader.nextString());
                continue;
              }
              if (key.equals("range")) {
                reader.beginArray();
                // Each pass reads two numbers, so [1, 99] yields the range {1, 99}.
                while (reader.hasNext()) {
                  int rangeLow = reader.nextInt();
                  int rangeHigh = reader.nextInt();
                  do_range = new int[] {rangeLow, rangeHigh};
                }
                reader.endArray();
                continue;
              }
            }
            reader.endObject();
            
            // put replaces any earlier definition with the same id, so the last one in the file
            // wins.
            definitions.put(do_id, new DecodingProperty(do_id, do_name, do_range, do_type, do_owner));
          }
          reader.endArray();
        }
      }
      reader.endObject();
    } catch (IOException e) {
      Logger.e("DL-Knowledge", "prepareKnowledge: error", e);
      // The finally block still runs before this partial map reaches the caller.
      return definitions;
    } finally {
      try {
        reader.close();
        r.close();
        is.close();
      } catch (IOException e) {
        Logger.e("DL-Knowledge", "prepareKnowledge: cannot close", e);
      }
    }
    
    return definitions;
  }
  
  /**
   * These three entry points differ only in which raw defaults resource they hand to
   * readDefaultProperties.
   */
  static SparseArray<DefaultProperty> prepareLinearDefaults(Context context) {
    return readDefaultProperties(context, R.raw.decoding_default_linear_properties);
  }
  
  static SparseArray<DefaultProperty> prepareImagerDefaults(Context context) {
    return readDefaultProperties(context, R.raw.decoding_default_imager_properties);
  }
  
  static SparseArray<DefaultProperty> prepareImagerWithDigimarcDefaults(Context context) {
    return readDefaultProperties(context, R.raw.decoding_default_imager_digimarc_properties);
  }
  
  /**
   * Same streaming pattern and error handling as prepareKnowledge, but it builds id/value pairs.
   * The file must carry the same version string that prepareKnowledge stored.
   */
  private static SparseArray<DefaultProperty> readDefaultProperties(Context context, int correspondingRes) {
    SparseArray<DefaultProperty> defaults = new SparseArray<DefaultProperty>(217);
    
    InputStream is = context.getResources().openRawResource(correspondingRes);
    Reader r;
    try {
      r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
    } catch (UnsupportedEncodingException e1) {
      Logger.e("DL-Knowledge", "readDefaultProperties: error encoding", e1);
      return null;
    }
    JsonReader reader = new JsonReader(r);
    
    try {
      reader.beginObject();
      while (reader.hasNext()) {
        String name = reader.nextName();
        if (name.equals("version")) {
          // The check runs wherever the "version" key appears. If it comes after
          // "default-properties", the entries already read are kept in the map that is returned.
          if (!reader.nextString().equals(sVersion)) {
            Logger.wtf("DL-Knowledge", "readDefaultProperties: error mismatch");
            // This returns from inside the try block, so the streams are still closed by the
            // finally block.
            return defaults;
          }
        } else if (name.equals("default-properties")) {
          reader.beginArray();
          while (reader.hasNext()) {
            
            reader.beginObject();
            
            // A missing id stores the entry under 0, and a missing value leaves it null.
            int do_id = 0;
            String do_value = null;
            while (reader.hasNext()) {
              String key = reader.nextName();
              if (key.equals("id")) {
                do_id = reader.nextInt();
                continue;
              }
              if (key.equals("value")) {
                do_value = reader.nextString();
                continue;
              } else {
                reader.nextString();
              }
            }
            reader.endObject();
            
            // A later entry with the same id overwrites the earlier one.
            defaults.put(do_id, new DefaultProperty(do_id, do_value));
          }
          reader.endArray();
        }
      }
      reader.endObject();
    } catch (IOException e) {
      Logger.e("DL-Knowledge", "readDefaultProperties: error", e);
      return defaults;
    } finally {
      try {
        reader.close();
        r.close();
        is.close();
      } catch (IOException e) {
        Logger.e("DL-Knowledge", "readDefaultProperties: cannot close", e);
      }
    }
    
    return defaults;
  }
  
}
