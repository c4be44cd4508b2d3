// Stand-in for the vendor's video engine (com.ss.ttvideoengine, not served): the seek-completion callback (minified name d_2).
package com.ss.ttvideoengine;

public interface d_2 {
    void a(boolean success);
}
