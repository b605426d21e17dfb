/*
 * Robolectric tests that build each device activity through its full lifecycle and select a page
 * by id on its BottomNavigationView. Each test then runs the main looper so the navigation takes
 * effect, and reads the NavController's current destination. The Sonic test also checks that the
 * activity's viewModel.index follows each switch. After destroy, it checks that the static
 * commThread and the view model's integrator thread have each ended within 5 s.
 */
package com.Syrotor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.Syrotor.Hubble.R;
import com.Syrotor.ui.horizon.ui.MainHorizonActivity;
import com.Syrotor.ui.sonicDriver.ui.SonicDriverMainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The Horizon and Sonic driver screens start and switch pages through their bottom navigation. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {

    @Test
    public void horizonSwitchesPages() {
        ActivityController<MainHorizonActivity> controller = Robolectric.buildActivity(MainHorizonActivity.class).setup();
        MainHorizonActivity activity = controller.get();
        NavController nav = Navigation.findNavController(activity, R.id.nav_host_fragment_horizon);
        // The start destination is checked before any selection, so the later assert proves a
        // switch took place and not a default.
        assertEquals(R.id.frag_home_horizon, nav.getCurrentDestination().getId());
        ((BottomNavigationView) activity.findViewById(R.id.nav_view_horizon)).setSelectedItemId(R.id.frag_notifications);
        // setSelectedItemId leaves the navigation posted on the main looper; without this idle the
        // destination would still be the home page.
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.frag_notifications, nav.getCurrentDestination().getId());
        // The title is read after the same idle, once the notifications page is current.
        assertEquals("Alarms", activity.getSupportActionBar().getTitle().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void sonicDriverSwitchesPagesAndTheViewModelFollows() throws Exception {
        ActivityController<SonicDriverMainActivity> controller = Robolectric.buildActivity(SonicDriverMainActivity.class).setup();
        SonicDriverMainActivity activity = controller.get();
        NavController nav = Navigation.findNavController(activity, R.id.nav_host_fragment_sonic);
        BottomNavigationView navView = activity.findViewById(R.id.nav_view_sonic);
        navView.setSelectedItemId(R.id.nav_sonic_measure);
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.nav_sonic_measure, nav.getCurrentDestination().getId());
        // Measure gives index 2 and connect (below) gives 0, so the two asserts show the index
        // follows a switch in both directions.
        assertEquals(2, activity.viewModel.index);
        navView.setSelectedItemId(R.id.nav_sonic_connect);
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.nav_sonic_connect, nav.getCurrentDestination().getId());
        assertEquals(0, activity.viewModel.index);
        controller.pause().stop().destroy();
        // commThread is static, so it is reached through the class; join waits at most 5 s, and
        // isAlive then tells a thread the destroy really stopped from one the join only timed out
        // on.
        SonicDriverMainActivity.commThread.join(5000);
        assertFalse(SonicDriverMainActivity.commThread.isAlive());
        // The integrator belongs to the view model and must end with the activity's teardown as
        // well.
        activity.viewModel.integrator.join(5000);
        assertFalse(activity.viewModel.integrator.isAlive());
    }
}
