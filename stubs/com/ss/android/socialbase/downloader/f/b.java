// Stand-in for the vendor's socialbase downloader (not served): a task's DownloadInfo (minified f.b): r() bytes done, s() total bytes.
package com.ss.android.socialbase.downloader.f;

public class b {
    protected volatile long current;
    protected volatile long total;

    public long r() { return current; }

    public long s() { return total; }
}
