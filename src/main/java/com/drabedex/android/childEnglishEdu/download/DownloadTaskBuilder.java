/*
 * Collects name, url and folder into a DownloadTask, whose constructor is package-private, so this
 * is the public route to one.
 */
package com.drabedex.android.childEnglishEdu.download;

import java.io.File;

public class DownloadTaskBuilder {
    private String name;
    private String url;
    private File folder;

    public DownloadTaskBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public DownloadTaskBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public DownloadTaskBuilder setFolder(File folder) {
        this.folder = folder;
        return this;
    }

    /**
     * Unset fields go through as null; nothing is checked until DownloadManager uses the url and
     * folder.
     */
    public DownloadTask build() {
        return new DownloadTask(name, url, folder);
    }
}
