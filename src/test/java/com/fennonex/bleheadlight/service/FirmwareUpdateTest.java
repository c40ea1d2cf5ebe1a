/*
 * Tests the firmware update flow. In the first test, the paired lamps answer command 0xFC with
 * version 1.05, so the app offers the bundled 1.06 file. Accepting starts DfuService for the first
 * lamp with that file. Local broadcasts shaped like the DFU library's then open the progress
 * dialog, move its ring to 40% and, on an error, close it and offer a retry. The second test
 * removes the overlay permission and checks that both the update prompt and a DFU error send the
 * user to the overlay settings and leave Constant.alertwindow false.
 */
package com.fennonex.bleheadlight.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.provider.Settings;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fennonex.bleheadlight.R;
import com.fennonex.bleheadlight.SavedVehicle;
import com.fennonex.bleheadlight.activity.MainActivity;
import com.fennonex.bleheadlight.utility.FileHelper;
import com.fennonex.bleheadlight.utils.Constant;
import com.fennonex.progressdialog.Upload_CustomProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import host.Lamp;
import host.Phone;
import no.nordicsemi.android.dfu.DfuBaseService;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    @Test
    public void olderLampsAreOfferedTheBundledFirmwareAndDfuProgressAndErrorsAreShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Lamp[] lamps = SavedVehicle.pairedLamps("9004");
        Lamp one = lamps[0], two = lamps[1];
        Robolectric.buildActivity(MainActivity.class).setup();

        // Both lamps report 1.05, older than the bundled SF300_BLE_V1.06.zip: the update is offered.
        assertTrue(Phone.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos) != null, 60, one, two));
        assertTrue(message(ShadowDialog.getLatestDialog()).contains("(V1.06.zip)"));
        // Clearing first makes the next started service the one caused by the click.
        shadowOf(app).clearStartedServices();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();

        Intent dfu = shadowOf(app).getNextStartedService();
        assertEquals(DfuService.class.getName(), dfu.getComponent().getClassName());
        assertEquals(one.mac, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(FileHelper.firmware(app).getPath(), dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        assertTrue(FileHelper.firmware(app).exists());

        // The DFU service's broadcasts: connecting opens the progress dialog, progress moves its ring.
        dfuBroadcast(DfuBaseService.BROADCAST_PROGRESS, one.mac, DfuBaseService.PROGRESS_CONNECTING);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof Upload_CustomProgress && progress.isShowing());
        dfuBroadcast(DfuBaseService.BROADCAST_PROGRESS, one.mac, 40);
        // Robolectric's canvas records the text drawn on it; the first text event is the
        // percentage that the progress value 40 produced.
        Canvas canvas = new Canvas();
        progress.findViewById(com.fennonex.progressdialog.R.id.circle_progress_bar).draw(canvas);
        assertEquals("40%", shadowOf(canvas).getDrawnTextEvent(0).text);

        // An error closes it and offers to try again.
        dfuBroadcast(DfuBaseService.BROADCAST_ERROR, one.mac, DfuBaseService.ERROR_DEVICE_DISCONNECTED);
        assertFalse(progress.isShowing());
        // The retry message must be the latest dialog's text once the progress dialog is gone.
        assertEquals(app.getString(R.string.data_update_failed_replay), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void withoutTheOverlayPermissionTheUpdatePromptsOpenItsSettingsAndHoldNoLaterDialogBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone.switchOn();
        LocalService service = Phone.localService();
        // Overrides the permission that switchOn had just granted.
        ShadowSettings.setCanDrawOverlays(false);

        service.ShowUpdate("update");
        // getNextStartedActivity consumes the intent, so the later assert sees a new one started
        // by the error broadcast.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(Constant.alertwindow);
        // No lamp exists at this address; only the error broadcast matters here.
        dfuBroadcast(DfuBaseService.BROADCAST_ERROR, "C0:FF:EE:00:00:01", DfuBaseService.ERROR_DEVICE_DISCONNECTED);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(Constant.alertwindow);
    }

    /** As DfuBaseService reports to DfuServiceListenerHelper: a local broadcast with the address and the value. */
    private static void dfuBroadcast(String action, String address, int data) {
        // Sends a local broadcast with the action, the address and the value, plus
        // ERROR_TYPE_OTHER, then lets 200 ms pass so the receivers and any posted work run.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent(action)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address).putExtra(DfuBaseService.EXTRA_DATA, data)
                .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER));
        Phone.pass(200);
    }

    private static String message(Dialog dialog) {
        // Throws if the dialog has no txt_msg view, so it is only used on dialogs that have one.
        return ((TextView) dialog.findViewById(R.id.txt_msg)).getText().toString();
    }
}
