/*
 * Tests that a saved lamp whose firmware update broke off gets its update resumed. A lamp is saved
 * at ...0E, and a lamp named DfuTarg advertises at ...0F. The test waits until a DfuService start
 * appears and checks that its device address is the DfuTarg lamp's.
 */
package com.fennonex.bleheadlight.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.fennonex.bleheadlight.SavedVehicle;
import com.fennonex.bleheadlight.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Lamp;
import host.Phone;
import no.nordicsemi.android.dfu.DfuBaseService;

@RunWith(RobolectricTestRunner.class)
public class DfuTargetTest {

    @Test
    public void aSavedLampSeenAsDfuTargResumesItsUpdate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone.switchOn();
        // A lamp whose update broke off comes back as DfuTarg, one above its own address (two digits below 0x10).
        SavedVehicle.save("Car", "9004", new Lamp("C0:FF:EE:00:00:0E", false));
        Lamp bootloader = new Lamp("C0:FF:EE:00:00:0F", false, "DfuTarg");
        Phone.localService();
        Robolectric.buildActivity(MainActivity.class).setup();

        // Only the DfuTarg lamp advertises; the saved lamp at ...0E is never seen.
        assertTrue(Phone.waitFor(() -> started(app) != null, 30, bootloader));
        assertEquals(bootloader.mac, started(app).getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
    }

    /**
     * Scans every service started so far and gives the first DfuService intent, or null when there
     * is none.
     */
    private static Intent started(Application app) {
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(DfuService.class.getName())) {
                return intent;
            }
        }
        return null;
    }
}
