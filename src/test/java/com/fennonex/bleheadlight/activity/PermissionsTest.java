/*
 * Drives BaseActivity's permission flow through FirstInstallActivity. On a first start, a location
 * question comes before the storage rationale. Granted storage copies the bundled firmware zip
 * into external storage once. The overlay prompt opens the system settings and reports the result,
 * and a local broadcast asks for Bluetooth to be switched on. Each test starts with Bluetooth on,
 * the service running and the firmware file deleted, then changes only the permissions or settings
 * it needs. Answers are given by clicking the dialog buttons and calling
 * onRequestPermissionsResult directly, since Robolectric shows no system permission dialog.
 */
package com.fennonex.bleheadlight.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.fennonex.bleheadlight.R;
import com.fennonex.bleheadlight.dfu.fragment.PermissionRationaleFragment;
import com.fennonex.bleheadlight.dialog.ConfirmDialog;
import com.fennonex.bleheadlight.utility.FileHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import host.Phone;

/** BaseActivity's permission questions, met on the first-use screen. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Phone.switchOn();
        Phone.localService();
        // The firmware file is removed so each test starts from a first start, where the folder
        // and zip have yet to be made.
        FileHelper.firmware(app).delete();
    }

    /**
     * With location refused, the app first shows its own question. No closes the screen. Yes
     * requests coarse location alone, and a grant shows the success toast and moves on to the
     * storage rationale.
     */
    @Test
    public void locationQuestionYesAsksAndGoesOnNoCloses() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity refused = start();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_neg).performClick();
        assertTrue(refused.isFinishing());

        Activity screen = start();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Storage is also denied, but only location is requested at this step.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        // Granted: the first start goes on to the storage question.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Called by hand, since Robolectric shows no system dialog to answer.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.permission_success), ShadowToast.getTextOfLatestToast());
        assertNotNull(find(screen, PermissionRationaleFragment.class));
    }

    /**
     * Refused storage shows the failure toast and closes the screen 3 seconds later, with nothing
     * created. Granted storage copies the asset zip byte for byte into the bleheadlight folder,
     * after which newStartupAvailable is false. A later start leaves the zip untouched.
     */
    @Test
    public void storageRationaleThenFolderWithFirmwareCreatedOnce() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity refused = start();
        ShadowActivity.PermissionsRequest request = okOnRationale(refused);
        refused.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.permission_failure), ShadowToast.getTextOfLatestToast());
        // The screen closes only after a delay, so main-looper time is moved on 3 seconds before
        // checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(refused.isFinishing());
        assertTrue(FileHelper.newStartupAvailable(app));

        Activity screen = start();
        request = okOnRationale(screen);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        File zip = FileHelper.firmware(app);
        assertEquals(new File(android.os.Environment.getExternalStorageDirectory(), "bleheadlight/SF300_BLE_V1.06.zip"), zip);
        try (InputStream asset = app.getAssets().open("SF300_BLE_V1.06.zip")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(zip.toPath()));
        }
        assertFalse(FileHelper.newStartupAvailable(app));

        // A later start leaves the folder as it is.
        assertTrue(zip.setLastModified(1000));
        start();
        assertEquals(1000, zip.lastModified());
    }

    /**
     * createStartup takes the first-start steps out of the way, so the overlay prompt comes up.
     * Both results are RESULT_CANCELED, yet the toasts differ, so the answer is read from the
     * overlay setting when the result arrives, not from the result code.
     */
    @Test
    public void overlayPromptOpensSettingsAndReportsTheAnswer() {
        FileHelper.createStartup(app);
        ShadowSettings.setCanDrawOverlays(false);
        Activity screen = start();
        ConfirmDialog prompt = find(screen, ConfirmDialog.class);
        prompt.getDialog().findViewById(R.id.btn_pos).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(BaseActivity.OVERLAY_PERMISSION_REQ_CODE, started.requestCode);
        Intent settings = started.intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.permission_head_up_failed), ShadowToast.getTextOfLatestToast());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.permission_head_up_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void turnOnBluetoothBroadcastAsksToSwitchItOn() {
        // Bluetooth is switched off after the screen has started, so only the broadcast can lead
        // to the enable request.
        Activity screen = start();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.fennonex.bleheadlight.central.turn_on_Bluetooth"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(screen).getNextStartedActivity().getAction());
    }

    /**
     * Idles the main looper so dialogs, fragment commits and requests posted during start-up have
     * run before the test looks.
     */
    private static Activity start() {
        Activity screen = Robolectric.buildActivity(FirstInstallActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Accepts the rationale and returns the request it leads to. The idle lets the request made
     * after the click go through.
     */
    private static ShadowActivity.PermissionsRequest okOnRationale(Activity screen) {
        PermissionRationaleFragment rationale = find(screen, PermissionRationaleFragment.class);
        ((AlertDialog) rationale.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getLastRequestedPermission();
    }

    /**
     * Null when no fragment of that type is attached, and the first match wins.
     */
    private static <T extends Fragment> T find(Activity screen, Class<T> type) {
        for (Fragment fragment : ((FirstInstallActivity) screen).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }
}
