/*
 * Holds every running background subscription in one static set; clear disposes them all and
 * leaves the set usable for new ones.
 */
package com.brisazo.dsfile;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

/**
 * The background tasks that are running, so that leaving a screen can stop them all.
 */
public final class TaskQueue {

    public static final CompositeDisposable running = new CompositeDisposable();

    private TaskQueue() {
    }

    public static void cancelAll() {
        running.clear();
    }
}
