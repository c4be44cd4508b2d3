// Stand-in for the vendor's socialbase downloader (not served): the task builder (minified downloader.e). j() fetches the
// URL over HttpURLConnection into savePath/name on a worker thread, reporting to the listener, and returns the task id.
package com.ss.android.socialbase.downloader.downloader;

import android.content.Context;
import com.ss.android.socialbase.downloader.c.c;
import com.ss.android.socialbase.downloader.exception.BaseException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class e {
    private String url;
    private String name;
    private String savePath;
    private String extra;
    private boolean showNotification;
    private boolean needRetry;
    private c listener;

    public static e b(Context context) { return new e(); }

    public e b(String url) { this.url = url; return this; }

    public e a(String name) { this.name = name; return this; }

    public e c(String savePath) { this.savePath = savePath; return this; }

    public e d(String extra) { this.extra = extra; return this; }

    public e a(boolean showNotification) { this.showNotification = showNotification; return this; }

    public e b(boolean needRetry) { this.needRetry = needRetry; return this; }

    public e a(c listener) { this.listener = listener; return this; }

    /** starts the download; the id is the same for the same url and target */
    public int j() {
        final int id = (url + File.separator + savePath + File.separator + name).hashCode();
        final Task task = new Task();
        new Thread(new Runnable() {
            @Override public void run() { download(task); }
        }, "download-" + id).start();
        return id;
    }

    private static class Task extends com.ss.android.socialbase.downloader.f.b {
        void set(long current, long total) { this.current = current; this.total = total; }
    }

    private void download(Task task) {
        if (listener != null) listener.f(task);
        File target = new File(savePath, name);
        File part = new File(savePath, name + ".part");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (conn.getResponseCode() / 100 != 2) throw new java.io.IOException("HTTP " + conn.getResponseCode());
                task.set(0, conn.getContentLength());
                if (listener != null) { listener.h(task); listener.e(task); }
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buf = new byte[8192];
                    long done = 0;
                    for (int n; (n = in.read(buf)) != -1; ) {
                        out.write(buf, 0, n);
                        done += n;
                        task.set(done, Math.max(task.s(), done));
                        if (listener != null) listener.b(task);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            } finally {
                conn.disconnect();
            }
            if (!part.renameTo(target)) throw new java.io.IOException("cannot write " + target);
            if (listener != null) { listener.g(task); listener.d(task); }
        } catch (Exception ex) {
            part.delete();
            if (listener != null) listener.a(task, new BaseException(ex.getMessage(), ex));
        }
    }
}
