// Plain stand-in for the vendor's uploader SDK (not served): the video uploader's callbacks.
package com.ss.ttuploader;

public interface TTVideoUploaderListener {
    void onNotify(int what, long parameter, TTVideoInfo info);

    void onLog(int what, int code, String info);
}
