package com.ss.union.a;

import static org.junit.Assert.assertEquals;

import com.ss.union.SdkTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TaskQueueTest {
    private static final List<String> ran = Collections.synchronizedList(new ArrayList<String>());

    // Records its name when run, then waits for its gate if it has one.
    private static class Task extends PriorityTask {
        private final CountDownLatch gate;

        Task(String name, Priority priority, CountDownLatch gate) {
            super(name, priority);
            this.gate = gate;
        }

        @Override
        public void run() {
            ran.add(getName());
            try {
                if (gate != null) {
                    gate.await();
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // Job 19: queued tasks run HIGH before NORMAL before LOW, equal priorities in queue order, each queued once.
    @Test
    public void tasksRunInPriorityOrder() throws Exception {
        // hold all three workers, then free one so the rest run one by one
        CountDownLatch[] gates = {new CountDownLatch(1), new CountDownLatch(1), new CountDownLatch(1)};
        for (CountDownLatch gate : gates) {
            new Task("busy", PriorityTask.Priority.NORMAL, gate).enqueue();
        }
        SdkTestBase.waitFor(() -> ran.size() == 3);
        new Task("low", PriorityTask.Priority.LOW, null).enqueue();
        new Task("normal1", PriorityTask.Priority.NORMAL, null).enqueue();
        Task high = new Task("high", PriorityTask.Priority.HIGH, null);
        high.enqueue();
        high.enqueue();
        new Task("normal2", PriorityTask.Priority.NORMAL, null).enqueue();
        gates[0].countDown();
        SdkTestBase.waitFor(() -> ran.size() == 7);
        assertEquals(Arrays.asList("high", "normal1", "normal2", "low"), ran.subList(3, 7));
        gates[1].countDown();
        gates[2].countDown();
    }
}
