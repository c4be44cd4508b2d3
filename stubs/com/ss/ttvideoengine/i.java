// Stand-in for the vendor's video engine (com.ss.ttvideoengine, not served): the fetched-video-info listener (minified name i).
package com.ss.ttvideoengine;

public interface i {
    boolean a(com.ss.ttvideoengine.c.g model);
}
