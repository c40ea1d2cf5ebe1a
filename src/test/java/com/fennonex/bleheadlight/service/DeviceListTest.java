/*
 * Tests the device list dialog that the findClient broadcast opens. Four lamps in pairing mode
 * each get a bleclients row from their own scan. In the list, at most three rows can be checked,
 * and clicking a fourth shows the maximum toast. Deleting a row shrinks the open list. Cancel
 * clears Constant.alertwindow and removes the list's content observer. Outside pairing, once every
 * row is authorized, a new list shows those rows.
 */
package com.fennonex.bleheadlight.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.fennonex.bleheadlight.R;
import com.fennonex.bleheadlight.SavedVehicle;
import com.fennonex.bleheadlight.activity.FirstInstallActivity;
import com.fennonex.bleheadlight.dbhelper.DBConstant;
import com.fennonex.bleheadlight.utils.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.Lamp;
import host.Phone;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void findClientListsTheSeenLampsAndAtMostThreeAreChecked() throws Exception {
        Phone.switchOn();
        Lamp[] lamps = new Lamp[4];
        for (int i = 0; i < lamps.length; i++) {
            // Addresses end in 01 to 04, so each lamp gets its own row.
            lamps[i] = new Lamp("C0:FF:EE:00:00:0" + (i + 1), true);
        }
        LocalService service = Phone.localService();
        Robolectric.buildActivity(FirstInstallActivity.class).setup();
        // With operation set to IsPair, lamps advertising pairing mode get rows; ScanningTest
        // shows they get none otherwise.
        app.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE).edit().putString("operation", "IsPair").commit();
        for (Lamp lamp : lamps) {
            // Each one is seen by a fresh pairing scan: two seen in one would be connected for pairing.
            assertTrue(Phone.waitFor(() -> SavedVehicle.count(DBConstant.BLEClients.center_url, "address=?", lamp.mac) == 1, 30, lamp));
            // Starts the next scan, so the following lamp is the only one seen in it.
            service.Restart_Scann();
        }

        // Counted before any list opens; after cancel the count must be back to this number.
        int observers = shadowOf(app.getContentResolver()).getContentObservers(DBConstant.BLEClients.center_url).size();
        ListView list = findClient();
        assertEquals(4, list.getCount());
        View[] rows = new View[4];
        for (int i = 0; i < rows.length; i++) {
            // The rows as the list binds them (it shows three at a time).
            rows[i] = list.getAdapter().getView(i, null, list);
            // Rows are clicked in order: rows 0 to 2 become checked, and the click on row 3 is
            // refused, giving three checked rows and the max toast.
            rows[i].findViewById(R.id.paired_checkbox).performClick();
        }
        assertEquals(3, SavedVehicle.count(DBConstant.BLEClients.center_url, "checked=?", "1"));
        assertEquals(app.getString(R.string.text_pair_select_max), ShadowToast.getTextOfLatestToast());
        // Unchecking row 0 takes the checked count from 3 to 2.
        rows[0].findViewById(R.id.paired_checkbox).performClick();
        assertEquals(2, SavedVehicle.count(DBConstant.BLEClients.center_url, "checked=?", "1"));

        // The open list follows its rows; cancel releases the alert window and the list's observer.
        app.getContentResolver().delete(DBConstant.BLEClients.center_url, "address=?", new String[] {lamps[3].mac});
        // The fourth row is gone, so 4 rows become 3; no lamp advertises during this wait.
        assertTrue(Phone.waitFor(() -> list.getCount() == 3, 5));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        // Runs the work that the cancel posted before alertwindow and the observers are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Constant.alertwindow);
        assertEquals(observers, shadowOf(app.getContentResolver()).getContentObservers(DBConstant.BLEClients.center_url).size());

        // Outside pairing, with only authorized lamps nearby, the list shows those.
        app.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE).edit().putString("operation", "").commit();
        ContentValues authorized = new ContentValues();
        authorized.put("isauth", 1);
        // A null selection updates every remaining row, so all three become authorized.
        app.getContentResolver().update(DBConstant.BLEClients.center_url, authorized, null, null);
        ListView saved = findClient();
        // Three rows, because the fourth lamp's row was deleted earlier.
        assertTrue(Phone.waitFor(() -> saved.getCount() == 3, 5));
    }

    /** The device list dialog that the findClient broadcast opens. */
    private ListView findClient() {
        // The broadcast is delivered on the main looper, hence the idle. The latest dialog must be
        // showing before its list is returned.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.fennonex.bleheadlight.central.findClient"));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.central_pairedlistlist);
    }
}
