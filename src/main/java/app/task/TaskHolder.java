package app.task;

import io.modbus.BlockingNodePool;

/**
 * Holds the queue of Runnables that a StatusPollThread of any kind other than 0 takes and runs.
 */
public final class TaskHolder {
    public final BlockingNodePool queue = new BlockingNodePool();
}
