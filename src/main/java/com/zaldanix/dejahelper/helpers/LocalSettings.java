package com.zaldanix.dejahelper.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * Static accessors over the private SharedPreferences file "DejaHelper". Booleans are stored as
 * longs, 1 for true and 0 for false.
 */
public class LocalSettings {
    /**
     * These strings are the stored key names. Changing one makes existing values unreachable, and
     * reads fall back to the default.
     */
    public static final String PREF_KEY_LAST_INCOMMING_CALL =      "lastIncommingCall";
    public static final String PREF_KEY_LAST_OUTGOING_CALL =       "lastOutgoingCall";
    public static final String PREF_KEY_LAST_CALL_START_TIME =     "lastCallStartTime";
    public static final String PREF_KEY_CALL_NOTIFICATIONS =       "callNotifications";
    public static final String PREF_KEY_SYNC_CALL_LOG =            "syncCallLog";
    /**
     * This key has no entry in m_hashDefaults, so only the getLocalSetting overloads that take a
     * default can read it.
     */
    public static final String PREF_KEY_LOGGING_UNTIL =            "loggingUntil";

    // Hash to hold the default values used as fallbacks
    public static HashMap<String, Object> m_hashDefaults = new HashMap<String, Object>();

    static {
        // Keys without an entry here have no default and will throw when read through
        // getLocalSettingStr() / getLocalSettingLong().
        m_hashDefaults.put(PREF_KEY_LAST_INCOMMING_CALL,    null);
        // A null default makes getLocalSettingStr return null when nothing is stored.
        m_hashDefaults.put(PREF_KEY_LAST_OUTGOING_CALL,     null);
        m_hashDefaults.put(PREF_KEY_LAST_CALL_START_TIME,   (long)0);
        // Stored as 1, so getLocalSettingsBoolean reads true until the setting is written.
        m_hashDefaults.put(PREF_KEY_CALL_NOTIFICATIONS,     (long)1);
        m_hashDefaults.put(PREF_KEY_SYNC_CALL_LOG,          (long)0);
    }

    /**
     * Returns the default only when it is a String. A numeric default gives null here.
     */
    public static String getDefaultPrefStr(String sKey) {
        if (m_hashDefaults == null) return null;
        // Uses containsKey, so keys mapped to null still count as having a default.
        if (!m_hashDefaults.containsKey(sKey)) throw new RuntimeException("getLocalSetting(" + sKey + ") does not have a default value");

        Object objDefault = m_hashDefaults.get(sKey);

        String sValue = null;
        if (objDefault != null && objDefault instanceof String) sValue = (String)objDefault;

        return sValue;
    }

    /**
     * A Boolean default maps to 1 or 0. A null or String default gives 0.
     */
    public static long getDefaultPrefLong(String sKey) {
        if (m_hashDefaults == null) return 0;
        if (!m_hashDefaults.containsKey(sKey)) throw new RuntimeException("getLocalSettingLong(" + sKey + ") does not have a default value");

        Object objDefault = m_hashDefaults.get(sKey);

        long lValue = 0;
        if (objDefault != null) {
            if (objDefault instanceof Long) lValue = (Long)objDefault;
            else if (objDefault instanceof Integer) lValue = (Integer)objDefault;
            else if (objDefault instanceof Boolean) {
                if ((Boolean)objDefault == true) lValue = 1;
            }
        }

        return lValue;
    }

    /**
     * Returns the local setting corresponding to the key
     * 
     * @param c Context to retrieve the shared preferences from
     * @param sKey SharedPreferences key to pull the value from (use one of the available keys in this class)
     * @return The value corresponding to the key
     * @throws RuntimeException if using a key that does not have a default configured in m_hashDefaults
     */
    public static String getLocalSettingStr(Context c, String sKey) { 
        // The default is looked up before the context check, so an unlisted key throws even with a
        // null context.
        String sDefault = getDefaultPrefStr(sKey);
        if (c == null) return sDefault;
        if (sKey == null || sKey.length() == 0) return sDefault;

        String sValue = sDefault;
        SharedPreferences pref = c.getSharedPreferences("DejaHelper", Context.MODE_PRIVATE);
        if (pref != null) {
            sValue = pref.getString(sKey, sDefault);
        }

        return sValue;
    }

    /**
     * Returns the local setting corresponding to the key
     * 
     * @param c Context to retrieve the shared preferences from
     * @param sKey SharedPreferences key to pull the value from (use one of the available keys in this class)
     * @return The value corresponding to the key
     * @throws RuntimeException if using a key that does not have a default configured in m_hashDefaults
     */
    public static long getLocalSettingLong(Context c, String sKey) { 
        long lDefault = getDefaultPrefLong(sKey);
        if (c == null) return lDefault;
        if (sKey == null || sKey.length() == 0) return lDefault;

        long lValue = lDefault;
        SharedPreferences pref = c.getSharedPreferences("DejaHelper", Context.MODE_PRIVATE);
        if (pref != null) {

                // SharedPreferences.getLong throws ClassCastException if a value of another type
                // is stored under this key.
                lValue = pref.getLong(sKey, lDefault);
        }

        return lValue;
    }

    /**
     * Returns a boolean from an existing local setting
     * 
     * @param c The context to retrieve the shared preferences from
     * @param sKey The key to pull the value from
     * @return The boolean value corresponding to the key
     */
    public static boolean getLocalSettingsBoolean(Context c, String sKey) {
        // Only exactly 1 reads as true. A stored 2 or -1 reads as false.
        long lValue = getLocalSettingLong(c, sKey);
        return (lValue == 1 ? true: false);
    }

    /**
     * Does not consult m_hashDefaults, so any key works without throwing.
     */
    public static String getLocalSetting(Context c, String sKey, String sDefault) {
        if (c == null) return sDefault;
        if (sKey == null || sKey.length() == 0 || c == null) return sDefault;

        String sValue = sDefault;
        SharedPreferences pref = c.getSharedPreferences("DejaHelper", Context.MODE_PRIVATE);
        if (pref != null) sValue = pref.getString(sKey, sDefault);

        return sValue;
    }

    /**
     * Only a null context falls back to lDefault. The key is passed to getLong as given.
     */
    public static long getLocalSetting(Context c, String sKey, long lDefault) {
        long lValue = lDefault;
        if (c != null) {
            SharedPreferences pref = c.getSharedPreferences("DejaHelper", Context.MODE_PRIVATE);
            if (pref != null) lValue = pref.getLong(sKey, lDefault);
        }

        return lValue;
    }

    public static boolean getLocalSetting(Context c, String sKey, boolean bDefault) {
        // Reads the same long 1/0 encoding that setLocalSetting(boolean) writes.
        long lValue = getLocalSetting(c, sKey, (bDefault == true ? 1: 0));
        return (lValue == 1 ? true: false);
    }

    /**
     * commit() writes synchronously before returning. Its result is ignored.
     */
    public static void setLocalSetting(Context c, String sKey, String sValue) {
        if (c != null) {
            c.getSharedPreferences("DejaHelper", Context.MODE_PRIVATE).edit().putString(sKey, sValue).commit();
        }
    }

    public static void setLocalSetting(Context c, String sKey, long lValue) {
        if (c != null) {
            c.getSharedPreferences("DejaHelper", Context.MODE_PRIVATE).edit().putLong(sKey, lValue).commit();
        }
    }

    public static void setLocalSetting(Context c, String sKey, boolean bValue) {
        // Stored as a long, so SharedPreferences.getBoolean on this key would throw
        // ClassCastException.
        setLocalSetting(c, sKey, (bValue == true ? 1: 0));
    }

    public static void clearLocalSetting(Context c, String sKey) {
        // Requires a non-null context, unlike the setters.
        c.getSharedPreferences("DejaHelper", Context.MODE_PRIVATE).edit().remove(sKey).commit();
    }

}
