package host;

import android.bluetooth.BluetoothAdapter;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

/**
 * Stand-in for the phone's Bluetooth service, the host's part that Robolectric leaves out: the adapter's
 * mService is null there, so MobileInfoUtil finds no own address. This gives it a proxy that answers
 * getAddress() with this stand-in phone's address; every other call answers nothing.
 */
public final class Phone {
    public static final String ADDRESS = "A0:B1:C2:D3:E4:F5";

    /** The one call MobileInfoUtil makes on the service. */
    public interface AddressService {
        String getAddress();
    }

    private Phone() {
    }

    public static void giveAddress() throws Exception {
        Class<?> service = Class.forName("android.bluetooth.IBluetooth");
        Object proxy = Proxy.newProxyInstance(Phone.class.getClassLoader(),
                new Class<?>[] {service, AddressService.class}, (self, method, args) -> {
                    if (method.getName().equals("getAddress")) {
                        return ADDRESS;
                    }
                    Class<?> type = method.getReturnType();
                    return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
                });
        Field field = BluetoothAdapter.class.getDeclaredField("mService");
        field.setAccessible(true);
        field.set(BluetoothAdapter.getDefaultAdapter(), proxy);
    }
}
