package com.drabedex.android.childEnglishEdu.download;

/**
 * Callbacks of one download task, called on the task's own thread.
 */
public interface DownloadListener {

    void onStart();

    void onConnecting();

    void onConnected(long total, boolean isRangeSupport);

    void onProgress(long currentLength, long totalLength, int percent);

    void onCompleted();

    void onPaused();

    void onCanceled();

    void onFailed(DownloadException e);
}
