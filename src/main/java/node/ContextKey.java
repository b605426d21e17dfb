package node;

/**
 * One link of io.modbus.BlockingNodePool's queue: the queued item and the next link.
 */
public final class ContextKey {
    public Object item;
    public ContextKey next;

    public ContextKey(Object item) {
        this.item = item;
    }
}
