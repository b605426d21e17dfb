/*
 * Adds the volumetric flow reading to the view model's zeroOffset total in a background loop.
 * Every two seconds, while connected holds true, it looks up the flow-rate channel, parses its
 * transformed text and posts the old total plus that number.
 */
package app.flowmeter;

import androidx.lifecycle.MutableLiveData;

import app.modbus2.AnalyticsLogger;

public final class FlowIntegrator implements Runnable {
    public final FlowMeterViewModel device;

    public FlowIntegrator(FlowMeterViewModel flowMeterViewModel) {
        this.device = flowMeterViewModel;
        System.currentTimeMillis();
    }

    @Override
    public final void run() {
        FlowMeterViewModel flowMeterViewModel = this.device;
        while (true) {
            try {
                if (Boolean.TRUE.equals(flowMeterViewModel.connected.getValue())) {
                    System.currentTimeMillis();
                    SensorChannel channel = FlowMeterViewModel.findParameter(RegisterId.FlowRateVolumetricm3s);
                    if (channel != null) {
                        String str = (String) channel.valueTransformed.getValue();
                        if (str != null) {
                            double flowRate = AnalyticsLogger.parseNumber(str);
                            MutableLiveData liveDataHolder = flowMeterViewModel.zeroOffset;
                            // zeroOffset must already hold a Double, because a null would fail on
                            // unboxing, and the NumberFormatException handler does not catch that.
                            liveDataHolder.postValue(Double.valueOf(((Double) liveDataHolder.getValue()).doubleValue() + flowRate));
                        }
                        System.currentTimeMillis();
                    }
                }
            } catch (NumberFormatException unused) {
                // An unparsable reading is skipped until the next poll.
            }
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException unused) {
                // Interruption is the only way out of the loop, so the thread is stopped by
                // interrupting it.
                return;
            }
        }
    }
}
