/*
 * Keeps the catalog in SQLite: categories, songs with a downloaded flag, and one version row. Each
 * static method builds a new helper, takes a writable database and closes it through
 * try-with-resources, so no connection is held between calls. The songs' downloaded column is
 * written only by checkDownloads, which compares each stored url with files in the media folder.
 * saveVersion deletes before it inserts, so the version table keeps at most one row when only this
 * class writes to it.
 */
package com.drabedex.android.childEnglishEdu.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drabedex.android.childEnglishEdu.common.AppUtils;
import com.drabedex.android.childEnglishEdu.domain.AgeEntity;
import com.drabedex.android.childEnglishEdu.domain.ClientVersion;
import com.drabedex.android.childEnglishEdu.domain.SongEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The stored catalog: categories, songs and the catalog version. Each call opens the database
 * and closes it again.
 */
public class DataStore extends SQLiteOpenHelper {
    /**
     * The file name handed to SQLiteOpenHelper together with schema version 1.
     */
    public static final String DB_NAME = "songs.db";

    /**
     * Private, so the only instances are the short-lived ones that open creates.
     */
    private DataStore(Context context) {
        // With the version fixed at 1, the helper runs onCreate for a new file and never calls
        // onUpgrade.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No key or unique constraint, so saving the same list twice stores each row twice;
        // clearCategories empties the table first.
        db.execSQL("CREATE TABLE categories (catid INTEGER, catname TEXT, ads TEXT, states INTEGER)");
        // downloaded is not set by saveSongs, so a freshly saved song reads 0 until checkDownloads
        // runs.
        db.execSQL("CREATE TABLE songs (name TEXT, url TEXT, catName TEXT, states INTEGER, downloaded INTEGER DEFAULT 0)");
        // A single text column; saveVersion replaces rather than adds.
        db.execSQL("CREATE TABLE version (pc_version TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * getWritableDatabase creates the file and runs onCreate on first use; the caller owns the
     * returned database and must close it.
     */
    private static SQLiteDatabase open(Context context) {
        return new DataStore(context).getWritableDatabase();
    }

    /**
     * A null where clause deletes every row.
     */
    public static void clearCategories(Context context) {
        try (SQLiteDatabase db = open(context)) {
            db.delete("categories", null, null);
        }
    }

    /**
     * A null where clause deletes every row.
     */
    public static void clearSongs(Context context) {
        try (SQLiteDatabase db = open(context)) {
            db.delete("songs", null, null);
        }
    }

    /**
     * The inserts share one transaction, so the list commits as a whole; an empty list commits
     * nothing, and a null list throws at the loop.
     */
    public static void saveCategories(Context context, List<AgeEntity> categories) {
        try (SQLiteDatabase db = open(context)) {
            db.beginTransaction();
            for (AgeEntity age : categories) {
                ContentValues values = new ContentValues();
                values.put("catid", age.getCatid());
                values.put("catname", age.getCatname());
                values.put("ads", age.getAds());
                values.put("states", age.getStates());
                db.insert("categories", null, values);
            }
            // endTransaction commits only after this mark; without it every insert above would be
            // rolled back.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Same pattern as saveCategories: one transaction, one row per song, downloaded left at its
     * default.
     */
    public static void saveSongs(Context context, List<SongEntity> songs) {
        try (SQLiteDatabase db = open(context)) {
            db.beginTransaction();
            for (SongEntity song : songs) {
                ContentValues values = new ContentValues();
                values.put("name", song.getName());
                values.put("url", song.getUrl());
                values.put("catName", song.getCatName());
                values.put("states", song.getStates());
                db.insert("songs", null, values);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Marks each stored song downloaded when "<file name>.mp4" stands in the media folder that
     * DownloadService writes to, and not downloaded otherwise.
     */
    public static void checkDownloads(Context context) {
        // An empty string means no folder is stored.
        String path = AppUtils.getDownloadPath(context);
        if (path.length() == 0) {
            path = AppUtils.getDefaultDownloadPath();
        } else if (AppUtils.shouldResolvePath(path)) {
            // Example: stored "kidsapp" resolves to "<external files dir>/kidsapp", the replace
            // drops "/kidsapp", and the media folder becomes "<external files dir>/kidsapp/mp4".
            // An absolute "/sdcard/videos" skips both branches and gives
            // "/sdcard/videos/kidsapp/mp4".
            path = AppUtils.resolvePath(path, context).replace("/kidsapp", "");
        }
        File mediaDir = new File(path, "kidsapp/mp4");
        // The cursor is declared second, so it is closed before the database.
        try (SQLiteDatabase db = open(context); Cursor cursor = db.query("songs", new String[]{"url"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                String url = cursor.getString(0);
                ContentValues values = new ContentValues();
                values.put("downloaded", new File(mediaDir, AppUtils.getFileName(url) + ".mp4").exists() ? 1 : 0);
                // Rows are matched by url, so every row that shares a url gets the same flag.
                db.update("songs", values, "url = ?", new String[]{url});
            }
        }
    }

    /**
     * Replaces the stored version.
     */
    public static void saveVersion(Context context, ClientVersion version) {
        // The delete and the insert are not in one transaction, so a failing insert leaves the
        // table empty.
        try (SQLiteDatabase db = open(context)) {
            db.delete("version", null, null);
            ContentValues values = new ContentValues();
            values.put("pc_version", version.getPc_version());
            db.insert("version", null, values);
        }
    }

    /**
     * Returns an empty list when no version was saved.
     */
    public static List<ClientVersion> getVersions(Context context) {
        List<ClientVersion> versions = new ArrayList<ClientVersion>();
        try (SQLiteDatabase db = open(context); Cursor cursor = db.query("version", new String[]{"pc_version"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                versions.add(new ClientVersion(cursor.getString(0)));
            }
        }
        return versions;
    }
}
