/*
 * Builds a settings screen whose widgets each mirror one device parameter held by the
 * activity-scoped FlowMeterViewModel and looked up by RegisterId. Most widgets are wired both
 * ways: a LiveData observer on the parameter writes its value or unit into the widget, while a
 * text watcher, focus listener or click listener sends user changes back to that same parameter.
 * All wiring happens in onCreateView against the view lifecycle, and onDestroyView releases the
 * binding.
 */
package app.binding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelStoreOwner;

import com.Syrotor.Hubble.R;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.flowmeter.DropdownSelectionObserver;
import app.flowmeter.FlowMeterViewModel;
import app.flowmeter.InputTextWatcher;
import app.flowmeter.RegisterId;
import app.observe.chart.TextViewObserver;
import app.gallery.BindingObserver;
import app.pipe.databinding.FlowSectionBinding;
import app.pipe.databinding.PipeSectionBinding;
import ui.mqtt.DispatchClickListener;

/**
 * Holds the binding only while its view exists; the view model outlives the view because it
 * belongs to the activity.
 */
public class PipeSettingsFragment extends Fragment  {
    /**
     * Set in onCreateView and cleared in onDestroyView, so it is null before the first view is
     * made and after the view is torn down; code outside that window must not read it.
     */
    public PipeSettingsBinding binding;
    /**
     * Obtained from the activity's ViewModelStore, so every fragment of the same activity that
     * asks for FlowMeterViewModel gets this same instance and sees the same parameter values.
     */
    public FlowMeterViewModel viewModel;
    /**
     * Passed to CheckedChangeListener for the switch wired at the end of onCreateView.
     */
    public static final int DEFAULT_VALUE=0;

    /**
     * Wires each parameter in a fixed pattern: look up the parameter by RegisterId, observe its
     * LiveData with the view lifecycle owner, then attach listeners that write edits back.
     * Observing with getViewLifecycleOwner rather than the fragment means the observers are
     * removed when the view is destroyed, so a recreated view does not pile up duplicate observers
     * on the same LiveData.
     */
    @Override
    public final View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        // Stays null if inflation throws, in which case the method returns null and the fragment
        // shows no view.
        View view1 = null;
        // requireActivity throws if the fragment is not attached; this runs before the try block,
        // so that exception is not caught below.
        viewModel = (FlowMeterViewModel) new ViewModelProvider((ViewModelStoreOwner) requireActivity()).get(FlowMeterViewModel.class);

        // Any exception in the wiring below is caught and printed; widgets wired before the
        // failing line keep their observers and listeners, the rest stay unbound, and once view1
        // is assigned a partly wired view is still returned.
        try {
            binding = PipeSettingsBinding.inflate(inflater, container);

        view1 = (NestedScrollView) binding.a;

        // Pipe type
        AutoCompleteTextView pipeTypeEditText = ((PipeSectionBinding) binding.d).pipeTypeDropdown;
        // The same SonicDriverPipe array is passed to the observer and the watcher below, so the
        // list, the shown selection and the value written back all draw on one set of strings.
        ArrayAdapter adapter = ArrayAdapter.createFromResource(requireActivity(), R.array.SonicDriverPipe, R.layout.sonic_dropdown_list_item);
        // Popup rows use the platform spinner item layout here, while the fluid and transducer
        // lists use sonic_dropdown_list_item for both the field and the popup.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pipeTypeEditText.setAdapter(adapter);
        // Selection dropdowns observe valueLive, whereas numeric fields observe valueTransformed.
        viewModel.findParameter(RegisterId.PipeTypeList).valueLive.observe(getViewLifecycleOwner(), new DropdownSelectionObserver(pipeTypeEditText,getResources().getStringArray(R.array.SonicDriverPipe)));
        pipeTypeEditText.addTextChangedListener(new InputTextWatcher(viewModel.findParameter(RegisterId.PipeTypeList),getResources().getStringArray(R.array.SonicDriverPipe),pipeTypeEditText));
        pipeTypeEditText.setOnFocusChangeListener(viewModel.findParameter(RegisterId.PipeTypeList).createFocusListener());


        // Pipe Outer Diameter
        TextInputEditText outerDiameterEditText = ((PipeSectionBinding) binding.d).outerDiameterInput;
        // The second TextViewObserver argument differs per field and is passed through unchanged;
        // keep each field's own value when copying this pattern.
        viewModel.findParameter(RegisterId.PipeOuterDiameterm).valueTransformed.observe(getViewLifecycleOwner(), new TextViewObserver(outerDiameterEditText, 3));
        // A null list is passed for free-text numeric fields, where the dropdowns pass their entry
        // array.
        outerDiameterEditText.addTextChangedListener(new InputTextWatcher(viewModel.findParameter(RegisterId.PipeOuterDiameterm),null,outerDiameterEditText));
        outerDiameterEditText.setOnFocusChangeListener(viewModel.findParameter(RegisterId.PipeOuterDiameterm).createFocusListener());

        //unit pipe outer diameter
        TextInputLayout outerDiameterLayout = ((PipeSectionBinding) binding.d).outerDiameterLayout;
        // The unit comes from its own LiveData and goes to the surrounding TextInputLayout rather
        // than the edit text, so value and unit refresh independently.
        viewModel.findParameter(RegisterId.PipeOuterDiameterm).unitLabel.observe(getViewLifecycleOwner(), new SuffixTextObserver(outerDiameterLayout, 1));

        // Pipe Wall thickness
        TextInputEditText WallThicknessEditText = ((PipeSectionBinding) binding.d).wallThicknessInput;
        viewModel.findParameter(RegisterId.PipeWallThicknessm).valueTransformed.observe(getViewLifecycleOwner(), new TextViewObserver(WallThicknessEditText, 5));
        WallThicknessEditText.addTextChangedListener(new InputTextWatcher(viewModel.findParameter(RegisterId.PipeWallThicknessm),null,WallThicknessEditText));
        WallThicknessEditText.setOnFocusChangeListener(viewModel.findParameter(RegisterId.PipeWallThicknessm).createFocusListener());
        //unit pipe wall thickness
        TextInputLayout WallThicknessLayout = ((PipeSectionBinding) binding.d).wallThicknessLayout;
        viewModel.findParameter(RegisterId.PipeWallThicknessm).unitLabel.observe(getViewLifecycleOwner(), new SuffixTextObserver(WallThicknessLayout, 2));

        // Pipe Inner Wall roughness
        TextInputEditText InnerWallroughnessEditText = ((PipeSectionBinding) binding.d).innerRoughnessInput;
        viewModel.findParameter(RegisterId.PipeInnerWallRoughnessm).valueTransformed.observe(getViewLifecycleOwner(), new TextViewObserver(InnerWallroughnessEditText, 6));
        InnerWallroughnessEditText.addTextChangedListener(new InputTextWatcher(viewModel.findParameter(RegisterId.PipeInnerWallRoughnessm),null,InnerWallroughnessEditText));
        InnerWallroughnessEditText.setOnFocusChangeListener(viewModel.findParameter(RegisterId.PipeInnerWallRoughnessm).createFocusListener());
        //unit pipe inner wall roughness
        TextInputLayout InnerWallroughnessLayout = ((PipeSectionBinding) binding.d).innerRoughnessLayout;
        viewModel.findParameter(RegisterId.PipeInnerWallRoughnessm).unitLabel.observe(getViewLifecycleOwner(), new SuffixTextObserver(InnerWallroughnessLayout, 3));

        //Number of pass
        TextInputEditText NumberofPassEditText = ((PipeSectionBinding) binding.d).passesInput;
        // Number of passes has no unit observer, unlike the other numeric pipe fields.
        viewModel.findParameter(RegisterId.NumberofPasses).valueTransformed.observe(getViewLifecycleOwner(), new TextViewObserver(NumberofPassEditText, 7));
        NumberofPassEditText.addTextChangedListener(new InputTextWatcher(viewModel.findParameter(RegisterId.NumberofPasses),null,NumberofPassEditText));
        NumberofPassEditText.setOnFocusChangeListener(viewModel.findParameter(RegisterId.NumberofPasses).createFocusListener());

        //Fluid Type
        ArrayAdapter fluidTypeAdapter = ArrayAdapter.createFromResource(requireActivity(), R.array.SonicFluidTypeList, R.layout.sonic_dropdown_list_item);
        fluidTypeAdapter.setDropDownViewResource(R.layout.sonic_dropdown_list_item);
        AutoCompleteTextView fluidTypeEditText = (AutoCompleteTextView) ((PipeSettingsBinding) binding.b).d;
        fluidTypeEditText.setAdapter(fluidTypeAdapter);
        viewModel.findParameter(RegisterId.FluidTypeList).valueLive.observe(getViewLifecycleOwner(), new DropdownSelectionObserver(fluidTypeEditText,getResources().getStringArray(R.array.SonicFluidTypeList)));
        fluidTypeEditText.addTextChangedListener(new InputTextWatcher(viewModel.findParameter(RegisterId.FluidTypeList),getResources().getStringArray(R.array.SonicFluidTypeList),fluidTypeEditText));
        fluidTypeEditText.setOnFocusChangeListener(viewModel.findParameter(RegisterId.FluidTypeList).createFocusListener());

        //Fluid Temperature
        TextInputEditText FluidTemperatureEditText = (TextInputEditText) ((PipeSettingsBinding) binding.b).b;
        viewModel.findParameter(RegisterId.FluidTemperaturedegC).valueTransformed.observe(getViewLifecycleOwner(), new TextViewObserver(FluidTemperatureEditText, 8));
        FluidTemperatureEditText.addTextChangedListener(new InputTextWatcher(viewModel.findParameter(RegisterId.FluidTemperaturedegC),null,FluidTemperatureEditText));
        FluidTemperatureEditText.setOnFocusChangeListener(viewModel.findParameter(RegisterId.FluidTemperaturedegC).createFocusListener());
        //unit fluid temperature
        TextInputLayout FluidTemperatureLayout = (TextInputLayout) ((PipeSettingsBinding) binding.b).c;
        viewModel.findParameter(RegisterId.FluidTemperaturedegC).unitLabel.observe(getViewLifecycleOwner(), new SuffixTextObserver(FluidTemperatureLayout, 4));

        //Transducer Type
        ArrayAdapter transducerTypeAdapter = ArrayAdapter.createFromResource(requireActivity(), R.array.SonicTransducerTypeList, R.layout.sonic_dropdown_list_item);
        transducerTypeAdapter.setDropDownViewResource(R.layout.sonic_dropdown_list_item);
        AutoCompleteTextView transducerTypeEditText = (AutoCompleteTextView) ((FlowSectionBinding) binding.f).transducerTypeDropdown;
        transducerTypeEditText.setAdapter(transducerTypeAdapter);
        // The watcher is attached here before the observer, the reverse of the other dropdowns;
        // LiveData only delivers once the view lifecycle is started, which is after onCreateView
        // returns, so the watcher is in place before the first value arrives either way.
        transducerTypeEditText.addTextChangedListener(new InputTextWatcher(viewModel.findParameter(RegisterId.TransducerTypeList),getResources().getStringArray(R.array.SonicTransducerTypeList),transducerTypeEditText));
        transducerTypeEditText.setOnFocusChangeListener(viewModel.findParameter(RegisterId.TransducerTypeList).createFocusListener());
        viewModel.findParameter(RegisterId.TransducerTypeList).valueLive.observe(getViewLifecycleOwner(), new DropdownSelectionObserver(transducerTypeEditText,getResources().getStringArray(R.array.SonicTransducerTypeList)));

        // Flow minimum cutoff
        TextInputEditText FlowMinimumCutoffEditText = (TextInputEditText) ((FlowSectionBinding) binding.f).minimumCutoffInput;
        viewModel.findParameter(RegisterId.FlowMinimumCutoffms).valueTransformed.observe(getViewLifecycleOwner(), new TextViewObserver(FlowMinimumCutoffEditText, 9));
        FlowMinimumCutoffEditText.addTextChangedListener(new InputTextWatcher(viewModel.findParameter(RegisterId.FlowMinimumCutoffms),null,FlowMinimumCutoffEditText));
        FlowMinimumCutoffEditText.setOnFocusChangeListener(viewModel.findParameter(RegisterId.FlowMinimumCutoffms).createFocusListener());

        //unit flow minimum cutoff
        TextInputLayout FlowMinimumCutoffLayout = (TextInputLayout) ((FlowSectionBinding) binding.f).minimumCutoffLayout;
        viewModel.findParameter(RegisterId.FlowMinimumCutoffms).unitLabel.observe(getViewLifecycleOwner(), new SuffixTextObserver(FlowMinimumCutoffLayout, 0));

        // Flow damping
        TextInputEditText FlowDampingEditText = (TextInputEditText) ((FlowSectionBinding) binding.f).dampingInput;
        viewModel.findParameter(RegisterId.FlowDampings).valueTransformed.observe(getViewLifecycleOwner(), new TextViewObserver(FlowDampingEditText, 4));
        FlowDampingEditText.addTextChangedListener(new InputTextWatcher(viewModel.findParameter(RegisterId.FlowDampings),null,FlowDampingEditText));
        // Flow damping shows a value but, unlike minimum cutoff, has no unit observer.
        FlowDampingEditText.setOnFocusChangeListener(viewModel.findParameter(RegisterId.FlowDampings).createFocusListener());

        // Zero tracking switch
        SwitchMaterial zeroTrackingSwitch = (SwitchMaterial) ((FlowSectionBinding) binding.f).zeroTrackingSwitch;
        // The switch position follows valueLive through SwitchStateObserver, while user toggles go
        // out through a click listener; a programmatic setChecked does not fire OnClickListener,
        // so observer-driven updates do not trigger a write back.
        viewModel.findParameter(RegisterId.ZeroTrackingOnOff).valueLive.observe(getViewLifecycleOwner(), new SwitchStateObserver(zeroTrackingSwitch, 0));
        zeroTrackingSwitch.setOnClickListener(new DispatchClickListener(1, viewModel.findParameter(RegisterId.ZeroTrackingOnOff), zeroTrackingSwitch));

        // Zero calibration switch
        SwitchMaterial zeroCalibrationSwitch = (SwitchMaterial) ((FlowSectionBinding) binding.f).zeroCalibrationSwitch;
        viewModel.findParameter(RegisterId.ZeroCalibrationOnOff).valueLive.observe(getViewLifecycleOwner(), new SwitchStateObserver( zeroCalibrationSwitch, 1));
        zeroCalibrationSwitch.setOnClickListener(new DispatchClickListener(1, viewModel.findParameter(RegisterId.ZeroCalibrationOnOff), zeroCalibrationSwitch));

        // Transducer spacing value and unit
        TextView TransducerSpacingEditText = (TextView) ((FlowSectionBinding) binding.f).transducerSpacingText;
        // Transducer spacing is display-only: value and unit each go to a plain TextView, and
        // nothing here writes back.
        viewModel.findParameter(RegisterId.TransducerSpacingm).valueTransformed.observe(this.getViewLifecycleOwner(), new BindingObserver(TransducerSpacingEditText, 0));
        TextView TransducerSpacingmEditText = (TextView) ((FlowSectionBinding) binding.f).transducerSpacingUnitText;
        viewModel.findParameter(RegisterId.TransducerSpacingm).unitLabel.observe(getViewLifecycleOwner(), new BindingObserver(TransducerSpacingmEditText, 0));

        //switch checked-change listener
        SwitchCompat switchCompat = (SwitchCompat) binding.e;
        // Reset before the listener is attached, so this call does not reach
        // CheckedChangeListener; the switch starts off each time the view is created, with no
        // parameter restoring it.
        switchCompat.setChecked(false);
        switchCompat.setOnCheckedChangeListener(new CheckedChangeListener(this, DEFAULT_VALUE));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return view1;
    }

    @Override
    public final void onDestroyView() {
        // The base call runs first, then the binding is cleared so the fragment, which can outlive
        // its view on the back stack, no longer keeps the old view hierarchy reachable.
        super.onDestroyView();
        binding = null;
    }
}
