package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennonex.bleheadlight.R;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start on its host here, Robolectric (a stand-in for an Android phone): Bluetooth on, the user's
 * permission answers given, two lamp stand-ins nearby in pairing mode. It launches the manifest's launcher
 * activity, follows the screens and services the app starts and prints what each screen and dialog shows,
 * while a user adds the two lamps as a vehicle and comes back to the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Lamp one = new Lamp("C0:FF:EE:00:00:01", true);
    private final Lamp two = new Lamp("C0:FF:EE:00:00:02", true);
    private final Set<String> services = new HashSet<>();

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Phone.switchOn();
        Activity screen = show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        while (!screen.getClass().getSimpleName().equals("FirstInstallActivity")) {
            Phone.pass(500);
            screen = follow(screen);
        }
        screen.findViewById(R.id.next).performClick();
        screen = follow(screen);

        System.out.println("user: adds a vehicle named My car");
        screen.findViewById(R.id.add_device_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.name_edit)).setText("My car");
        dialog.findViewById(R.id.btn_pos).performClick();
        print("dialog", ShadowDialog.getLatestDialog());
        Phone.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.password_one_edit) != null, 60, one, two);
        dialog = ShadowDialog.getLatestDialog();
        print("dialog", dialog);

        Phone.pass(3000);
        System.out.println("user: types " + one.password() + " and " + two.password());
        ((TextView) dialog.findViewById(R.id.password_one_edit)).setText(one.password());
        ((TextView) dialog.findViewById(R.id.password_tow_edit)).setText(two.password());
        dialog.findViewById(R.id.btn_pos).performClick();
        Phone.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.lLayout_content) != null, 30);
        dialog = ShadowDialog.getLatestDialog();
        print("dialog", dialog);

        System.out.println("user: chooses 9004");
        ((ViewGroup) dialog.findViewById(R.id.lLayout_content)).getChildAt(0).performClick();
        Phone.waitFor(() -> one.commands().contains(0x0E) && two.commands().contains(0x0E), 30);
        System.out.println("lamps: " + one.mac + " got " + hex(one) + ", " + two.mac + " got " + hex(two));
        print("screen " + screen.getClass().getSimpleName(), screen.getWindow().getDecorView());

        System.out.println("user: goes back");
        screen.findViewById(R.id.back).performClick();
        screen = follow(screen);
        Phone.pass(5000);
        print("screen " + screen.getClass().getSimpleName(), screen.getWindow().getDecorView());
        System.out.println("lamps: " + one.mac + " got " + hex(one) + ", " + two.mac + " got " + hex(two));
        if (ShadowDialog.getLatestDialog().isShowing()) {
            print("dialog", ShadowDialog.getLatestDialog());
        }
    }

    /** Starts each service and shows each screen that was asked for since the last look. */
    private Activity follow(Activity screen) throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (services.add(intent.getComponent().getShortClassName())) {
                System.out.println("service started: " + intent.getComponent().getShortClassName());
            }
            Phone.localService();
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            screen = show(intent);
        }
        return screen;
    }

    private Activity show(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        Phone.pass(200);
        print("screen " + type.getSimpleName() + (activity.isFinishing() ? " (closes)" : ""),
                activity.getWindow().getDecorView());
        return follow(activity);
    }

    private static void print(String what, Dialog dialog) {
        print(what, dialog.getWindow().getDecorView());
    }

    private static void print(String what, View view) {
        StringBuilder texts = new StringBuilder(what).append(':');
        collect(view, texts);
        System.out.println(texts);
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static String hex(Lamp lamp) {
        StringBuilder commands = new StringBuilder();
        for (int command : lamp.commands()) {
            commands.append(String.format(" %02X", command));
        }
        return "commands" + commands;
    }
}
