// Plain stand-in for the vendor's uploader SDK (com.ss.ttuploader, not served): there is no upload service
// here, so start() reports the upload as failed (what = 2) to its listener.
package com.ss.ttuploader;

public class TTVideoUploader {
    private TTVideoUploaderListener listener;

    public void setFileUploadDomain(String domain) {}

    public void setVideoUploadDomain(String domain) {}

    public void setAuthorization(String authorization) {}

    public void setUserKey(String userKey) {}

    public void setPathName(String path) {}

    public void setListener(TTVideoUploaderListener listener) { this.listener = listener; }

    public void start() {
        if (listener != null) listener.onNotify(2, 0L, new TTVideoInfo());
    }
}
