package dashboardmodel;

import androidx.lifecycle.ViewModel;

/** View model of the Horizon dashboard screen; the screen keeps nothing in it. */
public final class DashboardViewModel extends ViewModel {
}
