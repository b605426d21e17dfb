/*
 * Keeps an unbounded FIFO of tokens as a singly linked list with a sentinel head: offer links
 * nodes after tail, poll unlinks from the head end, and take blocks until poll yields something.
 * Producers lock the tail node and consumers the head, while the shared lock object and the
 * waiters count coordinate sleeping and waking.
 */
package io.modbus;

import node.ContextKey;

public final class BlockingNodePool {

    public ContextKey head;
    public ContextKey tail;

    public BlockingNodePool() {
        // The head is always an empty sentinel, so the real first item is head.next and an empty
        // queue has head equal to tail.
        this.head = new ContextKey((Runnable) null);
        this.tail = head;
    }

    public final Object lock = new Object();
    public int waiters = 0;

    public final synchronized Object poll() {
        synchronized(this.head) {
            final ContextKey h = (ContextKey) head.next;
            if (h != null) {
                final Object token = h.item;
                h.item = null;
                // The dequeued node becomes the new sentinel, with its item cleared so the list no
                // longer holds the token.
                this.head = h;
                return token;
            } else {
                return null;
            }
        }
    }

    public final void offer(final Runnable token) {
        synchronized (this.lock) {
            final ContextKey n = new ContextKey(token);
            synchronized (this.tail) {
                this.tail.next = n;
                this.tail = n;
            }
            // Notifies only when a taker is counted as waiting, so an offer with no sleeper skips
            // the wakeup.
            if (this.waiters > 0) {
                this.lock.notify();
            }
        }
    }

    public final Object take() throws InterruptedException {
        final Object token;
        Object polled = this.poll();
        if (polled != null) {
            token = polled;
        } else {
            synchronized(this.lock) {
                try {
                    ++this.waiters;
                    while(true) {
                        polled = this.poll();
                        if (polled != null) {
                            break;
                        }
                        // The loop polls again after each wakeup because another taker may already
                        // have removed the item.
                        this.lock.wait();
                    }
                    --this.waiters;
                    token = polled;
                } catch (final InterruptedException ie) {
                    --this.waiters;
                    // On interrupt, the wakeup this thread may have used up is passed to another
                    // waiter before rethrowing, so no taker stays asleep while a token sits
                    // queued.
                    this.lock.notify();
                    throw ie;
                }
            }
        }
        return token;
    }
}
