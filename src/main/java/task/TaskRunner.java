package task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs the callable on a background thread and hands its result or failure to the callback on
 * the main thread.
 */
public class TaskRunner {

    public static <T> void run(Context context, TaskCallable<T> callable, TaskCallback<T> callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                T result = callable.call();
                handler.post(() -> callback.onSuccess(context, result));
            } catch (Exception e) {
                handler.post(() -> callback.onFailure(context, e));
            }
        }).start();
    }
}
