/*
 * Sets up the registration screen. On first creation it stores a device code in the "MultiCuba"
 * preferences if none is there yet. It then shows UpdateFragment when an e-mail is already saved,
 * and RegisterFragment otherwise. Fragments reach shared state through this activity: the
 * preferences, a lazily opened DatabaseHelper that onDestroy releases, a wait flag that only turns
 * on, and an adapter of contact e-mails for suggestions.
 */
package com.example.thekiller.multicuba.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;

import com.example.thekiller.multicuba.Database.DatabaseHelper;
import com.example.thekiller.multicuba.Fragment.Login.RegisterFragment;
import com.example.thekiller.multicuba.Fragment.Login.UpdateFragment;
import com.example.thekiller.multicuba.R;
import com.example.thekiller.multicuba.Util.PhoneUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.READ_CONTACTS;

/**
 * Registration screen. It shows RegisterFragment (0), or UpdateFragment (1) while a mail
 * inscription waits for the server's reply.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Opened in onCreate, so getPreferences returns null if called before that.
     */
    private SharedPreferences preferences;
    private DatabaseHelper databaseHelper;
    /**
     * False until setShowWaitDialog runs; nothing here turns it back off for this activity
     * instance.
     */
    private boolean showWaitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        preferences = getApplicationContext().getSharedPreferences("MultiCuba", Context.MODE_PRIVATE);
        // Every request sends this code in its subject; it is made once per install.
        if (preferences.getString("imei", null) == null)
            preferences.edit().putString("imei", PhoneUtil.getImeiCode()).apply();

        // Skipped on recreation because the fragment manager restores the shown fragment itself;
        // replacing it again would throw away that fragment's state.
        if (savedInstanceState == null)
            setFragment(preferences.getString("email", null) != null ? 1 : 0);
    }

    /**
     * Any index other than 1 gives RegisterFragment, and replace drops whatever fragment held
     * login_fragment.
     */
    public void setFragment(int index) {
        Fragment fragment = index == 1 ? new UpdateFragment() : new RegisterFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.login_fragment, fragment).commit();
    }

    /**
     * Makes the next UpdateFragment wait TIME_WAITING seconds and then read the reply.
     */
    public void setShowWaitDialog() {
        showWaitDialog = true;
    }

    public boolean isShowWaitDialog() {
        return showWaitDialog;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Opened on the first call and cached, so OpenHelperManager sees one getHelper, which the
     * single releaseHelper in onDestroy matches.
     */
    public DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    /**
     * The e-mail addresses of the phone's contacts, when READ_CONTACTS is granted.
     */
    public ArrayAdapter<String> getEmailsAdapter() {
        List<String> emails = new ArrayList<>();
        // Before Android 6.0 the permission is granted at install, so only later versions check at
        // runtime; when it is denied the list stays empty and the adapter offers nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                checkSelfPermission(READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS}, null, null, null);
            if (c != null) {
                while (c.moveToNext())
                    emails.add(c.getString(0));
                c.close();
            }
        }
        return new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, emails);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases only if a helper was taken, keeping OpenHelperManager's use count balanced;
        // clearing the field prevents a second release.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }
}
