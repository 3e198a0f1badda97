package com.drabedex.android.childEnglishEdu.common;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Settings, paths and names shared by the download and catalog services. All values live in
 * SettingsStore.
 */
public class AppUtils {
    public static final String KEY_DOWNLOAD_PATH = "download_path";
    public static final String KEY_DOWNLOAD_FLAG = "download_flag";
    /**
     * Local broadcast sent when ServiceSongData has finished a catalog load, whatever its outcome.
     */
    public static final String ACTION_DATA_LOAD_FINISHED = "com.drabedex.android.childEnglishEdu:action_data_load_finished";

    /**
     * The stored download folder, "" when none is stored.
     */
    public static String getDownloadPath(Context context) {
        return SettingsStore.getInstance(context).prefs.getString(KEY_DOWNLOAD_PATH, "");
    }

    public static String getDefaultDownloadPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * A relative path is stored relative to the app's external storage.
     */
    public static boolean shouldResolvePath(String path) {
        return !path.startsWith("/");
    }

    public static String resolvePath(String path, Context context) {
        return new File(context.getExternalFilesDir(null), path).getAbsolutePath();
    }

    /**
     * The last segment of the url without its extension: ".../abc.mp4" gives "abc".
     */
    public static String getFileName(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    public static void setDownloadFlag(Context context, String flag) {
        SettingsStore.getInstance(context).putString(KEY_DOWNLOAD_FLAG, flag);
    }

    public static void saveInt(Context context, int value, String key) {
        SettingsStore.getInstance(context).prefs.edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return SettingsStore.getInstance(context).prefs.getInt(key, 0);
    }

    public static void onDataLoadFinished(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_DATA_LOAD_FINISHED));
    }
}
