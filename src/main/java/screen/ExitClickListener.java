package screen;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * The Exit button of the title screen: finishes the activity that hosts the fragment.
 */
public final class ExitClickListener implements View.OnClickListener {
    public final Fragment fragment;

    public ExitClickListener(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.requireActivity().finish();
    }
}
