/*
 * Implements UploadGate on top of an UploadQueue whose queue name, URLs, size limits and stop
 * state come from MonitorConfig for one app name and monitor type. Each upload posts through the
 * HttpSender registered in MonitorRegistry under the app name. The response updates failureCount,
 * retryDelayMillis and requestFailed, and the queue's policy reads these fields back. A success
 * resets the delay, 5xx responses step it up, and an is_crash reply jumps straight to the longest
 * delay, which isCrashBlocked reports.
 */
package com.bytedance.frameworks.core.monitor.upload;

import android.content.Context;

import com.bytedance.frameworks.baselib.upload.UploadQueue;
import com.bytedance.frameworks.core.monitor.config.MonitorConfig;

import java.util.List;

public class ThrottledUploader implements UploadGate {

    UploadQueue uploader;

    Context context;
    String appName;

    /**
     * Position on the 5xx backoff ladder; reset to 0 on success and set to 3 by an is_crash reply.
     */
    int failureCount;
    /**
     * Volatile so the policy callback sees the value most recently written by send.
     */
    volatile long retryDelayMillis;
    /**
     * True when the last post got no response or a non-positive status code.
     */
    boolean requestFailed;

    public ThrottledUploader(Context context, final String appName, final String monitorType) {
        this.context = context;
        this.appName = appName;

        UploadQueue.Config cacheConfig = new UploadQueue.Config() {
            @Override
            public String getQueueName() {
                // Uses the same app name plus monitor type concatenation as the registry keys.
                return appName + monitorType;
            }

            @Override
            public List<String> getUrls() {
                return MonitorConfig.getUploadUrls(appName, monitorType);
            }

            @Override
            public int getMaxCount() {
                return MonitorConfig.getMaxCount(appName);
            }

            @Override
            public long getMaxAge() {
                return MonitorConfig.getMaxAge(appName);
            }
        };

        UploadQueue.Policy uploadPolicy = new UploadQueue.Policy() {
            @Override
            public boolean isStopped() {
                return MonitorConfig.isUploadStopped(appName);
            }

            @Override
            public long getRetryDelay() {
                // Read live on each call, so every change made in send applies to the next retry.
                return retryDelayMillis;
            }

            @Override
            public boolean isRequestFailed() {
                return requestFailed;
            }

            @Override
            public long getStopDuration() {
                return MonitorConfig.getStopDuration(appName);
            }
        };

        uploader = new UploadQueue(context.getApplicationContext(), cacheConfig, uploadPolicy) {
            @Override
            protected boolean send(String url, byte[] body) {
                // With no sender registered for appName, the upload fails without touching any
                // backoff field.
                if (MonitorRegistry.get(appName) == null) {
                    return false;
                }

                HttpResponse res = MonitorRegistry.get(appName)
                        .post(33554432L, url, body, 1, "application/json; charset=utf-8");
                // A missing response only sets requestFailed; failureCount and the delay stay as
                // they were.
                if (res == null || res.statusCode <= 0) {
                    requestFailed = true;
                    return false;
                }

                // Any real status code clears requestFailed, even if the upload is then reported
                // as failed.
                requestFailed = false;
                if (res.statusCode == 200
                        && res.json != null) {
                    // is_crash is checked before the message: it sets a 1800000 ms (30 min) delay
                    // and failureCount 3, which makes isCrashBlocked true.
                    if (res.json.optInt("is_crash", 0) == 1) {
                        retryDelayMillis = 1800000L;
                        failureCount = 3;
                        return false;
                    }

                    // Only a 200 whose message is "success" counts; any other 200 falls through
                    // and returns false with the fields unchanged.
                    if ("success".equals(res.json.opt("message"))) {
                        failureCount = 0;
                        retryDelayMillis = 0;
                        return true;
                    }
                }

                // 服务端错误时逐级延长重试等待时间
                if (500 <= res.statusCode
                        && res.statusCode <= 600) {
                    // For statuses 500 to 600 inclusive, the first failure waits 300000 ms (5
                    // min), the second 900000 ms (15 min), and the third and later 1800000 ms (30
                    // min).
                    if (failureCount == 0) {
                        retryDelayMillis = 300000L;
                        failureCount += 1;
                    } else if (failureCount == 1) {
                        retryDelayMillis = 900000L;
                        failureCount += 1;
                    } else if (failureCount == 2) {
                        retryDelayMillis = 1800000L;
                        failureCount += 1;
                    } else {
                        // failureCount keeps growing past 3 while the delay stays at the cap.
                        retryDelayMillis = 1800000L;
                        failureCount += 1;
                    }
                }

                return false;
            }
        };
    }

    @Override
    public boolean send(String body) {
        // Reports only whether the queue accepted the body; the HTTP post happens later in the
        // queue's send.
        return uploader.add(body);
    }

    @Override
    public boolean isCrashBlocked() {
        // True whenever the delay equals 1800000 ms, which both is_crash and a third consecutive
        // 5xx set. Either path makes MonitorRegistry.trySend refuse bodies until a success resets
        // the delay.
        return retryDelayMillis == 1800000L;
    }
}
