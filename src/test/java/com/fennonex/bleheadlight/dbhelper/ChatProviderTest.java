/*
 * Exercises the app's content provider only through ContentResolver. The first test runs insert,
 * query, update and delete on six table URIs, counting matches after each step. It also uses an
 * observer on the BLEClients URI to check that a change notification is sent. The second test
 * checks that an unknown path and a single-row URI with an appended id add no rows, query to null
 * and affect zero rows, and that getType rejects the row URI with IllegalArgumentException.
 */
package com.fennonex.bleheadlight.dbhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void eachTableTheAppUsesInsertsQueriesUpdatesAndDeletesRows() {
        // Each pair is a table URI and a text column in it; rows get "a", are changed to "b", then
        // deleted.
        Object[][] tables = {
                {DBConstant.BLEClients.center_url, "address"},
                {DBConstant.Groupble.center_url, "groupname"},
                {DBConstant.CentralQueuecommand.center_url, "sendcmd"},
                {DBConstant.Unpack_Data.center_url, "central_address"},
                {DBConstant.Recv_Send_byte.center_url, "groupid"},
                {DBConstant.Work_Time.center_url, "central_address"}};
        // A one-element array lets the anonymous observer set a flag the test then reads.
        boolean[] changed = {false};
        // The test relies on onChange having run by the time the loop ends, when the flag is
        // checked.
        resolver.registerContentObserver(DBConstant.BLEClients.center_url, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        for (Object[] table : tables) {
            Uri uri = (Uri) table[0];
            String column = (String) table[1];
            ContentValues values = new ContentValues();
            values.put(column, "a");
            resolver.insert(uri, values);
            // Two identical rows make the update and delete counts show that every matching row is
            // affected, not just the first.
            resolver.insert(uri, values);
            // The URI as the message names the table that failed.
            assertEquals(uri.toString(), 2, count(uri, column, "a"));
            values.put(column, "b");
            assertEquals(2, resolver.update(uri, values, column + "=?", new String[] {"a"}));
            assertEquals(2, count(uri, column, "b"));
            assertEquals(2, resolver.delete(uri, column + "=?", new String[] {"b"}));
            assertEquals(0, count(uri, column, "b"));
        }
        assertTrue(changed[0]);
    }

    @Test
    public void unknownAndSingleRowUrisChangeNothing() {
        Uri unknown = Uri.parse("content://" + DBConstant.AUTOR + "/nosuchtable");
        Uri row = Uri.withAppendedPath(DBConstant.BLEClients.center_url, "1");
        ContentValues values = new ContentValues();
        values.put("address", "a");
        resolver.insert(row, values);
        // The insert on the row URI must not have added a row to the table itself.
        assertEquals(0, count(DBConstant.BLEClients.center_url, "address", "a"));
        assertNull(resolver.query(unknown, null, null, null, null));
        assertNull(resolver.query(row, null, null, null, null));
        assertEquals(0, resolver.update(unknown, values, null, null));
        assertEquals(0, resolver.delete(row, null, null));
        try {
            resolver.getType(row);
            // Reached only if getType returns normally, which fails the test.
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    private int count(Uri uri, String column, String value) {
        // The value goes in as a bound argument for the "?" in the selection.
        try (Cursor cursor = resolver.query(uri, null, column + "=?", new String[] {value}, null)) {
            return cursor.getCount();
        }
    }
}
