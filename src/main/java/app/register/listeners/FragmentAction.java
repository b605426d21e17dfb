/*
 * Pairs a RegeditFragment with an actionId that DialogClickListener switches on when a
 * ConfirmDialog button is pressed.
 */
package app.register.listeners;

import com.Syrotor.ui.register.RegeditFragment;

public final class FragmentAction implements DialogCallback {
    public final int actionId;
    public final RegeditFragment fragment;

    public FragmentAction(RegeditFragment fragment, int actionId) {
        this.actionId = actionId;
        this.fragment = fragment;
    }
}
