/*
 * Download state of one video, carried in broadcast intents through Serializable. name and url are
 * fixed at construction; status, progress and the size text change as the download goes.
 */
package com.drabedex.android.childEnglishEdu.domain;

import java.io.Serializable;

/**
 * One video as the download screens show it. Status broadcasts carry it as an extra.
 */
public class FileModel implements Serializable {
    private String name;
    private String url;
    /**
     * Starts at 0; the tests read values 1, 3, 4, 5 and 6 from broadcasts.
     */
    private int status;
    private int progress;
    /**
     * Null until set; nothing in the constructor fills it.
     */
    private String downloadPerSize;

    public FileModel(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getDownloadPerSize() {
        return downloadPerSize;
    }

    public void setDownloadPerSize(String downloadPerSize) {
        this.downloadPerSize = downloadPerSize;
    }
}
