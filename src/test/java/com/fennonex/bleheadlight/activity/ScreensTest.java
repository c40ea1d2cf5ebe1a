/*
 * Follows navigation between the app's screens under Robolectric. The splash starts LocalService
 * and the main screen after a delay, or starts nothing if back is pressed first. The main screen
 * sends a first-time user to first install and then to adding a vehicle. The drawer menu switches
 * between home and settings, and settings opens the user manual. Pages of a destroyed main screen
 * ignore broadcasts, and a notification tap builds a two-screen stack. Started activities and
 * services are read from the application shadow's queues rather than launched. Where a vehicle
 * must exist, it is saved between Phone.switchOn and Phone.localService.
 */
package com.fennonex.bleheadlight.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.fennonex.bleheadlight.R;
import com.fennonex.bleheadlight.SavedVehicle;
import com.fennonex.bleheadlight.fragment.HomeFragment;
import com.fennonex.bleheadlight.fragment.SettingFragment;
import com.fennonex.bleheadlight.service.LocalService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import host.Phone;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void splashWithBluetoothOnStartsTheServiceAndTheMainScreen() throws Exception {
        Phone.switchOn();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // The service and the main screen are started only after the splash's delay. Before
        // Phone.pass, both queues are empty.
        Phone.pass(1100);
        assertEquals(LocalService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backDuringTheSplashClosesTheAppWithoutOpeningIt() throws Exception {
        Phone.switchOn();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // A back press before the delay runs finishes the splash, and the delayed step then starts
        // nothing.
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Phone.pass(1100);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashWithBluetoothOffAsksToSwitchItOnAndGoesOnWhateverTheAnswer() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Both answers lead to MainActivity, so the splash does not depend on whether the user
        // agreed.
        for (int answer : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // With Bluetooth off, the first thing the splash starts is the enable request, for a
            // result.
            IntentForResult ask = shadowOf(splash).getNextStartedActivityForResult();
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());

            shadowOf(splash).receiveResult(ask.intent, answer, null);
            Phone.pass(1100);
            assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void firstUseLeadsFromTheMainScreenToAddingAVehicle() throws Exception {
        Phone.switchOn();
        Phone.localService();
        // No vehicle is saved, so the main screen hands over to FirstInstallActivity and closes
        // itself.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent first = shadowOf(app).getNextStartedActivity();
        assertEquals(FirstInstallActivity.class.getName(), first.getComponent().getClassName());
        assertTrue(main.isFinishing());

        // Built from the intent MainActivity actually sent, so any extras it carried are kept.
        FirstInstallActivity install = Robolectric.buildActivity(FirstInstallActivity.class, first).setup().get();
        install.findViewById(R.id.next).performClick();
        Intent vehicle = shadowOf(app).getNextStartedActivity();
        assertEquals(VehicleActivity.class.getName(), vehicle.getComponent().getClassName());
        // The "install" entry mode is the one AddVehicleTest uses to open VehicleActivity.
        assertEquals("install", vehicle.getStringExtra("entry_mode"));
    }

    @Test
    public void backOpensTheMenuWhichSwitchesToTheSettings() throws Exception {
        MainActivity main = mainWithAVehicle();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // With a vehicle saved, the main screen opens on the home page.
        assertTrue(fragment(main, HomeFragment.class).isVisible());

        // The page's back control opens the drawer from the start edge rather than leaving the
        // screen.
        fragment(main, HomeFragment.class).getView().findViewById(R.id.back).performClick();
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // The settings item replaces home with settings and closes the drawer, so each change
        // needs a slide.
        main.findViewById(R.id.menu_setting).performClick();
        slide(drawer);
        assertTrue(fragment(main, SettingFragment.class).isVisible());
        assertFalse(fragment(main, HomeFragment.class).isVisible());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        fragment(main, SettingFragment.class).getView().findViewById(R.id.back).performClick();
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    }

    /**
     * Views are captured while the screen is alive. After destroy, a connected broadcast leaves
     * the Bluetooth button on its black logo, and a version broadcast of "1.07" does not reach the
     * settings text, so both pages stopped handling them.
     */
    @Test
    public void theClosedMainScreensPagesNoLongerHandleBroadcasts() throws Exception {
        Phone.switchOn();
        SavedVehicle.save("Car", "9004");
        Phone.localService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Opening settings once makes its fragment exist, so its version text can be held.
        controller.get().findViewById(R.id.menu_setting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View home = fragment(controller.get(), HomeFragment.class).getView();
        TextView version = fragment(controller.get(), SettingFragment.class).getView().findViewById(R.id.chek_version_value_text);

        controller.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.fennonex.bleheadlight.central.connected"));
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.fennonex.bleheadlight.query_version.successful").putExtra("software_version", "1.07"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.b_image_bluetooth_logo_black,
                shadowOf(home.findViewById(R.id.Bluetooth_btn).getBackground()).getCreatedFromResId());
        assertNotEquals("1.07", version.getText().toString());
    }

    @Test
    public void theAboutRowOpensTheUserManual() throws Exception {
        MainActivity main = mainWithAVehicle();
        main.findViewById(R.id.menu_setting).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The about row starts UserManualActivity, and that screen's back control finishes it.
        fragment(main, SettingFragment.class).getView().findViewById(R.id.about_layout).performClick();
        Intent manual = shadowOf(app).getNextStartedActivity();
        assertEquals(UserManualActivity.class.getName(), manual.getComponent().getClassName());
        UserManualActivity shown = Robolectric.buildActivity(UserManualActivity.class, manual).setup().get();
        shown.findViewById(R.id.back).performClick();
        assertTrue(shown.isFinishing());
    }

    @Test
    public void notificationTapBuildsTheMainScreenWithTheExtras() throws Exception {
        Phone.switchOn();
        Phone.localService();
        // The lamp's address is put on the tap intent, and it must come through to the top main
        // screen.
        Intent tap = new Intent(app, NotificationActivity.class).putExtra("address", "C0:FF:EE:00:00:01");
        NotificationActivity notification = Robolectric.buildActivity(NotificationActivity.class, tap).setup().get();

        // startActivities records each intent in turn; getNextStartedActivity hands back the last one first
        Intent top = shadowOf(app).getNextStartedActivity();
        Intent below = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), below.getComponent().getClassName());
        // The lower intent starts a new task, and the upper one carries the address extra.
        assertTrue((below.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(MainActivity.class.getName(), top.getComponent().getClassName());
        assertEquals("C0:FF:EE:00:00:01", top.getStringExtra("address"));
        assertTrue(notification.isFinishing());
    }

    /**
     * A saved vehicle keeps MainActivity from sending the user to first install, unlike in
     * firstUseLeadsFromTheMainScreenToAddingAVehicle.
     */
    private MainActivity mainWithAVehicle() throws Exception {
        Phone.switchOn();
        SavedVehicle.save("Car", "9004");
        Phone.localService();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Robolectric draws no frames, so the drawer's slide is stepped here as each drawn frame would step it. */
    private static void slide(DrawerLayout drawer) {
        // 40 steps of 20 ms give 800 ms of looper time. Each step runs computeScroll as a frame
        // would.
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    /**
     * Throws rather than returning null, so a missing page fails with its type name.
     */
    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }
}
