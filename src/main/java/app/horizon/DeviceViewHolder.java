/*
 * Looks up and keeps the views of one device row when the holder is built, and wires the row's
 * listeners once. The info button gets an InfoClickListener, and the set-point slider gets a
 * SetPointSeekListener that holds this holder and reads the set-point, icon and low-limit views
 * through it.
 */
package app.horizon;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.Syrotor.Hubble.R;

/** Holds the views that make up one Horizon device row. */
public final class DeviceViewHolder extends RecyclerView.ViewHolder{

    /*--------------------------------------------------------------
     0) Fields
    --------------------------------------------------------------*/
    public final DeviceAdapter adapter;

    public final TextView nameView;

    public final TextView actualView;

    public final TextView lowLimitView;

    public final TextView highLimitView;

    public final TextView setPointView;

    public final ImageView iconView;

    public final SeekBar seekBar;

    /*--------------------------------------------------------------
     1) Constructor
    --------------------------------------------------------------*/
    public DeviceViewHolder(DeviceAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
        this.nameView = itemView.findViewById(R.id.HorizonDeviceName);
        this.actualView = itemView.findViewById(R.id.ActualValueHorizon);
        this.highLimitView = itemView.findViewById(R.id.txtLimitHighHorizon);
        this.lowLimitView = itemView.findViewById(R.id.txtLimitLowHorizon);
        this.setPointView = itemView.findViewById(R.id.txtSetPointActualHorizon);
        this.seekBar = itemView.findViewById(R.id.SetPointSliderHorizon);
        this.iconView = itemView.findViewById(R.id.HorizonImageView);
        itemView.findViewById(R.id.ivInfoHorizon).
                    setOnClickListener(new InfoClickListener());
        // The listener reads the SensorData tag on setPointView, so whoever binds the row must set
        // that tag before the slider is used; without it the listener's reads throw, and the
        // exception is only printed.
        this.seekBar.setOnSeekBarChangeListener(new SetPointSeekListener(this));
    }
}
