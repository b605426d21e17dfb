/*
 * Shows a list of alarm strings in a RecyclerView. onCreateViewHolder inflates one row layout per
 * holder, onBindViewHolder writes the string at the row's position into that holder's text view,
 * and getItemCount sizes the list from the items field. The caller sets items directly, and while
 * it is null the list shows no rows.
 */
package app.horizon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.Syrotor.Hubble.R;

import java.util.List;

/** RecyclerView adapter for the Horizon active alarm list. */
public final class AlarmAdapter extends RecyclerView.Adapter<AlarmViewHolder> {

    /*--------------------------------------------------------------
     0) Fields
    --------------------------------------------------------------*/
    public final LayoutInflater inflater;
    /**
     * Read by position, and each element is cast to String on bind, so any other element type
     * fails when its row is drawn.
     */
    public List items;

    /*--------------------------------------------------------------
     1) Constructor
    --------------------------------------------------------------*/
    public AlarmAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    /*--------------------------------------------------------------
     2) RecyclerView.Adapter overrides
    --------------------------------------------------------------*/
    @Override
    public final AlarmViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the row's layout params resolve.
        View view = inflater.inflate(R.layout.horizon_active_alarms_item, parent, false);
        return new AlarmViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(AlarmViewHolder holder, int position) {
        String alarm = (String) items.get(position);
        holder.alarmText.setText(alarm);
    }

    @Override
    public final int getItemCount() {
        return items != null ? items.size() : 0;
    }
}
