/*
 * Holds a BackgroundTask in a final field for execute's emitter lambda.
 */
package app.storage;

public final class TaskRef {

    public final BackgroundTask task;

    public TaskRef(BackgroundTask task) {
        this.task = task;
    }

}
