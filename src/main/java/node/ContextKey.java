package node;

/**
 * One link of BlockingNodePool's queue: the task it carries and the next link.
 */
public final class ContextKey {
    public Object item;
    public Object next;

    public ContextKey(Runnable item) {
        this.item = item;
    }
}
