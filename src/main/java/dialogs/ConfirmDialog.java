package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Syrotor.Hubble.R;

import java.util.ArrayList;

import app.modbus2.AnalyticsLogger;
import app.register.listeners.DialogCallback;
import app.register.listeners.DialogClickListener;
import app.register.listeners.FragmentAction;
import serial.PortEntry;

/**
 * The register editor's dialog. With a title it asks OK or Cancel (DialogClickListener 0 and 1)
 * about its content view, or about a check list whose checks are written to the point of the
 * callback's fragment at once: item 0 is the auto toggle, item n is coil n - 1. With a port list it
 * lists the ports by name; a tap goes to itemClickListener, with the row's ViewHolder as the row's
 * tag.
 */
public final class ConfirmDialog extends DialogFragment implements DialogInterface.OnMultiChoiceClickListener {
    public final String title;
    public final View contentView;
    public final String[] items;
    public final boolean[] checkedItems;
    public final ArrayList portList;
    public DialogCallback callback;
    public View.OnClickListener itemClickListener;

    // for the fragment manager, which makes the dialog again after a rotation; it then has no
    // content and no callback, so its buttons only close it
    public ConfirmDialog() {
        this(null, null, null, null);
    }

    public ConfirmDialog(String title, View contentView, String[] items, boolean[] checkedItems) {
        this.title = title;
        this.contentView = contentView;
        this.items = items;
        this.checkedItems = checkedItems;
        this.portList = null;
    }

    public ConfirmDialog(ArrayList portList) {
        this.title = null;
        this.contentView = null;
        this.items = null;
        this.checkedItems = null;
        this.portList = portList;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        if (portList != null) {
            RecyclerView list = new RecyclerView(requireContext());
            list.setLayoutManager(new LinearLayoutManager(requireContext()));
            list.setAdapter(new PortAdapter(this));
            builder.setView(list);
            builder.setNegativeButton(getString(R.string.cancel), new DialogClickListener(this, 1));
            return builder.create();
        }
        builder.setTitle(title);
        if (contentView != null) {
            builder.setView(contentView);
        }
        if (items != null) {
            builder.setMultiChoiceItems(items, checkedItems, this);
        }
        builder.setPositiveButton(getString(R.string.OK), new DialogClickListener(this, 0));
        builder.setNegativeButton(getString(R.string.cancel), new DialogClickListener(this, 1));
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        checkedItems[which] = isChecked;
        int dev = ((FragmentAction) callback).fragment.deviceIdx;
        if (which == 0) {
            AnalyticsLogger.getAutoToggle(dev, true, isChecked);
        } else {
            AnalyticsLogger.getCoilValue(dev, which - 1, true, isChecked);
        }
    }

    /**
     * One row per port of portList, showing its name.
     */
    public static final class PortAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final ConfirmDialog dialog;

        public PortAdapter(ConfirmDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {
            };
            row.setTag(holder);
            row.setOnClickListener(dialog.itemClickListener);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(((PortEntry) dialog.portList.get(position)).address);
        }

        @Override
        public int getItemCount() {
            return dialog.portList.size();
        }
    }
}
