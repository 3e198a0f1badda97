/*
 * Writes debug messages to Android's log under one fixed app tag.
 */
package com.drabedex.android.childEnglishEdu.internal.util;

import android.util.Log;

public class Logger {
    static final String TAG = "childEnglishEdu";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
