package app.csvlog;

import android.view.View;

import androidx.appcompat.widget.s4_2;
import androidx.core.view.v1_2;

import java.util.ArrayList;

import util.ByteUtils;

/**
 * Animation listener with two modes: mode 0 follows the animators started by a {@link CsvLogWriter},
 * mode 1 shows and hides the view of an {@code s4_2}.
 */
public final class ChainListener extends ByteUtils {
    /**
     * 0 follows the animators of a CsvLogWriter; 1 shows and hides the view of an s4_2.
     */
    public final int mode;
    public final Object owner;
    // finished animations in mode 0, visibility to apply at the end in mode 1
    public int count;
    /**
     * In mode 0 this keeps the start callback to one per run. In mode 1 it records a cancel so
     * that the end visibility is skipped.
     */
    public boolean done = false;

    /**
     * initialValue is the visibility applied when the animation ends without being cancelled.
     */
    public ChainListener(s4_2 holder, int initialValue) {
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
    public final void onAnimationStart() {
        switch (mode) {
            case 0:
                if (!done) {
                    done = true;
                    v1_2 listener = (v1_2) ((CsvLogWriter) owner).writer;
                    if (listener != null) {
                        listener.c();
                    }
                }
                return;
            // Visibility 0 (View.VISIBLE) at start, so the view shows while it animates.
            default:
                ((s4_2) owner).a.setVisibility(0);
                return;
        }
    }

    @Override
    public final void onAnimationEnd() {
        switch (mode) {
            case 0: {
                int index = ++count;
                CsvLogWriter csvWriter = (CsvLogWriter) owner;
                // Once every animator in the writer's list has ended, the listener is told once.
                // The counter, the done flag and the writer's running flag are then reset so the
                // set can be started again.
                if (index == ((ArrayList) csvWriter.entries).size()) {
                    v1_2 listener = (v1_2) csvWriter.writer;
                    if (listener != null) {
                        listener.onAnimationEnd();
                    }
                    count = 0;
                    done = false;
                    csvWriter.running = false;
                }
                return;
            }
            default:
                if (!done) {
                    ((s4_2) owner).a.setVisibility(count);
                }
        }
    }

    public ChainListener(CsvLogWriter logWriter) {
        mode = 0;
        owner = logWriter;
        count = 0;
    }
}
