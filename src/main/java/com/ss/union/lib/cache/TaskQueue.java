/*
 * Pending tasks sit in an insertion-ordered map. schedule() moves them to the running set,
 * starting a thread for each, with at most concurrent running at once. When a task's background
 * work ends, its result is posted to the main looper and finished() frees its slot and schedules
 * the next task. Every call into schedule comes from a synchronized method, so the map, set and
 * paused flag change under the queue's monitor.
 */
package com.ss.union.lib.cache;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Runs keyed tasks on up to concurrent worker threads and posts each result to the main looper.
 * A key already pending or running is not added again; beyond capacity the oldest pending task is
 * dropped.
 */
public class TaskQueue<K, P, D, H, R> {

    public interface TaskCallback<K, P, D, H, R> {
        R doInBackground(K key, P param, D data);

        void onPostExecute(K key, P param, D data, H extra, R result);
    }

    private final int capacity;
    private final int concurrent;
    private final TaskCallback<K, P, D, H, R> callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LinkedHashMap<K, Task> pending = new LinkedHashMap<>();
    private final Set<K> running = new HashSet<>();
    private boolean paused;

    public TaskQueue(int capacity, int concurrent, TaskCallback<K, P, D, H, R> callback) {
        this.capacity = capacity;
        this.concurrent = concurrent;
        this.callback = callback;
    }

    public synchronized void add(K key, P param, D data, H extra) {
        // A repeated key is ignored even when its param, data or extra differ from the queued
        // task.
        if (pending.containsKey(key) || running.contains(key)) {
            return;
        }
        pending.put(key, new Task(key, param, data, extra));
        // With capacity 2 and A, B pending, adding C makes three, and the iterator removes A. With
        // capacity 0 the task just added is removed.
        if (pending.size() > capacity) {
            Iterator<K> oldest = pending.keySet().iterator();
            oldest.next();
            oldest.remove();
        }
        schedule();
    }

    // Running tasks finish; pending ones wait for resume.
    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
        schedule();
    }

    // Drops the pending tasks and pauses until resume.
    public synchronized void stop() {
        paused = true;
        // Tasks already running still finish and still post their results.
        pending.clear();
    }

    private void schedule() {
        // With concurrent 2 and one task running, one more is started; pause stops the loop at
        // once.
        while (!paused && running.size() < concurrent && !pending.isEmpty()) {
            Iterator<Map.Entry<K, Task>> first = pending.entrySet().iterator();
            Task task = first.next().getValue();
            first.remove();
            running.add(task.key);
            new Thread(task, "TaskQueue").start();
        }
    }

    /**
     * Synchronized because worker threads call it.
     */
    private synchronized void finished(K key) {
        running.remove(key);
        schedule();
    }

    private class Task implements Runnable {
        final K key;
        final P param;
        final D data;
        final H extra;

        Task(K key, P param, D data, H extra) {
            this.key = key;
            this.param = param;
            this.data = data;
            this.extra = extra;
        }

        @Override
        public void run() {
            R result = null;
            try {
                // If doInBackground throws, finally still posts null as the result and frees the
                // slot, then the exception ends the worker thread.
                result = callback.doInBackground(key, param, data);
            } finally {
                // Copied into a final local so the posted Runnable can capture it.
                final R value = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onPostExecute(key, param, data, extra, value);
                    }
                });
                // The slot is freed after the post is queued, possibly before onPostExecute runs,
                // so the same key can be added again before its earlier result is delivered.
                finished(key);
            }
        }
    }
}
