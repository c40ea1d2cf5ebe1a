/*
 * Drives the app's small helpers one at a time under Robolectric: scan-record text, hex and ASCII
 * conversion, the firmware file search, the two list adapters, the screen and home-key listener,
 * the wake-lock singleton and the drag transformer factory. Where a helper reads app state, the
 * test writes that state where the app keeps it. The groupid goes into the "bleheadlight"
 * preferences, and lamp rows go in through the content resolver, so DirTraversal works on real
 * rows. The temporary folder gives each test an empty directory. The main looper is idled wherever
 * a result arrives as a posted message or a broadcast.
 */
package com.fennonex.bleheadlight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.CheckBox;

import com.fennonex.bleheadlight.adapter.RecordsItemAdapter;
import com.fennonex.bleheadlight.adapter.UpdateFileAdapter;
import com.fennonex.bleheadlight.dbhelper.DBConstant;
import com.fennonex.bleheadlight.drag.ResizeTransformer;
import com.fennonex.bleheadlight.drag.ScaleTransformer;
import com.fennonex.bleheadlight.drag.TransformerFactory;
import com.fennonex.bleheadlight.listener.LiveListen;
import com.fennonex.bleheadlight.tool.BluetoothHelper;
import com.fennonex.bleheadlight.tool.DirTraversal;
import com.fennonex.bleheadlight.tool.HexAsciiHelper;
import com.fennonex.bleheadlight.tool.StaticWakeLock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The helpers, each through the calls its callers make. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * Each test gets a fresh empty directory, deleted afterwards, so file names from one test
     * never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Only the low 16 bits of the argument reach the UUID (0x12CDD1 gives cdd1). The scan record
     * is read as length-type-value elements: a Tx Power element, then a manufacturer element whose
     * first two bytes are left out of the text, and the zero-length bytes after them end the
     * parse.
     */
    @Test
    public void bluetoothHelperExpandsUuidsAndParsesScanRecords() {
        assertEquals("0000cdd1-0000-1000-8000-00805f9b34fb", BluetoothHelper.sixteenBitUuid(0x12CDD1).toString());
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("C0:FF:EE:00:00:01");
        shadowOf(device).setName("SF300_BLE");
        // Element one: length 2, type 0x0A, value 0xF4, which as a signed byte is -12. Element
        // two: length 7, type 0xFF, six data bytes. The printed data is 41 42 00 00, because 0x59
        // 0x00 is skipped, and the ASCII form trims the trailing zeros to "AB".
        byte[] record = {2, 0x0A, (byte) 0xF4, 7, (byte) 0xFF, 0x59, 0x00, 'A', 'B', 0, 0, 0, 0, 0, 0};
        assertEquals("Name: SF300_BLE\nMAC: C0:FF:EE:00:00:01\nRSSI: -60\nScan Record:\n  Tx Power: -12"
                        + "\n  Advertisement Data: 41 42 00 00 (\"AB\")",
                BluetoothHelper.getDeviceInfoText(device, -60, record));
        // getDeviceInfoText also leaves the device's name in this static field as a side effect.
        assertEquals("SF300_BLE", BluetoothHelper.device_name);
        // The second element claims 9 bytes but only 2 remain, so it is dropped and the text ends
        // after the Tx Power line.
        byte[] truncated = {2, 0x0A, (byte) 0xF4, 9, (byte) 0xFF, 0x59};
        assertTrue(BluetoothHelper.getDeviceInfoText(device, -60, truncated).endsWith("Scan Record:\n  Tx Power: -12"));
    }

    @Test
    public void hexAsciiHelperConvertsBytes() {
        assertEquals("0A 1B F4", HexAsciiHelper.bytesToHex(new byte[] {0x0A, 0x1B, (byte) 0xF4}));
        // An offset of 1 with a length of 0 gives the empty string rather than an error.
        assertEquals("", HexAsciiHelper.bytesToHex(new byte[] {1}, 1, 0));
        // Trailing zero bytes are trimmed before the printable check, while a zero between
        // characters (next line) or a control byte such as 7 makes the result null.
        assertEquals("AB", HexAsciiHelper.bytesToAsciiMaybe(new byte[] {'A', 'B', 0, 0}));
        assertNull(HexAsciiHelper.bytesToAsciiMaybe(new byte[] {'A', 0, 'B'}));
        assertNull(HexAsciiHelper.bytesToAsciiMaybe(new byte[] {'A', 7}));
        // The bytes are read as comma-separated decimal text, so "1.5,2" gives two doubles. Text
        // that will not parse gives null, and the float version below does the same.
        assertArrayEquals(new double[] {1.5, 2}, HexAsciiHelper.bytestodouble("1.5,2".getBytes()), 0);
        assertNull(HexAsciiHelper.bytestodouble(new byte[] {'1', 7}));
        assertNull(HexAsciiHelper.bytestofloat(new byte[] {'1', 7}));
    }

    /**
     * Only .zip files named with a V and a number are listed, searching subfolders too, and only
     * when the number is above every lamp version saved for the working group. With 105 saved, 104
     * is left out. Once that row is deleted, 103 is the bar and 104 appears, while 99 never does.
     */
    @Test
    public void dirTraversalListsOnlyFilesNewerThanTheWorkingGroupsLamps() throws Exception {
        // commit rather than apply, so the groupid is written before DirTraversal reads it.
        app.getSharedPreferences("bleheadlight", Context.MODE_PRIVATE).edit().putString("groupid", "7").commit();
        for (String version : new String[] {"105", "103"}) {
            ContentValues row = new ContentValues();
            row.put("groupid", "7");
            row.put("version", version);
            app.getContentResolver().insert(DBConstant.BLEClients.center_url, row);
        }
        // V107.txt fails on the suffix, and 107.zip has no V before the number, so neither is
        // listed.
        for (String name : new String[] {"SF300_BLE_V106.zip", "SF300_BLE_V104.zip", "SF300_BLE_V99.zip", "SF300_BLE_V107.txt", "SF300_BLE_107.zip"}) {
            folder.newFile(name);
        }
        folder.newFolder("newer");
        folder.newFile("newer/SF300_BLE_V108.zip");
        String dir = folder.getRoot().getPath();
        assertEquals(Set.of("SF300_BLE_V106.zip", "SF300_BLE_V108.zip"), names(DirTraversal.getAllFiles(dir, ".zip", app)));
        // Removing the 105 lamp lowers the bar to 103, which is how V104 comes into the next
        // result.
        app.getContentResolver().delete(DBConstant.BLEClients.center_url, "version=?", new String[] {"105"});
        assertEquals(Set.of("SF300_BLE_V106.zip", "SF300_BLE_V104.zip", "SF300_BLE_V108.zip"), names(DirTraversal.getAllFiles(dir, ".zip", app)));
        // A directory that does not exist gives null, not an empty list.
        assertNull(DirTraversal.getAllFiles(dir + "/missing", ".zip", app));
    }

    /**
     * Ticking a row's box saves that file's absolute path under "updatefile_path", and unticking
     * saves "". A view built again for the same row shows the saved state. The handler's first
     * message has what == 2.
     */
    @Test
    public void updateFileAdapterStoresTheCheckedPath() throws Exception {
        List<Integer> messages = new ArrayList<>();
        UpdateFileAdapter adapter = new UpdateFileAdapter(app, new Handler(Looper.getMainLooper(), m -> messages.add(m.what)));
        File file = folder.newFile("SF300_BLE_V106.zip");
        adapter.add_File(file);
        // getView with no recycled view inflates a fresh row, and the box listener is attached
        // there.
        CheckBox box = adapter.getView(0, null, null).findViewById(R.id.check_file_box);
        SharedPreferences preferences = app.getSharedPreferences("bleheadlight", 0);
        box.setChecked(true);
        assertEquals(file.getAbsolutePath(), preferences.getString("updatefile_path", null));
        // A second, fresh view for row 0 comes up ticked, so the ticked state is read back from
        // what was stored rather than kept in the first view.
        assertTrue(((CheckBox) adapter.getView(0, null, null).findViewById(R.id.check_file_box)).isChecked());
        box.setChecked(false);
        assertEquals("", preferences.getString("updatefile_path", null));
        // Messages sent to the handler run only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, (int) messages.get(0));
    }

    /**
     * After focus moves from 0 to 1, row 0 shows its own picture and row 1 shows the selection
     * drawable. The last check passes row 0's view as the recycled view for row 1 and still gets
     * the selection drawable, so getView sets the background every time.
     */
    @Test
    public void recordsItemAdapterHighlightsOnlyTheFocusedItem() {
        int[] pictures = {R.drawable.car_off, R.drawable.scale_five};
        RecordsItemAdapter adapter = new RecordsItemAdapter(app, new int[] {android.R.string.ok, android.R.string.cancel},
                pictures, 100, R.drawable.lamp_middle_sel);
        adapter.SetFocus(0);
        adapter.SetFocus(1);
        assertEquals(R.drawable.car_off, background(adapter.getView(0, null, null)));
        assertEquals(R.drawable.lamp_middle_sel, background(adapter.getView(1, null, null)));
        assertEquals(R.drawable.lamp_middle_sel, background(adapter.getView(1, adapter.getView(0, null, null), null)));
    }

    /**
     * While started, screen on, screen off and user present each call their own callback. A
     * close-system-dialogs broadcast maps reason "homekey" to onHomeBtnPress and "recentapps" to
     * onHomeBtnLongPress, while any other reason calls nothing. After stop, broadcasts no longer
     * arrive.
     */
    @Test
    public void liveListenPassesScreenUnlockAndHomeKeyEventsWhileStarted() {
        List<String> events = new ArrayList<>();
        LiveListen listen = new LiveListen(app);
        listen.setOnmLiveListenerListener(new LiveListen.mLiveListener() {
            public void onuser_present() { events.add("present"); }
            public void onscreen_off() { events.add("off"); }
            public void onscreen_on() { events.add("on"); }
            public void onHomeBtnPress() { events.add("home"); }
            public void onHomeBtnLongPress() { events.add("recent"); }
        });
        listen.start();
        for (String action : new String[] {Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF, Intent.ACTION_USER_PRESENT}) {
            app.sendBroadcast(new Intent(action));
        }
        for (String reason : new String[] {"homekey", "recentapps", "other"}) {
            app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
        }
        // Broadcasts are delivered on the main looper, so the events list fills only when it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        listen.stop();
        // Sent after stop: if the receiver were still registered, a second "on" would break the
        // exact list below.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("on", "off", "present", "home", "recent"), events);
    }

    /**
     * Instance() returns one shared object. A second lockOn keeps the first lock rather than
     * making another, one lockOff releases it, and a further lockOff with nothing held does not
     * throw.
     */
    @Test
    public void staticWakeLockHoldsOneLockReleasedByOneLockOff() {
        StaticWakeLock lock = StaticWakeLock.Instance();
        assertSame(lock, StaticWakeLock.Instance());
        lock.lockOn(app);
        PowerManager.WakeLock held = ShadowPowerManager.getLatestWakeLock();
        lock.lockOn(app);
        assertSame(held, ShadowPowerManager.getLatestWakeLock());
        assertTrue(held.isHeld());
        lock.lockOff(app);
        assertFalse(held.isHeld());
        lock.lockOff(app);
    }

    @Test
    public void transformerFactoryResizesOrScales() {
        View drag = new View(app);
        View replace = new View(app);
        // true selects the resizing transformer and false the scaling one, for the same pair of
        // views.
        assertTrue(new TransformerFactory().getTransformer(true, drag, replace) instanceof ResizeTransformer);
        assertTrue(new TransformerFactory().getTransformer(false, drag, replace) instanceof ScaleTransformer);
    }

    /**
     * A set of names, so the tests do not depend on the order in which the directory is walked.
     */
    private static Set<String> names(List<File> files) {
        Set<String> names = new HashSet<>();
        for (File file : files) {
            names.add(file.getName());
        }
        return names;
    }

    /**
     * The resource id the view's background drawable was inflated from, which Robolectric records.
     */
    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }
}
