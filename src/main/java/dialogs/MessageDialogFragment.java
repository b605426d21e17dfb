package dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.callback.ActionCallback;

/**
 * Shows the text of the "dataKey" argument with an OK button, which calls
 * onButtonSelectedListener when one is set.
 */
public class MessageDialogFragment extends DialogFragment {
    public ActionCallback onButtonSelectedListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments() != null ? getArguments().getString("dataKey") : "";
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogButtonListener(this, 0));
        return builder.create();
    }
}
