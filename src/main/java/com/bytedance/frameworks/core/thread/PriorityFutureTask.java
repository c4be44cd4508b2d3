/*
 * Wraps a Callable as a FutureTask tagged with a fixed priority and thread type.
 * TaskDispatcher.execute routes it by the thread type, and its queue orders by the priority.
 */
package com.bytedance.frameworks.core.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * A future task that carries the priority and thread type the dispatcher queues it by.
 */
public class PriorityFutureTask<V> extends FutureTask<V> {
    private final TTPriority.Priority priority;
    private final TTPriority.ThreadType threadType;

    /**
     * priority must not be null when TaskDispatcher queues the task, because priorityOf calls
     * getValue on it.
     */
    public PriorityFutureTask(Callable<V> callable, TTPriority.Priority priority, TTPriority.ThreadType threadType) {
        super(callable);
        this.priority = priority;
        this.threadType = threadType;
    }

    public TTPriority.Priority getPriority() {
        return priority;
    }

    public TTPriority.ThreadType getThreadType() {
        return threadType;
    }
}
