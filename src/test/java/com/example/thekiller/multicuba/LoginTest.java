/*
 * Exercises the start and registration flow. StartActivity routes to LoginActivity, or to
 * UnlockActivity once registered, and LoginActivity registers either over the internet or by mail
 * against the test's server and mailbox. Tests check the outcome in shared preferences, in the
 * fragment filling R.id.login_fragment, in the dialog and in the next started activity. Mail
 * registration passes through UpdateFragment, which waits for the reply that answerMailsAndWait()
 * supplies. The flags is_register and email in preferences decide where start goes, so tests set
 * them before building activities.
 */
package com.example.thekiller.multicuba;

import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.example.thekiller.multicuba.Activity.LoginActivity;
import com.example.thekiller.multicuba.Database.DatabaseHelper;
import com.example.thekiller.multicuba.Entity.Recharge;
import com.example.thekiller.multicuba.Activity.UnlockActivity;
import com.example.thekiller.multicuba.Fragment.Login.RegisterFragment;
import com.example.thekiller.multicuba.Fragment.Login.UpdateFragment;
import com.example.thekiller.multicuba.Network.Mail.MailReader;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import javax.mail.MessagingException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Opening the app and registering, over the internet and by mail. */
public class LoginTest extends AppTest {

    /**
     * Builds StartActivity and returns the LoginActivity it started. Calling it again builds a
     * fresh pair over the same preferences.
     */
    private LoginActivity open() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        return next(start, LoginActivity.class);
    }

    /**
     * Tells whether the fragment currently in the login container is of the given class.
     */
    private boolean shows(LoginActivity login, Class<?> fragment) {
        return fragment.isInstance(login.getSupportFragmentManager().findFragmentById(R.id.login_fragment));
    }

    @Test
    public void startOpensLoginOnNewInstallUpdateWhileMailWaitsAndUnlockOnceRegistered() {
        LoginActivity login = open();
        assertTrue(shows(login, RegisterFragment.class));
        // The first start stores a 32-character imei. A second start must read the same value back
        // rather than make a new one.
        String imei = prefs().getString("imei", null);
        assertEquals(32, imei.length());
        assertEquals(imei, open().getPreferences().getString("imei", null));

        // An e-mail saved without is_register means a mail registration is still pending, so login
        // opens on UpdateFragment.
        prefs().edit().putString("email", SELLER).commit();
        assertTrue(shows(open(), UpdateFragment.class));

        // With is_register set, start skips login and goes to UnlockActivity.
        prefs().edit().putBoolean("is_register", true).commit();
        next(Robolectric.buildActivity(StartActivity.class).setup().get(), UnlockActivity.class);
    }

    @Test
    public void registerOverInternetStoresKeyRatesAndSequence() throws Exception {
        // The server already holds a recharge with id 7 for this seller. After registering, the
        // local id sequence continues from it, so the first local row gets 8.
        server.recharges.add(new JSONObject().put("id", 7).put("owner", SELLER));
        LoginActivity login = open();
        click(login, R.id.radioButton_internet);
        type(login, R.id.email, SELLER);
        type(login, R.id.code, CODE);
        click(login, R.id.email_sign_in_button);
        // Registration finishes the activity when it is done, so the test waits for that before
        // checking.
        waitUntil(login::isFinishing);

        next(login, UnlockActivity.class);
        // The key given to the seller on the server must match the one stored locally.
        // Registration also stores the connection type, the credit, a rate and the server URL.
        assertNotNull(seller.key);
        assertEquals(seller.key, prefs().getString("encryption_key", null));
        assertEquals("internet", prefs().getString("connection_type", null));
        assertTrue(prefs().getBoolean("is_register", false));
        assertEquals(500f, prefs().getFloat("credit", 0), 0.001);
        assertEquals(0.9f, prefs().getFloat("rate_20", 0), 0.001);
        assertEquals(server.getUrl(), prefs().getString("url_server", null));

        // Creating an empty recharge shows where the local id sequence now starts.
        Recharge recharge = new Recharge();
        OpenHelperManager.getHelper(login, DatabaseHelper.class).getRechargeDao().create(recharge);
        assertEquals(8, recharge.getId());
    }

    @Test
    public void registerFormErrorsSendNothing() {
        // Invalid input must set the field errors and send nothing: no key handed out, no dialog,
        // and no pending server request.
        LoginActivity login = open();
        click(login, R.id.radioButton_internet);
        // A malformed e-mail and a code containing a letter give format errors. An empty e-mail
        // and a three-digit code give the required and length errors.
        type(login, R.id.email, "no-es-correo");
        type(login, R.id.code, "12a456");
        click(login, R.id.email_sign_in_button);
        assertEquals(login.getString(R.string.error_invalid_format_code), ((TextView) login.findViewById(R.id.code)).getError().toString());
        assertEquals(login.getString(R.string.error_invalid_email), ((TextView) login.findViewById(R.id.email)).getError().toString());

        type(login, R.id.email, "");
        type(login, R.id.code, "123");
        click(login, R.id.email_sign_in_button);
        assertEquals(login.getString(R.string.error_invalid_length_code), ((TextView) login.findViewById(R.id.code)).getError().toString());
        assertEquals(login.getString(R.string.error_field_required), ((TextView) login.findViewById(R.id.email)).getError().toString());
        // The mail option also requires the password field, which is left empty here.
        click(login, R.id.radioButton_nauta);
        type(login, R.id.email, SELLER);
        type(login, R.id.code, CODE);
        click(login, R.id.email_sign_in_button);
        assertEquals(login.getString(R.string.error_field_required), ((TextView) login.findViewById(R.id.password)).getError().toString());
        // Idling the main looper runs any posted work before the checks that nothing was sent.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(seller.key);
        assertNull(dialog());
        assertEquals(0, server.pending());
    }

    @Test
    public void refusedCodeShowsServerErrorAndReturnsToForm() {
        // An old e-mail in preferences must be cleared when the server refuses the code.
        prefs().edit().putString("email", "viejo@nauta.cu").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Selects fragment 0 and idles, so that the form with the email and code fields is showing
        // before typing.
        login.setFragment(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        click(login, R.id.radioButton_internet);
        type(login, R.id.email, SELLER);
        type(login, R.id.code, "654321");
        click(login, R.id.email_sign_in_button);
        // The code typed differs from the accepted one, so the flow ends in a dialog saying it is
        // not valid.
        waitUntil(() -> dialog() != null && dialog().isShowing());

        assertTrue(dialogText(), dialogText().contains("no es válido"));
        assertNull(prefs().getString("email", null));
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shows(login, RegisterFragment.class));
        assertFalse(login.isFinishing());
    }

    @Test
    public void registerByMailWaitsThenReadsTheInscriptionReply() {
        LoginActivity login = open();
        click(login, R.id.radioButton_nauta);
        type(login, R.id.email, SELLER);
        type(login, R.id.password, "clave");
        type(login, R.id.code, CODE);
        // Mail registration switches to UpdateFragment and saves the password. The reply mail then
        // finishes login, storing the key and the registered flag.
        click(login, R.id.email_sign_in_button);
        waitUntil(() -> shows(login, UpdateFragment.class));
        assertEquals("clave", prefs().getString("passw", null));

        answerMailsAndWait();
        waitUntil(login::isFinishing);
        next(login, UnlockActivity.class);
        assertEquals(seller.key, prefs().getString("encryption_key", null));
        assertTrue(prefs().getBoolean("is_register", false));
    }

    @Test
    public void updateWithoutReplyTellsTheUserToWait() {
        // With an e-mail and password saved but no reply in the mailbox, the update button reports
        // that the account is not validated yet, and the screen stays open.
        prefs().edit().putString("email", SELLER).putString("passw", "clave").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.update_sign_button);
        waitUntil(() -> dialog() != null && dialog().isShowing() && dialogText().contains("no ha sido validado"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void leavingDuringTheMailWaitReadsNoReplyLater() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        click(login, R.id.radioButton_nauta);
        type(login, R.id.email, SELLER);
        type(login, R.id.password, "clave");
        type(login, R.id.code, CODE);
        click(login, R.id.email_sign_in_button);
        waitUntil(() -> shows(login, UpdateFragment.class));

        // The activity is destroyed before the reply arrives. After the reply is answered, nothing
        // may be registered and no activity may start.
        controller.pause().stop().destroy();
        answerMailsAndWait();
        settle();
        assertFalse(prefs().getBoolean("is_register", false));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void eachMailReaderUsesItsOwnServer() throws Exception {
        // A nauta.cu address reads from its own mailbox. Another domain must try its own host, so
        // the error has to name imap.sld.cu rather than read the nauta mailbox.
        MailReader nauta = new MailReader(SELLER, "clave");
        nauta.connect("updated_inscription");
        nauta.disconnect();
        try {
            new MailReader("ana@infomed.sld.cu", "clave").connect("updated_inscription");
            fail("read the nauta.cu mailbox");
        } catch (MessagingException e) {
            assertTrue(e.toString(), e.getMessage().contains("imap.sld.cu"));
        }
    }
}
