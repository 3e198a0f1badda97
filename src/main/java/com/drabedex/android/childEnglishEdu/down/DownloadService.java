/*
 * Runs media downloads in the background, driven by intents whose action picks a command.
 * onStartCommand reads the position, FileModel and tag extras and hands each command to the
 * DownloadManager singleton, which keys its tasks by tag. Each new download gets a
 * NotificationDownloadListener that reports progress as a notification and as local broadcasts.
 * The storage folder comes from the saved download path and is kept in the static mediaDir. The
 * listener reads mediaDir when it is built, so mediaDir must be assigned before the listener is
 * constructed. The static launch helpers build the intents that other code sends to start
 * commands.
 */
package com.drabedex.android.childEnglishEdu.down;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.drabedex.android.childEnglishEdu.common.AppUtils;
import com.drabedex.android.childEnglishEdu.domain.FileModel;
import com.drabedex.android.childEnglishEdu.download.DownloadManager;
import com.drabedex.android.childEnglishEdu.download.DownloadTask;
import com.drabedex.android.childEnglishEdu.download.DownloadTaskBuilder;

import java.io.File;

public class DownloadService extends Service {
    /**
     * NotificationDownloadListener also uses this as its log tag.
     */
    final static String TAG = DownloadService.class.getSimpleName();
    private NotificationManagerCompat notificationManager;
    private DownloadManager downloadManager;
    /**
     * Static so each NotificationDownloadListener can keep the folder of its task when
     * startDownload builds it. Both onCreate and startDownload assign it.
     */
    static File mediaDir;

    @Override
    public void onCreate() {
        super.onCreate();
        downloadManager = DownloadManager.getInstance();
        notificationManager = NotificationManagerCompat.from(getApplicationContext());

        // An empty saved path falls back to the default path. A path that needs resolving is
        // resolved and every "/kidsapp" in it is removed, because "kidsapp/mp4" is appended next.
        // Example: a resolved "/x/kidsapp" becomes "/x", which gives the folder "/x/kidsapp/mp4".
        String downpath = AppUtils.getDownloadPath(this);
        if (downpath.length() == 0) {
            downpath = AppUtils.getDefaultDownloadPath();
        } else {
            if (AppUtils.shouldResolvePath(downpath)) {
                downpath = AppUtils.resolvePath(downpath, this);
                downpath=downpath.replace("/kidsapp","");
            }
        }

        mediaDir = new File(downpath,"kidsapp/mp4");
        // mkdirs also creates any missing parent folders.
        if (!mediaDir.exists()) {
            mediaDir.mkdirs();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; returning null means clients cannot bind to
        // it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The default value returned by super lets the system restart the service with a null
        // intent, and this check ignores that case.
        if (intent != null) {
            String action = intent.getAction();
            // A missing position becomes 0, and a missing FileModel or tag becomes null. Commands
            // that don't use those values still work when they are absent.
            int position = intent.getIntExtra(EXTRA_POSITION, 0);
            FileModel appInfo = (FileModel) intent.getSerializableExtra(EXTRA_APPINFO);
            String tag = intent.getStringExtra(EXTRA_TAG);
            if (action.equals(ACTION_DOWNLOAD)) {
                startDownload(position, appInfo, tag);
            } else if (action.equals(ACTION_PAUSE)) {
                pauseTask(tag);
            } else if (action.equals(ACTION_CANCEL)) {
                cancelTask(tag);
            } else if (action.equals(ACTION_PAUSE_ALL)) {
                pauseAll();
            } else if (action.equals(ACTION_CANCEL_ALL)) {
                cancelAll();
            } else if (action.equals(ACTION_PAUSE_ALL_OTHER_DOWN)) {
                pauseOthersAndDownload(position, appInfo, tag);
            } else if (action.equals(ACTION_ALERT_SHOW)) {
                sendAlertBroadcast(tag);
            }else if (action.equals(ACTION_COMPLETE)) {
                sendDownloadBroadcast(appInfo);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Every task is paused, not canceled, when the service is destroyed.
        downloadManager.pauseAll();
    }

    private void pauseAll() {
        downloadManager.pauseAll();
    }

    /**
     * Needs a non-null appInfo with a URL. position becomes the listener's notification id, so
     * downloads with the same position update the same notification.
     */
    private void startDownload(int position, FileModel appInfo, String tag) {


        // Data is written under a ".download" name and onCompleted renames it to ".mp4", so both
        // places must build the name the same way. Example: getFileName gives "abc", the task
        // writes "abc.mp4.download", and the finished file is "abc.mp4".
        String name = AppUtils.getFileName(appInfo.getUrl()) + ".mp4.download";
        // Uses the same path rules as onCreate, so that the folder here matches the one onCreate
        // created.
        String downpath = AppUtils.getDownloadPath(this);
        if (downpath.length() == 0) {
            downpath = AppUtils.getDefaultDownloadPath();
        } else {
            if (AppUtils.shouldResolvePath(downpath)) {
                downpath = AppUtils.resolvePath(downpath, this);
                downpath=downpath.replace("/kidsapp","");
                System.out.println("=================downpath33=" + downpath);
            }
        }
        System.out.println("=================downpath22=" + downpath);

        // Recomputed per download so a changed storage setting applies to new tasks. The listener
        // built below keeps this folder for the rename.
        mediaDir = new File(downpath,"kidsapp/mp4");

        // The task writes the partial file into mediaDir; the listener later renames it inside the
        // folder it captured.
        DownloadTask task = new DownloadTaskBuilder()
                .setName(name)
                 .setUrl(appInfo.getUrl())
                .setFolder(mediaDir)
                .build();
        downloadManager.download(task, tag, new NotificationDownloadListener(position, appInfo, notificationManager, getApplicationContext()));
    }

    /**
     * If a task exists for oldTag and the task list is not empty, everything is paused first. Then
     * the task for tag is resumed, or a new download starts when there is no task for tag.
     */
    private void pauseOthersAndDownload(int position, FileModel appInfo, String tag) {
        // The tag returned here is checked against the manager's tasks before anything is paused.
        String oldTag = downloadManager.getDownloadingTag(tag);// 获取当前正在下载app的tag
        if (downloadManager.hasTask(oldTag)) { // 存在该下载任务
            System.out.println("==============11==");

            // Example: oldTag has a task and three tasks exist, so all three are paused; the code
            // below then resumes tag's task, or starts it if tag has none.
            if (downloadManager.getTasks().size() > 0) {// 如果存在别的下载任务先暂停其它下载任务
                System.out.println("==============22==");

                downloadManager.pauseAll();
            } else {
                System.out.println("==============33==");

                startDownload(position, appInfo, tag);
            }

        } else {
            System.out.println("==============44==");
        }
        // A task that already exists for tag continues from where it was paused instead of being
        // rebuilt.
        if (downloadManager.hasTask(tag)) {
            downloadManager.resume(tag);
        } else {
            startDownload(position, appInfo, tag);
        }
    }

    private void cancelAll() {
        downloadManager.cancelAll();
    }

    private void pauseTask(String tag) {
        downloadManager.pause(tag);
    }

    private void cancelTask(String tag) {
        downloadManager.cancel(tag);
    }

    /**
     * Sends the FileModel from an ACTION_COMPLETE command under the same action the listener uses,
     * always with position 0, so receivers handle it like a listener status update.
     */
    void sendDownloadBroadcast(FileModel appInfo) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_DOWNLOAD_BROAD_CAST);
        localIntent.putExtra(EXTRA_APPINFO, appInfo);
        localIntent.putExtra(EXTRA_POSITION, 0);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    /**
     * ACTION_ALERT_SHOW is used both as the command action of the service and as the action of
     * this local broadcast.
     */
    void sendAlertBroadcast( String tag) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ALERT_SHOW);
        localIntent.putExtra(EXTRA_TAG, tag);

        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    /**
     * These extra keys are shared by the launch helpers, onStartCommand, the listener's broadcasts
     * and their receivers.
     */
    static final String EXTRA_POSITION = "extra_position";
    static final String EXTRA_TAG = "extra_tag";
    static final String EXTRA_APPINFO = "extra_app_info";
    static final String ACTION_DOWNLOAD = "com.drabedex.android.childEnglishEdu:action_download";
    static final String ACTION_PAUSE_ALL_OTHER_DOWN = "com.drabedex.android.childEnglishEdu:action_pause_all_other";
    static final String ACTION_PAUSE = "com.drabedex.android.childEnglishEdu:action_pause";
    static final String ACTION_CANCEL = "com.drabedex.android.childEnglishEdu:action_cancel";
    static final String ACTION_PAUSE_ALL = "com.drabedex.android.childEnglishEdu:action_pause_all";
    static final String ACTION_CANCEL_ALL = "com.drabedex.android.childEnglishEdu:action_cancel_all";
    public static final String ACTION_ALERT_SHOW = "com.drabedex.android.childEnglishEdu:action_alert_show";
    public static final String ACTION_COMPLETE = "com.drabedex.android.childEnglishEdu:action_Complete";

    public static final String ACTION_DOWNLOAD_BROAD_CAST = "com.drabedex.android.childEnglishEdu:action_download_broad_cast";

    /**
     * position is passed on as the notification id, and tag becomes the task's key in the
     * DownloadManager.
     */
    public static void launchDownload(Context context, int position, String tag, FileModel AppInfo) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(DownloadService.ACTION_DOWNLOAD);
        intent.putExtra(DownloadService.EXTRA_POSITION, position);
        intent.putExtra(DownloadService.EXTRA_TAG, tag);
        intent.putExtra(DownloadService.EXTRA_APPINFO, AppInfo);
        context.startService(intent);
    }
    /**
     * Needs no tag; the service only rebroadcasts the given FileModel.
     */
    public static void launchComplete(Context context, FileModel AppInfo) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(DownloadService.ACTION_COMPLETE);
        intent.putExtra(DownloadService.EXTRA_POSITION, 0);
        intent.putExtra(DownloadService.EXTRA_APPINFO, AppInfo);
        context.startService(intent);
    }

    public static void launchCancel(Context context, String tag) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(DownloadService.ACTION_CANCEL);
        intent.putExtra(DownloadService.EXTRA_TAG, tag);
        context.startService(intent);
    }

    public static void launchAlertShow(Context context,  String tag) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(DownloadService.ACTION_ALERT_SHOW);
        intent.putExtra(DownloadService.EXTRA_TAG, tag);
        context.startService(intent);
    }
}
