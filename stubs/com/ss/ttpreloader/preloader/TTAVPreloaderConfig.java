// Stand-in for the vendor's preloader (com.ss.ttpreloader, not served): its configuration.
package com.ss.ttpreloader.preloader;

public class TTAVPreloaderConfig {
    public String mCachePath;
}
