package com.ss.union.network;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Weakly held listeners without duplicates. Iteration walks a snapshot, so a listener may remove
 * itself while being notified.
 */
public class ListenerList<T> implements Iterable<T> {
    private final Map<T, Boolean> listeners = new WeakHashMap<>();

    public synchronized void add(T listener) {
        listeners.put(listener, Boolean.TRUE);
    }

    public synchronized void remove(T listener) {
        listeners.remove(listener);
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return new ArrayList<>(listeners.keySet()).iterator();
    }
}
