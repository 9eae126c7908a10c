package com.ss.union.network;

import com.ss.union.a.a_2;

import java.util.concurrent.PriorityBlockingQueue;

/**
 * The priority task runner behind a_2: a queue in a_2's compareTo order served by daemon workers.
 * Cancelled tasks are skipped, and a task that throws does not stop its worker.
 */
public class PriorityTaskRunner {
    private static final int WORKERS = 3;
    private final PriorityBlockingQueue<a_2> queue = new PriorityBlockingQueue<>();

    // Starts the workers; a_2 calls this once.
    public void start() {
        for (int i = 0; i < WORKERS; i++) {
            Thread worker = new Thread("a_2-worker-" + i) {
                @Override
                public void run() {
                    while (true) {
                        try {
                            a_2 task = queue.take();
                            if (!task.isCancelled()) {
                                task.run();
                            }
                        } catch (Throwable t) {
                            Logger.e("PriorityTaskRunner", "task failed", t);
                        }
                    }
                }
            };
            worker.setDaemon(true);
            worker.start();
        }
    }

    public void add(a_2 task) {
        queue.add(task);
    }
}
