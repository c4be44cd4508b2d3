// Stand-in for the vendor's video engine (com.ss.ttvideoengine, not served): the video info of a fetched model (minified c.h).
package com.ss.ttvideoengine.c;

import java.util.ArrayList;
import java.util.List;

public class h {
    public List<f> g = new ArrayList<>();

    /** resolution type of a stream */
    public String b(f info) {
        return info.f;
    }
}
