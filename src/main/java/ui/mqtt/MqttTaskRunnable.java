/*
 * Runs the MQTT connection work on the thread that startConnection creates. Mode 1 sets the shared
 * state to 2 and runs the connection task for the view model, printing any exception it throws.
 * Every other mode returns at once.
 */
package ui.mqtt;

public final class MqttTaskRunnable implements Runnable {
    public final int mode;
    public final MqttViewModel viewModel;

    public MqttTaskRunnable(final MqttViewModel viewModel, final int mode) {
        this.mode = mode;
        this.viewModel = viewModel;
    }

    @Override
    public void run() {
        switch (mode) {
            case 1:
                try {
                    MqttViewModel.connectionState = 2;
                    // Runs synchronously, so the thread ends when this task returns.
                    new androidx.activity.f_2(viewModel).run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            default:
                // other modes do nothing
                return;
        }
    }
}
