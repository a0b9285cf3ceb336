/*
 * Each executeAsync call queues one job on the runner's worker. That job builds a Result and then
 * posts the callback to the main looper. With one worker and one main-thread queue, callbacks
 * arrive in the same order the tasks were submitted. Nothing is shared between jobs except the
 * executor and handler, which are fixed when the runner is created.
 */
package jp.co.renrirex.playground.map.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs a Callable on a background thread and hands its Result to a callback on the main thread.
 * Each runner has its own single worker thread, so tasks given to one runner run in order.
 */
public class TaskRunner {

    /**
     * Receives the task's outcome on the main thread.
     */
    public interface Callback<R> {
        void onComplete(Result<R> result);
    }

    private final Executor mExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TaskRunner");
        // A daemon thread does not keep the process alive when it is only waiting for more tasks.
        thread.setDaemon(true);
        return thread;
    });
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * A task that throws is reported as Result.Error with what it threw (errors other than
     * exceptions are wrapped).
     */
    public <R> void executeAsync(final Callable<R> callable, final Callback<R> callback) {
        mExecutor.execute(() -> {
            Result<R> result;
            try {
                // A null return value is still a Success, with data set to null.
                result = new Result.Success<>(callable.call());
            } catch (Exception e) {
                result = new Result.Error<>(e);
            } catch (Throwable t) {
                result = new Result.Error<>(new Exception(t));
            }
            // A lambda may only capture effectively final locals, and result is assigned in three
            // branches, so it is copied once before it is handed to the handler.
            final Result<R> finalResult = result;
            // The callback always runs on the main thread, for failures as well as successes.
            mHandler.post(() -> callback.onComplete(finalResult));
        });
    }
}
