/*
 * Turns one task's download callbacks into one notification and into local broadcasts of the
 * task's FileModel. It updates the FileModel's status along the way: 1 on connecting, 3 while in
 * progress, 4 when paused, 5 on failure and 6 when complete. The notification id is the position
 * from DownloadService and is also sent as EXTRA_POSITION. On completion it sets stored flags and
 * renames the partial ".download" file in the folder captured at construction. If the rename
 * fails, it reports the failure through onFailed.
 */
package com.drabedex.android.childEnglishEdu.down;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.drabedex.android.childEnglishEdu.R;
import com.drabedex.android.childEnglishEdu.common.AppUtils;
import com.drabedex.android.childEnglishEdu.domain.FileModel;
import com.drabedex.android.childEnglishEdu.download.DownloadException;
import com.drabedex.android.childEnglishEdu.download.DownloadListener;
import com.drabedex.android.childEnglishEdu.download.util.DownloadLog;
import com.drabedex.android.childEnglishEdu.download.util.ProgressCalculator;
import com.drabedex.android.childEnglishEdu.internal.util.Logger;

import java.io.File;

public class NotificationDownloadListener implements DownloadListener {
    private FileModel fileModel;
    private int notificationId;
    private NotificationCompat.Builder builder;
    /**
     * Zero means no progress callback has arrived yet.
     */
    private long lastUpdateTime;
    private NotificationManagerCompat notificationManager;
    private LocalBroadcastManager broadcastManager;
    // The folder DownloadService.startDownload gives this listener's task.
    private final File mediaDir = DownloadService.mediaDir;
    Context context;
    public NotificationDownloadListener(int notificationId, FileModel fileModel, NotificationManagerCompat notificationManager, Context context) {
        this.notificationId = notificationId;
        this.fileModel = fileModel;
        this.notificationManager = notificationManager;
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
        this.context = context;
        // One builder is reused for the whole task, so each callback changes only the fields it
        // sets, and the others, such as the title, remain.
        this.builder = new NotificationCompat.Builder(context);
    }

    /**
     * Sends the FileModel with its current status and progress, keyed by the notification id as
     * the position.
     */
    private void broadcastStatus(FileModel fileModel) {
        Intent localIntent = new Intent();
        localIntent.setAction(DownloadService.ACTION_DOWNLOAD_BROAD_CAST);
        localIntent.putExtra(DownloadService.EXTRA_POSITION, notificationId);
        localIntent.putExtra(DownloadService.EXTRA_APPINFO, fileModel);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Posting under the same id replaces the task's earlier notification instead of adding a new
     * one.
     */
    private void updateNotification() {
        //通知功能
        notificationManager.notify(notificationId, builder.build());
    }

    @Override
    public void onStart() {
        DownloadLog.log(DownloadService.TAG, "onStart()");
        // The title and icon are set only here; later callbacks keep them because the builder is
        // shared.
        builder.setSmallIcon(R.drawable.ic_download_black)
                .setContentTitle(fileModel.getName())
                .setContentText("Init Download")
                .setProgress(100, 0, true)
                .setTicker("Start download " + fileModel.getName());
        updateNotification();

    }

    @Override
    public void onProgress(long currentLength, long totalLength, int percent) {
        // The first call starts the timer, so the first broadcast happens after more than 500 ms.
        // Example: calls at t, t+300 and t+600 update the notification only at t+600.
        if (lastUpdateTime == 0) {
            lastUpdateTime = System.currentTimeMillis();
        }
        // The FileModel is updated on every call but broadcast at most every 500 ms. The last
        // percentages may never be broadcast from here; onCompleted broadcasts 100.
        fileModel.setStatus(3);
        fileModel.setProgress(percent);
        fileModel.setDownloadPerSize(ProgressCalculator.formatProgress(currentLength, totalLength));
        long currentTime = System.currentTimeMillis();
        // notification每500ms更新一次
        if ((currentTime - lastUpdateTime) > 500) {
            DownloadLog.log(DownloadService.TAG, "onProgress()");
            builder
                    .setContentText("Downloading")
                    .setProgress(100, percent, false);
            updateNotification();
            broadcastStatus(fileModel);
            lastUpdateTime = currentTime;
        }
    }

    @Override
    public void onConnected(long total, boolean isRangeSupport) {
        DownloadLog.log(DownloadService.TAG, "onConnected()");
        builder
                .setContentText("Connected")
                .setProgress(100, 0, true);
        updateNotification();
    }


    @Override
    public void onFailed(DownloadException e) {
        DownloadLog.log(DownloadService.TAG, "onFailed()");
        e.printStackTrace();
        builder.setContentText("Download Failed");
        builder.setTicker(fileModel.getName() + " download failed");
        // Keeps the progress bar at the last recorded percentage instead of resetting it.
        builder.setProgress(100, fileModel.getProgress(), false);
        updateNotification();
        fileModel.setStatus(5);
        broadcastStatus(fileModel);
    }

    @Override
    public void onConnecting() {
        DownloadLog.log(DownloadService.TAG, "onConnecting()");
        builder
                .setContentText("Connecting")
                .setProgress(100, 0, true);
        updateNotification();
        fileModel.setStatus(1);
        broadcastStatus(fileModel);
    }

    @Override
    public void onCompleted() {
        DownloadLog.log(DownloadService.TAG, "onCompleted()");
        builder.setContentText("Download Complete");
        // A zero maximum removes the progress bar from the notification.
        builder.setProgress(0, 0, false);
        builder.setTicker(fileModel.getName() + " download Complete");
        updateNotification();

        // Stored flags that record a finished download; they are set before the rename is tried.
        AppUtils.setDownloadFlag(context,"1");
        AppUtils.saveInt(context,1,"fragment_page_down_num");

        // These names must match the name DownloadService.startDownload gives the task. They are
        // resolved against the folder of that task.
        String name = AppUtils.getFileName(fileModel.getUrl()) + ".mp4.download";
        String name2 = AppUtils.getFileName(fileModel.getUrl()) + ".mp4";
        File oldFile = new File(mediaDir, name);
        File newFile = new File(mediaDir, name2);
        // If renameTo returns false, for example when the partial file is missing, onFailed sets
        // status 5 and the method returns before status 6.
        if (!oldFile.renameTo(newFile)) {
            onFailed(new DownloadException("Cannot rename " + oldFile + " to " + newFile, null));
            return;
        }
        fileModel.setStatus(6);
        fileModel.setProgress(100);
        broadcastStatus(fileModel);
    }

    @Override
    public void onPaused() {
        Logger.log("=6=DownloadService========onDownloadPaused=");
        DownloadLog.log(DownloadService.TAG, "onDownloadPaused()");
        builder.setContentText("Download Paused");
        builder.setTicker(fileModel.getName() + " download Paused");
        updateNotification();
        fileModel.setStatus(4);
        broadcastStatus(fileModel);
    }

    @Override
    public void onCanceled() {
        DownloadLog.log(DownloadService.TAG, "onDownloadCanceled()");
        builder.setContentText("Download Canceled");
        builder.setTicker(fileModel.getName() + " download Canceled");
        updateNotification();
        // Removes the notification that was just posted. The FileModel's status is not changed or
        // broadcast on cancel.
        notificationManager.cancel(notificationId);
    }
}
