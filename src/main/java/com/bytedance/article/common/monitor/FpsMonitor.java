/*
 * Measures frame rate for one named scene in short sampling windows and reports an averaged FPS.
 * start chooses a mechanism by API level. Below Jelly Bean, a 1x1 overlay view is invalidated
 * every 10 ms and its onDraw calls are counted. From Jelly Bean on, a Choreographer frame callback
 * counts frames. A window closes after more than 200 ms and yields one sample, which
 * addFrameSample folds into the shared FpsStat. flush reports the average once that stat is older
 * than reportIntervalSeconds. Each window stops sampling by itself, so start must be called again
 * for every new sample.
 */
package com.bytedance.article.common.monitor;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.bytedance.frameworks.core.monitor.model.FpsStat;
import com.bytedance.framwork.core.monitor.MonitorListener;
import com.bytedance.framwork.core.monitor.MonitorManager;
import com.bytedance.framwork.core.monitor.MonitorReporter;

import org.json.JSONObject;

public class FpsMonitor implements MonitorListener {

    /**
     * When true, the next sample replaces fpsStat with a fresh stat. It is set false by the first
     * sample and back to true after a report.
     */
    private volatile boolean needsNewStat = true;  //需要新FpsStat的标志
    private String sceneName;
    private static final Long millisPerSecond = 1000L;
    private volatile FpsStat fpsStat; //FPS数据结构. 收集一定时间内(reportIntervalSeconds)的数据


    private static final Long frameWindowMs = 200L;  //采样窗口时长(毫秒)
    /**
     * 1000 * 1000 * 200 = 200,000,000 ns, matching frameWindowMs.
     */
    private static final Long frameWindowNanos = 1000 * 1000 * frameWindowMs;  //采样窗口时长(纳秒)
    /**
     * This is compared with timestamps in seconds, so a stat is reported only after more than 120
     * s.
     */
    private static int reportIntervalSeconds = 120;//120s记录一次FPS并走统计

    private WindowManager windowManager = null;
    private FrameRateView fpsView = null;
    private FpsListener fpsListener;
    /**
     * Volatile because the posted runnable and the frame callback read it outside stop and start.
     */
    private volatile boolean running = false;
    private FrameTimeListener frameTimeListener = null;

    //测量单位 frame/s
    @Override  //超过reportIntervalSeconds后上报平均FPS
    public void flush() {
        // Nothing is reported while a new stat is pending or the current one has no samples.
        try {
            if (!needsNewStat) {
                if ((fpsStat != null) && (fpsStat.count > 0)) {
                    // Time is in seconds, to match the timestamp addFrameSample stores in the
                    // stat.
                    long currentTime = System.currentTimeMillis() / 1000;
                    if ((currentTime - fpsStat.timestamp) > reportIntervalSeconds) {
                        JSONObject fpsJson = new JSONObject();
                        float fps = fpsStat.fpsSum / fpsStat.count;
                        // The average is capped at 60; for example, 61.3 is reported as 60.
                        fpsJson.put("fps", fps > 60 ? 60f : fps);
                        JSONObject fpsExtra = new JSONObject();
                        fpsExtra.put("scene", sceneName);
                        MonitorReporter.monitorPerformance("fps", sceneName, fpsJson, fpsExtra, null);
                        // The next sample will start a fresh stat, so each report covers only
                        // samples added since the previous one.
                        needsNewStat = true;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public FpsMonitor(Context context, String sceneName) {
        this.sceneName = sceneName;

        // The window manager and overlay view exist only below Jelly Bean; on newer versions both
        // stay null and the Choreographer path is used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            fpsView = new FrameRateView(context);
        }

        MonitorManager.addListener(this);

    }

    /**
     * The 1x1 overlay used below Jelly Bean; every forced redraw counts as one frame.
     */
    private class FrameRateView extends View {
        private long startTimeMs = -1;
        private int frameCount = 0;

        public FrameRateView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {

            // -1 marks a window that has not started, and the first draw after it anchors the
            // start time.
            if (startTimeMs == -1) {
                startTimeMs = SystemClock.elapsedRealtime();
                frameCount = 0;
            }

            if (frameTimeListener != null) {
                frameTimeListener.onFrame(SystemClock.elapsedRealtime());
            }

            // Example: 12 counted draws over 201 ms give 12 / 201 * 1000 ≈ 59.7 fps.
            long elapsedMs = SystemClock.elapsedRealtime() - startTimeMs;
            if (elapsedMs > frameWindowMs) {
                double fps = (double) frameCount / elapsedMs * millisPerSecond;

                if (fpsListener != null) {
                    fpsListener.onFpsComputed(fps);
                }

                addFrameSample(sceneName, (float) fps);
                // One sample per start: stop detaches the view and resets its counters.
                stop();
            }
            frameCount++;
        }
    }


    /**
     * 增加一个样本
     */
    private void addFrameSample(String sceneName, float fps) {
        // Seconds since the epoch, the unit that flush compares against.
        long cur = System.currentTimeMillis() / 1000;
        // The first sample after a report creates the stat with count 1; later samples add to
        // fpsSum and count.
        if (needsNewStat) {
            needsNewStat = false;
            fpsStat = new FpsStat("useless", sceneName, 1, fps, cur);
        } else {
            if (fpsStat != null) {
                fpsStat.fpsSum += fps;
                fpsStat.count += 1;
            }
        }
    }
    /**
     * Calling stop when not running does nothing.
     */
    synchronized public void stop() {
        if (!running) {
            return;
        }
        running = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            try {
                // Errors from detaching a view that is not attached are ignored.
                windowManager.removeView(fpsView);
                fpsView.startTimeMs = -1;
                fpsView.frameCount = 0;
            } catch (Exception e) {
            }
        } else {
            // On the Choreographer path the callback may already have ended itself by clearing
            // running without reposting; in that case stop returns early above.
            if (frameCallback != null) {
                Choreographer.getInstance().removeFrameCallback(frameCallback);
            }
        }
    }

    /**
     * A start while a window is still running is ignored.
     */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

            startWindowSampling();
        } else {

            startChoreographerSampling();
        }
    }

    private void startWindowSampling() {

        // start frame-rate sampler. Requires WindowManager
        fpsView.startTimeMs = -1;
        // A 1x1 translucent toast-type window at the top left that accepts neither touch nor
        // focus, so it draws without intercepting input.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_TOAST, 0, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.height = 1;
        params.width = 1;
        try {
            // Removing first keeps addView from failing if the view is still attached from an
            // earlier window.
            this.windowManager.removeView(this.fpsView);
        } catch (Exception e) {
        }
        this.windowManager.addView(this.fpsView, params);
        final FpsMonitor view = this;
        // This loop reposts itself every 10 ms while running is true and ends once stop clears it.
        fpsView.postDelayed(new Runnable() {  //定时刷新view
            public void run() {
                if (running) {
                    view.fpsView.invalidate();//view自刷新，触发onDraw，不断计时
                    view.fpsView.postDelayed(this, 10L);//10ms后再刷一次
                }
            }
        }, 10L);//第一次10ms后刷
    }


    private Choreographer.FrameCallback frameCallback;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void startChoreographerSampling() {
        // A new callback is built on each start, so its frame counter and start time begin fresh
        // for every window.
        frameCallback = new Choreographer.FrameCallback() {
            private long startTimeNanos = -1;
            private int frameCount = 0;

            @Override
            public void doFrame(long frameTimeNanos) {
                // The first frame's time anchors the window.
                if (startTimeNanos == -1) {
                    startTimeNanos = frameTimeNanos;
                }

                //frameTimeNanos是每次doFrame的时间
                if (frameTimeListener != null) {
                    // The frame time is in nanoseconds and is divided down to milliseconds. It
                    // uses a different clock from the elapsedRealtime value passed on the overlay
                    // path.
                    frameTimeListener.onFrame(frameTimeNanos / 1000000L);
                }

                long elapsedNanos = frameTimeNanos - startTimeNanos;
                if (elapsedNanos > frameWindowNanos) {
                    // frameCount * 1,000,000 / elapsedNanos * 1000 equals frames per second. For
                    // example, 12 frames over 200,500,000 ns give about 59.85.
                    double fps = ((double) (frameCount * 1000L * 1000L)) / elapsedNanos * millisPerSecond;

                    if (fpsListener != null) {
                        fpsListener.onFpsComputed(fps);
                    }
                    Log.d("MonitorFPS", "doFrame: " + fps);
                    addFrameSample(sceneName, (float) fps);
                    // Not reposting ends the window, and clearing running lets the next start
                    // begin a new one.
                    running = false;//将监控终止
                } else {
                    frameCount++;
                    // The callback reposts itself to receive the next frame until the window is
                    // long enough.
                    Choreographer.getInstance().postFrameCallback(this);
                }
            }
        };

        Choreographer.getInstance().postFrameCallback(frameCallback);
    }


    public interface FpsListener {
        //接口回调
        void onFpsComputed(double fps);
    }

    /**
     * Receives each frame's time in milliseconds.
     */
    public interface FrameTimeListener {
        void onFrame(long time);
    }

}
