package com.fennonex.bleheadlight.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennonex.bleheadlight.R;
import com.fennonex.bleheadlight.SavedVehicle;
import com.fennonex.bleheadlight.activity.MainActivity;
import com.fennonex.bleheadlight.dbhelper.DBConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import host.Lamp;
import host.Phone;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private Activity activity;

    @Test
    public void levelAndFlashGoToTheLampsAndTheRepliesRedrawTheLevelPicture() throws Exception {
        Lamp[] lamps = SavedVehicle.pairedLamps("9004");
        Lamp one = lamps[0], two = lamps[1];
        for (Lamp lamp : new Lamp[] {one, two}) {
            lamp.minor = 6; // up to date: no update prompt
            lamp.levels[1] = 4;
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.pass(500);

        // Nothing connected yet: + is refused with the message.
        click(R.id.add_btn);
        assertEquals(activity.getString(R.string.text_no_vehicles_connected), dialogMessage());

        assertTrue(Phone.waitFor(() -> authenticated(one) && authenticated(two), 60, one, two));
        assertTrue(Phone.waitFor(() -> background(R.id.Bluetooth_btn) == R.drawable.b_image_bluetooth_logo, 5));
        // A 9004 vehicle has three lamps: diurnal, low beam, high beam.
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.ping_mean_layout)).getChildCount());

        // Choosing the low beam reads its level (1C): 4 lights the fourth scale button.
        click(R.id.low_beam_btn);
        assertTrue(Phone.waitFor(() -> level(R.id.scale_negative_tow_btn, R.drawable.scale_negative_tow), 10));

        click(R.id.add_btn);
        assertTrue(Phone.waitFor(() -> level(R.id.scale_negative_one_btn, R.drawable.scale_negative_one)
                && one.levels[1] == 5 && two.levels[1] == 5, 10));
        assertTrue(one.commands().contains(0x1B));

        click(R.id.reduce_btn);
        assertTrue(Phone.waitFor(() -> level(R.id.scale_negative_tow_btn, R.drawable.scale_negative_tow)
                && one.levels[1] == 4 && two.levels[1] == 4, 10));

        // The flash state read with the level was off, so the toggle sends 0E 01.
        click(R.id.flash_light_btn);
        assertTrue(Phone.waitFor(() -> one.flash == 1 && two.flash == 1, 10));
    }

    @Test
    public void eachRebuildOfTheLampMenuLeavesNoThreadBehind() throws Exception {
        Phone.switchOn();
        SavedVehicle.save("Car", "9004");
        Phone.localService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.pass(500);
        long threads = poolThreads();

        for (int i = 0; i < 3; i++) {
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.fennonex.bleheadlight.change.window"));
            Phone.pass(200);
        }
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.ping_mean_layout)).getChildCount());
        assertEquals(threads, poolThreads());
    }

    private static long poolThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().matches("pool-\\d+-thread-\\d+")).count();
    }

    /** Presses once the app has settled as a user sees it: every command queued for the lamps answered. */
    private void click(int id) {
        assertTrue(Phone.waitFor(() -> SavedVehicle.count(DBConstant.CentralQueuecommand.center_url, null) == 0, 10));
        activity.findViewById(id).performClick();
        Phone.pass(100);
    }

    private int background(int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /** The scale button lit and the level picture of one level. */
    private boolean level(int button, int picture) {
        return background(button) == R.drawable.lamp_middle_sel && background(R.id.bodylayout) == picture;
    }

    /** The text of the message dialog on top, if that is one. */
    static String dialogMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
        return message == null ? null : message.getText().toString();
    }

    /** Connected, authenticated and asked for its firmware version (FC), as after a reconnect. */
    static boolean authenticated(Lamp lamp) {
        return SavedVehicle.count(DBConstant.BLEClients.center_url, "address=? and isconnected=? and version is not null",
                lamp.mac, "1") > 0;
    }
}
