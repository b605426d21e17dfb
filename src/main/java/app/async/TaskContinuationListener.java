/*
 * Resumes a coroutine continuation when a Google Play services Task completes: a task exception
 * becomes a failure result, a cancelled task cancels the continuation with no cause, and otherwise
 * the task's result is passed on.
 */
package app.async;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import kotlin.ResultKt;
import kotlinx.coroutines.CancellableContinuation;

public final class TaskContinuationListener implements OnCompleteListener {
    public final CancellableContinuation continuation;

    public TaskContinuationListener(CancellableContinuation cancellableContinuation) {
        this.continuation = cancellableContinuation;
    }

    @Override // com.google.android.gms.tasks.OnCompleteListener
    public final void onComplete(Task task) {
        Object result;
        // The exception is checked before isCanceled, and getResult is reached only when neither
        // applies, since it throws for failed tasks.
        Exception exception = task.getException();
        if (exception != null) {
            result = ResultKt.createFailure(exception);
        } else if (task.isCanceled()) {
            this.continuation.cancel(null);
            return;
        } else {
            result = task.getResult();
        }
        this.continuation.resumeWith(result);
    }
}
