/*
 * Keeps one shared dispatcher with two small pools. execute sends API-typed PriorityFutureTasks to
 * the api pool and everything else to the default pool.
 */
package com.bytedance.frameworks.core.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs background work on two pools, one for default tasks and one for API tasks; queued tasks wait in
 * priority order.
 */
public class TaskDispatcher {
    private static final TaskDispatcher instance = new TaskDispatcher();

    private final ExecutorService defaultPool = newPool("default");
    private final ExecutorService apiPool = newPool("api");

    public static TaskDispatcher getInstance() {
        return instance;
    }

    private static ExecutorService newPool(final String name) {
        // Two core and two max threads over an unbounded priority queue: at most two tasks per
        // pool run at once. Queued tasks leave highest value first, with no set order among
        // equals, and idle threads end after 30 seconds.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(11, (a, b) -> priorityOf(b) - priorityOf(a)),
                r -> {
                    Thread t = new Thread(r, "TaskDispatcher-" + name);
                    t.setDaemon(true);
                    return t;
                });
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    private static int priorityOf(Runnable r) {
        if (r instanceof PriorityRunnable) return ((PriorityRunnable) r).getPriority().getValue();
        if (r instanceof PriorityFutureTask) return ((PriorityFutureTask<?>) r).getPriority().getValue();
        // Plain Runnables rank as NORMAL (1).
        return TTPriority.Priority.NORMAL.getValue();
    }

    /** Runs the task on the pool its thread type names. */
    public void execute(Runnable task) {
        // A PriorityRunnable carries no thread type, so it always goes to the default pool.
        if (task instanceof PriorityFutureTask
                && ((PriorityFutureTask<?>) task).getThreadType() == TTPriority.ThreadType.API) {
            executeApi(task);
        } else {
            executeDefault(task);
        }
    }

    public void executeDefault(Runnable task) {
        defaultPool.execute(task);
    }

    public void executeApi(Runnable task) {
        apiPool.execute(task);
    }
}
