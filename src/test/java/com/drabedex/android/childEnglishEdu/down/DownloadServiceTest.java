/*
 * Drives DownloadService through Robolectric's ServiceController, delivering each start intent to
 * onStartCommand by hand, while a local HttpServer on a free loopback port serves a fixed random
 * video. Every local broadcast is recorded together with the status its model had on arrival, and
 * the tests wait on those records or on file sizes through await, which also drains the main
 * looper so that posted work runs. Server threads block on a per-tag semaphore before each 1 KiB
 * chunk, so a test moves a download forward by exact amounts. DownloadManager is a process-wide
 * singleton, so tearDown cancels every task to keep the tests apart.
 */
package com.drabedex.android.childEnglishEdu.down;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.drabedex.android.childEnglishEdu.common.AppUtils;
import com.drabedex.android.childEnglishEdu.common.SettingsStore;
import com.drabedex.android.childEnglishEdu.domain.FileModel;
import com.drabedex.android.childEnglishEdu.download.DownloadManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

/**
 * The download actions through DownloadService as the host starts it, against a stand-in video
 * server. The server sends each video in chunks, one chunk per permit of the video's gate, so a
 * test knows where a download stands when it looks.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * With 16 chunks the video is 16384 bytes; a release of 100 permits is always enough to finish
     * it.
     */
    private static final int CHUNK = 1024;
    private static final byte[] VIDEO = new byte[16 * CHUNK];
    /**
     * Concurrent because server threads and the test thread both create gates.
     */
    private final Map<String, Semaphore> gates = new ConcurrentHashMap<>();
    /**
     * Filled by the receiver on the main looper, which await idles between checks.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /** Each broadcast's FileModel status when it arrived; the model itself goes on changing. */
    private final List<Integer> statuses = new ArrayList<>();
    /** The last Range header that the server was sent. */
    private volatile String range;
    private Application app;
    private HttpServer server;
    private ExecutorService serverThreads;
    private ServiceController<DownloadService> controller;

    @Before
    public void setUp() throws Exception {
        // Seed 5 refills the static array with the same bytes before every test.
        new Random(5).nextBytes(VIDEO);
        app = RuntimeEnvironment.getApplication();
        serverThreads = Executors.newCachedThreadPool();
        // Port 0 lets the system pick a free port, which the tests read back from getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        // A cached pool gives each blocked transfer its own thread; with a single thread, a second
        // download would wait behind the first one's gate.
        server.setExecutor(serverThreads);
        server.start();
        // The alert action is included too; its intents carry no model.
        IntentFilter filter = new IntentFilter(DownloadService.ACTION_DOWNLOAD_BROAD_CAST);
        filter.addAction(DownloadService.ACTION_ALERT_SHOW);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                FileModel model = (FileModel) intent.getSerializableExtra(DownloadService.EXTRA_APPINFO);
                broadcasts.add(intent);
                // 0 marks a broadcast without a model, such as the alert broadcast.
                statuses.add(model == null ? 0 : model.getStatus());
            }
        }, filter);
        // Only created here; each command is delivered explicitly through send.
        controller = Robolectric.buildService(DownloadService.class).create();
    }

    @After
    public void tearDown() {
        // Tasks live on in the singleton after a test, so they are cancelled here.
        DownloadManager.getInstance().cancelAll();
        server.stop(0);
        // shutdownNow interrupts server threads still blocked in acquire, which ends in serve's
        // catch.
        serverThreads.shutdownNow();
    }

    private void serve(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        try (OutputStream out = exchange.getResponseBody()) {
            // Any other path gets 404 with no body (-1), which the download code reports as an
            // HTTP error.
            if (!path.endsWith(".mp4")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String asked = exchange.getRequestHeaders().getFirst("Range");
            // Example: "bytes=1024-" loses every non-digit and gives from = 1024; the header is
            // also kept in range. Only an open-ended range with one number parses this way.
            int from = asked == null ? 0 : Integer.parseInt((range = asked).replaceAll("\\D", ""));
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            // For from = 1024 the answer is 206 with length 16384 - 1024 = 15360.
            exchange.sendResponseHeaders(asked == null ? 200 : 206, VIDEO.length - from);
            for (int i = from; i < VIDEO.length; i += CHUNK) {
                // "/abc.mp4" gives the gate "abc"; the thread waits here until the test releases a
                // permit.
                gate(path.substring(1, path.length() - 4)).acquire();
                out.write(VIDEO, i, Math.min(CHUNK, VIDEO.length - i));
                // Flushing pushes each chunk to the client before the next wait, so file sizes
                // seen by the test match the permits given.
                out.flush();
            }
        } catch (Exception e) {
            // the client paused or cancelled, or the test ended
        }
    }

    private Semaphore gate(String tag) {
        // Gates start with no permits and are made by whichever side asks first, so a release made
        // before the server asks is kept.
        return gates.computeIfAbsent(tag, t -> new Semaphore(0));
    }

    private void send(Intent intent) {
        // Every command uses flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void sendStarted() {
        // The launch helpers call startService, which Robolectric only records; the recorded
        // intent is taken here and delivered.
        send(shadowOf(app).getNextStartedService());
    }

    private Intent action(String action, String tag) {
        return new Intent(app, DownloadService.class).setAction(action).putExtra(DownloadService.EXTRA_TAG, tag);
    }

    /**
     * Goes through the public launchDownload helper rather than building the intent here.
     */
    private void download(int position, String tag, String url) {
        DownloadService.launchDownload(app, position, tag, new FileModel(tag, url));
        sendStarted();
    }

    private void download(int position, String tag) {
        // The url's last segment equals the tag, so the server's gate and the task share a name.
        download(position, tag, "http://localhost:" + server.getAddress().getPort() + "/" + tag + ".mp4");
    }

    /**
     * Polls every 10 ms for up to 10 s, idling the main looper each time so pending broadcasts are
     * delivered; fails with "timed out".
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Gives the newest recorded status for position, or 0 when none was sent; broadcasts without a
     * position read -1 and never match.
     */
    private int lastStatus(int position) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getIntExtra(DownloadService.EXTRA_POSITION, -1) == position) {
                return statuses.get(i);
            }
        }
        return 0;
    }

    private static File file(String name) {
        // mediaDir is static and set when a service is created.
        return new File(DownloadService.mediaDir, name);
    }

    /**
     * Lets the first chunk through and, once it is written, pauses the task with action; the task
     * stops before or after the next chunk.
     */
    private void startThenPause(int position, String tag, String action) throws InterruptedException {
        download(position, tag);
        gate(tag).release();
        // The partial file uses the ".mp4.download" suffix and holds exactly one chunk here.
        await(() -> file(tag + ".mp4.download").length() == CHUNK);
        send(action(action, tag));
        // A second permit lets a read blocked on the server return, so the download loop can see
        // its new status.
        gate(tag).release();
        // 4 is the status a paused task ends with in these tests.
        await(() -> lastStatus(position) == 4);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void downloadWritesTheVideoAndBroadcastsEachStatus() throws Exception {
        // Position 3 also serves as the notification id checked below.
        download(3, "abc");
        await(() -> broadcasts.size() == 1);
        // The first broadcast, status 1, comes before any byte arrives.
        assertEquals(1, (int) statuses.get(0));
        assertNotNull(shadowOf(notifications()).getNotification(3));

        gate("abc").release();
        await(() -> file("abc.mp4.download").length() == CHUNK);
        // Time is left to pass before the second chunk; only after it is one more broadcast, with
        // status 3, expected.
        Thread.sleep(600);
        gate("abc").release();
        await(() -> broadcasts.size() == 2);
        assertEquals(3, (int) statuses.get(1));

        // 100 permits cover the 14 chunks still to come.
        gate("abc").release(100);
        await(() -> lastStatus(3) == 6);
        FileModel model = (FileModel) broadcasts.get(broadcasts.size() - 1).getSerializableExtra(DownloadService.EXTRA_APPINFO);
        assertEquals(100, model.getProgress());
        assertArrayEquals(VIDEO, Files.readAllBytes(file("abc.mp4").toPath()));
        // After completion only the final name remains.
        assertFalse(file("abc.mp4.download").exists());
        // "settings" is the same file name that SettingsStore opens.
        assertEquals("1", app.getSharedPreferences("settings", 0).getString(AppUtils.KEY_DOWNLOAD_FLAG, null));
        // getInt reads 0 for a missing key, so one completion gives 1.
        assertEquals(1, AppUtils.getInt(app, "fragment_page_down_num"));
    }

    @Test
    public void missingVideoAndUnreachableServerBroadcastFailure() throws Exception {
        // A .txt path gets 404 from serve, which ends in status 5.
        download(0, "gone", "http://localhost:" + server.getAddress().getPort() + "/gone.txt");
        await(() -> lastStatus(0) == 5);
        // With the server stopped, the next connection fails outright.
        server.stop(0);
        download(1, "down");
        await(() -> lastStatus(1) == 5);
        assertFalse(file("gone.mp4").exists());
        assertFalse(file("down.mp4").exists());
    }

    @Test
    public void pauseKeepsThePartialFileAndTheTask() throws Exception {
        startThenPause(0, "abc", DownloadService.ACTION_PAUSE);
        // One chunk, or two when the second was written before the pause took hold.
        assertTrue(file("abc.mp4.download").length() >= CHUNK);
        // A paused task stays registered so it can be resumed.
        assertTrue(DownloadManager.getInstance().hasTask("abc"));
    }

    @Test
    public void pauseOthersPausesTheRunningTaskThenResumesOrStartsThisOne() throws Exception {
        startThenPause(0, "abc", DownloadService.ACTION_PAUSE);
        // The kept length becomes the resume offset.
        long kept = file("abc.mp4.download").length();
        download(1, "other");
        // Sent with tag "abc" while "other" runs: "other" is expected to pause and "abc" to
        // resume.
        send(action(DownloadService.ACTION_PAUSE_ALL_OTHER_DOWN, "abc"));
        // One permit lets the loop of "other" run again and see its new status.
        gate("other").release();
        await(() -> lastStatus(1) == 4);
        gate("abc").release(100);
        await(() -> lastStatus(0) == 6);
        // Example: with one chunk kept the header is "bytes=1024-"; the resumed bytes must append
        // to exactly that length.
        assertEquals("bytes=" + kept + "-", range);
        assertArrayEquals(VIDEO, Files.readAllBytes(file("abc.mp4").toPath()));

        String url = "http://localhost:" + server.getAddress().getPort() + "/new.mp4";
        // The same action for a tag with no task, carrying position and model, starts a new
        // download at position 2.
        send(action(DownloadService.ACTION_PAUSE_ALL_OTHER_DOWN, "new").putExtra(DownloadService.EXTRA_POSITION, 2)
                .putExtra(DownloadService.EXTRA_APPINFO, new FileModel("new", url)));
        gate("new").release(100);
        await(() -> lastStatus(2) == 6);
    }

    @Test
    public void cancelDropsTheTaskAndItsNotificationWithoutAStatus() throws Exception {
        download(2, "abc");
        gate("abc").release();
        await(() -> file("abc.mp4.download").length() == CHUNK);
        DownloadService.launchCancel(app, "abc");
        sendStarted();
        // The permit lets the server write, so the client's read returns and its loop sees the
        // cancel.
        gate("abc").release();
        await(() -> !file("abc.mp4.download").exists());
        await(() -> shadowOf(notifications()).getNotification(2) == null);
        assertFalse(DownloadManager.getInstance().hasTask("abc"));
        // A cancel sends no status of its own; only the start (1) and progress (3) statuses may
        // appear.
        assertTrue(statuses.stream().allMatch(status -> status == 1 || status == 3));
    }

    @Test
    public void pauseAllCancelAllAndDestroy() throws Exception {
        download(0, "one");
        download(1, "two");
        // A null tag here; both tasks are paused before any chunk has moved.
        send(action(DownloadService.ACTION_PAUSE_ALL, null));
        gate("one").release();
        gate("two").release();
        await(() -> lastStatus(0) == 4 && lastStatus(1) == 4);

        send(action(DownloadService.ACTION_CANCEL_ALL, null));
        // Checked without waiting: DownloadManager.cancel removes paused tasks and deletes their
        // files on the calling thread.
        assertTrue(DownloadManager.getInstance().getTasks().isEmpty());
        assertFalse(file("one.mp4.download").exists());
        assertFalse(file("two.mp4.download").exists());

        download(2, "three");
        // Destroying the service with a running task is expected to leave it paused (4).
        controller.destroy();
        gate("three").release();
        await(() -> lastStatus(2) == 4);
    }

    @Test
    public void alertShowBroadcastsTheTag() throws Exception {
        // The alert intent carries only the tag.
        DownloadService.launchAlertShow(app, "abc");
        sendStarted();
        await(() -> broadcasts.size() == 1);
        assertEquals(DownloadService.ACTION_ALERT_SHOW, broadcasts.get(0).getAction());
        assertEquals("abc", broadcasts.get(0).getStringExtra(DownloadService.EXTRA_TAG));
    }

    @Test
    public void completeBroadcastsTheModelAtPositionZero() throws Exception {
        FileModel model = new FileModel("abc", "http://v/abc.mp4");
        DownloadService.launchComplete(app, model);
        sendStarted();
        await(() -> broadcasts.size() == 1);
        // The very same model instance is expected back, not a copy.
        assertSame(model, broadcasts.get(0).getSerializableExtra(DownloadService.EXTRA_APPINFO));
        // A complete broadcast carries position 0.
        assertEquals(0, broadcasts.get(0).getIntExtra(DownloadService.EXTRA_POSITION, -1));
    }

    @Test
    public void mediaFolderFollowsTheStoredDownloadPath() {
        File root = Environment.getExternalStorageDirectory();
        // With no stored path the folder sits under the external storage root, and creating the
        // service in setUp made it.
        assertEquals(new File(root, "kidsapp/mp4"), DownloadService.mediaDir);
        assertTrue(DownloadService.mediaDir.isDirectory());

        // A relative path: it resolves under the app's external files dir, and the folder is
        // expected at "<external files dir>/kidsapp/mp4", as DataStore.checkDownloads also
        // computes.
        SettingsStore.getInstance(app).putString(AppUtils.KEY_DOWNLOAD_PATH, "kidsapp");
        // A new create reads the setting again and resets the static mediaDir.
        Robolectric.buildService(DownloadService.class).create();
        assertEquals(new File(app.getExternalFilesDir(null), "kidsapp/mp4"), DownloadService.mediaDir);

        // An absolute path is kept as it stands, with "kidsapp/mp4" added below it.
        SettingsStore.getInstance(app).putString(AppUtils.KEY_DOWNLOAD_PATH, root + "/videos");
        Robolectric.buildService(DownloadService.class).create();
        assertEquals(new File(root, "videos/kidsapp/mp4"), DownloadService.mediaDir);
    }
}
