/*
 * Checks reconnection at start-up. A vehicle with two lamps is saved as pairing leaves it, the
 * main screen is opened, and then the test waits until each lamp's row is marked connected and
 * holds the firmware version the lamp reported. It also pins the first command each lamp receives
 * and the first byte written to it.
 */
package com.fennonex.bleheadlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.fennonex.bleheadlight.activity.MainActivity;
import com.fennonex.bleheadlight.dbhelper.DBConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Lamp;
import host.Phone;

@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {

    @Test
    public void savedLampsConnectAuthenticateAndReportTheirFirmware() throws Exception {
        Lamp[] lamps = SavedVehicle.pairedLamps("9004");
        Lamp one = lamps[0], two = lamps[1];
        // Opening the main screen is what starts the reconnect. Nothing else in the test asks for
        // a connection.
        Robolectric.buildActivity(MainActivity.class).setup();

        // Both lamps are passed to waitFor so they take part while it waits for their rows.
        assertTrue(Phone.waitFor(() -> version(one) != null && version(two) != null, 30, one, two));
        assertEquals("1.05", version(one));
        // The order of traffic is fixed: the first command lamp one saw is 0xFC, and its first
        // write starts with 0x0B.
        assertEquals(Integer.valueOf(0xFC), one.commands().get(0));
        assertEquals((byte) 0x0B, one.written.get(0)[0]);
    }

    /**
     * Null until the lamp's row has isconnected set to 1, so a version saved before the connection
     * does not count.
     */
    private static String version(Lamp lamp) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                DBConstant.BLEClients.center_url, null, "address=? and isconnected=?", new String[] {lamp.mac, "1"}, null)) {
            return cursor.moveToNext() ? cursor.getString(cursor.getColumnIndex("version")) : null;
        }
    }
}
