/*
 * Times spans on the elapsed-realtime clock; stop returns only the span since the latest start or
 * resume, and returns zero when the timer is already stopped.
 */
package com.bytedance.article.common.impression;

import android.os.SystemClock;

class ElapsedTimer {

    private boolean running;
    private long startTime;
    private long resumeTime;

    public void start() {
        reset();
        running = true;
        startTime = SystemClock.elapsedRealtime();
        resumeTime = startTime;
    }

    public void resume(){
        if(! running) {
            running = true;
            resumeTime = SystemClock.elapsedRealtime();
        }
    }

    public long stop() {
        long duration = 0;
        if(running) {
            running = false;
            // Measured from resumeTime, so after a stop, a resume at 6,000 and a stop at 6,250
            // return 250, not the time since start.
            duration = SystemClock.elapsedRealtime() - resumeTime;
        }
        return duration;
    }

    public boolean isRunning() {
        return running;
    }

    private void reset() {
        running = false;
        startTime = 0;
        resumeTime = 0;
    }
}
