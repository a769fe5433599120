/*
 * Builds its whole screen from the preferences resource in onCreate and has no logic of its own.
 * The framework stores each edited value as it changes.
 */
package ch.weltador.comm.tools.iecterm;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. It writes the default shared preferences that IECTermActivity reads when
 * it builds the settings of the next command.
 */
public class IECTermSettingsActivity extends PreferenceActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
