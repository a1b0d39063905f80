/*
 * Wraps one private SharedPreferences file for int settings; the mode argument decides whether an
 * Editor exists.
 */
package app.superfast;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Integer settings in one preferences file: a "read" instance reads, an "edit" instance saves.
 */
public class PrefManager {
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;

    public PrefManager(Context context, String file, String mode) {
        prefs = context.getSharedPreferences(file, Context.MODE_PRIVATE);
        // Any mode other than "edit" leaves editor null, so SaveIntData works only on an "edit"
        // instance.
        editor = mode.equals("edit") ? prefs.edit() : null;
    }

    public int ReadInt(String key) {
        // A key never saved reads as 0.
        return prefs.getInt(key, 0);
    }

    public void SaveIntData(String key, int value) {
        editor.putInt(key, value).commit();
    }
}
