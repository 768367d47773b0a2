/*
 * Wraps the application's default SharedPreferences with typed read and write helpers keyed by
 * string. Each write opens an editor, stores one value and commits it synchronously before
 * returning. A null Context leaves the store empty, in which case writes silently return and reads
 * are not usable.
 */
package app.purchase;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceStore {

    /**
     * Null only when the constructor got a null Context.
     */
    private SharedPreferences prefs = null;


    public PreferenceStore(Context context){
        if(context != null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    /**
     * Requires a Context at construction; the default is returned when the key is missing.
     */
    public boolean readBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public int readInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public String readString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /**
     * Returns without effect when no store exists.
     */
    public void writeBoolean(String key, boolean value) {
        if(prefs == null){
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);    // gspeicherte Einstellungen speichern
        editor.commit();                 // Einstellungen speichern
    }

    public void writeInt(String key, int value) {
        if(prefs == null){
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);    // gspeicherte Einstellungen speichern
        editor.commit();                 // Einstellungen speichern
    }

    /**
     * Stores the trimmed text, so "  abc " is saved as "abc"; a null value skips trimming and
     * putString with null removes the key.
     */
    public void writeString(String key, String value) {
        if(prefs == null){
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if(value != null){
            value = value.trim();
        }
        editor.putString(key, value);    // gspeicherte Einstellungen speichern
        editor.commit();                 // Einstellungen speichern
    }

}
