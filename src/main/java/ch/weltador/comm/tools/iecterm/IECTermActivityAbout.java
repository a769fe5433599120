/*
 * Shows the about screen. It sets up the action bar for up navigation, adds the about fragment
 * only on first creation, and stores the package version name in a static field. Selecting home
 * starts the main terminal activity with clear-top, so the about screen leaves the back stack.
 */
package ch.weltador.comm.tools.iecterm;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class IECTermActivityAbout extends Activity
{
    // Holds version name from manifest
    static String versionName;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();

        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_box));

        // Enable the home button as up navigation
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_iecterm_activity_about);
        if (savedInstanceState == null)
        {
            // Skipped on recreation because the fragment manager restores the added fragment
            // itself; adding it again would stack a second copy.
            getFragmentManager().beginTransaction().add(R.id.container, new AboutFragment()).commit();
        }

        try
        {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionName = pInfo.versionName;
        }
        catch (Exception ex)
        {
            // On any failure the exception message is stored in place of the version, so
            // versionName still gets a value, which is null when the exception has no message.
            versionName = ex.getMessage();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without inflating anything, so this screen has no options menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        switch (id)
        {
        case android.R.id.home:
            Intent intent = new Intent(this, IECTermActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return true;

        default:
            break;
        }

        return super.onOptionsItemSelected(item);
    }

}
