/*
 * Defines two enums with explicit int values. The dispatcher compares Priority values as numbers,
 * so LOW 0 through IMMEDIATE 3 sets the order, while ThreadType only picks the pool.
 */
package com.bytedance.frameworks.core.thread;

/**
 * Priorities and thread types of the dispatcher's tasks. Higher values run first; API tasks keep a pool
 * of their own.
 */
public class TTPriority {
    public enum Priority {
        LOW(0), NORMAL(1), HIGH(2), IMMEDIATE(3);

        private final int value;

        Priority(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ThreadType {
        DEFAULT(0), API(1);

        private final int value;

        ThreadType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
