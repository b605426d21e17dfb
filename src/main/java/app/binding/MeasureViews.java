/*
 * Holds the views of the measure screen exactly as the constructor receives them; nothing here
 * looks up, inflates or changes a view, so each field is only as valid as the view passed in.
 * Fragment code reads and writes the numbers through these fields, draws into the line chart and
 * reacts to the two toggle buttons.
 */
package app.binding;

import android.view.View;

import androidx.appcompat.widget.AppCompatToggleButton;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.textfield.TextInputEditText;

/** View binding of sonicdriver_fragment_measure (the Sonic driver's measure screen). */
public final class MeasureViews {
    /**
     * Kept apart from mainLayout; the two are separate constructor arguments and are never checked
     * to be the same view.
     */
    public final View rootView;
    /**
     * This field and the twenty after it, down to upstreamTransitTimeUs, share one type,
     * TextInputEditText.
     */
    public final TextInputEditText ataEta;
    public final TextInputEditText amplifierGainDb;
    public final TextInputEditText deltaTimeDifferenceNs;
    public final TextInputEditText flowRateHeatJs;
    public final TextInputEditText flowRateMassKgs;
    public final TextInputEditText flowRateVolumetricFt3min;
    public final TextInputEditText flowRateVolumetricGphr;
    public final TextInputEditText flowRateVolumetricGpm;
    public final TextInputEditText flowRateVolumetricM3hr;
    public final TextInputEditText flowRateVolumetricM3s;
    public final TextInputEditText flowVelocityFts;
    public final TextInputEditText flowVelocityMs;
    public final TextInputEditText negativeTotalizer;
    public final TextInputEditText netVolumetricTotalizer;
    public final TextInputEditText positiveTotalizer;
    public final TextInputEditText snrDb;
    public final TextInputEditText signalAmplitudeDb;
    public final TextInputEditText signalNoiseDb;
    public final TextInputEditText totalizerFlowRateVolumetricM3s2;
    public final TextInputEditText transducerDeltaTimeOffsetNs;
    public final TextInputEditText upstreamTransitTimeUs;
    /**
     * The screen's only chart, a line chart from the MPAndroidChart library.
     */
    public final LineChart chartOs;
    public final View mainLayout;
    /**
     * The two toggle buttons come last in both the field list and the constructor's parameters.
     */
    public final AppCompatToggleButton tbTotalizerClear;
    public final AppCompatToggleButton tbTotalizerStartStop;

    /**
     * Twenty-one TextInputEditText parameters come in a row, so passing two of them in swapped
     * order compiles and puts each value into the other's box; the order must follow the field
     * list.
     */
    public MeasureViews(View rootView, TextInputEditText ataEta, TextInputEditText amplifierGainDb,
                        TextInputEditText deltaTimeDifferenceNs, TextInputEditText flowRateHeatJs,
                        TextInputEditText flowRateMassKgs, TextInputEditText flowRateVolumetricFt3min,
                        TextInputEditText flowRateVolumetricGphr, TextInputEditText flowRateVolumetricGpm,
                        TextInputEditText flowRateVolumetricM3hr, TextInputEditText flowRateVolumetricM3s,
                        TextInputEditText flowVelocityFts, TextInputEditText flowVelocityMs,
                        TextInputEditText negativeTotalizer, TextInputEditText netVolumetricTotalizer,
                        TextInputEditText positiveTotalizer, TextInputEditText snrDb,
                        TextInputEditText signalAmplitudeDb, TextInputEditText signalNoiseDb,
                        TextInputEditText totalizerFlowRateVolumetricM3s2, TextInputEditText transducerDeltaTimeOffsetNs,
                        TextInputEditText upstreamTransitTimeUs, LineChart chartOs, View mainLayout,
                        AppCompatToggleButton tbTotalizerClear, AppCompatToggleButton tbTotalizerStartStop) {
        // Each parameter is stored as is; null is not rejected.
        this.rootView = rootView;
        this.ataEta = ataEta;
        this.amplifierGainDb = amplifierGainDb;
        this.deltaTimeDifferenceNs = deltaTimeDifferenceNs;
        this.flowRateHeatJs = flowRateHeatJs;
        this.flowRateMassKgs = flowRateMassKgs;
        this.flowRateVolumetricFt3min = flowRateVolumetricFt3min;
        this.flowRateVolumetricGphr = flowRateVolumetricGphr;
        this.flowRateVolumetricGpm = flowRateVolumetricGpm;
        this.flowRateVolumetricM3hr = flowRateVolumetricM3hr;
        this.flowRateVolumetricM3s = flowRateVolumetricM3s;
        this.flowVelocityFts = flowVelocityFts;
        this.flowVelocityMs = flowVelocityMs;
        this.negativeTotalizer = negativeTotalizer;
        this.netVolumetricTotalizer = netVolumetricTotalizer;
        this.positiveTotalizer = positiveTotalizer;
        this.snrDb = snrDb;
        this.signalAmplitudeDb = signalAmplitudeDb;
        this.signalNoiseDb = signalNoiseDb;
        this.totalizerFlowRateVolumetricM3s2 = totalizerFlowRateVolumetricM3s2;
        this.transducerDeltaTimeOffsetNs = transducerDeltaTimeOffsetNs;
        this.upstreamTransitTimeUs = upstreamTransitTimeUs;
        this.chartOs = chartOs;
        this.mainLayout = mainLayout;
        this.tbTotalizerClear = tbTotalizerClear;
        this.tbTotalizerStartStop = tbTotalizerStartStop;
    }
}
