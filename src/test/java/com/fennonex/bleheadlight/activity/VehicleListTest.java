/*
 * Drives the saved-vehicles screen under Robolectric with two stored vehicles and checks the
 * working-vehicle choice, deletion and renaming against both the shared preferences and the group
 * table. The vehicles are saved before the local service and the screen start, so the list is
 * built from them. group() finds a vehicle's row by its shown name, ok() confirms a dialog, and
 * groupid() and vehicles() read back what the app stored. Each action is followed by idling the
 * main looper, so the list and the table reflect it before the next assertion.
 */
package com.fennonex.bleheadlight.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.fennonex.bleheadlight.R;
import com.fennonex.bleheadlight.SavedVehicle;
import com.fennonex.bleheadlight.dbhelper.DBConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import host.Phone;

@RunWith(RobolectricTestRunner.class)
public class VehicleListTest {
    /**
     * The application context gives the same "bleheadlight" preferences and content resolver the
     * app code writes to.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private ExpandableListView list;

    @Test
    public void theWorkingVehicleIsPickedAndVehiclesAreDeletedAndRenamed() throws Exception {
        Phone.switchOn();
        String car = SavedVehicle.save("Car", "9004");
        String van = SavedVehicle.save("Van", "H4");
        Phone.localService();
        // Kept in a field so group() can search the rows of this list.
        list = Robolectric.buildActivity(VehicleActivity.class).setup().get().findViewById(R.id.paiedlist);

        group("Car").findViewById(R.id.groupname).performClick();
        // The groupid preference must hold the id SavedVehicle.save returned for Car.
        assertEquals(car, groupid());
        // The lamp chosen on the home screen is cleared, not set to the LED type, so home starts on its default.
        assertEquals("", app.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE).getString("lamp_type", null));
        // Rows are ordered by _id, so the string has a fixed order to compare.
        assertEquals("Car 1, Van 0", vehicles());

        // Deleting the working vehicle, once confirmed, makes the one left the working one.
        group("Car").findViewById(R.id.vehicle_del_txt).performClick();
        // The delete tap only opens a confirmation; nothing changes until it is accepted.
        ok((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(van, groupid());
        assertEquals("Van 1", vehicles());

        group("Van").findViewById(R.id.vehicle_edit_txt).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.titlename_edit)).setText("Truck");
        ok(rename);
        assertEquals("Truck 1", vehicles());
    }

    /** Its negative button is the one labelled OK. */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work the click posted, so the table and the list are updated before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list's row of the named vehicle, after the list has caught up. */
    private View group(String name) {
        // Idling first lets rows rebuilt after an earlier change be laid out. Only the attached
        // children are searched, so a row that is not laid out is reported as not listed.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.groupname);
            // Children without a groupname view are skipped instead of failing on null.
            if (title != null && title.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private String groupid() {
        // Falls back to "" when nothing is stored, so an unset value never equals a real id.
        return app.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE).getString("groupid", "");
    }

    /** "name working, ..." of every vehicle. */
    private String vehicles() {
        StringBuilder text = new StringBuilder();
        // try-with-resources closes the cursor even when a column lookup fails.
        try (Cursor cursor = app.getContentResolver().query(DBConstant.Groupble.center_url, null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                // The separator goes only before the second and later rows; for example, two rows
                // give "Car 1, Van 0", and an empty table gives "".
                text.append(text.length() > 0 ? ", " : "").append(cursor.getString(cursor.getColumnIndex("groupname")))
                        .append(' ').append(cursor.getInt(cursor.getColumnIndex("working")));
            }
        }
        return text.toString();
    }
}
