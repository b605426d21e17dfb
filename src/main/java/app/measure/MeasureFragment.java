/*
 * Builds a measurement screen that shows live flow-meter readings in text fields, a line chart and
 * two toggle buttons, all fed from a FlowMeterViewModel scoped to the activity. onCreateView
 * inflates the layout and looks up each required child view in a fixed order, throwing if any is
 * absent, then gathers them into a MeasureViews binding. It then points the chart field at the
 * bound chart, styles it through configureChart, and wires text fields to LiveData of register
 * channels through MeasureTextObserver, whose type code chooses how each value is shown. The two
 * toggle buttons write back to the IntervalOnOff channel through ToggleChangeListener, which
 * reaches the view model through this fragment's public fields.
 */
package app.measure;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatToggleButton;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.Syrotor.Hubble.R;
import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.textfield.TextInputEditText;

import com.github.mikephil.charting.data.BaseDataSet;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import app.util.PermissionUtils;

import app.flowmeter.FlowMeterViewModel;
import app.flowmeter.RegisterId;
import app.observe.chart.DeviceInfoObserver;
import app.register.listeners.TextChangeListener;

import java.util.ArrayList;
import java.util.List;

import app.binding.MeasureViews;

import app.observers.ViewObserver;

/**
 * ToggleChangeListener reads viewModel directly through the public field of the fragment it is
 * given, and ViewObserver, DeviceInfoObserver and TextChangeListener also receive this fragment.
 */
public class MeasureFragment extends Fragment {

    /**
     * Constant 0, assigned in the static block below rather than at the declaration;
     * MeasureTextObserver copies it into a local at the start of every onChanged.
     */
    public final static int DEFAULT_MODE;
    /**
     * Assigned at the start of onCreateView; every observer and listener set up there reads its
     * channels through this reference.
     */
    public FlowMeterViewModel viewModel;
    public MeasureViews binding;
    /**
     * Same LineChart object that is passed into the binding; configureChart works on this field
     * rather than on the binding.
     */
    public LineChart chart;
    public LineData lineData;
    /**
     * Starts with an empty entry list and the label "DataSet"; configureChart renames it "Signal"
     * and sets its line style. Being final, the same set object lasts as long as the fragment.
     */
    public final LineDataSet chartSettings = new LineDataSet(new ArrayList<>(), "DataSet");
    /**
     * Raw ArrayList, so the element type is not checked at compile time; being final, the list
     * object itself is never replaced.
     */
    public final ArrayList pending = new ArrayList<>();

    public long lastTickA = 0L;
    public long lastTickB = 0L;

    static {
        DEFAULT_MODE = 0;
    }

    /**
     * Styles chart, sets its touch behaviour and hands it a fresh LineData. The chart field must
     * already be assigned, otherwise the first call here throws NullPointerException.
     */
    public final void configureChart() {

        // With touch, drag and per-drag highlight all enabled, dragging a finger across the chart
        // moves the highlighted entry along with it.
        chart.getDescription().setEnabled(true);
        chart.getDescription().setText("flowmeter.example");
        chart.getDescription().setTextColor(-0xff0100);
        chart.setTouchEnabled(true);
        chart.setHighlightPerDragEnabled(true);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);

        // No grid background fill is drawn; the whole chart background gets a single colour a few
        // calls below instead.
        chart.setDrawGridBackground(false);
        chart.setPinchZoom(true);
        // setScaleEnabled(true) above turned scaling on for both axes, and this call switches only
        // the Y axis off again, leaving horizontal zoom. Swapping the two calls would leave Y
        // scaling enabled.
        chart.setScaleYEnabled(false);
        // Colour arguments here are ARGB ints written as negative literals because the alpha byte
        // at the top of the int is set.
        chart.setBackgroundColor(-0x1000000);

        // Each element of data.getDataSets() has its list valueColors cleared and left holding
        // only -1 before the data reaches the chart through setData.
        LineData data = new LineData();
        for (IDataSet set : data.getDataSets()) {
            BaseDataSet set_ = (BaseDataSet) set;
            ArrayList<Integer> entryColors = set_.valueColors;
            entryColors.clear();
            entryColors.add(-1);
        }
        chart.setData(data);

        Legend l = chart.getLegend();
        // modify the legend ...
        l.setForm(Legend.LegendForm.LINE);
        // Legend text uses -1, the same int that the loop above writes into each value colour
        // list.
        l.setTextColor(-1);

        // These flags apply to chartSettings wherever it is drawn: the label becomes "Signal", and
        // the set draws its line without per-point value labels or circles at the entries.
        chartSettings.setLabel("Signal");
        chartSettings.setDrawValues(false);
        chartSettings.setDrawCircles(false);

        // Intensity 0.2 only shapes the curve in CUBIC_BEZIER mode, which the next line selects;
        // the two calls can run in either order.
        chartSettings.setCubicIntensity(0.2f);
        chartSettings.setMode(LineDataSet.Mode.CUBIC_BEZIER);

        // don't forget to refresh the
        // drawing
        chart.invalidate();
    }

    /**
     * new Handler() without a Looper binds to the Looper of the thread that constructs the
     * fragment, normally the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Only forwards to Fragment; all view and observer setup happens in onCreateView, where a view
     * lifecycle owner exists.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Returns the inflated root once every required view is found and the observers are
     * registered. It throws NullPointerException naming the first required view the layout lacks.
     */
    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        FragmentActivity requireActivity = requireActivity();
        // The provider is keyed on the activity, not on this fragment, so the same view model
        // instance is shared with other fragments of that activity and outlives this fragment's
        // view.
        viewModel = (FlowMeterViewModel) new ViewModelProvider((ViewModelStoreOwner) requireActivity).get(FlowMeterViewModel.class);
        // attachToRoot is false because the fragment manager adds the returned view to its
        // container itself; attaching here as well would make that later add fail, since the view
        // would already have a parent.
        View inflate = layoutInflater.inflate(R.layout.sonicdriver_fragment_measure, viewGroup, false);
        // i always holds the id being looked up next, so when a lookup returns null the exception
        // at the end names exactly that view. Example: if AmplifiergaindB is absent, i is still
        // R.id.AmplifiergaindB when control drops out of the nesting.
        int i = R.id.ATAETA;
        // Each lookup searches the inflated tree; a null at any level skips every deeper level and
        // lands on the throw after the nesting.
        TextInputEditText ataEtaView = (TextInputEditText) PermissionUtils.findChildViewById((int) R.id.ATAETA, inflate);
        if (ataEtaView != null) {
            i = R.id.AmplifiergaindB;
            TextInputEditText amplifierGainView = (TextInputEditText) PermissionUtils.findChildViewById((int) R.id.AmplifiergaindB, inflate);
            if (amplifierGainView != null) {
                i = R.id.DeltaTimeDifferencens;
                TextInputEditText deltaTimeView = (TextInputEditText) PermissionUtils.findChildViewById((int) R.id.DeltaTimeDifferencens, inflate);
                if (deltaTimeView != null) {
                    i = R.id.FlowRateHeatJs;
                    TextInputEditText flowRateHeatView = (TextInputEditText) PermissionUtils.findChildViewById((int) R.id.FlowRateHeatJs, inflate);
                    if (flowRateHeatView != null) {
                        i = R.id.FlowRateMasskgs;
                        TextInputEditText flowRateMassView = (TextInputEditText) PermissionUtils.findChildViewById((int) R.id.FlowRateMasskgs, inflate);
                        if (flowRateMassView != null) {
                            i = R.id.FlowRateVolumetricft3min;
                            TextInputEditText flowRateFt3minView = (TextInputEditText) PermissionUtils.findChildViewById((int) R.id.FlowRateVolumetricft3min, inflate);
                            if (flowRateFt3minView != null) {
                                i = R.id.FlowRateVolumetricgphr;
                                TextInputEditText flowRateGphrView = (TextInputEditText) PermissionUtils.findChildViewById((int) R.id.FlowRateVolumetricgphr, inflate);
                                if (flowRateGphrView != null) {
                                    i = R.id.FlowRateVolumetricgpm;
                                    TextInputEditText flowRateGpmView = (TextInputEditText) PermissionUtils.findChildViewById((int) R.id.FlowRateVolumetricgpm, inflate);
                                    if (flowRateGpmView != null) {
                                        i = R.id.FlowRateVolumetricm3hr;
                                        TextInputEditText flowRateM3hrView = (TextInputEditText) PermissionUtils.findChildViewById((int) R.id.FlowRateVolumetricm3hr, inflate);
                                        if (flowRateM3hrView != null) {
                                            i = R.id.FlowRateVolumetricm3s;
                                            TextInputEditText flowRateM3sView = (TextInputEditText) PermissionUtils.findChildViewById((int) R.id.FlowRateVolumetricm3s, inflate);
                                            if (flowRateM3sView != null) {
                                                i = R.id.FlowVelocityfts;
                                                TextInputEditText flowVelocityFtsView = (TextInputEditText) PermissionUtils.findChildViewById((int) R.id.FlowVelocityfts, inflate);
                                                if (flowVelocityFtsView != null) {
                                                    i = R.id.FlowVelocityms;
                                                    TextInputEditText flowVelocityMsView = (TextInputEditText) PermissionUtils.findChildViewById((int) R.id.FlowVelocityms, inflate);
                                                    if (flowVelocityMsView != null) {
                                                        i = R.id.NegativeTotalizer;
                                                        TextInputEditText negativeTotalizerView = (TextInputEditText) PermissionUtils.findChildViewById((int) R.id.NegativeTotalizer, inflate);
                                                        if (negativeTotalizerView != null) {
                                                            i = R.id.NetVolumetricTotalizer;
                                                            TextInputEditText netTotalizerView = (TextInputEditText) PermissionUtils.findChildViewById((int) R.id.NetVolumetricTotalizer, inflate);
                                                            if (netTotalizerView != null) {
                                                                i = R.id.PositiveTotalizer;
                                                                TextInputEditText positiveTotalizerView = (TextInputEditText) PermissionUtils.findChildViewById((int) R.id.PositiveTotalizer, inflate);
                                                                if (positiveTotalizerView != null) {
                                                                    i = R.id.SNRdB;
                                                                    TextInputEditText snrView = (TextInputEditText) PermissionUtils.findChildViewById((int) R.id.SNRdB, inflate);
                                                                    if (snrView != null) {
                                                                        i = R.id.SignalAmplitudedB;
                                                                        TextInputEditText signalAmplitudeView = (TextInputEditText) PermissionUtils.findChildViewById((int) R.id.SignalAmplitudedB, inflate);
                                                                        if (signalAmplitudeView != null) {
                                                                            i = R.id.SignalNoisedB;
                                                                            TextInputEditText signalNoiseView = (TextInputEditText) PermissionUtils.findChildViewById((int) R.id.SignalNoisedB, inflate);
                                                                            if (signalNoiseView != null) {
                                                                                i = R.id.TotalizerFlowRateVolumetricm3s2;
                                                                                TextInputEditText totalizerFlowRateView = (TextInputEditText) PermissionUtils.findChildViewById((int) R.id.TotalizerFlowRateVolumetricm3s2, inflate);
                                                                                if (totalizerFlowRateView != null) {
                                                                                    i = R.id.TransducerDeltaTimeOffsetns;
                                                                                    TextInputEditText transducerOffsetView = (TextInputEditText) PermissionUtils.findChildViewById((int) R.id.TransducerDeltaTimeOffsetns, inflate);
                                                                                    if (transducerOffsetView != null) {
                                                                                        i = R.id.UpstreamTransitTimeus;
                                                                                        TextInputEditText upstreamTransitView = (TextInputEditText) PermissionUtils.findChildViewById((int) R.id.UpstreamTransitTimeus, inflate);
                                                                                        if (upstreamTransitView != null) {
                                                                                            i = R.id.chart_os;
                                                                                            LineChart lineChart = (LineChart) PermissionUtils.findChildViewById((int) R.id.chart_os, inflate);
                                                                                            if (lineChart != null) {
                                                                                                i = R.id.meaasure_card;
                                                                                                CardView cardView = (CardView) PermissionUtils.findChildViewById((int) R.id.meaasure_card, inflate);
                                                                                                if (cardView != null) {
                                                                                                    i = R.id.tbTotalizerClear;
                                                                                                    AppCompatToggleButton totalizerClearButton = (AppCompatToggleButton) PermissionUtils.findChildViewById((int) R.id.tbTotalizerClear, inflate);
                                                                                                    if (totalizerClearButton != null) {
                                                                                                        i = R.id.tbTotalizerStartStop;
                                                                                                        AppCompatToggleButton tbTotalizerStartStop = (AppCompatToggleButton) PermissionUtils.findChildViewById((int) R.id.tbTotalizerStartStop, inflate);
                                                                                                        if (tbTotalizerStartStop != null) {
                                                                                                            LineChart boundChart = lineChart;
                                                                                                            // Built only after every lookup above has returned a
                                                                                                            // view, so the observers below can read binding
                                                                                                            // fields without further checks.
                                                                                                            this.binding = new MeasureViews(inflate, ataEtaView, amplifierGainView, deltaTimeView, flowRateHeatView, flowRateMassView, flowRateFt3minView, flowRateGphrView, flowRateGpmView, flowRateM3hrView, flowRateM3sView, flowVelocityFtsView, flowVelocityMsView, negativeTotalizerView, netTotalizerView, positiveTotalizerView, snrView, signalAmplitudeView, signalNoiseView, totalizerFlowRateView, transducerOffsetView, upstreamTransitView, lineChart, inflate, totalizerClearButton, tbTotalizerStartStop);

                                                                                                            // Any exception thrown while configuring the chart
                                                                                                            // or registering observers is caught and dropped,
                                                                                                            // and the view is still returned. Registrations made
                                                                                                            // before the failing call stay in place; the ones
                                                                                                            // after it are skipped.
                                                                                                            try {

                                                                                                                // Must precede configureChart, which works on this
                                                                                                                // field rather than on the binding.
                                                                                                                chart = boundChart;
                                                                                                                configureChart();


                                                                                                                // Each block below takes a field from binding, looks
                                                                                                                // up the SensorChannel for a register and observes
                                                                                                                // one of its LiveData with getViewLifecycleOwner.
                                                                                                                // The observer is therefore removed when this view
                                                                                                                // is destroyed, and a recreated view does not
                                                                                                                // collect duplicate observers. The second argument
                                                                                                                // is the MeasureTextObserver type code.
                                                                                                                TextInputEditText flowVelocityMsx = binding.flowVelocityMs;
                                                                                                                RegisterId flowVelocityMsRegId = RegisterId.FlowVelocityms;
                                                                                                                // Type 0 casts each valueTransformed value to String
                                                                                                                // and sets it as is.
                                                                                                                viewModel.findParameter(flowVelocityMsRegId).valueTransformed.observe(getViewLifecycleOwner(), new MeasureTextObserver(flowVelocityMsx, 0));

                                                                                                                TextInputEditText signalX = binding.flowVelocityFts;
                                                                                                                // flowVelocityFts is fed from the same
                                                                                                                // FlowVelocityms channel, but from valueLive, which
                                                                                                                // type 9 treats as a Double and formats through
                                                                                                                // formatValue with argument 1.
                                                                                                                viewModel.findParameter(flowVelocityMsRegId).valueLive.observe(getViewLifecycleOwner(), new MeasureTextObserver(signalX, 9));

                                                                                                                TextInputEditText flowRateM3sx = binding.flowRateVolumetricM3s;
                                                                                                                RegisterId flowRateM3sRegId = RegisterId.FlowRateVolumetricm3s;
                                                                                                                // Type 12 shows the transformed value as a String,
                                                                                                                // with no formatting.
                                                                                                                viewModel.findParameter(flowRateM3sRegId).valueTransformed.observe(getViewLifecycleOwner(), new MeasureTextObserver(flowRateM3sx, 12));

                                                                                                                TextInputEditText zellHeadRMSx = binding.flowRateVolumetricM3hr;
                                                                                                                // Types 13 to 16 all observe this one valueLive of
                                                                                                                // FlowRateVolumetricm3s, so the m3hr, gpm, gphr and
                                                                                                                // ft3min fields update together from the same
                                                                                                                // Double. Only the formatValue argument differs: 6
                                                                                                                // here, then 2, 3 and 4.
                                                                                                                viewModel.findParameter(flowRateM3sRegId).valueLive.observe(getViewLifecycleOwner(), new MeasureTextObserver(zellHeadRMSx, 13));

                                                                                                                TextInputEditText LSamplesx = binding.flowRateVolumetricGpm;
                                                                                                                viewModel.findParameter(flowRateM3sRegId).valueLive.observe(getViewLifecycleOwner(), new MeasureTextObserver(LSamplesx, 14));

                                                                                                                TextInputEditText NumberofCorrelatorPeaksx = binding.flowRateVolumetricGphr;
                                                                                                                viewModel.findParameter(flowRateM3sRegId).valueLive.observe(getViewLifecycleOwner(), new MeasureTextObserver(NumberofCorrelatorPeaksx, 15));

                                                                                                                TextInputEditText LargestCorrelatorPeakx = binding.flowRateVolumetricFt3min;
                                                                                                                viewModel.findParameter(flowRateM3sRegId).valueLive.observe(getViewLifecycleOwner(), new MeasureTextObserver(LargestCorrelatorPeakx, 16));

                                                                                                                TextInputEditText FlowVolumetricGPKWhx = binding.flowRateMassKgs;
                                                                                                                RegisterId flowRateMassKgsRegId = RegisterId.FlowRateMasskgs;
                                                                                                                // From here on each text field observes
                                                                                                                // valueTransformed of its own register with a code
                                                                                                                // that MeasureTextObserver handles as a plain
                                                                                                                // String.
                                                                                                                viewModel.findParameter(flowRateMassKgsRegId).valueTransformed.observe(getViewLifecycleOwner(), new MeasureTextObserver(FlowVolumetricGPKWhx, 17));

                                                                                                                TextInputEditText FlowRHeatJsx = binding.flowRateHeatJs;
                                                                                                                RegisterId flowRateHeatJsRegId = RegisterId.FlowRateHeatJs;
                                                                                                                viewModel.findParameter(flowRateHeatJsRegId).valueTransformed.observe(getViewLifecycleOwner(), new MeasureTextObserver(FlowRHeatJsx, 18));

                                                                                                                TextInputEditText AGCFlowMeasureAx = binding.signalAmplitudeDb;
                                                                                                                RegisterId signalAmplitudeRegId = RegisterId.SignalAmplitudedB;
                                                                                                                // Code 19 has no case of its own in
                                                                                                                // MeasureTextObserver and falls to default, which
                                                                                                                // also sets the value as a String.
                                                                                                                viewModel.findParameter(signalAmplitudeRegId).valueTransformed.observe(getViewLifecycleOwner(), new MeasureTextObserver(AGCFlowMeasureAx, 19));

                                                                                                                TextInputEditText AGCFMeasureBx = binding.signalNoiseDb;
                                                                                                                RegisterId signalNoiseRegId = RegisterId.SignalNoisedB;
                                                                                                                viewModel.findParameter(signalNoiseRegId).valueTransformed.observe(getViewLifecycleOwner(), new MeasureTextObserver(AGCFMeasureBx, 1));

                                                                                                                TextInputEditText AGCFlowMeasureAx2 = binding.snrDb;
                                                                                                                RegisterId snrRegId = RegisterId.SNRdB;
                                                                                                                viewModel.findParameter(snrRegId).valueTransformed.observe(getViewLifecycleOwner(), new MeasureTextObserver(AGCFlowMeasureAx2, 2));

                                                                                                                TextInputEditText AverageAmplifierGainAx = binding.amplifierGainDb;
                                                                                                                RegisterId amplifierGainRegId = RegisterId.AmplifiergaindB;
                                                                                                                viewModel.findParameter(amplifierGainRegId).valueTransformed.observe(getViewLifecycleOwner(), new MeasureTextObserver(AverageAmplifierGainAx, 3));

                                                                                                                TextInputEditText AverageAmplifier2x = binding.deltaTimeDifferenceNs;
                                                                                                                RegisterId deltaTimeRegId = RegisterId.DeltaTimeDifferencens;
                                                                                                                viewModel.findParameter(deltaTimeRegId).valueTransformed.observe(getViewLifecycleOwner(), new MeasureTextObserver(AverageAmplifier2x, 4));

                                                                                                                TextInputEditText TTimeXUsx = binding.upstreamTransitTimeUs;
                                                                                                                RegisterId upstreamRegId = RegisterId.UpstreamTransitTimeus;
                                                                                                                viewModel.findParameter(upstreamRegId).valueTransformed.observe(getViewLifecycleOwner(), new MeasureTextObserver(TTimeXUsx, 5));

                                                                                                                TextInputEditText TTimeDX2 = binding.transducerDeltaTimeOffsetNs;
                                                                                                                RegisterId transducerRegId = RegisterId.TransducerDeltaTimeOffsetns;
                                                                                                                viewModel.findParameter(transducerRegId).valueTransformed.observe(getViewLifecycleOwner(), new MeasureTextObserver(TTimeDX2, 6));

                                                                                                                TextInputEditText ATAETAx = binding.ataEta;
                                                                                                                RegisterId ataEtaRegId = RegisterId.ATAETA;
                                                                                                                viewModel.findParameter(ataEtaRegId).valueTransformed.observe(getViewLifecycleOwner(), new MeasureTextObserver(ATAETAx, 7));

                                                                                                                // busy feeds a ViewObserver that is given this whole
                                                                                                                // fragment with code 1, not a single view.
                                                                                                                viewModel.busy.observe(getViewLifecycleOwner(), new ViewObserver(this, 1));

                                                                                                                CompoundButton chartSensorSwitch = binding.tbTotalizerStartStop;
                                                                                                                RegisterId intervalOnOffRegId = RegisterId.IntervalOnOff;
                                                                                                                // The start/stop button follows the IntervalOnOff
                                                                                                                // channel's live value through ViewObserver code 2.
                                                                                                                // This is the same channel that ToggleChangeListener
                                                                                                                // writes, so the button state comes back from the
                                                                                                                // device side too.
                                                                                                                viewModel.findParameter(intervalOnOffRegId).valueLive.observe(getViewLifecycleOwner(), new ViewObserver(chartSensorSwitch, 2));

                                                                                                                // Mode 0 makes this a latching start/stop: it posts
                                                                                                                // the checked state to viewModel.connected and then
                                                                                                                // writes 1 or 0 to IntervalOnOff.
                                                                                                                chartSensorSwitch.setOnCheckedChangeListener(new ToggleChangeListener(this, 0));



                                                                                                                // Mode 1 writes 2 to IntervalOnOff and unchecks the
                                                                                                                // button again at once, so Clear acts as a momentary
                                                                                                                // press.
                                                                                                                binding.tbTotalizerClear.setOnCheckedChangeListener(new ToggleChangeListener(this, 1));

                                                                                                                TextInputEditText PositiveVolumetricTotalx = binding.positiveTotalizer;
                                                                                                                RegisterId positiveRegId = RegisterId.PositiveVolumetricTotal;
                                                                                                                // The three totalizer fields use codes 8, 10 and 11,
                                                                                                                // all shown as plain Strings from their own
                                                                                                                // channels.
                                                                                                                viewModel.findParameter(positiveRegId).valueTransformed.observe(getViewLifecycleOwner(), new MeasureTextObserver(PositiveVolumetricTotalx, 8));

                                                                                                                TextInputEditText NegativeVolumetricTotalx = binding.negativeTotalizer;
                                                                                                                RegisterId negativeRegId = RegisterId.NegativeVolumetricTotal;
                                                                                                                viewModel.findParameter(negativeRegId).valueTransformed.observe(getViewLifecycleOwner(), new MeasureTextObserver(NegativeVolumetricTotalx, 10));

                                                                                                                TextInputEditText NetVolumetricTotalx = binding.netVolumetricTotalizer;
                                                                                                                RegisterId netRegId = RegisterId.NetVolumetricTotal;
                                                                                                                viewModel.findParameter(netRegId).valueTransformed.observe(getViewLifecycleOwner(), new MeasureTextObserver(NetVolumetricTotalx, 11));

                                                                                                                TextInputEditText cellRMSx = binding.totalizerFlowRateVolumetricM3s2;
                                                                                                                // displayValue goes to a DeviceInfoObserver that is
                                                                                                                // given both this fragment and the totalizer flow
                                                                                                                // rate field, with code 1.
                                                                                                                viewModel.displayValue.observe(getViewLifecycleOwner(), new DeviceInfoObserver(this, cellRMSx, 1));

                                                                                                                // The same field also carries a TextChangeListener
                                                                                                                // with code 2. A text watcher is notified by setText
                                                                                                                // as well as by typing, so text written by the
                                                                                                                // observer above also reaches this listener.
                                                                                                                cellRMSx.addTextChangedListener(new TextChangeListener(this, 2));

                                                                                                            } catch (Exception e) {

                                                                                                            }
                                                                                                            // Reached whenever the binding was built, whether or
                                                                                                            // not the setup inside the try finished.
                                                                                                            return inflate;
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null; i then holds that view's id, and
        // getResourceName turns it into a readable resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(inflate.getResources().getResourceName(i)));
    }

}
