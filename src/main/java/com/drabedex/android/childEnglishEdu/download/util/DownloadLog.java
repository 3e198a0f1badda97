/*
 * Writes a debug message to Android's log under the caller's tag.
 */
package com.drabedex.android.childEnglishEdu.download.util;

import android.util.Log;

public class DownloadLog {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
