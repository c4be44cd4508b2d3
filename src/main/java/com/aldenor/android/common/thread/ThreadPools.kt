/*
 * Builds two shared executors when the class loads and exposes each one through a static field.
 */
package com.aldenor.android.common.thread

import io.reactivex.w
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ThreadPools {
    companion object {

        private var keepAliveSeconds = 30L
        /**
         * Tasks run one at a time, in submission order, on a thread named "db Thread".
         */
        @JvmStatic
        val ioScheduler: w  = io.reactivex.f.a.a(Executors.newSingleThreadExecutor(object : ThreadFactory {
            // Never used; every call creates its own thread
            private val thread = Thread()

            override fun newThread(r: Runnable?): Thread {
                return Thread(r, "db Thread")
            }
        }))
        private val cpuCount = Runtime.getRuntime().availableProcessors()
        /**
         * Clamped to 2..4; with 8 CPUs it is max(2, min(7, 4)) = 4, and with 1 CPU it is 2 while
         * maxPoolSize is 3.
         */
        private val corePoolSize = Math.max(2, Math.min(cpuCount - 1, 4))
        private val maxPoolSize = cpuCount * 2 + 1
        /**
         * Extra threads above the core size start only once these 128 slots are full; when the
         * queue is full and maxPoolSize threads are busy, new tasks are rejected.
         */
        private val workQueue = LinkedBlockingQueue<Runnable>(128)
        @JvmStatic
        val limitScheduler: w = io.reactivex.f.a.a(ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS, workQueue, ThreadFactory { r ->
            Thread(r, "limit schedule")
        }))
    }
}
