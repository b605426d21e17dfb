/*
 * Binds a LiveData-held list of SensorChannel entries to RecyclerView rows. getItemCount and
 * onBindViewHolder both read the LiveData's current value, so they see the same list. Each
 * ViewHolder looks up its two TextViews once, when the row is inflated. The adapter never observes
 * the LiveData, so a newly posted list shows only after the adapter is notified of the change.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.Syrotor.Hubble.R;

import java.util.List;

import app.flowmeter.SensorChannel;

/**
 * The Sonic driver's parameter list (sonic_fragment_item rows): each row shows a parameter's
 * register address and its name.
 */
public final class SonicItemAdapter extends RecyclerView.Adapter<SonicItemAdapter.ViewHolder> {
    public final MutableLiveData<List<SensorChannel>> parameters;

    public SonicItemAdapter(MutableLiveData<List<SensorChannel>> parameters) {
        this.parameters = parameters;
    }

    @Override
    public final ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sonic_fragment_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(ViewHolder holder, int position) {
        // position is valid only for the list getItemCount last saw; a shorter list swapped in
        // without notifying makes get(position) throw.
        SensorChannel channel = parameters.getValue().get(position);
        holder.idView.setText(String.valueOf(channel.regAddress));
        holder.contentView.setText(channel.label);
    }

    @Override
    public final int getItemCount() {
        List<SensorChannel> list = parameters.getValue();
        return list == null ? 0 : list.size();
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView idView;
        public final TextView contentView;

        public ViewHolder(View view) {
            super(view);
            // Both ids live inside sonic_fragment_item, and the lookups run once per holder rather
            // than on every bind.
            this.idView = view.findViewById(R.id.item_number);
            this.contentView = view.findViewById(R.id.content);
        }
    }
}
