package com.drabedex.android.childEnglishEdu.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the download tasks by tag and runs each on a thread of its own. The tasks are held from
 * download until cancel; a paused task keeps its partial file and resumes from its end.
 */
public class DownloadManager {
    private static final DownloadManager instance = new DownloadManager();
    private final Map<String, DownloadTask> tasks = new LinkedHashMap<String, DownloadTask>();

    public static DownloadManager getInstance() {
        return instance;
    }

    public void download(DownloadTask task, String tag, DownloadListener listener) {
        task.listener = listener;
        tasks.put(tag, task);
        start(task, false);
    }

    public void pause(String tag) {
        DownloadTask task = tasks.get(tag);
        if (task != null) {
            stop(task, DownloadTask.PAUSED);
        }
    }

    public void resume(String tag) {
        DownloadTask task = tasks.get(tag);
        if (task != null && task.status == DownloadTask.PAUSED) {
            start(task, true);
        }
    }

    /**
     * A running task deletes its file and calls onCanceled on its own thread; a task that is not
     * running does so here.
     */
    public void cancel(String tag) {
        DownloadTask task = tasks.remove(tag);
        if (task != null && !stop(task, DownloadTask.CANCELED)) {
            new File(task.folder, task.name).delete();
            task.listener.onCanceled();
        }
    }

    public void pauseAll() {
        for (String tag : tasks.keySet()) {
            pause(tag);
        }
    }

    public void cancelAll() {
        for (String tag : new ArrayList<String>(tasks.keySet())) {
            cancel(tag);
        }
    }

    public boolean hasTask(String tag) {
        return tag != null && tasks.containsKey(tag);
    }

    public Map<String, DownloadTask> getTasks() {
        return tasks;
    }

    /**
     * The tag of a task other than tag that is connecting or downloading now, null when none is.
     */
    public String getDownloadingTag(String tag) {
        for (Map.Entry<String, DownloadTask> entry : tasks.entrySet()) {
            if (!entry.getKey().equals(tag) && entry.getValue().status == DownloadTask.RUNNING) {
                return entry.getKey();
            }
        }
        return null;
    }

    private void start(final DownloadTask task, final boolean resume) {
        task.status = DownloadTask.RUNNING;
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch(task, resume);
            }
        }).start();
    }

    /**
     * Moves a running task to status and tells whether it was running.
     */
    private synchronized boolean stop(DownloadTask task, int status) {
        if (task.status != DownloadTask.RUNNING) {
            return false;
        }
        task.status = status;
        return true;
    }

    private void fetch(DownloadTask task, boolean resume) {
        DownloadListener listener = task.listener;
        File file = new File(task.folder, task.name);
        HttpURLConnection conn = null;
        try {
            listener.onStart();
            listener.onConnecting();
            long done = resume ? file.length() : 0;
            conn = (HttpURLConnection) new URL(task.url).openConnection();
            if (done > 0) {
                conn.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = conn.getResponseCode();
            if (code >= 400) {
                throw new DownloadException("HTTP " + code + " from " + task.url, null);
            }
            // A server that ignores the Range header sends the whole file again.
            boolean partial = code == HttpURLConnection.HTTP_PARTIAL;
            if (!partial) {
                done = 0;
            }
            long total = done + conn.getContentLengthLong();
            listener.onConnected(total, partial || "bytes".equals(conn.getHeaderField("Accept-Ranges")));
            task.folder.mkdirs();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file, partial)) {
                byte[] buffer = new byte[8192];
                int n;
                while (task.status == DownloadTask.RUNNING && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    listener.onProgress(done, total, total > 0 ? (int) (done * 100 / total) : 0);
                }
            }
            if (!stop(task, DownloadTask.COMPLETED)) {
                if (task.status == DownloadTask.CANCELED) {
                    file.delete();
                    listener.onCanceled();
                } else {
                    listener.onPaused();
                }
                return;
            }
            listener.onCompleted();
        } catch (Exception e) {
            task.status = DownloadTask.FAILED;
            listener.onFailed(e instanceof DownloadException ? (DownloadException) e : new DownloadException(e.getMessage(), e));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
