package mellano.epi.session;

import mellano.epi.log.Log;
import mellano.epi.log.LogManagerCls;

import java.util.HashMap;
import java.util.Map;

/**
 * A Thread that supports blocking its interruption, so that it is only interrupted at checkpoints.
 */
public class EpiThread extends Thread {
    static final Log log = LogManagerCls.findLog(EpiThread.class);
    private static int threadPoolCount;
    /**
     * When false, blocking does nothing and every interrupt is delivered at once; blockedThreads
     * is read or written only while this is true.
     */
    private static boolean safeInterruption = false;
    /**
     * Maps each thread currently holding a block to its InterruptionStatus, guarded by
     * synchronizing on the map itself. An entry exists only while its thread holds at least one
     * block.
     */
    private static final Map blockedThreads = new HashMap();
    private String type = null;

    /**
     * Construct a new thread with the specified name.
     * 
     * @param name The thread name
     */
    public EpiThread(String name) {
        super(name);
    }

    /**
     * Construct a new thread with the specified group and name.
     * 
     * @param group The ThreadGroup
     * @param name The thread name
     */
    public EpiThread(ThreadGroup group, String name) {
        super(group, name);
    }

    /**
     * Construct a new thread.
     * 
     * @param command The Runnable
     */
    public EpiThread(Runnable command) {
        // Threads built from a Runnable are named from message 74 and the next counter value, so
        // the first gets 0, the next 1, and so on.
        super(command, Msg.def.get(Msg.strEpiThrdCN, "" + nextCount()));
    }

    /**
     * Test if safe interrupt feature is enabled.
     */
    public static boolean isSafeInterruptionEnabled() {
        return safeInterruption;
    }

    static void setSafeInterruptionEnabled(boolean value) {
        safeInterruption = value;
    }

    /**
     * Allows thread to block interruption on itself. Needed when the thread is allowed to be interrupted only at
     * checkpoints (i.e. during waiting).
     * 
     * @param disableInterruption <code>true</code> to disable the thread interruption; <code>false</code> to enable
     *            the thread interruption.
     * @return <code>true</code> if this thread has been interrupted
     */
    public static boolean blockThreadInterruption(boolean disableInterruption) {
        // Blocks nest. Block, block, unblock leaves the count at 1 and the thread still blocked.
        // The second unblock removes the entry and re-raises any interrupt held back meanwhile. An
        // unblock without a block only reports the flag.
        final Thread currThread = Thread.currentThread();
        if (safeInterruption) {
            synchronized (blockedThreads) {
                InterruptionStatus st = (InterruptionStatus) blockedThreads.get(currThread);
                if (disableInterruption) {
                    if (st == null) {
                        // Thread.interrupted() clears the real flag, so an interrupt that arrived
                        // earlier is held here and restored on the last unblock instead of ending
                        // waits inside the block.
                        st = new InterruptionStatus(Thread.interrupted());
                        blockedThreads.put(currThread, st);
                    } else {
                        // this method is reentrant.
                        // every call to blockThreadInterruption(true) cancels out with a call
                        // to blockThreadInterruption(false).
                        st.intValue++;
                    }
                    // always return what's currently in 'interrupted' state
                    return st.interruptSt;
                } else {
                    // every call to blockThreadInterruption(true) cancels out with a call to
                    // blockThreadInterruption(false).
                    if (st != null) {
                        if (st.intValue > 1) {
                            st.intValue--; // re-entrant -- no interrupt
                            return st.interruptSt;
                        } else {
                            // The entry is removed before re-interrupting so the interrupt is not
                            // deferred again; the method then falls through and reports true.
                            blockedThreads.remove(currThread);
                            if (st.interruptSt) {
                                // re-interrupting the thread as required by the isInterrupted() contract
                                currThread.interrupt();
                            }
                        }
                    }
                }
            }
        }
        // report the interruption status without clearing it
        return currThread.isInterrupted();
    }

    /**
     * Allows thread to be interrupted. Notifies the thread if it has been already interrupted.
     */
    public static void allowThreadInterruption() {
        // Drops the entry whatever its nesting count, so one call releases all nested blocks of
        // the current thread.
        if (safeInterruption) {
            final Thread currThread = Thread.currentThread();
            synchronized (blockedThreads) {
                final InterruptionStatus st = (InterruptionStatus) blockedThreads.remove(currThread);
                if (st != null && st.interruptSt) {
                    // re-interrupting the thread as required by the isInterrupted() contract
                    currThread.interrupt();
                }
            }
        } // else don't do anything since interruption is never blocked then.
    }

    /**
     * Run the thread. Do not override.
     * 
     * @see java.lang.Thread#run()
     */
    @Override
    public void run() {
        super.run();
    }

    /**
     * Get the next thread count.
     * 
     * @return The next thread count
     */
    private static synchronized int nextCount() {
        // Synchronized so concurrent constructors never get the same value.
        return threadPoolCount++;
    }

    /**
     * EpiThread targets use their own interrupt(), and null is ignored. For other threads, an
     * interrupt aimed at a thread holding a block is only recorded, and the warning is logged
     * outside the lock.
     */
    public static void interrupt(Thread interruptedThread) throws SecurityException {
        if (interruptedThread instanceof EpiThread) {
            interruptedThread.interrupt();
        } else if (interruptedThread == null) {
            return;
        } else {
            final Thread currThread = Thread.currentThread();
            if (log.canLogDebug() && !currThread.equals(interruptedThread)) {
                recordInterruption(currThread, interruptedThread);
            }
            if (safeInterruption) {
                boolean disabled = false;
                synchronized (blockedThreads) {
                    final InterruptionStatus st = (InterruptionStatus) blockedThreads.get(interruptedThread);
                    if (st != null && st.intValue >= 1) {
                        st.interruptSt = true;
                        disabled = true;
                    } else if (!interruptedThread.isInterrupted()) {
                        // avoid repeated interrupts
                        interruptedThread.interrupt();
                    }
                }
                if (disabled && log.canLogWarning()) {
                    log.warning(Msg.def.get(Msg.warningBlockInterruptionCN, interruptedThread.toString()));
                }
            } else {
                // make sure we don't repeatedly interrupt the thread.
                if (!interruptedThread.isInterrupted()) {
                    interruptedThread.interrupt();
                }
            }
        }
    }

    /*
     * @see java.lang.Thread#interrupt()
     */
    @Override
    public void interrupt() throws SecurityException {
        // Returning early here means repeated interrupts neither re-interrupt nor record a trace.
        if (isInterrupted()) {
            return; // nothing to interrupt
        }
        final Thread currThread = Thread.currentThread();
        if (log.canLogDebug() && !currThread.equals(this)) {
            // self-interrupt is ok
            recordInterruption(currThread, this);
        }
        // warn when the interruption is deferred because it is blocked
        if (!internalInterrupt() && log.canLogWarning()) {
            log.warning(Msg.def.get(Msg.warningBlockInterruptionCN, toString()));
        }
    }

    /**
     * Returns false only when this thread holds a block and the interrupt was deferred; the caller
     * then logs a warning.
     */
    private boolean internalInterrupt() throws SecurityException {
        if (safeInterruption) {
            synchronized (blockedThreads) {
                InterruptionStatus st = (InterruptionStatus) blockedThreads.get(this);
                if (st == null || st.intValue < 1) {
                    if (!isInterrupted()) {
                        // interrupt while holding the lock so that a concurrent block
                        // cannot miss the interruption
                        super.interrupt();
                    }
                    // interrupt succeeded
                    return true;
                } else {
                    // Delivered when this thread releases its last block.
                    st.interruptSt = true;
                }
            }
            // interrupt blocked
            return false;
        } else {
            if (!isInterrupted()) {
                super.interrupt();
            }
            // interrupt succeeded
            return true;
        }
    }

    /**
     * Generate and log the stack trace of where the interruption is recorded at.
     * 
     * @param currThread The current thread
     * @param interrupted The interrupted thread
     */
    public static void recordInterruption(Thread currThread, Thread interrupted) {
        // printStackTrace writes to standard error, not the log, and shows the interrupting
        // caller's stack.
        String msg = Msg.def.get(Msg.extInterruptionInfoCN, currThread.toString(), interrupted.toString());
        if (log.canLogDebug()) {
            new Throwable(msg).printStackTrace();
        }
    }

    /**
     * InterruptionStatus class. This class represents the current state.
     */
    private static class InterruptionStatus {
        private volatile int intValue = 1; // reentrancy count -- initialized to 1 since created within the lock
        private boolean interruptSt = false;

        public InterruptionStatus(boolean isInterrupted) {
            interruptSt = isInterrupted;
        }
    } // class InterruptionStatus

    /**
     * Set the thread type.
     * 
     * @param value The type
     */
    public void setType(String value) {
        type = value;
    }

    /**
     * Get the thread type.
     * 
     * @return The type
     */
    public String getType() {
        return type;
    }

    /**
     * Return the stack trace of the current Thread.
     * 
     * @return String rep of the stack trace
     */
    public static String displayStackTrace() {
        Thread thread = Thread.currentThread();
        return displayStackTrace(thread);
    }

    /**
     * Display the specified stack trace.
     * 
     * @param thread The thread get the stack trace of
     * @return String rep of the stack trace
     */
    public static String displayStackTrace(Thread thread) {
        StringBuffer buf = new StringBuffer();
        // A null thread yields only message 64; otherwise the thread's toString is followed by one
        // frame per line.
        if (thread != null) {
            StackTraceElement[] stackTrace = thread.getStackTrace();
            buf.append(thread.toString());
            for (int i = 0; i < stackTrace.length; i++) {
                buf.append('\n').append(stackTrace[i].toString());
            }
        } else {
            buf.append(Msg.def.get(Msg.msgNoneCN));
        }

        return buf.toString();
    }

}// class EpiThread
