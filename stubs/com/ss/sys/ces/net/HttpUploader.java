// Stand-in for the security SDK's uploader (com.ss.sys.ces.net, not served): sends nothing, logs the batch size.
package com.ss.sys.ces.net;

import android.content.Context;
import android.util.Log;

public class HttpUploader {
    public static long uploadStartTime, uploadTimeEnd;

    public HttpUploader(Context context) {
    }

    public void upload(String method, String type, byte[] data) {
        Log.d("HttpUploader", method + " " + type + " " + data.length + " bytes not sent");
    }
}
