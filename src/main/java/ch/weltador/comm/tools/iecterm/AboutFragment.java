/*
 * Inflates the about layout and fills its version text view from the static versionName field of
 * IECTermActivityAbout.
 */
package ch.weltador.comm.tools.iecterm;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Fragment showing the application version.
 */
public class AboutFragment extends Fragment {

    private TextView versionText;

    public AboutFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_iecterm_activity_about, container, false);
        versionText = (TextView) rootView.findViewById(R.id.version_text);
        // The field is read each time the view is created, so the text shows whatever value it
        // holds at that moment.
        versionText.setText(IECTermActivityAbout.versionName);
        return rootView;
    }
}
