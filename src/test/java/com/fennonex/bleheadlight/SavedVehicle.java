/*
 * Builds the saved state a paired vehicle leaves behind, straight through the content resolver. It
 * inserts one group row, reads back that row's _id, then adds one lamp row per Lamp tagged with
 * that id and makes the id the working groupid in preferences. Tests call Phone.switchOn before
 * saving and Phone.localService after it, in that order, as pairedLamps does.
 */
package com.fennonex.bleheadlight;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.fennonex.bleheadlight.dbhelper.DBConstant;

import org.robolectric.RuntimeEnvironment;

import host.Lamp;
import host.Phone;

/** A vehicle saved as the app saves one after pairing: its group row, its two lamp rows and its groupid. */
public final class SavedVehicle {
    /**
     * Only static helpers, so there is no instance.
     */
    private SavedVehicle() {
    }

    /** The phone switched on and LocalService running, with a vehicle "Car" saved with two lamps nearby. */
    public static Lamp[] pairedLamps(String ledType) throws Exception {
        Phone.switchOn();
        // Two lamps with fixed addresses, created with false, unlike the lamps AddVehicleTest
        // builds with true.
        Lamp[] lamps = {new Lamp("C0:FF:EE:00:00:01", false), new Lamp("C0:FF:EE:00:00:02", false)};
        save("Car", ledType, lamps);
        Phone.localService();
        return lamps;
    }

    /** How many of the app's rows at uri match where. */
    public static int count(Uri uri, String where, String... values) {
        // Queries through the app's own resolver, so it counts the rows the app itself wrote.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where, values,
                null)) {
            return cursor.getCount();
        }
    }

    /**
     * With no lamps it saves only the group row and the groupid, so the name is then taken. The
     * name should be unique among groups, because the id is read back by name and the first match
     * wins.
     */
    public static String save(String name, String ledType, Lamp... lamps) {
        Context context = RuntimeEnvironment.getApplication();
        ContentValues group = new ContentValues();
        group.put("groupname", name);
        group.put("working", 1);
        group.put("isauth", 1);
        group.put("led_type", ledType);
        // The group is marked working and authorised, with the given lamp type.
        context.getContentResolver().insert(DBConstant.Groupble.center_url, group);
        String groupid;
        // The insert's returned Uri is not used. The id is found again by name.
        try (Cursor cursor = context.getContentResolver().query(DBConstant.Groupble.center_url, null,
                "groupname=?", new String[] {name}, null)) {
            cursor.moveToNext();
            groupid = cursor.getString(cursor.getColumnIndex(DBConstant.Groupble._id));
        }
        for (Lamp lamp : lamps) {
            ContentValues row = new ContentValues();
            row.put("blename", "1");
            row.put("address", lamp.mac);
            // Lamps start disconnected, so ReconnectTest can wait for the app itself to set
            // isconnected to 1. They are stored as authorised and with the lamp's own password.
            row.put("isconnected", 0);
            row.put("isauth", "1");
            row.put("password", lamp.password());
            row.put("groupid", groupid);
            row.put("led_type", ledType);
            row.put("checked", 0);
            row.put("address_status", 0);
            context.getContentResolver().insert(DBConstant.BLEClients.center_url, row);
        }
        // commit writes at once, so an activity built right after this sees the groupid.
        context.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE).edit()
                .putString("groupid", groupid).commit();
        return groupid;
    }
}
