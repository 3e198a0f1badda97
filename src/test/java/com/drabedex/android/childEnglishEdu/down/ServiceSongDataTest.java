/*
 * Runs ServiceSongData against a local HTTP server that listens on the loopback address at the
 * port and path of R.string.server_version and answers with the JSON held in the catalog field.
 * Each test sets that JSON, runs the service through sync(), then checks the stored tables with
 * rows() and the video files made with video(). As the tests show, "main_data" is 3 when a catalog
 * is stored, 2 when the stored catalog is kept, and 1 when loading fails with nothing stored
 * before.
 */
package com.drabedex.android.childEnglishEdu.down;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;

import com.drabedex.android.childEnglishEdu.R;
import com.drabedex.android.childEnglishEdu.common.AppUtils;
import com.drabedex.android.childEnglishEdu.db.DataStore;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The catalog sync against a stand-in catalog server on the host and port of
 * R.string.server_version.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceSongDataTest {
    private Application app;
    private HttpServer server;
    /**
     * Volatile because the test thread writes it while the server's handler thread reads it on
     * each request, so a test can change the answer between syncs.
     */
    private volatile String catalog;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        URI uri = URI.create(app.getString(R.string.server_version));
        // The URI needs an explicit port: getPort() gives -1 otherwise, and InetSocketAddress
        // rejects that.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), uri.getPort()), 0);
        server.createContext(uri.getPath(), exchange -> {
            byte[] body = catalog.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count, so non-ASCII names
            // still match the declared length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Category 351 has the "ads" text and no songs. songOf794 lets a test change one song name
     * while keeping the rest of the catalog.
     */
    private static String catalog(String version, String songOf794) {
        return "{\"app\":{\"pc_version\":\"" + version + "\"},\"contents\":["
                + "{\"catid\":351,\"catname\":\"Top\",\"ads\":\"Sing along\",\"cat_contents\":[]},"
                + "{\"catid\":794,\"catname\":\"Age 2\",\"cat_contents\":[{\"name\":\"" + songOf794 + "\",\"url\":\"http://v/" + songOf794 + ".mp4\"}]},"
                + "{\"catid\":796,\"catname\":\"Age 4\",\"cat_contents\":[{\"name\":\"Bus\",\"url\":\"http://v/bus.mp4\"}]},"
                + "{\"catid\":12,\"catname\":\"Age 6\",\"cat_contents\":[{\"name\":\"Rain\",\"url\":\"http://v/rain.mp4\"}]}]}";
    }

    /**
     * Starts the service as the host does and waits until it stops itself; gives "main_data".
     */
    private int sync() throws InterruptedException {
        // The service does its work off the main thread and stops itself, so this call returns
        // before the sync is done.
        Robolectric.buildService(ServiceSongData.class).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms for up to 10 s. Idling the main looper runs whatever the service
        // posted there, including its stop.
        while (shadowOf(app).getNextStoppedService() == null) {
            assertTrue("the service was not stopped", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return AppUtils.getInt(app, "main_data");
    }

    /**
     * Joins each row's columns with '|'; for example, catid 794 with name "Age 2" and state 2
     * gives "794|Age 2|2".
     */
    private List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(DataStore.DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder(cursor.getString(0));
                for (int i = 1; i < cursor.getColumnCount(); i++) {
                    row.append('|').append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private static File video(String name) {
        return new File(Environment.getExternalStorageDirectory(), "kidsapp/mp4/" + name + ".mp4");
    }

    @Test
    public void syncStoresANewCatalog() throws Exception {
        catalog = catalog("7", "Abc");
        // An empty file for Bus is enough for the sync to mark that song downloaded.
        assertTrue(video("bus").getParentFile().mkdirs() && video("bus").createNewFile());

        assertEquals(3, sync());
        // Category 351 gets no row; only its "ads" text is kept, as the "banner" setting.
        assertEquals(Arrays.asList("794|Age 2|2", "796|Age 4|3", "12|Age 6|0"), rows("SELECT catid, catname, states FROM categories"));
        assertEquals(Arrays.asList("Abc|Age 2|2|0", "Bus|Age 4|3|1", "Rain|Age 6|0|0"), rows("SELECT name, catName, states, downloaded FROM songs"));
        assertEquals(Arrays.asList("7"), rows("SELECT pc_version FROM version"));
        assertEquals("Sing along", app.getSharedPreferences("settings", 0).getString("banner", null));
    }

    @Test
    public void sameVersionKeepsTheCatalogAndANewOneReplacesIt() throws Exception {
        catalog = catalog("7", "Abc");
        assertEquals(3, sync());

        catalog = catalog("7", "Other");
        assertTrue(video("rain").getParentFile().mkdirs() && video("rain").createNewFile());
        // The same version keeps the stored songs, so "Abc" stays instead of "Other", but the
        // downloaded flags are computed again, and Rain now gives 1.
        assertEquals(2, sync());
        assertEquals(Arrays.asList("Abc|0", "Bus|0", "Rain|1"), rows("SELECT name, downloaded FROM songs"));

        catalog = catalog("8", "Other");
        // A new version replaces the songs and the stored version.
        assertEquals(3, sync());
        assertEquals(Arrays.asList("Other", "Bus", "Rain"), rows("SELECT name FROM songs"));
        assertEquals(Arrays.asList("8"), rows("SELECT pc_version FROM version"));
    }

    @Test
    public void failedLoadRecordsOneOrTwoAfterAnEarlierLoad() throws Exception {
        // With no "contents" and no earlier catalog, the result is 1.
        catalog = "{\"app\":{\"pc_version\":\"7\"}}";
        assertEquals(1, sync());

        catalog = catalog("7", "Abc");
        assertEquals(3, sync());
        // The request now fails, but a catalog was stored before, so the result is 2.
        server.stop(0);
        assertEquals(2, sync());
    }
}
