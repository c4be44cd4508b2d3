/*
 * Holds one item's impression thresholds and gathers visible time into a session. The first start
 * begins timing; a later start only resumes a stopped timer. accumulate stops the timer and adds
 * the segment when it exceeds minDuration. The session is created by the first qualifying segment
 * and lasts until resetSession, which ImpressionManager calls after each rolling collection.
 * Instances come only from ImpressionStateBuilder.
 */
package com.bytedance.article.common.impression;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public class ImpressionState {
    @ImpressionManager.MonitorLevel
    int monitorLevel = 0;
    private long minDuration;
    /**
     * These fields are package-private because ImpressionTracker reads them directly.
     */
    long delay;
    float visibleRatio;
    ImpressionListener listener;
    ImpressionCallback callback;
    private ElapsedTimer timer;
    private ImpressionSession session;
    private boolean started;
    private boolean blocked = false;
    private boolean enabled = true;
    private boolean reportable = false;
    /**
     * Set after the first listener call, so the listener receives true only for this state's first
     * impression.
     */
    boolean notified = false;

    private ImpressionState() {
        timer = new ElapsedTimer();
    }


    public void start() {
        // started is never cleared, so only the first start resets the session and restarts the
        // timer.
        if (started) {
            pause();
        } else {
            resetSession();
            timer.start();
            started = true;
        }
    }

    public void pause() {
        timer.resume();
    }

    public void accumulate() {
        // Returns 0 when the timer was not running, which fails the threshold, so a repeated hide
        // adds nothing.
        long duration = timer.stop();
        // With minDuration 500, a 400 ms segment is dropped and a 700 ms one is kept; a negative
        // minDuration acts as 0.
        if (exceedsMinDuration(duration)) {
            ensureSession();
            session.segments.add(duration);
            // Segments of 200 and 900 give duration 1100 and maxDuration 900.
            session.maxDuration = Math.max(duration, session.maxDuration);
            session.duration += duration;
        }
    }

    public void resetSession() {
        session = null;
    }

    public boolean isRunning() {
        return timer.isRunning();
    }

    private boolean exceedsMinDuration(long duration) {
        return duration > Math.max(0, minDuration);
    }


    public void setMinDuration(long minDuration) {
        this.minDuration = minDuration;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setVisibleRatio(float visibleRatio) {
        this.visibleRatio = visibleRatio;
    }

    public void setMonitorLevel(@ImpressionManager.MonitorLevel int monitorLevel) {
        this.monitorLevel = monitorLevel;
    }

    public void setReportable(boolean reportable) {
        this.reportable = reportable;
    }

    public void setListener(ImpressionListener listener) {
        this.listener = listener;
    }

    public void setCallback(ImpressionCallback callback) {
        this.callback = callback;
    }

    public ImpressionSession getSession() {
        return session;
    }

    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }

    public boolean isActive(){
        // The tracker disables a state once nothing is left to notify, after which its visibility
        // checks are skipped.
        return enabled && !blocked;
    }

    public boolean isReportable(){
        return reportable;
    }

    private void ensureSession() {
        if(session == null) {
            session = new ImpressionSession();
            // The session is stamped when the first qualifying segment ends, not when it began, on
            // the clock that buildGroupArray converts to wall time.
            session.startTime = SystemClock.elapsedRealtime();
        }
    }

    static class ImpressionSession {
        long startTime;
        long duration;
        long maxDuration;
        List<Long> segments = new ArrayList<>();
    }

    /* a class to build ImpressionState for ImpressionHost */
    public static class ImpressionStateBuilder {
        private long minDuration;
        private long delay;
        private float visibleRatio;
        @ImpressionManager.MonitorLevel
        private int monitorLevel = 0;
        private boolean reportable;
        private ImpressionListener listener;
        private ImpressionCallback callback;

        public ImpressionStateBuilder() {
        }

        public ImpressionStateBuilder withMinDuration(long minDuration) {
            this.minDuration = minDuration;
            return this;
        }

        public ImpressionStateBuilder withDelay(long delay) {
            this.delay = delay;
            return this;
        }

        public ImpressionStateBuilder withVisibleRatio(float visibleRatio) {
            this.visibleRatio = visibleRatio;
            return this;
        }

        public ImpressionStateBuilder withMonitorLevel(@ImpressionManager.MonitorLevel int monitorLevel) {
            this.monitorLevel = monitorLevel;
            return this;
        }

        public ImpressionStateBuilder withReportable(boolean reportable) {
            this.reportable = reportable;
            return this;
        }

        public ImpressionStateBuilder withListener(ImpressionListener listener) {
            this.listener = listener;
            return this;
        }

        public ImpressionStateBuilder withCallback(ImpressionCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Unset fields stay zero, false or null, so an unset visibleRatio skips the ratio test and
         * an unset delay reports at once.
         */
        public ImpressionState build() {
            ImpressionState state = new ImpressionState();
            state.setMinDuration(minDuration);
            state.setDelay(delay);
            state.setVisibleRatio(visibleRatio);
            state.setMonitorLevel(monitorLevel);
            state.setReportable(reportable);
            state.setListener(listener);
            state.setCallback(callback);
            return state;
        }
    }
}
