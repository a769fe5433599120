/*
 * Drives the terminal app under Robolectric as a user would and prints each screen. launch
 * registers the protocol service's binder with the shadow application before it builds the
 * activity, and start prints the screen and then runs the steps from the steps property in order.
 * After a click, runUntilDone idles the main looper while command threads are alive, so the next
 * print shows their results, including any activity the click started. printViews walks the view
 * tree depth first for every print.
 */
package ch.weltador.comm.tools.iecterm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import ch.weltador.comm.protocols.iec.IECProtocolService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start under Robolectric, its host: binds the protocol service, starts IECTermActivity
 * and prints the main screen. Run it with the README's command; the optional steps setting lists
 * what a user does, separated by ';': mode:N selects a mode, type:ID=TEXT fills a field, click:ID
 * presses a button (the screen is printed after each click).
 */
@RunWith(RobolectricTestRunner.class)
public class IECTermStart {
    /**
     * The host's part: creates the service, registers its binder for bindService and starts the
     * activity to resumed.
     */
    public static ActivityController<IECTermActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        IECProtocolService service = Robolectric.buildService(IECProtocolService.class).create().get();
        // This is registered before the activity is built, so a bindService for this component
        // made during setup gets the binder from the service's own onBind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IECProtocolService.class),
                service.onBind(new Intent(app, IECProtocolService.class)));
        // setup() runs create, start, postCreate, resume and visible, and the idle after it runs
        // what these posted to the main looper.
        ActivityController<IECTermActivity> controller = Robolectric.buildActivity(IECTermActivity.class).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until no command thread runs any more.
     */
    public static void runUntilDone() throws InterruptedException {
        // The wait lasts at most 30 s. Past that the loop stops even with a command thread still
        // alive, and the screen is printed as it then is.
        long end = System.currentTimeMillis() + 30000;
        // Threads are matched by the simple class name IECCommandThread, so a thread of any other
        // class is not waited for. Each turn idles first, so results the thread posted are
        // handled, and then sleeps 10 ms.
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getClass().getSimpleName().equals("IECCommandThread"))) {
            idle();
            Thread.sleep(10);
        }
        // A last idle handles what the final thread posted just before it ended.
        idle();
    }

    static void print(IECTermActivity activity) {
        System.out.println("=== " + activity.getTitle() + " | service bound: " + (activity.serviceBinder != null));
        printViews(activity.getWindow().getDecorView());
    }

    /**
     * Prints the action bar's mode list and each text view with an id or in a table row: its name,
     * colour and text.
     */
    private static void printViews(View view) {
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            StringBuilder modes = new StringBuilder("modes:");
            for (int i = 0; i < spinner.getCount(); i++) {
                String mode = String.valueOf(spinner.getItemAtPosition(i));
                modes.append(' ').append(i == spinner.getSelectedItemPosition() ? "[" + mode + "]" : mode);
            }
            System.out.println(modes);
        } else if (view instanceof TextView && (view.getId() > 0x7f000000 || view.getParent() instanceof TableRow)) {
            // The colour is printed as eight hex digits, alpha first; for example, opaque red
            // gives (#FFFF0000). A background that is not a plain colour prints nothing.
            String bg = view.getBackground() instanceof ColorDrawable
                    ? String.format(" (#%08X)", ((ColorDrawable) view.getBackground()).getColor()) : "";
            String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "row";
            // Each line break in the text is followed by four spaces, so a multi-line value stays
            // indented under its label.
            System.out.println(name + bg + ": "
                    + ((TextView) view).getText().toString().replace("\n", "\n    "));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printViews(((ViewGroup) view).getChildAt(i));
        }
    }

    @Test
    public void start() throws Exception {
        IECTermActivity activity = launch().get();
        print(activity);
        // With no steps property the split yields one empty string, which matches no step kind, so
        // only the first screen is printed. Blank entries and unknown kinds are skipped the same
        // way.
        for (String step : System.getProperty("steps", "").split(";")) {
            // The split is made at the first colon only, so typed text may contain colons:
            // type:host=a:b gives the id host and the text a:b.
            String[] s = step.trim().split(":", 2);
            if (s[0].equals("mode")) {
                // N is a position counted from 0, as in the printed modes list.
                activity.getActionBar().setSelectedNavigationItem(Integer.parseInt(s[1]));
                idle();
            } else if (s[0].equals("type")) {
                String[] f = s[1].split("=", 2);
                ((TextView) activity.findViewById(activity.getResources().getIdentifier(f[0], "id", activity.getPackageName()))).setText(f[1]);
            } else if (s[0].equals("click")) {
                // Typed text is not printed until this point, since only a click prints the
                // screen.
                activity.findViewById(activity.getResources().getIdentifier(s[1], "id", activity.getPackageName())).performClick();
                runUntilDone();
                print(activity);
                // a screen that the click opened, such as the readout view
                Intent next = shadowOf(activity).getNextStartedActivity();
                // Robolectric's getNextStartedActivity removes the intent it returns, so each
                // started screen is printed once. That screen is built from the same intent and
                // sees its extras, and only its view tree is printed.
                if (next != null) {
                    Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    System.out.println("=== " + screen.getSimpleName());
                    printViews(Robolectric.buildActivity(screen, next).setup().get().getWindow().getDecorView());
                }
            }
        }
    }
}
