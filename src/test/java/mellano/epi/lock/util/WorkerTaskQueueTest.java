/*
 * Tests WorkerTaskQueue against a proxy RemoteProcess, after booting the lock test services once
 * for the class. Each Task records that it started and counts its runs, then blocks its worker on
 * a shared gate latch, so the tests can hold workers busy and release them together. One test
 * lowers the maximum while three workers are busy and expects a later task to wait and then run.
 * The other stops a worker during its task and expects that task to run once and the queue to
 * still serve the next push.
 */
package mellano.epi.lock.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import mellano.epi.lock.LockTestServices;

import org.junit.BeforeClass;
import org.junit.Test;

public class WorkerTaskQueueTest {

    @BeforeClass
    public static void boot() throws Exception {
        // No services beyond the common four are added.
        LockTestServices.boot(new HashMap[0]);
    }

    private static RemoteProcess process() {
        // toString returns "test process", boolean methods return false, and every other method
        // returns null, so a method with another primitive return type would throw
        // NullPointerException on unboxing.
        return (RemoteProcess) Proxy.newProxyInstance(RemoteProcess.class.getClassLoader(),
            new Class[] {RemoteProcess.class}, new InvocationHandler() {
                public Object invoke(Object p, Method m, Object[] a) {
                    if (m.getName().equals("toString")) return "test process";
                    return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }
            });
    }

    /** Counts its runs and holds its worker until the gate opens. */
    private static class Task extends Message {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch gate;
        final AtomicInteger runs = new AtomicInteger();
        Task(CountDownLatch gate) { this.gate = gate; }
        public void run() {
            runs.incrementAndGet();
            started.countDown();
            // The wait is bounded at ten seconds so that a failed test cannot hold workers
            // forever; an interrupt ends it early.
            try { gate.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
        }
    }

    @Test
    public void aTaskPushedAfterTheMaximumWasLoweredWaitsInTheQueue() throws Exception {
        WorkerTaskQueue queue = new WorkerTaskQueue(process(), (short) 1, (short) 3, 0L, 0);
        CountDownLatch gate = new CountDownLatch(1);
        try {
            for (int i = 0; i < 3; i++) {
                Task busy = new Task(gate);
                queue.push(busy);
                // Each task must start before the next push, so three workers are busy at once
                // before the maximum drops.
                assertTrue(busy.started.await(5, TimeUnit.SECONDS));
            }
            // The maximum is lowered to 1 while three workers are still running.
            queue.setMaxObjNumber((short) 1);
            Task late = new Task(gate);
            queue.push(late);
            // Opening the gate frees the busy workers, after which the late task must start within
            // five seconds.
            gate.countDown();
            assertTrue(late.started.await(5, TimeUnit.SECONDS));
        } finally {
            // Counting down again is harmless once the latch is at zero, and it releases the
            // workers if an assertion failed first.
            gate.countDown();
            queue.terminate();
        }
    }

    @Test
    public void aWorkerStoppedDuringItsTaskRunsItOnce() throws Exception {
        WorkerTaskQueue queue = new WorkerTaskQueue(process(), (short) 1, (short) 1, 0L, 0);
        CountDownLatch gate = new CountDownLatch(1);
        try {
            // Takes a worker straight from the queue and gives it the task directly, bypassing
            // push.
            Worker worker = (Worker) queue.getObject();
            Task task = new Task(gate);
            assertTrue(worker.setTask(task));
            assertTrue(task.started.await(5, TimeUnit.SECONDS));
            // The stop arrives while the task is blocked on the gate.
            worker.stopWorker();
            gate.countDown();
            worker.join(5000);
            Task next = new Task(gate);
            // The queue must still run a task pushed after that worker stopped.
            queue.push(next);
            assertTrue(next.started.await(5, TimeUnit.SECONDS));
            // The pause gives a repeated run of the first task time to happen before its runs are
            // counted.
            Thread.sleep(200);
            assertEquals(1, task.runs.get());
        } finally {
            gate.countDown();
            queue.terminate();
        }
    }
}
