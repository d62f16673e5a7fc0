package com.norrazo.hpl;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small strings kept in the app's SharedPreferences, so they last across starts.
 */
public class LocalStrUtils {
    private final SharedPreferences preferences;

    private LocalStrUtils(Context context) {
        preferences = context.getSharedPreferences("local_str", Context.MODE_PRIVATE);
    }

    public static LocalStrUtils getInstance(Context context) {
        // Built on the application context, so an instance holds no activity; each call makes a
        // new wrapper over the same file.
        return new LocalStrUtils(context.getApplicationContext());
    }

    /**
     * Returns "" when nothing is stored under the key.
     */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        // apply() writes to disk in the background; a getString on these preferences sees the new
        // value at once.
        preferences.edit().putString(key, value).apply();
    }
}
