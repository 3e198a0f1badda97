package com.drabedex.android.childEnglishEdu.download;

import java.io.File;

/**
 * One file to fetch from url into folder/name. DownloadManager keeps its state and listener here.
 */
public class DownloadTask {
    static final int RUNNING = 1;
    static final int PAUSED = 2;
    static final int CANCELED = 3;
    static final int COMPLETED = 4;
    static final int FAILED = 5;

    final String name;
    final String url;
    final File folder;
    volatile int status;
    DownloadListener listener;

    DownloadTask(String name, String url, File folder) {
        this.name = name;
        this.url = url;
        this.folder = folder;
    }
}
