/*
 * Opens the vehicle edit dialog from the saved-vehicles screen for one vehicle with two emulated
 * lamps, and checks that its choices reach both the lamps and the stored group. It waits until the
 * local service lists both lamps for the group, because the chosen LED type is sent to them. The
 * first pass renames Car to Van and picks wheel item 5. The second picks item 9 and inspects the
 * frames the first lamp recorded.
 */
package com.fennonex.bleheadlight.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.fennonex.bleheadlight.R;
import com.fennonex.bleheadlight.SavedVehicle;
import com.fennonex.bleheadlight.activity.VehicleActivity;
import com.fennonex.bleheadlight.dbhelper.DBConstant;
import com.fennonex.spinnerwheel.WheelVerticalView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import host.Lamp;
import host.Phone;

/** The dialogs, each through the screen that opens it. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @Test
    public void editDialogRenamesTheVehicleAndSendsTheChosenLampType() throws Exception {
        Phone.switchOn();
        Lamp one = new Lamp("C0:FF:EE:00:00:01", false);
        Lamp two = new Lamp("C0:FF:EE:00:00:02", false);
        one.minor = two.minor = 6; // up to date: no update prompt
        String groupid = SavedVehicle.save("Car", "9004", one, two);
        Phone.localService();
        VehicleActivity screen = Robolectric.buildActivity(VehicleActivity.class).setup().get();
        // Both lamps must be known to the service before the dialog opens, or the type change
        // would have no one to go to.
        assertTrue(Phone.waitFor(() -> Phone.localService().get_bleclient(groupid).size() == 2, 30, one, two));

        // There is only one vehicle, so the first edit control found in the list is its own.
        screen.findViewById(R.id.paiedlist).findViewById(R.id.vehicle_edit_txt).performClick();
        // Idling lets the dialog actually show before it is fetched as the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WheelVerticalView wheel = dialog.findViewById(R.id.light_spinner);
        EditText name = dialog.findViewById(R.id.vehicle_name_one_edit);
        assertEquals(0, wheel.getCurrentItem());
        assertEquals("Car", name.getText().toString());
        wheel.setCurrentItem(5);
        name.setText("Van");
        dialog.findViewById(R.id.btn_ok).performClick();

        // The wheel index arrives as the lamps' ledType: item 5 gives 5 here, and item 9 gives 9
        // later.
        assertTrue(Phone.waitFor(() -> one.ledType == 5 && two.ledType == 5, 15));
        try (Cursor group = RuntimeEnvironment.getApplication().getContentResolver().query(
                DBConstant.Groupble.center_url, null, "_id=?", new String[] {groupid}, null)) {
            // Moves onto the single row whose _id matches the group.
            group.moveToNext();
            assertEquals("Van", group.getString(group.getColumnIndex("groupname")));
        }

        // H16's frame keeps the zero byte 13 that every other type has.
        screen.findViewById(R.id.paiedlist).findViewById(R.id.vehicle_edit_txt).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowDialog.getLatestDialog();
        ((WheelVerticalView) dialog.findViewById(R.id.light_spinner)).setCurrentItem(9);
        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(Phone.waitFor(() -> one.ledType == 9, 15));
        byte[] h16 = null;
        // The lamp's lock is held while walking written, so the list is not read while it changes.
        synchronized (one) {
            for (byte[] frame : one.written) {
                // Keeps the last frame whose byte 3, after XOR with 0x30, is 0x0F. If none
                // matches, h16 stays null and the next line fails with an exception.
                h16 = (frame[3] ^ 0x30) == 0x0F ? frame : h16;
            }
        }
        assertEquals(0, h16[13] ^ 0x30);
    }
}
