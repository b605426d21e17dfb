/*
 * Caches the text view of one alarm row, found once when the holder is built, so AlarmAdapter can
 * set the text on every bind without searching the row again.
 */
package app.horizon;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Syrotor.Hubble.R;

/** ViewHolder for a single alarm list row. */
public final class AlarmViewHolder extends RecyclerView.ViewHolder {

    /*--------------------------------------------------------------
     0) Fields
    --------------------------------------------------------------*/
    public final TextView alarmText;

    /*--------------------------------------------------------------
     1) Constructor
    --------------------------------------------------------------*/
    public AlarmViewHolder(View itemView) {
        super(itemView);
        this.alarmText = itemView.findViewById(R.id.Horizon_Alarm_textView);
    }
}
