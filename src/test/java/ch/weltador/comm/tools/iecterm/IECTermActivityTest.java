package ch.weltador.comm.tools.iecterm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Message;
import android.preference.EditTextPreference;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class IECTermActivityTest extends AppTestBase {

    private String trace() {
        return text(R.id.frag_traceView);
    }

    private int color(int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    private void restart() {
        activity.finish();
        controller.pause().stop().destroy();
        start();
    }

    @Test
    public void startShowsTheSixModesTheDeviceFieldAndTheReadoutPanelWithTheServiceBound() {
        start();
        ActionBar bar = activity.getActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
        assertEquals(6, bar.getNavigationItemCount());
        assertEquals(0, bar.getSelectedNavigationIndex());
        assertNotNull(activity.findViewById(R.id.frag_iecterm_edit_device));
        assertEquals("Read", text(R.id.button_ro));
        assertEquals("Show", text(R.id.button_ro_show));
        assertNotNull(activity.findViewById(R.id.frag_traceView));
        assertNotNull(activity.serviceBinder);
    }

    @Test
    public void readoutFromTheZehProbeIsTracedSavedAndShown() throws Exception {
        startMeter(null, METER);
        start();
        // Before any readout the view opens empty.
        activity.findViewById(R.id.button_ro_show).performClick();
        Intent show = shadowOf(activity).getNextStartedActivity();
        TableLayout table = Robolectric.buildActivity(IECTermActivityReadoutView.class, show).setup().get().findViewById(R.id.readout_table);
        assertEquals(0, table.getChildCount());

        click(R.id.button_ro);
        assertEquals("passed", text(R.id.frag_ro_text_result));
        assertEquals(Color.GREEN, color(R.id.frag_ro_text_result));
        String trace = trace();
        assertTrue(trace, trace.contains("-- IO endpoint ZEH01 opened"));
        assertTrue(trace, trace.contains("-> /?!<0D><0A>"));
        assertTrue(trace, trace.contains("<- /ABC5METER<0D><0A>"));
        assertTrue(trace, trace.contains("-> <06>050<0D><0A>"));
        assertTrue(trace, trace.contains("<- 1.8.0(001234.5*kWh)<0D><0A>"));
        assertTrue(trace, trace.contains("-- Readout completed"));
        assertTrue(trace, trace.contains("-- IO endpoint ZEH01 closed"));

        activity.findViewById(R.id.button_ro_show).performClick();
        table = Robolectric.buildActivity(IECTermActivityReadoutView.class, shadowOf(activity).getNextStartedActivity())
                .setup().get().findViewById(R.id.readout_table);
        assertEquals(3, table.getChildCount());
        assertEquals("1.8.0            001234.5 kWh", ((TextView) ((TableRow) table.getChildAt(1)).getChildAt(0)).getText().toString());
    }

    @Test
    public void r1SendsTheNumberAsTwoHexDigitsAndShowsTheAnswer() throws Exception {
        startMeter(null, METER);
        start();
        mode(1);
        type(R.id.frag_r1_edit_code, "C.1");
        type(R.id.frag_r1_edit_data, "10");
        click(R.id.frag_command_r1);
        assertTrue(trace(), trace().contains("-> <01>R1<02>C.1(0A)<03>"));
        assertEquals("00", text(R.id.frag_r1_text_result));
        assertEquals(Color.GREEN, color(R.id.frag_r1_text_result));
    }

    @Test
    public void r2ReadsTheValueOfACode() throws Exception {
        startMeter(null, METER);
        start();
        mode(2);
        type(R.id.frag_r2_edit_code, "1.8.0");
        click(R.id.frag_command_r2);
        assertTrue(trace(), trace().contains("-> <01>R2<02>1.8.0()<03>"));
        assertEquals("001234.5", text(R.id.frag_r2_text_result));
    }

    @Test
    public void w1IsAcknowledgedAndTheNextReadShowsTheValue() throws Exception {
        startMeter(null, METER);
        start();
        mode(3);
        type(R.id.frag_w1_edit_code, "C.1");
        type(R.id.frag_w1_edit_data, "42");
        click(R.id.frag_command_w1);
        assertEquals("passed", text(R.id.frag_w1_text_result));
        assertEquals(Color.GREEN, color(R.id.frag_w1_text_result));
        mode(2);
        type(R.id.frag_r2_edit_code, "C.1");
        click(R.id.frag_command_r2);
        assertEquals("42", text(R.id.frag_r2_text_result));
    }

    @Test
    public void w2RefusedWithNakIsResentUpToTheRetryCountThenFails() throws Exception {
        startMeter(null, METER);
        start();
        mode(4);
        type(R.id.frag_w2_edit_code, "9.9.9");
        type(R.id.frag_w2_edit_data, "1");
        click(R.id.frag_command_w2);
        // the first send and three retries
        assertEquals(4, trace().split("-> <01>W2<02>9.9.9\\(1\\)").length - 1);
        assertEquals("failed", text(R.id.frag_w2_text_result));
        assertEquals(Color.RED, color(R.id.frag_w2_text_result));
    }

    @Test
    public void e2WritesToTheMeter() throws Exception {
        startMeter(null, METER);
        start();
        mode(5);
        type(R.id.frag_e2_edit_code, "C.1");
        type(R.id.frag_e2_edit_data, "7");
        click(R.id.frag_command_e2);
        assertTrue(trace(), trace().contains("-> <01>E2<02>C.1(7)<03>"));
        assertEquals("passed", text(R.id.frag_e2_text_result));
    }

    @Test
    public void p1SendsTheMaskedPasswordAndARefusalFails() throws Exception {
        startMeter("secret", METER);
        prefs().putString("iecprt_security_level", "P1").putString("iecprt_security_passw", "secret").commit();
        start();
        mode(2);
        type(R.id.frag_r2_edit_code, "1.8.0");
        click(R.id.frag_command_r2);
        assertEquals("001234.5", text(R.id.frag_r2_text_result));
        assertTrue(trace(), trace().contains("-> <01>P1<02>(********)<03>"));
        assertFalse(trace().contains("secret"));
        // a key that is equal to the literal but another instance, as one read from a parcel
        Message p1 = Message.obtain(activity.uiHandler, 2011);
        p1.getData().putString(new String("iec-prog-mode-p1"), "\u0001P1\u0002(secret)\u0003");
        activity.uiHandler.handleMessage(p1);
        assertFalse(trace().contains("secret"));

        prefs().putString("iecprt_security_passw", "wrong").commit();
        click(R.id.frag_command_r2);
        assertEquals("failed", text(R.id.frag_r2_text_result));
        assertTrue(trace(), trace().contains("-- Programming mode refused"));
    }

    @Test
    public void aValueChangedOnTheSettingsScreenIsUsedByTheNextCommand() throws Exception {
        startMeter(null, METER);
        start();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        IECTermSettingsActivity settings = Robolectric.buildActivity(IECTermSettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ((EditTextPreference) settings.findPreference("iecphy_maxbaud")).setText("4800");
        click(R.id.button_ro);
        assertTrue(trace(), trace().contains("-> <06>040<0D><0A>"));
        assertTrue(trace(), trace().contains("-- Baud rate 4800"));
    }

    @Test
    public void aboutShowsTheVersionNameAndUpReturnsToTheMainScreen() {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        IECTermActivityAbout about = Robolectric.buildActivity(IECTermActivityAbout.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("1.0", ((TextView) about.findViewById(R.id.version_text)).getText().toString());
        shadowOf(about).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(about).getNextStartedActivity();
        assertEquals(IECTermActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void traceKeepsTheNewestLinesIsClearedByItsMenuAndComesBackAfterAFinish() {
        start();
        TraceViewFragment traceView = (TraceViewFragment) activity.getFragmentManager().findFragmentById(R.id.ui_trace_container);
        for (int i = 0; i <= 2000; i++) traceView.appendTrace("line " + i + "\n");
        assertFalse(trace().contains("line 1800\n"));
        assertTrue(trace().contains("line 1801\n"));
        assertTrue(trace().endsWith("line 2000\n"));

        // the long press opens the context menu; its item clears the trace
        assertTrue(activity.findViewById(R.id.frag_traceView).showContextMenu());
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Clear trace", menu.getAdapter().getItem(0).toString());
        shadowOf(menu).performItemClick(0);
        assertEquals("", trace());

        traceView.appendTrace("kept\n");
        restart();
        assertEquals("kept\n", trace());
        // once only: a later pause and resume keeps it as it is
        controller.pause().resume();
        assertEquals("kept\n", trace());
    }

    @Test
    public void logOutputAppendsEveryTraceLineAndStartRotatesTheLog() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File files = new File(Environment.getExternalStorageDirectory(), "Android/data/ch.weltador.comm.tools.iecterm/files");
        File log = new File(files, "log");
        File dat = new File(files, "dat");
        log.mkdirs();
        dat.mkdirs();
        Files.writeString(new File(log, "iecterm-log.txt").toPath(), "old\n");
        Files.writeString(new File(dat, "iecterm-dta.txt").toPath(), "data\n");
        startMeter(null, METER);
        prefs().putBoolean("is_log_output", true).commit();
        start();
        assertEquals("old\n", Files.readString(new File(log, "iecterm-log-save.txt").toPath()));
        assertFalse(new File(log, "iecterm-log.txt").exists());
        assertEquals("data\n", Files.readString(new File(dat, "iecterm-dta-save.txt").toPath()));
        assertFalse(new File(dat, "iecterm-dta.txt").exists());

        click(R.id.button_ro);
        String logged = Files.readString(new File(log, "iecterm-log.txt").toPath());
        assertTrue(logged, logged.contains(" -> /?!<0D><0A>\n"));
        assertEquals(trace().split("\n").length, logged.split("\n").length);
    }

    @Test
    public void addressModeAndEachPanelAreRestored() throws Exception {
        startMeter(null, METER);
        start();
        click(R.id.button_ro);
        mode(3);
        mode(0);
        assertEquals("passed", text(R.id.frag_ro_text_result));

        mode(3);
        type(R.id.frag_w1_edit_code, "C.1");
        type(R.id.frag_w1_edit_data, "5");
        click(R.id.frag_command_w1);
        mode(4);
        mode(3);
        assertEquals("C.1", text(R.id.frag_w1_edit_code));
        assertEquals("5", text(R.id.frag_w1_edit_data));
        assertEquals("passed", text(R.id.frag_w1_text_result));
        assertEquals(Color.GREEN, color(R.id.frag_w1_text_result));

        type(R.id.frag_iecterm_edit_device, "12345678");
        restart();
        assertEquals(3, activity.getActionBar().getSelectedNavigationIndex());
        assertEquals("12345678", text(R.id.frag_iecterm_edit_device));
        assertEquals("C.1", text(R.id.frag_w1_edit_code));
    }

    @Test
    public void invalidInputIsMarkedWhileTypedAndRefusedWithAToast() throws Exception {
        start();
        mode(3);
        type(R.id.frag_w1_edit_code, "(");
        assertEquals("Invalid character in code", ((EditText) activity.findViewById(R.id.frag_w1_edit_code)).getError().toString());
        click(R.id.frag_command_w1);
        assertEquals("Invalid character in code", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.frag_w1_text_result));
        type(R.id.frag_w1_edit_code, "C.1");
        assertNull(((EditText) activity.findViewById(R.id.frag_w1_edit_code)).getError());
        // the data goes through the data rule: a star is refused; 17 characters are sent and,
        // with no probe listed, fail
        type(R.id.frag_w1_edit_data, "1*2");
        click(R.id.frag_command_w1);
        assertEquals("", text(R.id.frag_w1_text_result));
        type(R.id.frag_w1_edit_data, "12345678901234567");
        click(R.id.frag_command_w1);
        assertEquals("failed", text(R.id.frag_w1_text_result));

        mode(1);
        type(R.id.frag_r1_edit_data, "65");
        assertEquals("Enter a number from 0 to 64", ((EditText) activity.findViewById(R.id.frag_r1_edit_data)).getError().toString());
        click(R.id.frag_command_r1);
        assertEquals("Enter a number from 0 to 64", ShadowToast.getTextOfLatestToast());
    }
}
