/*
 * Checks the flash blink on the home screen of MainActivity with two paired 9004 lamps that report
 * flash on. A local receiver counts both the turn-on and the turn-off broadcasts, so every half of
 * a blink adds one. There must be no blinks before a lamp is chosen. Choosing the diurnal lamp
 * must start a steady run of blinks, and the flash toggle must set both lamps to 0 and end the
 * run.
 */
package com.fennonex.bleheadlight.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.fennonex.bleheadlight.R;
import com.fennonex.bleheadlight.SavedVehicle;
import com.fennonex.bleheadlight.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import host.Lamp;
import host.Phone;

@RunWith(RobolectricTestRunner.class)
public class FlashBlinkTest {

    @Test
    public void flashOnReplyBlinksEvery400msAndFlashOffStopsIt() throws Exception {
        // Both lamps come already paired and saved as a 9004 vehicle.
        Lamp[] lamps = SavedVehicle.pairedLamps("9004");
        Lamp one = lamps[0], two = lamps[1];
        for (Lamp lamp : new Lamp[] {one, two}) {
            lamp.minor = 6; // up to date: no update prompt
            lamp.flash = 1;
        }
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A final holder that the anonymous receiver can increment and the wait lambdas can read.
        AtomicInteger blinks = new AtomicInteger();
        IntentFilter filter = new IntentFilter("com.fennonex.bleheadlight.flash_lights_turn_on");
        filter.addAction("com.fennonex.bleheadlight.flash_lights_turn_off");
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                blinks.incrementAndGet();
            }
        }, filter);
        assertTrue(Phone.waitFor(() -> HomeFragmentTest.authenticated(one) && HomeFragmentTest.authenticated(two), 60, one, two));
        // Authentication alone reads no flash state, so nothing has blinked yet.
        assertEquals(0, blinks.get());

        // Choosing a lamp reads the flash state: the lamps answer 0E 01 and the blink starts.
        activity.findViewById(R.id.diurnal_lamp_btn).performClick();
        assertTrue(Phone.waitFor(() -> blinks.get() > 0, 10));
        // The count when blinking first seen is the baseline, so the start-up delay does not
        // matter.
        int started = blinks.get();
        Phone.pass(2000);
        // At one broadcast per 400 ms, 2000 allows about five; requiring three leaves room for
        // timing.
        assertTrue(blinks.get() - started >= 3);

        // The toggle sends 0E 00; the 00 answer stops the blink.
        activity.findViewById(R.id.flash_light_btn).performClick();
        assertTrue(Phone.waitFor(() -> one.flash == 0 && two.flash == 0, 10));
        // Passing time first lets any broadcast already scheduled before the stop arrive before
        // the baseline is taken.
        Phone.pass(1000);
        int stopped = blinks.get();
        Phone.pass(2000);
        assertEquals(stopped, blinks.get());
    }
}
