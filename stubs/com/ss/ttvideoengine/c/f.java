// Stand-in for the vendor's video engine (com.ss.ttvideoengine, not served): one stream of a fetched video model (minified c.f).
package com.ss.ttvideoengine.c;

public class f {
    /** resolution */
    public String f;
    /** play URL */
    public String l;
    /** play type */
    public int t;
    /** quality name */
    public String y;
    public String mMainUrl;
    public String mSpadea;
}
