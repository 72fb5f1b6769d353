package app.storage;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Objects;

/**
 * Base for work that emits ProgressUpdate values from subscribe(). A percent of 0 or more goes to
 * onProgress; a negative percent goes to onResult.
 */
public abstract class BackgroundTask {

    public e.a.a.f.a_2<ProgressUpdate> subscription;
    /**
     * Weak, so a running task does not keep the activity in memory. getString2 needs it still
     * reachable.
     */
    public WeakReference<Activity> activityRef;
    public ResultCallback callback;

    public BackgroundTask(Activity activity, ResultCallback callback) {
        activityRef = new WeakReference<>(activity);
        this.callback = callback;
    }

    public void execute() {
        // Runs on the calling thread before anything is subscribed.
        onPreExecute();
        TaskRef taskRef = new TaskRef(this);
        e.a.a.e.e.a.b_2<ProgressUpdate> source = new e.a.a.e.e.a.b_2<>(emitter -> taskRef.task.subscribe(emitter));
        subscription = new e.a.a.f.a_2<ProgressUpdate>() {
            @Override
            public void a() {
                subscription = null;
            }

            @Override
            public void c(Throwable t) {
                // An error becomes a final result with percent -1 and code -1, so onResult handles
                // failures the same way as results.
                onResult(new ProgressUpdate(-1, -1));
            }

            @Override
            public void g(ProgressUpdate t) {
                // a negative percent carries the final result
                if (t.percent >= 0) {
                    onProgress(t.percent);
                } else {
                    // A subclass must emit a negative percent to finish. For example,
                    // ProgressUpdate(50, x) only moves progress, while ProgressUpdate(-1, code)
                    // delivers the result.
                    onResult(t);
                }
            }
        };
        e.a.a.b.f_2 subscribeScheduler = e.a.a.g.a_2.a;
        Objects.requireNonNull(subscribeScheduler, "scheduler is null");
        e.a.a.b.b_2<ProgressUpdate> subscribedOn = new e.a.a.e.e.a.d_2<>(source, subscribeScheduler);
        e.a.a.b.f_2 observeScheduler = e.a.a.a.b.b_2.a;
        Objects.requireNonNull(observeScheduler, "scheduler == null");
        int bufferSize = e.a.a.b.a_2.a;
        if (bufferSize <= 0) {
            throw new IllegalArgumentException("bufferSize > 0 required but it was " + bufferSize);
        }
        e.a.a.f.a_2<ProgressUpdate> observer = subscription;
        Objects.requireNonNull(observer, "observer is null");
        try {
            if (observeScheduler instanceof e.a.a.e.g.j_2) {
                subscribedOn.a(observer);
            } else {
                e.a.a.b.f_2.b_2 worker = observeScheduler.a();
                subscribedOn.a(new e.a.a.e.e.a.c_2<>(observer, worker, false, bufferSize));
            }
        } catch (NullPointerException ex) {
            throw ex;
        } catch (Throwable ex) {
            e.a.a.a.a.a_2.z(ex);
            e.a.a.a.a.a_2.u(ex);
            // Any other failure is rethrown as a NullPointerException with the original as its
            // cause, so callers only ever see that type.
            NullPointerException npe = new NullPointerException("Actually not, but can't throw other exceptions due to RS");
            npe.initCause(ex);
            throw npe;
        }
    }

    public abstract void onProgress(Integer value);

    public abstract void onResult(ProgressUpdate value);

    public abstract void onPreExecute();

    public abstract void subscribe(e.a.a.b.c_2<ProgressUpdate> emitter);

    /**
     * True when emitter is null or its a() returns true. Subclasses check this to stop early.
     */
    public final boolean isCancelled(e.a.a.b.c_2<ProgressUpdate> emitter) {
        return emitter == null || ((e.a.a.e.e.a.b_2.a_2) emitter).a();
    }

    public String getString2(int id) {
        return activityRef.get().getString(id);
    }

    /**
     * percent 0 or more is progress; a negative percent marks the final update, with code as the
     * result.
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
