/*
 * Covers PIN entry in ChangePinActivity and UnlockActivity, the settings screen, and the
 * connection type menu of RechargeActivity, each run after registered() has set up a seller.
 * Results are read from preferences, from the pin label and the field errors, and from which
 * activity starts next. ChangePinActivity needs the PIN typed twice. Whether it then opens
 * MainActivity or only finishes depends on the IS_SETTINGS extra of its intent.
 */
package com.example.thekiller.multicuba;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import com.example.thekiller.multicuba.Activity.ChangePinActivity;
import com.example.thekiller.multicuba.Activity.MainActivity;
import com.example.thekiller.multicuba.Activity.RechargeActivity;
import com.example.thekiller.multicuba.Activity.SettingsActivity;
import com.example.thekiller.multicuba.Activity.UnlockActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The PIN, the unlock screen, the settings and the connection type. */
public class PinTest extends AppTest {

    /**
     * Reads the hint above the PIN field, which changes as the PIN is typed, accepted and
     * confirmed.
     */
    private String label(ChangePinActivity activity) {
        return ((TextView) activity.findViewById(R.id.pin_label)).getText().toString();
    }

    @Test
    public void firstUnlockSetsPinTypedTwiceThenOpensMain() {
        registered("internet");
        // Removing the stored PIN makes UnlockActivity send the user to set one first.
        prefs().edit().remove("pin").commit();
        UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class).setup().get();
        ChangePinActivity change = next(unlock, ChangePinActivity.class);

        // Two digits show the digit-count hint. Four digits switch the label to the
        // touch-to-continue hint.
        type(change, R.id.pin, "12");
        assertEquals(change.getString(R.string.pin_digits_count), label(change));
        type(change, R.id.pin, "1234");
        assertEquals(change.getString(R.string.pin_touch_continue), label(change));
        click(change, R.id.buttonAccept);
        assertEquals(change.getString(R.string.pin_confirm), label(change));

        // A different second entry shows a mismatch error on the field and stores nothing.
        type(change, R.id.pin, "4321");
        click(change, R.id.buttonAccept);
        assertEquals(change.getString(R.string.pin_mismatch), ((TextView) change.findViewById(R.id.pin)).getError().toString());
        assertNull(prefs().getString("pin", null));

        type(change, R.id.pin, "1234");
        click(change, R.id.buttonAccept);
        assertEquals("1234", prefs().getString("pin", null));
        next(change, MainActivity.class);
    }

    @Test
    public void unlockAcceptsOnlyTheStoredPin() {
        registered("internet");
        UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class).setup().get();
        // A wrong PIN clears the field, sets an error and keeps the screen open. The stored 1234
        // then opens MainActivity.
        type(unlock, R.id.pin, "9999");
        click(unlock, R.id.unlock);
        TextView pin = unlock.findViewById(R.id.pin);
        assertEquals("", pin.getText().toString());
        assertEquals(unlock.getString(R.string.error_invalid_pin), pin.getError().toString());
        assertFalse(unlock.isFinishing());

        type(unlock, R.id.pin, "1234");
        click(unlock, R.id.unlock);
        next(unlock, MainActivity.class);
    }

    @Test
    public void settingsShowSummariesAndChangePinReturnsToSettings() {
        registered("internet");
        // A default_mount of 30 must appear as the summary "$30.00 cuc", and the connection type
        // as "Internet".
        prefs().edit().putString("default_mount", "30").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.go_to_settings_button);
        SettingsActivity settings = next(main, SettingsActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("$30.00 cuc", fragment.findPreference("default_mount").getSummary().toString());
        assertEquals("Internet", fragment.findPreference("connection_type").getSummary().toString());

        // Clicks preference rows by their position on the screen. Positions 2 and 3 switch payout
        // on and confirm_send off, and 6 opens the PIN change. Reordering the preferences changes
        // which rows these positions hit.
        fragment.getPreferenceScreen().onItemClick(null, null, 2, 0);
        fragment.getPreferenceScreen().onItemClick(null, null, 3, 0);
        assertTrue(prefs().getBoolean("payout", false));
        assertFalse(prefs().getBoolean("confirm_send", true));

        fragment.getPreferenceScreen().onItemClick(null, null, 6, 0);
        // The intent carries IS_SETTINGS. After two matching entries the activity stores 5678,
        // finishes, and starts nothing.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra(ChangePinActivity.IS_SETTINGS, false));
        ChangePinActivity change = Robolectric.buildActivity(ChangePinActivity.class, intent).setup().get();
        for (int i = 0; i < 2; i++) {
            type(change, R.id.pin, "5678");
            click(change, R.id.buttonAccept);
        }
        assertEquals("5678", prefs().getString("pin", null));
        assertTrue(change.isFinishing());
        assertNull(shadowOf(change).getNextStartedActivity());
    }

    @Test
    public void connectionTypeFromRechargeMenuIsStoredAndUsed() {
        registered("email");
        RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        // Item 1 of the connection dialog selects internet. It is saved both in preferences and in
        // the activity's connectionType field.
        shadowOf(recharge).clickMenuItem(R.id.change_connection_type);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) dialog();
        dialog.getListView().performItemClick(null, 1, 1);
        assertEquals("internet", prefs().getString("connection_type", null));
        assertEquals("internet", recharge.connectionType);
    }
}
