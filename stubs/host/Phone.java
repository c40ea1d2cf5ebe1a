package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Looper;

import com.fennonex.bleheadlight.service.LocalService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the parts of the phone that Robolectric leaves to its user: the Bluetooth service's own
 * address (the adapter's mService is null there, so MobileInfoUtil would find none; a proxy answers
 * getAddress() with this phone's address and every other call with nothing), the user's answers to the
 * permission questions, running the app's LocalService when it is started or bound, and time passing
 * for the app's timer threads and its main looper alike.
 */
public final class Phone {
    public static final String ADDRESS = "A0:B1:C2:D3:E4:F5";
    private static LocalService service;

    /** The one call MobileInfoUtil makes on the Bluetooth service. */
    public interface AddressService {
        String getAddress();
    }

    private Phone() {
    }

    /** Bluetooth on, with this phone's address; location and storage allowed; drawing over apps allowed. */
    public static void switchOn() throws Exception {
        service = null;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Class<?> bluetooth = Class.forName("android.bluetooth.IBluetooth");
        Object proxy = Proxy.newProxyInstance(Phone.class.getClassLoader(),
                new Class<?>[] {bluetooth, AddressService.class}, (self, method, args) -> {
                    if (method.getName().equals("getAddress")) {
                        return ADDRESS;
                    }
                    Class<?> type = method.getReturnType();
                    return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
                });
        Field field = BluetoothAdapter.class.getDeclaredField("mService");
        field.setAccessible(true);
        field.set(BluetoothAdapter.getDefaultAdapter(), proxy);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** The app's LocalService, created as Android does on its first start or bind, and bindable from then on. */
    public static LocalService localService() {
        if (service == null) {
            Application app = RuntimeEnvironment.getApplication();
            service = Robolectric.buildService(LocalService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalService.class),
                    service.onBind(null));
        }
        return service;
    }

    /** Lets the time pass, for the app's timer threads and on the main looper's clock. */
    public static void pass(long millis) {
        for (long passed = 0; passed < millis; passed += 20) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Lets time pass until the condition holds, for at most the given seconds, the lamps nearby advertising all
     * the while; tells whether it held.
     */
    public static boolean waitFor(BooleanSupplier condition, int seconds, Lamp... nearby) {
        for (long passed = 0; passed < seconds * 1000L; passed += 100) {
            for (Lamp lamp : nearby) {
                lamp.advertise();
            }
            if (condition.getAsBoolean()) {
                return true;
            }
            pass(100);
        }
        return condition.getAsBoolean();
    }
}
