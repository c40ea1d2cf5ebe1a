package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.fennonex.bleheadlight.bluetooth.BLEProfile;
import com.fennonex.bleheadlight.tool.BluetoothHelper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;

/**
 * Stand-in for one headlamp, a Bluetooth LE device (not the real lamp's firmware): it plays the lamp's side of
 * the link on Robolectric's Bluetooth shadows. It advertises as SF300_BLE to the LE scans the app has started,
 * accepts the app's GATT connection with service 0xCDD0 (TX 0xCDD2, RX 0xCDD1 with notifications), checks the
 * two password frames against its own password (the last three octets of its address) and answers every
 * command frame with a computed reply of the same command, keeping its state between commands.
 */
public class Lamp {
    public final String mac;
    public final BluetoothDevice device;
    /** Advertises byte 24 as 0xFF, the lamp's pairing mode. */
    public volatile boolean pairing;
    /** Answers the password with F0 02: this phone's address is not allowed. */
    public volatile boolean refuse;
    /** Levels 1 to 11 of the diurnal, low-beam and high-beam lamp. */
    public final int[] levels = {6, 6, 6};
    public volatile int flash;
    public volatile int ledType;
    public volatile int major = 1, minor = 5;
    /** Every frame the app wrote, as written. */
    public final ArrayList<byte[]> written = new ArrayList<>();
    private final long switchedOn = System.currentTimeMillis();
    private BluetoothGattCharacteristic rx;

    public Lamp(String mac, boolean pairing) {
        this(mac, pairing, "SF300_BLE");
    }

    /** A lamp advertising under another name, such as DfuTarg while its bootloader waits for firmware. */
    public Lamp(String mac, boolean pairing, String name) {
        this.mac = mac;
        this.pairing = pairing;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** The password a user types for this lamp: its address's last three octets without colons. */
    public String password() {
        return mac.substring(9).replace(":", "");
    }

    /** One advertisement, delivered to every LE scan the app has running. */
    public void advertise() {
        byte[] record = new byte[31];
        record[24] = (byte) (pairing ? 0xFF : 0x01);
        for (BluetoothAdapter.LeScanCallback callback :
                new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, record);
        }
    }

    /** The commands (CMD bytes, decoded) the app has written so far, in order. */
    public synchronized ArrayList<Integer> commands() {
        ArrayList<Integer> commands = new ArrayList<>();
        for (byte[] frame : written) {
            if (frame[0] != 0x0B) {
                commands.add((frame[3] ^ 0x30) & 0xFF);
            }
        }
        return commands;
    }

    private void accept(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(BLEProfile.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(BLEProfile.TX_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        rx = new BluetoothGattCharacteristic(BLEProfile.RX_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        rx.addDescriptor(new BluetoothGattDescriptor(BluetoothHelper.sixteenBitUuid(0x2902),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);
        service.addCharacteristic(rx);
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(rx);
        final BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] frame = c.getValue().clone();
                synchronized (Lamp.this) {
                    written.add(frame);
                }
                app.onCharacteristicWrite(g, c, status);
                final byte[] reply = answer(frame);
                if (reply != null) {
                    // The notification comes back a connection interval later, as over the air.
                    Thread notification = new Thread(() -> {
                        try {
                            Thread.sleep(30);
                        } catch (InterruptedException e) {
                            return;
                        }
                        synchronized (rx) {
                            rx.setValue(reply);
                            app.onCharacteristicChanged(g, rx);
                        }
                    });
                    notification.setDaemon(true);
                    notification.start();
                }
            }
        });
    }

    /** The lamp's reply to one written frame, encoded for the link, or null when it sends none. */
    byte[] answer(byte[] frame) {
        if (frame[0] == 0x0B) {
            // Password sub-packets come unencoded; the second carries the six digits in bytes 5 to 10.
            if (frame[2] != 0x02) {
                return null;
            }
            if (refuse) {
                return reply(0xF0, 2);
            }
            StringBuilder digits = new StringBuilder();
            for (int i = 5; i <= 10; i++) {
                digits.append(Character.toUpperCase(Character.forDigit(frame[i] & 0x0F, 16)));
            }
            return reply(0xF0, digits.toString().equals(password()) ? 0 : 1);
        }
        int cmd = (frame[3] ^ 0x30) & 0xFF;
        int data = (frame[5] ^ 0x30) & 0xFF;
        switch (cmd) {
            case 0x0B: case 0x1B: case 0x2B:
                levels[cmd >> 4] = data;
                return reply(cmd, data);
            case 0x0C: case 0x1C: case 0x2C:
                return reply(cmd, levels[cmd >> 4]);
            case 0x0E:
                if (data != 0x02) {
                    flash = data;
                }
                return reply(cmd, flash);
            case 0x0F:
                ledType = data;
                return reply(cmd, ledType);
            case 0x10:
                long minutes = 600 + (System.currentTimeMillis() - switchedOn) / 60000;
                return reply(cmd, (int) (minutes >> 24) & 0xFF, (int) (minutes >> 16) & 0xFF,
                        (int) (minutes >> 8) & 0xFF, (int) minutes & 0xFF);
            case 0xFC:
                return reply(cmd, major, minor);
            default:
                return null;
        }
    }

    /** 0C 18 15 CMD LEN DATA.. SUM 0D, zero padded to 16 bytes, each byte XOR 0x30. */
    static byte[] reply(int cmd, int... data) {
        byte[] frame = new byte[16];
        frame[0] = 0x0C;
        frame[1] = 0x18;
        frame[2] = 0x15;
        frame[3] = (byte) cmd;
        frame[4] = (byte) data.length;
        int sum = 0x18 + 0x15 + cmd + data.length;
        for (int i = 0; i < data.length; i++) {
            frame[5 + i] = (byte) data[i];
            sum += data[i];
        }
        frame[5 + data.length] = (byte) sum;
        frame[6 + data.length] = 0x0D;
        for (int i = 0; i < frame.length; i++) {
            frame[i] ^= 0x30;
        }
        return frame;
    }
}
