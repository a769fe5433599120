/*
 * Base for app tests. startMeter writes the given lines to a temp file, starts a ModeCMeter on it
 * and publishes its port under the ZEH01 entry of the PhyPort device property. start launches
 * IECTermActivity through IECTermStart. The helpers then switch modes, type, click and read views,
 * and click returns only once IECTermStart.runUntilDone has run. stopMeter closes the meter and
 * clears the property after each test.
 */
package ch.weltador.comm.tools.iecterm;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import ch.weltador.comm.phy.port.driver.PhyPort;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import meter.ModeCMeter;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app as IECTermStart does, against the meter stand-in listed as the ZEH probe.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The identification line comes first and is followed by the data lines. Tests pass this array
     * to startMeter as the meter's content.
     */
    static final String[] METER = { "/ABC5METER", "0.0.0(12345678)", "1.8.0(001234.5*kWh)", "C.1(00)" };

    ModeCMeter meter;
    ActivityController<IECTermActivity> controller;
    IECTermActivity activity;

    /**
     * Starts the meter stand-in on a free port; a device that is not a ZEH probe is listed first.
     */
    void startMeter(String password, String... lines) throws Exception {
        Path file = Files.createTempFile("meter", ".txt");
        Files.write(file, Arrays.asList(lines));
        meter = new ModeCMeter(file, password);
        // OTHER comes first and points at localhost:1, so a lookup that just took the first entry
        // would not reach the meter.
        System.setProperty(PhyPort.DEVICES_PROPERTY, "OTHER=localhost:1,ZEH01=localhost:" + meter.start(0));
    }

    void start() {
        controller = IECTermStart.launch();
        activity = controller.get();
    }

    static SharedPreferences.Editor prefs() {
        // Callers must commit the returned editor; nothing is saved otherwise.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    void mode(int index) {
        // Index 0 is the readout panel and 1 to 5 are R1, R2, W1, W2 and E2, as the tests use
        // them.
        activity.getActionBar().setSelectedNavigationItem(index);
        IECTermStart.idle();
    }

    void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    void click(int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        IECTermStart.runUntilDone();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @After
    public void stopMeter() throws Exception {
        // meter is null when a test never called startMeter.
        if (meter != null) meter.close();
        System.clearProperty(PhyPort.DEVICES_PROPERTY);
    }
}
