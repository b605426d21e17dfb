/*
 * Relays view animation callbacks in one of two ways. Bound to a CsvLogWriter, it counts ends
 * across that writer's animators and forwards a single start and a single end to the writer's
 * listener. After the last end it also clears the writer's running flag. Bound to a
 * ToolbarWidgetWrapper, it shows the toolbar's view group on start and, unless the animation was
 * cancelled, applies the stored visibility on end.
 */
package app.csvlog;

import android.view.View;

import androidx.appcompat.widget.ToolbarWidgetWrapper;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

import java.util.ArrayList;

/**
 * Animation listener with two modes: mode 0 follows the animators started by a {@link CsvLogWriter},
 * mode 1 shows and hides the toolbar of a {@link ToolbarWidgetWrapper}.
 */
public final class ChainListener extends ViewPropertyAnimatorListenerAdapter {
    /**
     * 0 follows the animators of a CsvLogWriter; 1 shows and hides the toolbar of a ToolbarWidgetWrapper.
     */
    public final int mode;
    /**
     * Cast to CsvLogWriter in mode 0 and to ToolbarWidgetWrapper in mode 1.
     */
    public final Object owner;
    // finished animations in mode 0, visibility to apply at the end in mode 1
    public int count;
    /**
     * In mode 0 it is set on the first start of a run, so the listener's start is forwarded once.
     * In mode 1 it is set by a cancel, so the end leaves visibility untouched.
     */
    public boolean done = false;

    /**
     * initialValue is the visibility that onAnimationEnd applies to the toolbar's view group.
     */
    public ChainListener(ToolbarWidgetWrapper holder, int initialValue) {
        mode = 1;
        owner = holder;
        count = initialValue;
    }

    @Override
    public final void onAnimationCancel(View view) {
        switch (mode) {
            case 1:
                done = true;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onAnimationStart(View view) {
        switch (mode) {
            case 0:
                // Every animator in the list reports its own start, but only the first one in a
                // run reaches the writer's listener.
                if (!done) {
                    done = true;
                    ViewPropertyAnimatorListener listener = (ViewPropertyAnimatorListener) ((CsvLogWriter) owner).writer;
                    if (listener != null) {
                        listener.onAnimationStart(view);
                    }
                }
                return;
            default:
                ((ToolbarWidgetWrapper) owner).getViewGroup().setVisibility(0);
                return;
        }
    }

    @Override
    public final void onAnimationEnd(View view) {
        switch (mode) {
            case 0: {
                // With three animators, the ends raise count to 1, 2 and 3. Only the third matches
                // the list size, so only it forwards the end and resets count, done and running,
                // and the next startAnimations begins a fresh run.
                int index = ++count;
                CsvLogWriter csvWriter = (CsvLogWriter) owner;
                if (index == ((ArrayList) csvWriter.entries).size()) {
                    ViewPropertyAnimatorListener listener = (ViewPropertyAnimatorListener) csvWriter.writer;
                    if (listener != null) {
                        listener.onAnimationEnd(view);
                    }
                    count = 0;
                    done = false;
                    csvWriter.running = false;
                }
                return;
            }
            default:
                if (!done) {
                    ((ToolbarWidgetWrapper) owner).getViewGroup().setVisibility(count);
                }
        }
    }

    public ChainListener(CsvLogWriter logWriter) {
        mode = 0;
        owner = logWriter;
        count = 0;
    }
}
