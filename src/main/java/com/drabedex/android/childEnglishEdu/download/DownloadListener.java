package com.drabedex.android.childEnglishEdu.download;

/**
 * Callbacks of one download task, called on the task's own thread.
 */
public interface DownloadListener {

    void onStart2();

    void onConnecting2();

    void onConnected2(long total, boolean isRangeSupport);

    void onProgress2(long currentLength, long totalLength, int percent);

    void onCompleted2();

    void onPaused();

    void onCanceled();

    void onFailed2(DownloadException e);
}
