/*
 * Tests LE scanning. A lamp not in pairing mode that advertises during a running scan gets no
 * bleclients row. After operation is set to IsPair, a lamp in pairing mode gets a row with isauth
 * 0 and the advertised rssi. The second test lets a scan start and stop on its own, then destroys
 * the screen. It expects no bound service connections and no new scan within four seconds.
 */
package com.fennonex.bleheadlight.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.database.Cursor;

import com.fennonex.bleheadlight.activity.FirstInstallActivity;
import com.fennonex.bleheadlight.dbhelper.DBConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import host.Lamp;
import host.Phone;

@RunWith(RobolectricTestRunner.class)
public class ScanningTest {

    @Test
    public void aLampInPairingModeGetsARowOnlyWhilePairing() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Phone.switchOn();
        Lamp stranger = new Lamp("C0:FF:EE:00:00:09", false);
        Lamp pairing = new Lamp("C0:FF:EE:00:00:01", true);
        Phone.localService();
        Robolectric.buildActivity(FirstInstallActivity.class).setup();

        // BaseActivity's timer has a scan running when the unknown lamp, not in pairing mode, is seen.
        assertTrue(Phone.waitFor(() -> {
            boolean scanning = !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
            stranger.advertise();
            return scanning;
        }, 30));
        // As VehicleActivity.Start_Pair sets it.
        app.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE).edit().putString("operation", "IsPair").commit();
        assertTrue(Phone.waitFor(() -> row(pairing.mac) != null, 30, stranger, pairing));

        // isauth 0 and rssi -60, the strength that advertise reports to every scan callback.
        assertEquals("0 -60", row(pairing.mac));
        assertNull(row(stranger.mac));
    }

    @Test
    public void aClosedScreenLetsGoOfTheServiceAndScansNoMore() throws Exception {
        Phone.switchOn();
        Phone.localService();
        ActivityController<FirstInstallActivity> screen = Robolectric.buildActivity(FirstInstallActivity.class).setup();
        // First waits for a scan to start, then for it to stop, before the screen is closed.
        assertTrue(Phone.waitFor(ScanningTest::scanning, 5));
        assertTrue(Phone.waitFor(() -> !scanning(), 5));

        screen.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        // waitFor returns false after four seconds in which no scan callback was registered.
        assertFalse(Phone.waitFor(ScanningTest::scanning, 4));
    }

    private static boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
    }

    /** The lamp's bleclients row as "isauth rssi", or null. */
    private static String row(String mac) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                DBConstant.BLEClients.center_url, null, "address=?", new String[] {mac}, null)) {
            // Reads only the first matching row; with no match, moveToNext is false and the result
            // is null.
            return cursor.moveToNext() ? cursor.getString(cursor.getColumnIndex("isauth")) + " "
                    + cursor.getString(cursor.getColumnIndex("rssi")) : null;
        }
    }
}
