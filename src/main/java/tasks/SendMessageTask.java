package tasks;

import android.os.AsyncTask;

import java.util.List;

import app.binding.PipeSettingsFragment;
import app.flowmeter.SensorChannel;
import app.flowmeter.UnitType;

/**
 * The pipe settings' units switch (checked is imperial): every parameter of the view model takes
 * the unit system, so limits, unit labels and shown values follow it.
 */
public final class SendMessageTask extends AsyncTask<Boolean, Void, Void> {
    public final PipeSettingsFragment fragment;

    public SendMessageTask(PipeSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected final Void doInBackground(Boolean... checked) {
        UnitType system = checked[0] ? UnitType.IMPERIAL : UnitType.METRIC;
        List<SensorChannel> channels = fragment.viewModel.parameters.getValue();
        for (SensorChannel channel : channels) {
            channel.unitSystem = system;
            channel.applyUnitSystem(system);
            channel.unitSelection.postValue(system);
            // the shown text is formatted in the unit system, so a value already shown is sent again
            Object value = channel.valueLive.getValue();
            if (value != null) {
                channel.valueLive.postValue(value);
            }
        }
        return null;
    }
}
