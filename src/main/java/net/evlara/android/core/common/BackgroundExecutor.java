/*
 * Runs tasks on one shared background thread, one at a time, in the order submitted.
 */
package net.evlara.android.core.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundExecutor {

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void run(Runnable runnable) {
        executor.execute(runnable);
    }
}
