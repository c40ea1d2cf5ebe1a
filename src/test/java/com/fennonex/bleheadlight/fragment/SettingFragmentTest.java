/*
 * Checks the settings tab of MainActivity after two paired 9004 lamps at minor version 6 have
 * authenticated. It finds the SettingFragment among the activity's fragments and reads its text
 * views. The app version and the firmware version from the start-up read are shown first. Tapping
 * check version must redisplay the lamps' answer, and the usage tap must fill one row per lamp
 * after both lamps received command 0x10.
 */
package com.fennonex.bleheadlight.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.fennonex.bleheadlight.R;
import com.fennonex.bleheadlight.SavedVehicle;
import com.fennonex.bleheadlight.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.Lamp;
import host.Phone;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
    private View settings;

    @Test
    public void showsAppVersionFirmwareVersionAndHeadlightUsage() throws Exception {
        Lamp[] lamps = SavedVehicle.pairedLamps("9004");
        Lamp one = lamps[0], two = lamps[1];
        one.minor = two.minor = 6; // up to date: no update prompt
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Phone.waitFor(() -> HomeFragmentTest.authenticated(one) && HomeFragmentTest.authenticated(two), 60, one, two));
        // Lets the start-up exchanges with the lamps finish before settings is opened.
        Phone.pass(2000);

        activity.findViewById(R.id.menu_setting).performClick();
        Phone.pass(100);
        // If no SettingFragment is found, settings stays null and the first text() call throws.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SettingFragment) {
                settings = fragment.getView();
            }
        }
        assertEquals("1.0", text(R.id.app_version_value_text));
        // Before any tap, the version shows with a leading " V ", while the answer to the tap
        // below is shown bare.
        assertEquals(" V 1.06", text(R.id.chek_version_value_text));

        // Asking again (FC) shows the lamps' answer as it comes.
        settings.findViewById(R.id.check_version_layout).performClick();
        assertTrue(Phone.waitFor(() -> text(R.id.chek_version_value_text).equals("1.06"), 10));

        // Usage (10): one row per lamp, name(LED type) and its work time in hours.
        settings.findViewById(R.id.vehicle_headlight_usage_layout).performClick();
        // Waits on the second row, which takes the form " <hours> H" once its answer arrived.
        assertTrue(Phone.waitFor(() -> text(R.id.vehicle_headlight_usage_tow_txt).matches(" \\d+ H"), 10));
        assertEquals("1(9004)", text(R.id.vehicle_headlight_usage_one_device_id_txt));
        assertEquals("1(9004)", text(R.id.vehicle_headlight_usage_tow_device_id_txt));
        // The first row must read a three-digit hour count from 600 to 699.
        assertTrue(text(R.id.vehicle_headlight_usage_one_txt).matches(" 6\\d\\d H"));
        assertTrue(one.commands().contains(0x10) && two.commands().contains(0x10));
    }

    private String text(int id) {
        // Reads from the fragment's view, so settings must have been found first.
        return ((TextView) settings.findViewById(id)).getText().toString();
    }
}
