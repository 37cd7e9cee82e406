/*
 * Shows the app's preferences in a fragment that replaces the activity's content. The fragment
 * shows the stored company headers and sales tax as summaries and fills the region list from
 * FirebaseHelper.listRegion, using each name as both label and value. The list is disabled while
 * forceRegion is set. Choosing a region asks FirebaseHelper.getCompanyInfo for that region's
 * company data, passing the preference screen.
 */
package com.elraria.panhui.pos;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new CompanyInfoFragment())
                .commit();
    }

    public static class CompanyInfoFragment extends PreferenceFragment {
        /**
         * Set by FirebaseHelper.getDeviceSetting when the server fixes this device's region; the
         * region can then not be changed here.
         */
        public static boolean forceRegion = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            // the company headers and tax are filled in from the server and only shown here
            SharedPreferences pref = getPreferenceManager().getSharedPreferences();
            findPreference("pref_header_a4").setSummary(pref.getString("pref_header_a4", ""));
            findPreference("pref_header_tp").setSummary(pref.getString("pref_header_tp", ""));
            findPreference("pref_sales_tax").setSummary(pref.getString("pref_sales_tax", ""));

            // The list of choices is taken as it stands when the fragment is created.
            String[] regions = FirebaseHelper.listRegion.toArray(new String[0]);
            ListPreference listRegion = (ListPreference) findPreference("pref_region");
            listRegion.setEntries(regions);
            listRegion.setEntryValues(regions);
            listRegion.setEnabled(!forceRegion);
            listRegion.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    FirebaseHelper.getCompanyInfo(newValue.toString(), getPreferenceScreen());
                    // Returning true lets the chosen region be stored.
                    return true;
                }
            });
        }
    }
}
