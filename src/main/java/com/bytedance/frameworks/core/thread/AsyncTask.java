/*
 * A variant of Android's AsyncTask. A Callable runs doInBackground2 on a background-priority
 * thread, a PriorityFutureTask wraps it, and the result goes to a Handler on the main looper,
 * which calls onPostExecute or onCancelled and marks the task FINISHED. Progress values travel
 * through the same handler to onProgressUpdate. A static PriorityExecutor keeps one queue for
 * API-type tasks and one for all others. It runs at most one task per queue at a time and hands
 * each to TaskDispatcher in priority order.
 */
package com.bytedance.frameworks.core.thread;

import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.MainThread;
import android.support.annotation.WorkerThread;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AsyncTask<Params, Progress, Result> {

    private static final String LOG_TAG = "AsyncTask";
    private static final BlockingQueue<Runnable> workQueue = new PriorityBlockingQueue<Runnable>();

    private static MainHandler mainHandler;
    /**
     * Created lazily under the class lock, so concurrent first callers share a single handler.
     */
    private static Handler getMainHandler() {
        synchronized (AsyncTask.class) {
            if (mainHandler == null) {
                mainHandler = new MainHandler();
            }
            return mainHandler;
        }
    }

    /**
     * Varargs data lets one message type carry both a result (data[0]) and a full progress array.
     */
    private static class AsyncResult<Data> {
        final AsyncTask task;
        final Data[] data;

        AsyncResult(AsyncTask task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }

    private static class MainHandler extends Handler {
        public MainHandler() {
            // Bound to the main looper, so handleMessage runs on the UI thread whichever thread
            // posted.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            AsyncResult result = (AsyncResult) msg.obj;
            switch (msg.what) {
                case MESSAGE_POST_RESULT:
                    result.task.finish(result.data[0]);
                    break;
                case MESSAGE_POST_PROGRESS:
                    result.task.onProgressUpdate(result.data);
                    break;
                default:
                    break;
            }
        }
    }

    public static final Executor SERIAL_EXECUTOR = new PriorityExecutor();

    private static final int MESSAGE_POST_RESULT = 0x1;
    private static final int MESSAGE_POST_PROGRESS = 0x2;

    private static volatile Executor defaultExecutor = SERIAL_EXECUTOR;

    private volatile Status status = Status.PENDING;

    /**
     * Decides in finish whether onCancelled or onPostExecute receives the result.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Set once the worker starts, so done() does not post a second result after call has already
     * posted one.
     */
    final AtomicBoolean taskInvoked = new AtomicBoolean();

    public enum Status {
        PENDING,
        RUNNING,
        FINISHED,
    }

    private final PriorityFutureTask<Result> future;
    private final WorkerCallable<Params, Result> worker;

    public AsyncTask() {
        worker = new WorkerCallable<Params, Result>() {
            @Override
            public Result call() throws Exception {
                // Set before any work so that even a call that throws counts as invoked.
                taskInvoked.set(true);
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                Result result = doInBackground2(params);
                // Flushes Binder commands queued by this thread before the result is posted.
                Binder.flushPendingCommands();
                return postResult(result);
            }
        };

        future = new PriorityFutureTask<Result>(worker, TTPriority.Priority.NORMAL, TTPriority.ThreadType.DEFAULT) {
            @Override
            protected void done() {
                try {
                    // call has already posted its result, so this posts only if the worker never
                    // ran.
                    postResultIfNotCancelled(get());
                } catch (InterruptedException e) {
                    android.util.Log.w(LOG_TAG, e);
                } catch (ExecutionException e) {
                    // Wraps the exception thrown by doInBackground2 and rethrows it on the thread
                    // completing the future.
                    throw new RuntimeException(
                            "An error occurred while executing doInBackground()",
                            e.getCause());
                } catch (CancellationException e) {
                    // A future cancelled before the worker started still posts a result, with null
                    // as the value.
                    postResultIfNotCancelled(null);
                }
            }
        };
    }

    @WorkerThread
    protected abstract Result doInBackground2(Params... params);

    private void postResultIfNotCancelled(Result result) {
        if (!taskInvoked.get()) {
            postResult(result);
        }
    }

    /**
     * Returns the same result so call can also hand it back as the future's value.
     */
    final Result postResult(Result result) {
        @SuppressWarnings("unchecked")
        Message message = getMainHandler().obtainMessage(MESSAGE_POST_RESULT,
                new AsyncResult<Result>(this, result));
        message.sendToTarget();
        return result;
    }

    @MainThread
    protected void onCancelled(Result result) {
        // Delegates by default, so a subclass may override either overload.
        onCancelled();
    }

    @MainThread
    protected void onCancelled() {
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * Runs on the main thread from MainHandler; status becomes FINISHED only after the callback
     * returns.
     */
    private void finish(Result result) {
        if (isCancelled()) {
            onCancelled(result);
        } else {
            onPostExecute(result);
        }
        status = Status.FINISHED;
    }

    @MainThread
    protected void onPostExecute(Result result) {
    }

    @MainThread
    protected void onProgressUpdate(Progress... values) {
    }

    /**
     * params holds the arguments passed to doInBackground2 when call runs.
     */
    abstract static class WorkerCallable<Params, Result> implements Callable<Result> {
        Params[] params;
    }

    // 按线程类型分为两条队列，每条队列内按优先级依次执行
    private static class PriorityExecutor implements Executor {
        /**
         * Each queue orders its waiting tasks by how PriorityRunnable compares them.
         */
        final PriorityBlockingQueue<PriorityRunnable> defaultQueue = new PriorityBlockingQueue();
        final PriorityBlockingQueue<PriorityRunnable> apiQueue = new PriorityBlockingQueue();
        /**
         * A non-null slot means a task of that type is in flight; execute starts scheduling only
         * when the slot is null.
         */
        PriorityRunnable activeTask;
        PriorityRunnable activeApiTask;

        public PriorityExecutor() {
        }

        /**
         * Synchronized together with scheduleNext, so offering, checking the active slot and
         * polling never interleave.
         */
        public synchronized void execute(final Runnable runnable) {
            TTPriority.Priority priority = TTPriority.Priority.NORMAL;
            TTPriority.ThreadType type = TTPriority.ThreadType.DEFAULT;
            // Runnables that are not PriorityFutureTask keep NORMAL priority and DEFAULT type.
            if (null != runnable && runnable instanceof PriorityFutureTask) {
                priority = ((PriorityFutureTask) runnable).getPriority();
                type = ((PriorityFutureTask) runnable).getThreadType();
            }
            // Compares numeric values; a null type or any type other than API goes to the default
            // queue.
            if (null == type || type.getValue() != TTPriority.ThreadType.API.getValue()) {
                this.defaultQueue.offer(new PriorityRunnable(priority) {
                    public void run() {
                        try {
                            runnable.run();
                        } finally {
                            // finally dispatches the next task even if this one throws, so the
                            // queue keeps moving.
                            PriorityExecutor.this.scheduleNext(TTPriority.ThreadType.DEFAULT);
                        }

                    }
                });
                // Starts work only when the queue is idle. For two tasks submitted back to back,
                // the first starts at once and the second starts from the first one's finally
                // block.
                if (this.activeTask == null) {
                    this.scheduleNext(TTPriority.ThreadType.DEFAULT);
                }
            } else {
                this.apiQueue.offer(new PriorityRunnable(priority) {
                    public void run() {
                        try {
                            runnable.run();
                        } finally {
                            PriorityExecutor.this.scheduleNext(TTPriority.ThreadType.API);
                        }

                    }
                });
                if (this.activeApiTask == null) {
                    this.scheduleNext(TTPriority.ThreadType.API);
                }
            }

        }

        protected synchronized void scheduleNext(TTPriority.ThreadType type) {
            if (null == type || type.getValue() != TTPriority.ThreadType.API.getValue()) {
                // The poll result is stored even when null, which marks the queue idle so the next
                // execute restarts it.
                if ((this.activeTask = this.defaultQueue.poll()) != null) {
                    TaskDispatcher.getInstance().executeDefault(this.activeTask);
                }
            } else if ((this.activeApiTask = this.apiQueue.poll()) != null) {
                TaskDispatcher.getInstance().executeApi(this.activeApiTask);
            }

        }
    }
}
