/*
 * Hosts the IEC terminal screen. It builds the navigation list, the terminal, readout and trace
 * fragments and the file log, then binds to the protocol service. Commands from the fragments
 * arrive in onCommandReceived, which builds fresh settings from the default shared preferences,
 * fills in password, security level and device address, and hands the command to the service
 * binder. The device address and the selected mode are kept in activity-private preferences, saved
 * on pause and restored on resume.
 */
package ch.weltador.comm.tools.iecterm;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import ch.weltador.comm.protocols.iec.IECProtocolBinder;
import ch.weltador.comm.protocols.iec.IECProtocolCommand;
import ch.weltador.comm.protocols.iec.IECProtocolService;
import ch.weltador.comm.protocols.iec.IECProtocolSettings;
import ch.weltador.comm.protocols.iec.ProgramMode;

import java.util.ArrayList;
import java.util.List;

public class IECTermActivity extends Activity implements CommandCallback
{
    // Preference Keys
    public final String deviceAddressKey = "state_device_address";
    /**
     * The finishing marker is written only while the activity is finishing, and restoreState
     * restores nothing unless it is present.
     */
    public final String useAsFnOnlyKey = "state_use_as_fn_only";
    public final String dtaAppendKey = "state_dta_append";
    public final String activeFragKey = "state_active_frag";
    public final String finishingKey = "state_finishing_r1";

    /**
     * Gates onCommandReceived; while this is false, incoming commands are dropped.
     */
    private boolean fnOnlyMode = false;
    private ServiceConnection serviceConnection = new IecServiceConnection(this);
    private ActionBar.OnNavigationListener navigationListener = new NavigationListener(this);
    /**
     * Index into the action bar navigation list built in onCreate, from 0 for the first entry to 5
     * for the last.
     */
    private int activeFragment = 0;
    Bundle savedState;
    /**
     * Read by onCommandReceived, so commands can only be executed once this has been assigned.
     */
    IECProtocolBinder serviceBinder;
    IecPortAdapter endpointStore;
    ReadoutHandler uiHandler;

    void setActiveFragment(int value)
    {
        activeFragment = value;
    }

    /**
     * Saves the device address and the active fragment. If isFinishing(), the finishing marker is saved as well.
     */
    private void saveState(SharedPreferences prefs)
    {
        SharedPreferences.Editor editor = prefs.edit();

        {
            EditText edtDevice = (EditText) findViewById(R.id.frag_iecterm_edit_device);
            // Trimmed so that leading or trailing spaces typed in the field are not saved.
            editor.putString(deviceAddressKey, edtDevice.getText().toString().trim());
            editor.putInt(activeFragKey, this.getActiveFragment());

            if (this.isFinishing())
            {
                editor.putString(finishingKey, "true");
            }
        }
        // commit writes synchronously, so the state is on disk before onPause returns.
        editor.commit();
    }

    void setFnOnlyMode(boolean value)
    {
        fnOnlyMode = value;
    }

    private IECProtocolSettings buildSettings()
    {
        SharedPreferences prefs;
        String devExtId;
        IECProtocolSettings settings;

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Get endpoint id and store
        devExtId = endpointStore.findDeviceId();
        // The id is stored only when non-empty, so an empty lookup keeps whatever endpoint was
        // stored before.
        if (!devExtId.isEmpty())
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("io_endpoint", devExtId);
            editor.apply();
        }

        // Get and set settings
        settings = new IECProtocolSettings();
        // The numeric values below are read as strings and parsed with Integer.parseInt, so a
        // stored non-numeric value such as "abc" throws NumberFormatException out of this method.
        settings.setIoEndpoint(prefs.getString(getResources().getString(R.string.settings_iecp_pref_io_endpoint),
                getResources().getString(R.string.settings_iecp_io_end_point_def)));

        settings.setBaudSwitchTime(Integer.parseInt(prefs.getString(getResources().getString(R.string.settings_iecp_pref_iecphy_baudrate_switchtime),
                getResources().getString(R.string.settings_iecp_baudrate_switchtime_def))));

        settings.setFirstByteTimeout(Integer.parseInt(prefs.getString(getResources()
                .getString(R.string.settings_iecp_pref_iecphy_first_bytetimeout),
                getResources().getString(R.string.settings_iecp_first_bytetimeout_def))));

        settings.setInterByteTimeout(Integer.parseInt(prefs.getString(getResources()
                .getString(R.string.settings_iecp_pref_iecphy_inter_bytetimeout),
                getResources().getString(R.string.settings_iecp_inter_bytetimeout_def))));

        settings.setStartBaud(Integer.parseInt(prefs.getString(getResources().getString(R.string.settings_iecp_pref_iecphy_startbaud),
                getResources().getString(R.string.settings_iecp_startbaud_def))));

        settings.setMaxBaud(Integer.parseInt(prefs.getString(getResources().getString(R.string.settings_iecp_pref_iecphy_maxbaud),
                getResources().getString(R.string.settings_iecp_maxbaud_def))));

        settings.setResponseTime(Integer.parseInt(prefs.getString(getResources().getString(R.string.settings_iecp_pref_iecphy_responsetime),
                getResources().getString(R.string.settings_iecp_responsetime_def))));

        // Retry count, echo, extended mode and verbose are not read from preferences, so they keep
        // the settings constructor defaults, for example three retries.
        settings.setLogOutput(prefs.getBoolean(getResources().getString(R.string.settings_iecp_pref_is_log_output), false));

        // Logging is switched on or off globally each time settings are built, following the
        // log-output preference.
        FileLog.setEnabled(settings.isLogOutput());

        return settings;
    }

    /**
     * Restores the saved state on resume.
     */
    private void restoreState(SharedPreferences prefs)
    {
        String devAddr = null;
        EditText edtDevice;

        edtDevice = (EditText) findViewById(R.id.frag_iecterm_edit_device);

        // Check if needs to restore state
        if (prefs.getString(finishingKey, null) != null)
        {
            // Restore device address
            devAddr = prefs.getString(deviceAddressKey, null);
            if (devAddr != null) edtDevice.setText(devAddr);

            this.setActiveFragment(prefs.getInt(activeFragKey, 0));
            // Selecting the stored index makes the action bar show the restored mode; for example,
            // 2 selects the third list entry.
            getActionBar().setSelectedNavigationItem(getActiveFragment());
        }
    }

    /**
     * @return Value of attribute fnOnlyMode
     */
    private boolean isFnOnlyMode()
    {
        return fnOnlyMode;
    }

    /**
     * Returns value of the attribute activeFragment. This attribute indicates the current mode of operation and is used to restore it.
     * 
     * @return Value of attribute activeFragment
     */
    public int getActiveFragment()
    {
        return activeFragment;
    }

    /**
     * Callback method to handle "calls" from the fragments.
     */
    @Override
    public void onCommandReceived(IECProtocolCommand command)
    {
        if (isFnOnlyMode())
        {
            SharedPreferences prefs;
            EditText edtDevice;
            String strSecurityPassword;
            String securityLevel;

            prefs = PreferenceManager.getDefaultSharedPreferences(this);

            // Build the setting / i.e. apply settings.
            // settings are needed by the service that is called (see below).
            IECProtocolSettings settings = this.buildSettings();
            // setSettings stores a copy, so later changes to this settings object do not reach the
            // command once it is running.
            this.serviceBinder.setSettings(settings);
            edtDevice = (EditText) findViewById(R.id.frag_iecterm_edit_device);

            // Get Security level and password
            strSecurityPassword = prefs.getString(getResources().getString(R.string.settings_iecp_pref_iecprt_security_passw), "");
            // The level falls back to P0 when unset; Enum.valueOf throws IllegalArgumentException
            // if the stored text names no ProgramMode constant.
            securityLevel = prefs.getString(getResources().getString(R.string.settings_iecp_pref_iecprt_security_level), ProgramMode.P0.toString());

            // Set params and call service
            command.setPassword(strSecurityPassword);
            command.setSecurityLevel(Enum.valueOf(ProgramMode.class, securityLevel));
            command.setDeviceAddress(edtDevice.getText().toString().trim());

            // execute starts a new thread for each command and returns at once; results and errors
            // come back through the service's messages, not from this call.
            serviceBinder.execute(command);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        this.savedState = savedInstanceState;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iecterm);

        // For combo box of actionbar
        ActionBar actionBar = getActionBar();
        {
            // Setup action bar
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_box));

            // Populate navigation bar
            List<String> list = new ArrayList<String>();
            list.add(getResources().getString(R.string.navig_frag_ro));
            list.add(getResources().getString(R.string.navig_frag_r1));
            list.add(getResources().getString(R.string.navig_frag_r2));
            list.add(getResources().getString(R.string.navig_frag_w1));
            list.add(getResources().getString(R.string.navig_frag_w2));
            list.add(getResources().getString(R.string.navig_frag_e2));

            // Create new ArrayAdapter
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list);
            actionBar.setListNavigationCallbacks(spinnerArrayAdapter, navigationListener);
        }

        // Uses the application context so that the adapter does not keep a reference to this
        // activity.
        this.endpointStore = new IecPortAdapter(this.getApplicationContext());

        // Setup global stuff
        FileLog.initDirectories();
        // Runs on every creation, including recreation, so the log and data files are rotated each
        // time.
        FileLog.rotateLogFile();
        FileLog.rotateDataFile();
        this.uiHandler = new ReadoutHandler(this, this.getFragmentManager());

        // On recreation the fragment manager restores the three fragments itself. They are added
        // here only on a fresh start, together with resetting the mode index to 0.
        if (savedInstanceState == null)
        {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.container, new IecTermFragment());
            transaction.replace(R.id.ui_container, new IecReadoutFragment());
            transaction.replace(R.id.ui_trace_container, new TraceViewFragment());
            transaction.commit();

            setActiveFragment(0);
        }

        // BIND_AUTO_CREATE creates the service if it is not running; the binding is released in
        // onDestroy.
        bindService(new Intent(this, IECProtocolService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    protected void onDestroy()
    {
        // The handler is detached and its queued messages are dropped before unbinding, so no
        // pending message reaches the activity after teardown.
        this.uiHandler.setListener(null);
        this.uiHandler.removeCallbacksAndMessages(null);

        unbindService(serviceConnection);
        // Stopping as well as unbinding ends the service even if it was started rather than only
        // bound.
        stopService(new Intent(this, IECProtocolService.class));

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intentAbout;
        Intent intentSettings;

        // Handle item selection
        switch (item.getItemId())
        {
        case R.id.action_settings:
            intentSettings = new Intent(this, IECTermSettingsActivity.class);
            startActivity(intentSettings);
            return true;

        case R.id.action_about:
            intentAbout = new Intent(this, IECTermActivityAbout.class);
            startActivity(intentAbout);
            return true;

        default:
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        // getPreferences returns preferences private to this activity, separate from the default
        // shared preferences that hold the protocol settings.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        this.saveState(prefs);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        // Runs on every resume, but restoreState only applies values when the finishing marker is
        // present.
        this.restoreState(prefs);
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Only delegates; nothing extra goes into the bundle, because state is kept in preferences
        // instead.
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }
}
