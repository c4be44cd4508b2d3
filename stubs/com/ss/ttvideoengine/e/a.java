// Stand-in for the vendor's preloader (not served): a preloaded item (minified com.ss.ttvideoengine.e.a).
package com.ss.ttvideoengine.e;

public class a {
    public final String vid;
    public final String key;

    public a(String vid, String key) {
        this.vid = vid;
        this.key = key;
    }

    @Override
    public String toString() {
        return vid + ":" + key;
    }
}
