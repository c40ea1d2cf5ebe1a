/*
 * Walks through adding a vehicle on VehicleActivity in install mode. The name is checked first,
 * then a search for lamps in pairing mode, then a password dialog that refuses bad entries and
 * asks again, then a lamp-type chooser whose choice is saved and sent to both lamps. A second test
 * checks that a pause does not stop the search from ending, and that a fully closed screen holds
 * no wake lock and leaves no Groupble observer. The helpers find dialogs through ShadowDialog, so
 * each step reads whatever dialog the activity showed last. The screen field is set by each test
 * before any helper uses it.
 */
package com.fennonex.bleheadlight.activity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Looper;
import android.os.PowerManager.WakeLock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fennonex.bleheadlight.R;
import com.fennonex.bleheadlight.SavedVehicle;
import com.fennonex.bleheadlight.dbhelper.DBConstant;
import com.fennonex.bleheadlight.utils.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

import host.Lamp;
import host.Phone;

@RunWith(RobolectricTestRunner.class)
public class AddVehicleTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private VehicleActivity screen;

    @Test
    public void aNamedVehicleIsPairedWithTwoLampsOfTheChosenType() throws Exception {
        Phone.switchOn();
        // Saving "Car" with no lamps gives a taken name to refuse, and a working group for the
        // service.
        SavedVehicle.save("Car", "9004");
        Phone.localService();
        screen = Robolectric.buildActivity(VehicleActivity.class,
                new Intent(app, VehicleActivity.class).putExtra("entry_mode", "install")).setup().get();

        // The empty name and then the taken name are both refused at once, before any search.
        name("");
        assertEquals(app.getString(R.string.text_vehicle_name_invalid), message());
        name("Car");
        assertEquals(app.getString(R.string.vehicle_name_exist), message());
        // No lamp in pairing mode: the search gives up after 20 s.
        name("Bike");
        // No Lamp exists yet, so the search can only end by timing out.
        assertTrue(Phone.waitFor(() -> app.getString(R.string.text_no_seach_ble_devices).equals(message()), 30));

        Lamp one = new Lamp("C0:FF:EE:00:00:01", true);
        Lamp two = new Lamp("C0:FF:EE:00:00:02", true);
        name("Bike");
        // The dialog alone is not enough: the second lamp's address must also be set in Constant
        // before passwords are typed.
        assertTrue(Phone.waitFor(() -> passwordDialog() != null && Constant.vehicle_tow_address != null, 30, one, two));
        // Cancelled once, the same lamps still in pairing mode are asked for again.
        passwordDialog().findViewById(R.id.btn_neg).performClick();
        name("Bike");
        assertTrue(Phone.waitFor(() -> passwordDialog() != null && Constant.vehicle_tow_address != null, 30, one, two));
        // Empty, not six long, not hex, and hex but in neither lamp's address: refused, asked again 3 s later.
        String[] typed = {"", "12345", "GGGGGG", "123456"};
        int[] messages = {R.string.text_password_can_not_empty, R.string.text_type_password_six_figures,
                R.string.text_input_correct_password, R.string.text_input_correct_password};
        // Each bad pair brings up a new password dialog instance, and its message is the one at
        // the same index in messages.
        for (int i = 0; i < typed.length; i++) {
            askedAgain(typed[i], typed[i], 5);
            assertEquals(app.getString(messages[i]), message());
        }
        // None of the four bad pairs reached either lamp, so they were refused before anything was
        // sent.
        assertTrue(one.written.isEmpty() && two.written.isEmpty());
        // In both addresses, so it goes out, but it is neither lamp's password: they answer F0 01.
        askedAgain("FFEE00", "FFEE00", 10);
        assertEquals(app.getString(R.string.text_password_input_error), message());

        // The correct passwords close the loop, and the chooser dialog that follows holds
        // lLayout_content.
        type(passwordDialog(), one.password(), two.password());
        assertTrue(Phone.waitFor(() -> dialogWith(R.id.lLayout_content) != null, 20));
        // The sixth lamp type, H4.
        ((ViewGroup) dialogWith(R.id.lLayout_content).findViewById(R.id.lLayout_content)).getChildAt(5).performClick();
        String groupid = app.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE).getString("groupid", "");
        // The working groupid now points at the new "Bike" row, not at "Car".
        assertEquals(1, SavedVehicle.count(DBConstant.Groupble.center_url, "groupname=? and _id=?", "Bike", groupid));
        assertEquals(2, SavedVehicle.count(DBConstant.BLEClients.center_url, "isauth=? and groupid=?", "1", groupid));
        List<Integer> setUp = asList(0x0F, 0x0C, 0x0E);
        // Both lamps must have received all three set-up commands, in any order and among other
        // commands.
        assertTrue(Phone.waitFor(() -> one.commands().containsAll(setUp) && two.commands().containsAll(setUp), 20));
        // The index of the clicked child, 5, is the type value each lamp ends up with.
        assertEquals(5, one.ledType);
        assertEquals(5, two.ledType);
    }

    /**
     * A pause alone does not cut the screen off from the search broadcast. After a stop, restart
     * and destroy, neither the first wake lock nor the latest one is held, and no Groupble
     * observer from VehicleActivity or its nested classes is left.
     */
    @Test
    public void aScreenPausedStillHearsTheSearchAndOnceClosedHoldsNoLockAndNoObserver() throws Exception {
        Phone.switchOn();
        Phone.localService();
        ActivityController<VehicleActivity> controller = Robolectric.buildActivity(VehicleActivity.class).setup();
        screen = controller.get();
        // Captured before the restart, which may take a second lock. Both locks are checked at the
        // end.
        WakeLock first = ShadowPowerManager.getLatestWakeLock();
        // Briefly covered by a system dialog: a pause alone. The search still ends when a lamp is found.
        controller.pause().resume();
        name("Van");
        Dialog searching = ShadowDialog.getLatestDialog();
        // Stands in for the service reporting a found lamp. The local broadcast is delivered when
        // the looper is idled.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.fennonex.bleheadlight.central.findClient"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(searching.isShowing());

        // Away and back (a second start), then closed.
        controller.pause().stop().restart().resume().pause().stop().destroy();
        assertFalse(first.isHeld() || ShadowPowerManager.getLatestWakeLock().isHeld());
        // startsWith also matches nested and anonymous classes such as VehicleActivity$1, which is
        // how the activity's observers are named.
        for (ContentObserver observer : shadowOf(app.getContentResolver()).getContentObservers(DBConstant.Groupble.center_url)) {
            assertFalse(observer.getClass().getName().startsWith(VehicleActivity.class.getName()));
        }
    }

    /**
     * Opens the name dialog from the add button, types the name and confirms.
     */
    private void name(String name) {
        screen.findViewById(R.id.add_device_btn).performClick();
        Dialog dialog = dialogWith(R.id.name_edit);
        ((EditText) dialog.findViewById(R.id.name_edit)).setText(name);
        dialog.findViewById(R.id.btn_pos).performClick();
    }

    /**
     * Passes only when a different password dialog instance is showing within the given wait, so
     * the refused dialog still being on screen does not count as being asked again.
     */
    private void askedAgain(String one, String two, int seconds) {
        Dialog typed = passwordDialog();
        type(typed, one, two);
        assertTrue(Phone.waitFor(() -> passwordDialog() != null && passwordDialog() != typed, seconds));
    }

    /**
     * Fills the first and second password fields and confirms, without waiting for any result.
     */
    private static void type(Dialog dialog, String one, String two) {
        ((EditText) dialog.findViewById(R.id.password_one_edit)).setText(one);
        ((EditText) dialog.findViewById(R.id.password_tow_edit)).setText(two);
        dialog.findViewById(R.id.btn_pos).performClick();
    }

    private static Dialog passwordDialog() {
        return dialogWith(R.id.password_one_edit);
    }

    /** The latest dialog if it is showing and holds the view. */
    private static Dialog dialogWith(int id) {
        // Only the newest dialog is checked, so a matching dialog hidden under a newer one gives
        // null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null ? dialog : null;
    }

    /** The text of the latest message dialog (VehicleActivity.show). */
    private static String message() {
        // Searched from newest to oldest, because the newest dialog may be a password dialog with
        // no message view.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            TextView text = shown.get(i).findViewById(R.id.dialog_message);
            if (text != null) {
                return text.getText().toString();
            }
        }
        return null;
    }
}
