// Stand-in for the vendor's video engine (com.ss.ttvideoengine, not served): a fetched video model (minified c.g).
package com.ss.ttvideoengine.c;

public class g {
    public h a = new h();
}
