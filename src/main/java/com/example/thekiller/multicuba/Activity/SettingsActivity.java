package com.example.thekiller.multicuba.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.example.thekiller.multicuba.Fragment.Settings.RechargesPreferenceFragment;

/**
 * Hosts the recharge settings. Its PIN entry opens ChangePinActivity with IS_SETTINGS set, so the
 * new PIN returns here (see pref_recharges).
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new RechargesPreferenceFragment()).commit();
    }
}
