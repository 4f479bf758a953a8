/*
 * Receives TaskRunner's outcome on the main thread: the result, or the exception thrown.
 */
package task;

import android.content.Context;

public interface TaskCallback<T> {

    void onSuccess(Context context, T result);

    void onFailure(Context context, Exception exception);
}
