/*
 * Tests what the app does when a lamp rejects the phone's address. In the first test a saved lamp
 * with refuse set answers the password with F0 02, and the test waits for the lamp's bleclients
 * row to be marked and for the not-paired dialog. In the second, LocalService is created and
 * destroyed, Bluetooth is turned off and the address.error broadcast is sent; no dialog may appear
 * and the open_bluetooth_window preference must stay unset.
 */
package com.fennonex.bleheadlight.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.fennonex.bleheadlight.R;
import com.fennonex.bleheadlight.SavedVehicle;
import com.fennonex.bleheadlight.activity.FirstInstallActivity;
import com.fennonex.bleheadlight.dbhelper.DBConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import host.Lamp;
import host.Phone;

@RunWith(RobolectricTestRunner.class)
public class AddressErrorTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void aLampThatRefusesThePhoneIsMarkedAndNotPairedIsShown() throws Exception {
        Phone.switchOn();
        Lamp lamp = new Lamp("C0:FF:EE:00:00:01", false);
        // With refuse set, the lamp answers the second password sub-packet with F0 02 and never
        // checks the digits.
        lamp.refuse = true;
        SavedVehicle.save("Car", "9004", lamp);
        // The service is registered for binding before the activity starts, so the activity's bind
        // reaches this instance.
        Phone.localService();
        Robolectric.buildActivity(FirstInstallActivity.class).setup();

        // The lamp is passed as nearby, so it advertises every 100 ms for up to 30 seconds while
        // the row is awaited.
        assertTrue(Phone.waitFor(() -> refused(lamp.mac), 30, lamp));
        assertTrue(Phone.waitFor(() -> app.getString(R.string.text_ble_device_not_paired).equals(message()), 5));
    }

    @Test
    public void aDestroyedServiceNeitherShowsItNorChecksBluetoothAnyMore() throws Exception {
        Phone.switchOn();
        Robolectric.buildService(LocalService.class).create().destroy();
        // Bluetooth goes off only after the destroy, so a receiver still acting on the broadcast
        // would find the adapter disabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.fennonex.bleheadlight.address.error"));
        // Sleeps in 20 ms steps and idles the main looper each time, so posted work runs before
        // the asserts.
        Phone.pass(500);

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("", app.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE).getString("open_bluetooth_window", ""));
    }

    private boolean refused(String mac) {
        return SavedVehicle.count(DBConstant.BLEClients.center_url, "address=? and address_status=?", mac, "1") == 1;
    }

    /**
     * Gives null when there is no dialog or no dialog_message view, so the polling in waitFor
     * keeps going instead of throwing.
     */
    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null ? null : dialog.findViewById(R.id.dialog_message);
        return text == null ? null : text.getText().toString();
    }
}
