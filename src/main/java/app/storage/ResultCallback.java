/*
 * The single callback through which background tasks report their outcome, with a Bundle of
 * results.
 */
package app.storage;

import android.os.Bundle;

/**
 * Receives the final result of a background task: taskId names the request (901 login ... 910
 * move status), resultCode is 1 on success and negative on failure.
 */
public interface ResultCallback {
    void onTaskResult(int taskId, int resultCode, Bundle data);
}
