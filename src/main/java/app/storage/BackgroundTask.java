/*
 * Runs a subclass's subscribe on an RxJava I/O thread and passes each ProgressUpdate it emits to
 * onProgress or onResult on the Android main thread. execute calls onPreExecute first, on the
 * caller's thread, then subscribes and registers the observer in TaskQueue.running. The observer
 * is removed again on completion or error. An error becomes a result with percent -1 and code -1.
 */
package app.storage;

import android.app.Activity;

import com.brisazo.dsfile.TaskQueue;

import java.lang.ref.WeakReference;
import java.util.Objects;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

public abstract class BackgroundTask {

    /**
     * The live observer: set to null on completion, left in place after an error.
     */
    public DisposableObserver<ProgressUpdate> subscription;
    /**
     * Weak, so a running task does not keep the activity in memory. getString needs it still
     * reachable.
     */
    public WeakReference<Activity> activityRef;
    public ResultCallback callback;

    public BackgroundTask(Activity activity, ResultCallback callback) {
        activityRef = new WeakReference<>(activity);
        this.callback = callback;
    }

    public void execute() {
        onPreExecute();
        TaskRef taskRef = new TaskRef(this);
        // The emitter lambda reaches the task through a TaskRef instead of capturing this.
        subscription = Observable.<ProgressUpdate>create(emitter -> taskRef.task.subscribe(emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<ProgressUpdate>() {
            @Override
            public void onComplete() {
                // Here this is the observer itself, the same object stored in subscription and
                // added to TaskQueue.running below.
                TaskQueue.running.delete(this);
                subscription = null;
            }

            @Override
            public void onError(Throwable t) {
                TaskQueue.running.delete(this);
                onResult(new ProgressUpdate(-1, -1));
            }

            @Override
            public void onNext(ProgressUpdate t) {
                // a negative percent carries the final result
                if (t.percent >= 0) {
                    onProgress(t.percent);
                } else {
                    onResult(t);
                }
            }
        });
        // Callbacks arrive on the main thread, so when execute runs there, this add happens before
        // onComplete or onError can delete the entry.
        TaskQueue.running.add(subscription);
    }

    public abstract void onProgress(Integer value);

    public abstract void onResult(ProgressUpdate value);

    public abstract void onPreExecute();

    public abstract void subscribe(ObservableEmitter<ProgressUpdate> emitter);

    /**
     * True when emitter is null or disposed. Subclasses check this to stop early.
     */
    public final boolean isCancelled(ObservableEmitter<ProgressUpdate> emitter) {
        return emitter == null || emitter.isDisposed();
    }

    public String getString(int id) {
        return activityRef.get().getString(id);
    }

    /**
     * A percent of 0 or more is progress. A negative percent marks the final result, and code
     * carries its outcome, which is -1 after an error.
     */
    public static class ProgressUpdate {

        public int percent;
        public int code;

        public ProgressUpdate(int percent, int code) {
            this.percent = percent;
            this.code = code;
        }

    }

}
