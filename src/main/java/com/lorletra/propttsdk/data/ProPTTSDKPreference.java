/*
 * Stores SDK settings and cached lists as strings, string sets and ints in one private
 * SharedPreferences file named by SHARED_PREF. A single lazily created instance keeps the first
 * Context it is given and opens the preferences on every call. The KEY_ constants name the entries
 * callers read and write. Saves use commit, so each write is finished before the method returns.
 */
package com.lorletra.propttsdk.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class ProPTTSDKPreference {
    public static final String SHARED_PREF = "ProPTTSDKPref";
    private static ProPTTSDKPreference instance = null;
    private Context context;

    public final static String KEY_LAST_LOGINNED_SERVER_ADDRESS = "sdk_last_loginned_serverAddress";
    public final static String KEY_LAST_LOGINNED_USER_ID = "sdk_last_loginned_userID";
    public final static String KEY_LAST_LOGINNED_USER_DB_ID = "sdk_last_loginned_userDBID";

    public final static String KEY_CHANNEL_CHANGE_NUMBER = "sdk_channel_change_number";
    public final static String KEY_BUDDY_CHANGE_NUMBER = "sdk_buddy_change_number";

    public final static String KEY_ORGANIZAIONS_CHANGE_NUMBER = "sdk_organizaion_change_number";
    public final static String KEY_SERVER_ADDRESS = "sdk_server_address";
    public final static String KEY_MY_NAME = "sdk_my_name";

    public final static String KEY_ORGANIZAIONS = "sdk_organizations";
    public final static String KEY_CHANNELS = "sdk_channels";
    public final static String KEY_USERS = "sdk_users";
    public final static String KEY_MEMBERS = "sdk_members";

    public final static String KEY_BUDDIES = "sdk_buddies";
    public final static String KEY_BUDDY_GROUPS = "sdk_groups";

    public final static String KEY_BLUETOOTH_DEVICES = "KEY_BLUETOOTH_DEVICES";

    /**
     * The context of the first call is kept for the life of the process; later contexts are
     * ignored.
     */
    public static ProPTTSDKPreference getInstance(Context context) {
        if (instance == null) {
            instance = new ProPTTSDKPreference(context);
        }
        return instance;
    }

    private ProPTTSDKPreference(Context context) {
        this.context = context;
    }

    public String loadString(String key, String defaultValue) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
        return pref.getString(key, defaultValue);
    }
    public void saveString(String key, String value) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        // commit writes synchronously and blocks the calling thread until the file is updated; its
        // result is not checked.
        editor.commit();
    }

    /**
     * The set from getStringSet is copied into a new HashSet so callers can change the result
     * without altering the stored set. A null default stays null.
     */
    public Set<String> loadStringSet(String key, Set<String> defaultValue) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
        Set<String> values = pref.getStringSet(key, defaultValue);
        if(values!=null){
            values = new HashSet<String>(values);
        }
        return values;
    }

    /**
     * Stores a Set, not an array, so order and duplicates are not kept; read it back with
     * loadStringSet.
     */
    public void saveStringArray(String key, Set<String> values) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putStringSet(key, values);
        editor.commit();
    }


    /**
     * Writes synchronously with commit, like the other save methods; read the value back with
     * loadInt under the same key.
     */
    public void saveInt(String key, int value) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public int loadInt(String key, int defaultValue) {
        SharedPreferences pref = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
        return pref.getInt(key, defaultValue);
    }
}
