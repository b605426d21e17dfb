package io.modbus;

public final class TransactionIdGenerator {

    public int value = 0;

    // Ids run from 1 to 65533, then start over.
    public final synchronized int next() {
        // Resetting before the increment means 0 is never returned.
        if (value == 65533) {
            value = 0;
        }
        return ++value;
    }
}
