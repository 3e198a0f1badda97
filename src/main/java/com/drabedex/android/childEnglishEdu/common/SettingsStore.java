package com.drabedex.android.childEnglishEdu.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one SharedPreferences store. AppUtils reads and writes its values through prefs.
 */
public class SettingsStore {
    static final String NAME = "settings";
    final SharedPreferences prefs;

    private SettingsStore(Context context) {
        prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static SettingsStore getInstance(Context context) {
        return new SettingsStore(context.getApplicationContext());
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
