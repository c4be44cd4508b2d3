// Plain stand-in for the vendor's uploader SDK (not served): the image uploader's callback.
package com.ss.ttuploader;

public interface TTImageUploaderListener {
    void onNotify(int what, long parameter, TTImageInfo info);
}
