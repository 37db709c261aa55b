/*
 * Stores string, string-set and int values under caller keys in the private SharedPreferences file
 * ProPTTSDKPref, through one shared instance. Each put opens an editor and commits synchronously.
 * Each get reads the value for a key and returns the caller's default when the key is absent.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class PreferencesStore {

	private Context ctx = null;
	private static PreferencesStore instance = null;
	
	private PreferencesStore(Context ctx) {
		this.ctx = ctx;
	}
	
	/**
	 * The context from the first call is kept, and later context arguments are ignored.
	 */
	public static PreferencesStore getInstance(Context ctx) {
		if(instance == null)
			instance = new PreferencesStore(ctx);
		return instance;
	}
	
	
	public void putString(String key, String value) { 
        SharedPreferences.Editor editor = ctx.getSharedPreferences("ProPTTSDKPref", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // commit writes to disk before returning. Its success flag is ignored here.
        editor.commit();
    }
 
    public String getString(String key , String defaultValue) { 
        SharedPreferences prefs = ctx.getSharedPreferences("ProPTTSDKPref", Context.MODE_PRIVATE);
        return prefs.getString(key, defaultValue);
    }
    
    public void putStringSet(String key, Set<String> s) { 
        SharedPreferences.Editor editor = ctx.getSharedPreferences("ProPTTSDKPref", Context.MODE_PRIVATE).edit();
        editor.putStringSet(key, s);
        editor.commit();
    }
 
    public Set<String> getStringSet(String key , Set<String> defaultValue) { 
        SharedPreferences prefs = ctx.getSharedPreferences("ProPTTSDKPref", Context.MODE_PRIVATE);
        // SharedPreferences hands back its internal set, which must not be modified. So a HashSet
        // copy is returned that callers may change freely. A missing key with a null default
        // returns null.
        Set s = prefs.getStringSet(key, defaultValue);
        if(s != null) {
        	Set set = new HashSet(s);
        	return set;
        } else {
        	return s;
        }
    }
    
    public void putInt(String key, int value) { 
        SharedPreferences.Editor editor = ctx.getSharedPreferences("ProPTTSDKPref", Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.commit();
    }
 
    public int getInt(String key , int defaultValue) { 
        SharedPreferences prefs = ctx.getSharedPreferences("ProPTTSDKPref", Context.MODE_PRIVATE);
        // Throws ClassCastException when the key holds a value that is not an int.
        return prefs.getInt(key, defaultValue);
    }
}
