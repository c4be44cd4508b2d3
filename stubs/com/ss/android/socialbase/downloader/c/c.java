// Stand-in for the vendor's socialbase downloader (not served): the download listener (minified c.c).
package com.ss.android.socialbase.downloader.c;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.f.b;

public interface c {
    /** failed */
    void a(b task, BaseException e);
    /** paused */
    void a(b task);
    /** progress */
    void b(b task);
    /** canceled */
    void c(b task);
    /** first success */
    void d(b task);
    /** first start */
    void e(b task);
    /** prepare */
    void f(b task);
    /** succeeded */
    void g(b task);
    /** start */
    void h(b task);
}
