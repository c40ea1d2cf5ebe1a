package com.fennonex.bleheadlight.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.view.ViewGroup;

import com.fennonex.bleheadlight.R;
import com.fennonex.bleheadlight.SavedVehicle;
import com.fennonex.bleheadlight.activity.MainActivity;
import com.fennonex.bleheadlight.dbhelper.DBConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.Lamp;
import host.Phone;

@RunWith(RobolectricTestRunner.class)
public class HomeCommandTimeoutTest {

    @Test
    public void aCommandNoLampAnswersEndsInTheTimeoutMessage() throws Exception {
        Lamp[] lamps = SavedVehicle.pairedLamps("H7");
        Lamp one = lamps[0], two = lamps[1];
        // The stored password is not theirs: the lamps link up but answer F0 01 and never get a command.
        ContentValues wrong = new ContentValues();
        wrong.put("password", "000000");
        Phone.localService().getContentResolver().update(DBConstant.BLEClients.center_url, wrong, null, null);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.pass(500);
        // Any LED type but 9004, 9007, H4 and H13 gets the two-lamp menu: diurnal and headlights.
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.ping_mean_layout)).getChildCount());

        assertTrue(Phone.waitFor(() -> linked(one) && linked(two), 60, one, two));
        activity.findViewById(R.id.add_btn).performClick();
        assertTrue(Phone.waitFor(() -> "Send command timeout !".equals(HomeFragmentTest.dialogMessage()), 8));

        // A lamp button's reads wait as long and end the same way.
        activity.findViewById(R.id.car_headlights_btn).performClick();
        Phone.pass(100);
        assertNull(HomeFragmentTest.dialogMessage());
        assertTrue(Phone.waitFor(() -> "Send command timeout !".equals(HomeFragmentTest.dialogMessage()), 8));
    }

    /** Marked connected, with both password frames written to it. */
    private static boolean linked(Lamp lamp) {
        return SavedVehicle.count(DBConstant.BLEClients.center_url, "address=? and isconnected=?", lamp.mac, "1") > 0
                && lamp.written.size() >= 2;
    }
}
