/*
 * Holds listeners of any type without duplicates, judged by equals.
 */
package net.evlara.android.core.base.listener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListenerRegistry {

    private final CopyOnWriteArrayList<Object> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Object listener) {
        listeners.addIfAbsent(listener);
    }

    /**
     * Returns the live list, and its iterators work on a snapshot.
     */
    public List<Object> getListeners() {
        return listeners;
    }
}
