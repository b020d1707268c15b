package nl.torvira.sscict.serviceinfo.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Plain string settings of the app, kept in one SharedPreferences file.
 */
public class AppPreferences {

    private static final String PREFERENCES_NAME = "AppPreferences";

    private final SharedPreferences sharedPreferences;

    public AppPreferences(final Context context) {
        sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored text, or defaultValue when the key was never stored.
     */
    public String getString(final String key, final String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    /**
     * Stores synchronously, so a reader right after sees the value.
     */
    public void putString(final String key, final String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }
}
