package androidx.work;

/**
 * The task context that app.dispatch's scheduled tasks carry (kotlinx.coroutines' own is
 * internal).
 */
public interface TaskContext {
}
