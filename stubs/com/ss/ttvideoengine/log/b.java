// Stand-in for the vendor's video engine (com.ss.ttvideoengine, not served): the play-event listener (minified log.b).
package com.ss.ttvideoengine.log;

public interface b {
    /** events are waiting in VideoEventManager */
    void a();
}
