package settingsmodel;

import androidx.lifecycle.ViewModel;

/** View model of the Horizon settings screen; the screen keeps nothing in it. */
public final class SettingsViewModel extends ViewModel {
}
