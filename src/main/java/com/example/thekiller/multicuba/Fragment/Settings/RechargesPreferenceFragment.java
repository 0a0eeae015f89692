/*
 * Shows the recharge settings from pref_recharges and stores them in the private "MultiCuba"
 * preferences file. For the "default_mount" and "connection_type" lists, the selected entry's
 * label is shown as the summary. onCreate calls the listener once by hand with each stored value,
 * so the summaries are correct when the screen opens.
 */
package com.example.thekiller.multicuba.Fragment.Settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.example.thekiller.multicuba.Activity.SettingsActivity;
import com.example.thekiller.multicuba.R;

public class RechargesPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The file name and mode are set before addPreferencesFromResource, so the inflated
        // preferences read and write that file.
        getPreferenceManager().setSharedPreferencesName("MultiCuba");
        getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
        addPreferencesFromResource(R.xml.pref_recharges);
        setHasOptionsMenu(true);

        ListPreference defaultMountPreference = (ListPreference) findPreference("default_mount");
        defaultMountPreference.setOnPreferenceChangeListener(this);
        onPreferenceChange(defaultMountPreference, defaultMountPreference.getValue());

        ListPreference rechargePreference = (ListPreference) findPreference("connection_type");
        rechargePreference.setOnPreferenceChangeListener(this);
        onPreferenceChange(rechargePreference, rechargePreference.getValue());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home arrow starts SettingsActivity instead of relying on the default back behaviour.
        if (id == android.R.id.home) {
            startActivity(new Intent(getActivity(), SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference.getKey().equals("default_mount") ||
                preference.getKey().equals("connection_type")) {
            String stringValue = newValue.toString();
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);

            preference.setSummary(
                    index >= 0
                            ? listPreference.getEntries()[index]
                            : null);

        }
        return true;
    }
}
