/*
 * Timer task that ends a NasFinder search with the TIMEOUT error code.
 */
package app.storage;

import java.util.TimerTask;

/**
 * Ends a NasFinder search that has resolved nothing when the timer fires (FindNasClickListener
 * schedules it after ten seconds).
 */
public class DiscoveryTimeoutTask extends TimerTask {

    public final NasFinder nasFinder;

    public DiscoveryTimeoutTask(NasFinder nasFinder) {
        this.nasFinder = nasFinder;
    }

    @Override
    public void run() {
        // True stops the running discovery; once the search has already ended, endSearch ignores
        // this call.
        nasFinder.endSearch(null, NasFinder.TIMEOUT, true);
    }
}
