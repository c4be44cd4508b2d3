// Stand-in for the vendor's video engine (com.ss.ttvideoengine, not served): the engine listener (minified name h).
package com.ss.ttvideoengine;

public interface h {
    /** playback state: 0 stopped, 1 playing, 2 paused, 3 error */
    void b(e_2 engine, int state);
    /** load state: 1 playable, 2 stalled, 3 error */
    void d(e_2 engine, int state);
    void a(e_2 engine, int width, int height);
    /** buffered percent */
    void c(e_2 engine, int percent);
    /** preparing */
    void a(e_2 engine);
    /** prepared */
    void b(e_2 engine);
    /** render start */
    void c(e_2 engine);
    void a(e_2 engine, int streamType);
    /** completion */
    void d(e_2 engine);
    void a(com.ss.ttvideoengine.f.a error);
    void b(int status);
}
