// Part of the stand-in for Firebase Cloud Firestore: runs task completions and snapshot listener
// calls on the main looper, as the real client does.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

final class MainThread {

    private MainThread() {
    }

    static void post(Runnable runnable) {
        Looper main = Looper.getMainLooper();
        // Without a main looper, succeed() and fail() return tasks that are already complete,
        // unlike the real client, whose tasks complete later.
        if (main == null) {
            runnable.run(); // no Android main looper in this process
        } else {
            new Handler(main).post(runnable);
        }
    }

    /** A task that succeeds with result on the main looper. */
    static <T> Task<T> succeed(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> source.setResult(result));
        return source.getTask();
    }

    /** A task that fails with error on the main looper. */
    static <T> Task<T> fail(Exception error) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> source.setException(error));
        return source.getTask();
    }
}
