/*
 * Gives tasks a priority that defaults to NORMAL, including when null is passed.
 */
package com.bytedance.frameworks.core.thread;

/**
 * A runnable a priority queue orders: the higher priority first.
 */
public abstract class PriorityRunnable implements Runnable, Comparable<PriorityRunnable> {
    private final TTPriority.Priority priority;

    public PriorityRunnable() {
        this(TTPriority.Priority.NORMAL);
    }

    public PriorityRunnable(TTPriority.Priority priority) {
        this.priority = priority == null ? TTPriority.Priority.NORMAL : priority;
    }

    public TTPriority.Priority getPriority() {
        return priority;
    }

    @Override
    public int compareTo(PriorityRunnable other) {
        // The subtraction is reversed, so higher priorities compare as smaller: HIGH(2) against
        // LOW(0) gives 0-2=-2, which puts HIGH first.
        return other.priority.getValue() - priority.getValue();
    }
}
