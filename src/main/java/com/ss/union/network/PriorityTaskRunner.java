package com.ss.union.network;

import com.ss.union.a.PriorityTask;

import java.util.concurrent.PriorityBlockingQueue;

/**
 * Runs PriorityTasks: a queue in their compareTo order, served by daemon workers.
 * Cancelled tasks are skipped, and a task that throws does not stop its worker.
 */
public class PriorityTaskRunner {
    private static final int WORKERS = 3;
    private final PriorityBlockingQueue<PriorityTask> queue = new PriorityBlockingQueue<>();

    // Starts the workers; PriorityTask calls this once.
    public void start() {
        for (int i = 0; i < WORKERS; i++) {
            Thread worker = new Thread("PriorityTask-worker-" + i) {
                @Override
                public void run() {
                    while (true) {
                        try {
                            PriorityTask task = queue.take();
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

    public void add(PriorityTask task) {
        queue.add(task);
    }
}
