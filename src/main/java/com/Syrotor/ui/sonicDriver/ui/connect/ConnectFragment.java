/*
 * Builds the sonic driver's connection settings screen. It inflates the layout, looks up every
 * required child view and throws if one is absent, then wraps them in a ConnectBinding. The
 * activity-scoped FlowMeterViewModel is the shared state. initViews fills the serial dropdowns
 * from its SerialSettings, attaches watchers that write edits back, and subscribes the text fields
 * to its LiveData values. initConnection keeps the USB serial and TCP/IP switches opposite and
 * pushes the chosen link and port into the settings and into each RegisterDevice. The binding
 * exists only between onCreateView and onDestroyView, and initViews reads it, so it must be built
 * before initViews runs.
 */
package com.Syrotor.ui.sonicDriver.ui.connect;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelStoreOwner;

import com.Syrotor.Hubble.R;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import app.flowmeter.FlowMeterViewModel;
import app.flowmeter.InputTextWatcher;
import app.flowmeter.RegisterId;
import app.flowmeter.SensorChannel;
import app.flowmeter.SerialSettings;
import app.flowmeter.SettingsTextWatcher;
import app.modbus2.AnalyticsLogger;
import app.modbus2.RegisterDevice;

import app.observe.chart.DeviceInfoObserver;
import app.observe.chart.ModbusAddressFocusListener;
import app.observe.chart.TextViewObserver;

import app.util.PermissionUtils;

import viewbinding.ConnectBinding;

public class ConnectFragment extends Fragment {

    /**
     * Passed to the TextViewObserver of the Modbus address field as its numeric argument.
     */
    public static final int DEFAULT_VALUE = 0;
    /**
     * Set at the start of each onCreateView and shared with the hosting activity, so other
     * fragments of that activity see the same settings and connections.
     */
    public FlowMeterViewModel viewModel;
    /**
     * Holds the views of the current view hierarchy; it is null before the first onCreateView and
     * again after onDestroyView.
     */
    public ConnectBinding binding;
    public ConnectFragment() {
        // Required empty public constructor
    }

    @Override
    public final View onCreateView(@SuppressLint("UnknownNullness") LayoutInflater inflater, @SuppressLint("UnknownNullness") ViewGroup container, @SuppressLint("UnknownNullness") Bundle savedInstanceState) {
        // Scoped to the hosting activity, so every fragment that asks through the same activity
        // gets this same instance.
        viewModel = (FlowMeterViewModel) new ViewModelProvider((ViewModelStoreOwner) requireActivity()).get(FlowMeterViewModel.class);

        View v = inflater.inflate(R.layout.sonic_fragment_connect, container, false);
        // Inflate the layout for this fragment
        int id = R.id.DeviceInfo;
        // Each required view is looked up only if every earlier one was found. Just before each
        // lookup, id is set to that view's resource id, so when the chain stops, id names the
        // first missing view for the exception thrown after the nesting.
        TextInputEditText deviceInfo = (TextInputEditText) PermissionUtils.findChildViewById(R.id.DeviceInfo, v);
        if(deviceInfo != null) {
            id = R.id.ModbusAddressSonic;
            TextInputEditText modbusAddress = (TextInputEditText) PermissionUtils.findChildViewById(R.id.ModbusAddressSonic, v);
            if(modbusAddress != null) {
                id = R.id.TCPPortSonic;
                TextInputEditText TCPPort = (TextInputEditText) PermissionUtils.findChildViewById(R.id.TCPPortSonic, v);
                if(TCPPort != null) {
                    id = R.id.Testpattern12340;
                    TextInputEditText Testpattern = (TextInputEditText) PermissionUtils.findChildViewById(R.id.Testpattern12340, v);
                    if( Testpattern != null) {
                        id = R.id.TransducerCardHeader;
                        RelativeLayout sonicCardHeader = (RelativeLayout) PermissionUtils.findChildViewById(R.id.TransducerCardHeader, v);
                        if(sonicCardHeader != null) {
                            id = R.id.USBPortSonic;
                            TextInputEditText usbPort = (TextInputEditText) PermissionUtils.findChildViewById(R.id.USBPortSonic, v);
                            if(usbPort != null) {
                                id = R.id.baudrate_sonic;
                                AutoCompleteTextView baudRate = (AutoCompleteTextView) PermissionUtils.findChildViewById(R.id.baudrate_sonic, v);
                                if(baudRate != null) {
                                    id = R.id.connect_card;
                                    CardView connectCard = (CardView) PermissionUtils.findChildViewById(R.id.connect_card, v);
                                    if(connectCard != null) {
                                        id = R.id.databits_sonic;
                                        AutoCompleteTextView dataBits = (AutoCompleteTextView) PermissionUtils.findChildViewById(R.id.databits_sonic, v);
                                        if(dataBits != null) {
                                            id = R.id.flowcontrol_sonic;
                                            AutoCompleteTextView flowControl = (AutoCompleteTextView) PermissionUtils.findChildViewById(R.id.flowcontrol_sonic, v);
                                            if(flowControl != null) {
                                                id = R.id.imgConnect;
                                                ImageView imgConnect = (ImageView) PermissionUtils.findChildViewById(R.id.imgConnect, v);
                                                if(imgConnect != null) {
                                                    id = R.id.layout_cardv;
                                                    LinearLayout layoutCard = (LinearLayout) PermissionUtils.findChildViewById(R.id.layout_cardv, v);
                                                    if(layoutCard != null) {
                                                        // The layout root itself is the scroll view; a
                                                        // layout with any other root type would throw
                                                        // ClassCastException here.
                                                        NestedScrollView mainLayout = (NestedScrollView) v;
                                                        id = R.id.parity_sonic;
                                                        AutoCompleteTextView parity = (AutoCompleteTextView) PermissionUtils.findChildViewById(R.id.parity_sonic, v);
                                                        if(parity != null) {
                                                            id = R.id.stopbit_sonic;
                                                            AutoCompleteTextView stopBits = (AutoCompleteTextView) PermissionUtils.findChildViewById(R.id.stopbit_sonic, v);
                                                            if(stopBits != null) {
                                                                id = R.id.swSerialCommToggle;
                                                                SwitchMaterial toggle = (SwitchMaterial) PermissionUtils.findChildViewById(R.id.swSerialCommToggle, v);
                                                                if(toggle != null) {
                                                                    id = R.id.swTCPCommToggle;
                                                                    SwitchMaterial TCPCommToggle = (SwitchMaterial) PermissionUtils.findChildViewById(R.id.swTCPCommToggle, v);
                                                                    if (TCPCommToggle != null) {
                                                                       id=R.id.tvConnect;
                                                                       TextView tvConnect = (TextView) PermissionUtils.findChildViewById(R.id.tvConnect, v);
                                                                       if(tvConnect!=null){
                                                                           // Built before initViews, which reads the dropdowns
                                                                           // and text fields through binding rather than
                                                                           // through local variables.
                                                                           binding = new ConnectBinding(mainLayout,
                                                                                   deviceInfo, modbusAddress, Testpattern,
                                                                                   usbPort,
                                                                                   baudRate, dataBits, flowControl, parity,stopBits
                                                                           );
                                                                           initViews(baudRate);
                                                                           // The switches, port field, image and label are
                                                                           // passed directly because the binding does not hold
                                                                           // them.
                                                                           initConnection(toggle, TCPCommToggle, TCPPort, imgConnect, tvConnect);

                                                                           return mainLayout;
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
            // Reached only when a lookup returned null; getResourceName turns the remembered id
            // into its full resource name for the message.
            String missingId = v.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));

        }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Drops the view references once the view is gone; LiveData observers registered with
        // getViewLifecycleOwner are removed by the lifecycle at the same point.
        binding = null;
    }

    @Override
    public final void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);


    }

    // The switches pick the poller's link: TCP/IP on makes it talk Modbus/TCP to the stored IP
    // setting on the typed port (taken again when the port field loses focus); TCP/IP off, or USB
    // serial on, goes back to USB. The header names the link.
    private void initConnection(SwitchMaterial serial, SwitchMaterial tcp, TextInputEditText port, ImageView image, TextView label) {
        SerialSettings settings = viewModel.settings;
        // The port field starts from the first connection's port, so connections must hold at
        // least one device when the view is built.
        port.setText(String.valueOf(viewModel.connections.get(0).port));
        // Both switches are set before any listener is attached, so this initial state neither
        // runs connect nor rewrites the settings.
        serial.setChecked(!settings.tcpEnabled);
        tcp.setChecked(settings.tcpEnabled);
        Runnable show = () -> {
            // With TCP/IP on, the label reads the TCP switch text, a space, then ipAddress and the
            // current port text joined by a colon. With it off, the label reads the serial switch
            // text. The image then takes the same text as its content description.
            label.setText(settings.tcpEnabled ? tcp.getText() + " " + settings.ipAddress + ":" + port.getText() : serial.getText());
            image.setContentDescription(label.getText());
        };
        show.run();
        CompoundButton.OnCheckedChangeListener connect = (button, on) -> {
            // Turning TCP on clears serial, whose listener then sets TCP to the value it already
            // holds. CompoundButton calls listeners only when the checked state actually changes,
            // so this back-and-forth ends after one round.
            serial.setChecked(!on);
            // The port typed in the field is applied to every device in connections, not only the
            // first one.
            for (RegisterDevice device : viewModel.connections) device.port = (int) AnalyticsLogger.parseNumber(String.valueOf(port.getText()));
            // on maps to 1 for TCP/IP and 0 for USB serial, paired with the address returned by
            // AnalyticsLogger.
            settings.setConnection(on ? 1 : 0, AnalyticsLogger.getIpAddress(requireContext(), "", true));
            show.run();
        };
        tcp.setOnCheckedChangeListener(connect);
        // Any serial change reaches connect only through the TCP switch's listener, which keeps a
        // single path for updating the settings.
        serial.setOnCheckedChangeListener((button, on) -> tcp.setChecked(!on));
        port.setOnFocusChangeListener((view, hasFocus) -> {
            // Replays connect with on set to true, so a new port reaches the devices and the label
            // without toggling a switch.
            if (!hasFocus && tcp.isChecked()) connect.onCheckedChanged(tcp, true);
        });
    }

    // Fills the serial dropdowns and binds the text fields to the view model's values
    @SuppressLint({"DefaultLocale", "ClickableViewAccessibility"})
    private void initViews(AutoCompleteTextView baudRate) {
        {

            SerialSettings settings = viewModel.settings;
            // Each dropdown follows the same order: an adapter built from a string-array resource,
            // the current value written in, then the watcher attached last so that this initial
            // setText is not reported back into the settings.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(requireActivity(), R.array.baud_rate,
                                                                                 R.layout.sonic_dropdown_list_item);

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            AutoCompleteTextView textView = baudRate;
            textView.setAdapter(adapter);
            // The false argument turns filtering off, so writing the current value does not open a
            // filtered dropdown.
            textView.setText(String.valueOf(viewModel.settings.baudRate), false);

            settings = viewModel.settings;
            // Each SerialSettings watcher gets its own field index: 0 for baud rate, 1 for data
            // bits, 2 for parity, 3 for stop bits and 4 for flow control.
            textView.addTextChangedListener(new SettingsTextWatcher(settings, 0));
        }
        {
            AutoCompleteTextView textView = binding.dataBits;
            SerialSettings settings = viewModel.settings;
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(requireActivity(), R.array.data_bits, R.layout.sonic_dropdown_list_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            textView.setAdapter(adapter);
            textView.setText(String.valueOf(viewModel.settings.dataBits), false);

            settings = viewModel.settings;
            textView.addTextChangedListener(new SettingsTextWatcher(settings, 1));
        }
        {
            AutoCompleteTextView textView = binding.parity;
            SerialSettings settings = viewModel.settings;

            // Parity is stored as an index, so the option texts are kept on settings and the
            // stored value must lie within this array. For example, parity 1 shows the second
            // entry of R.array.parity.
            settings.parityOptions = requireActivity().getResources().getStringArray(R.array.parity);

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(requireActivity(), R.array.parity, R.layout.sonic_dropdown_list_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            textView.setAdapter(adapter);

            textView.setText(settings.parityOptions[viewModel.settings.parity], false);

            settings = viewModel.settings;
            textView.addTextChangedListener(new SettingsTextWatcher(settings, 2));
        }
        {
            AutoCompleteTextView textView = binding.stopBits;
            SerialSettings settings = viewModel.settings;
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(requireActivity(), R.array.stop_bits, R.layout.sonic_dropdown_list_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            textView.setAdapter(adapter);
            textView.setText(String.valueOf(viewModel.settings.stopBits), false);

            settings = viewModel.settings;
            textView.addTextChangedListener(new SettingsTextWatcher(settings, 3));

        }
        {
            AutoCompleteTextView textView = binding.flowControl;
            SerialSettings settings = viewModel.settings;
            // Uses the same index scheme as parity: the stored flowControl value selects which
            // entry of flowOptions is shown, and it must be in range.
            settings.flowOptions = requireActivity().getResources().getStringArray(R.array.flow_control);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(requireActivity(), R.array.flow_control, R.layout.sonic_dropdown_list_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            textView.setAdapter(adapter);
            textView.setText(settings.flowOptions[viewModel.settings.flowControl], false);
            settings = viewModel.settings;
            textView.addTextChangedListener(new SettingsTextWatcher(settings, 4));
        }

        {
            TextInputEditText TextView = binding.modbusAddress;
            FlowMeterViewModel viewModel = this.viewModel;
            RegisterId paramId = RegisterId.ModbusAddress;
            SensorChannel parameter = viewModel.findParameter(paramId);
            // The field shows the Modbus address parameter's transformed value for as long as the
            // view lives. The InputTextWatcher added below writes typed text back to that same
            // parameter.
            parameter.valueTransformed.observe(getViewLifecycleOwner(), new TextViewObserver(TextView, DEFAULT_VALUE));

            viewModel = this.viewModel;
            paramId = RegisterId.ModbusAddress;
            parameter = viewModel.findParameter(paramId);
            TextView.addTextChangedListener(new InputTextWatcher(parameter, null, TextView));

            // The focus listener is given this fragment rather than the field or the parameter.
            TextView.setOnFocusChangeListener(new ModbusAddressFocusListener(this));
        }
        TextInputEditText directView = binding.usbPort;
        {
            SerialSettings SerialSettings = viewModel.settings;
            // The USB port field mirrors the settings' value LiveData, with 1 passed as the
            // observer's numeric argument.
            SerialSettings.value.observe(getViewLifecycleOwner(), new TextViewObserver(directView, 1));
        }
        {
            TextInputEditText textView = binding.deviceInfo;
            FlowMeterViewModel viewModel = this.viewModel;
            RegisterId paramId = RegisterId.DeviceInfo;
            SensorChannel parameter = viewModel.findParameter(paramId);
            // The device info field is filled by a DeviceInfoObserver that also receives this
            // fragment, and no watcher writes edits back from it.
            parameter.valueTransformed.observe(getViewLifecycleOwner(), new DeviceInfoObserver(this, textView, 0));

        }
        TextInputEditText textView = binding.testPattern;
        {
            FlowMeterViewModel viewModel = this.viewModel;
            // The test-pattern field follows the parameter at position 0 of the view model, not
            // one found by RegisterId.
            SensorChannel parameter = viewModel.getParameter(0);
            parameter.valueTransformed.observe(getViewLifecycleOwner(), new TextViewObserver(textView, 2));
        }
    }

}
