// Working replacement for the vendor base library's upload queue (com.bytedance.frameworks.baselib.upload, not
// served): keeps added bodies in memory (at most the config's count, dropped after its age) and sends them in
// order on a background thread to the first of the config's urls that takes them, waiting the policy's retry
// delay after a failure.
package com.bytedance.frameworks.baselib.upload;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class UploadQueue {
    public interface Config {
        String getQueueName();

        List<String> getUrls();

        int getMaxCount();

        long getMaxAge();
    }

    public interface Policy {
        boolean isStopped();

        long getRetryDelay();

        boolean isRequestFailed();

        long getStopDuration();
    }

    private static final long FAILED_REQUEST_DELAY = 15000L;

    private final Config config;
    private final Policy policy;
    private final ArrayDeque<long[]> times = new ArrayDeque<>();
    private final ArrayDeque<String> bodies = new ArrayDeque<>();
    private final ScheduledExecutorService worker;
    private boolean scheduled;

    public UploadQueue(Context context, Config config, Policy policy) {
        this.config = config;
        this.policy = policy;
        this.worker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "UploadQueue-" + config.getQueueName());
            t.setDaemon(true);
            return t;
        });
    }

    /** Sends one body to one url; true when the server took it. */
    protected abstract boolean send(String url, byte[] body);

    /** Queues the body; false when the queue is full. */
    public synchronized boolean add(String body) {
        if (body == null || bodies.size() >= config.getMaxCount()) return false;
        bodies.add(body);
        times.add(new long[]{System.currentTimeMillis()});
        schedule(0);
        return true;
    }

    private synchronized void schedule(long delay) {
        if (scheduled) return;
        scheduled = true;
        worker.schedule(this::drain, delay, TimeUnit.MILLISECONDS);
    }

    private void drain() {
        synchronized (this) {
            scheduled = false;
        }
        while (true) {
            String body;
            synchronized (this) {
                long now = System.currentTimeMillis();
                while (!times.isEmpty() && now - times.peek()[0] > config.getMaxAge()) {
                    times.poll();
                    bodies.poll();
                }
                body = bodies.peek();
            }
            if (body == null) return;
            if (policy.isStopped()) {
                schedule(Math.max(policy.getStopDuration(), FAILED_REQUEST_DELAY));
                return;
            }
            boolean sent = false;
            for (String url : config.getUrls()) {
                if (send(url, body.getBytes(StandardCharsets.UTF_8))) {
                    sent = true;
                    break;
                }
            }
            if (!sent) {
                long delay = policy.getRetryDelay();
                schedule(delay > 0 ? delay : FAILED_REQUEST_DELAY);
                return;
            }
            synchronized (this) {
                bodies.poll();
                times.poll();
            }
        }
    }
}
