// Plain stand-in for the vendor's uploader SDK (not served): what an image upload reports.
package com.ss.ttuploader;

public class TTImageInfo {
    public String mImageUri = "";
}
