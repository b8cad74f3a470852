/*
 * Creates one Handler on first use, bound to the main looper, so runnables posted from any thread
 * run on the main thread.
 */
package net.evlara.android.core.base.thread;

import android.os.Handler;
import android.os.Looper;

public class MainThreadHandler extends Handler {

    private static MainThreadHandler instance;

    private MainThreadHandler() {
        super(Looper.getMainLooper());
    }

    public static synchronized MainThreadHandler getInstance() {
        if (instance == null)
            instance = new MainThreadHandler();
        return instance;
    }

    public static boolean isMainThread() {
        // Returns false on a thread without a looper, where myLooper() is null.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
