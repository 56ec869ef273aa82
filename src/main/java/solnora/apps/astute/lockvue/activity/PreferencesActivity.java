/*
 * Hosts a PreferenceFragment that puts the preferences resource into the activity's content area,
 * replacing whatever was shown there.
 */
package solnora.apps.astute.lockvue.activity;

import solnora.apps.astute.lockvue.R;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;

/**
 * Settings: one-step unlock, offered only while the user's locks allow it, and tooltips.
 */
public class PreferencesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            // onestepunlock stays disabled unless the fragment's shared preferences hold
            // onestepunlockeligibility as true; a missing key counts as false. The value is read
            // once at creation, so a later change only shows when the screen is opened again.
            findPreference("onestepunlock").setEnabled(getPreferenceManager().getSharedPreferences()
                    .getBoolean("onestepunlockeligibility", false));
        }
    }
}
