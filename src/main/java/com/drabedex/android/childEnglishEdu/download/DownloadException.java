/*
 * Checked error handed to DownloadListener.onFailed, wrapping any underlying cause.
 */
package com.drabedex.android.childEnglishEdu.download;

public class DownloadException extends Exception {

    public DownloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
