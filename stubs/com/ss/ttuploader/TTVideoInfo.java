// Plain stand-in for the vendor's uploader SDK (not served): what a video upload reports.
package com.ss.ttuploader;

public class TTVideoInfo {
    public String mVideoId = "";
}
