// Plain stand-in for the vendor's uploader SDK (com.ss.ttuploader, not served): there is no upload service
// here, so start() reports the upload as failed (what = 2) to its listener.
package com.ss.ttuploader;

public class TTImageUploader {
    private TTImageUploaderListener listener;
    private String[] paths = new String[0];

    public void setFileUploadDomain(String domain) {}

    public void setImageUploadDomain(String domain) {}

    public void setAuthorization(String authorization) {}

    public void setUserKey(String userKey) {}

    public void setFilePath(int count, String[] paths) { this.paths = paths; }

    public void setListener(TTImageUploaderListener listener) { this.listener = listener; }

    public void start() {
        if (listener != null) listener.onNotify(2, 0L, new TTImageInfo());
    }
}
