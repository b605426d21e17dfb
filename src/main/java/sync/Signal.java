package sync;

/**
 * Manual-reset event shared by a port's reader and writer. signal() and set() raise it and wake
 * waiters, reset() lowers it, and it stays raised until reset.
 */
public final class Signal {
    public boolean raised = false;

    // Wakes one waiter.
    public final synchronized void signal() {
        this.raised = true;
        notify();
    }

    // Wakes every waiter.
    public final synchronized void set() {
        this.raised = true;
        notifyAll();
    }

    public final synchronized void reset() {
        this.raised = false;
    }

    /**
     * Waits up to ms milliseconds for the event. Returns true if it is raised, false on timeout or
     * interrupt.
     */
    public final synchronized boolean await(long ms) {
        long deadline = System.currentTimeMillis() + ms;
        while (!this.raised) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                break;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                break;
            }
        }
        return this.raised;
    }
}
