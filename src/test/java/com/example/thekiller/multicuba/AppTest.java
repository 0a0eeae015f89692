package com.example.thekiller.multicuba;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import rechargeserver.Account;
import rechargeserver.RechargeServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up: a fresh stand-in server with one seller for each test, and helpers that drive
 * the app as a person would and wait for its background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String SELLER = "vendedor@nauta.cu";
    protected static final String CODE = "123456";
    protected static final String KEY = "0123456789abcdef";

    protected RechargeServer server;
    protected Account seller;

    @Before
    public void startServer() throws Exception {
        // Robolectric gives each test a new application, while ORMLite keeps its helper in a static.
        OpenHelperManager.setHelper(null);
        server = new RechargeServer();
        seller = server.seed(SELLER, "Vendedor", CODE, 500);
        server.start();
        prefs().edit().putString("url_server", server.getUrl()).commit();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    protected SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MultiCuba", Context.MODE_PRIVATE);
    }

    /** The state a registration leaves, over the given connection type, with PIN 1234. */
    protected void registered(String connectionType) {
        seller.key = KEY;
        prefs().edit().putString("email", SELLER).putString("passw", "clave").putString("imei", "imei0")
                .putString("encryption_key", KEY).putBoolean("is_register", true).putString("pin", "1234")
                .putString("connection_type", connectionType).putFloat("credit", 500f).commit();
    }

    /** Launches the activity the given one started, as the system would. */
    protected <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started by " + from, intent != null);
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(expected.getName()));
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Runs the main looper until the condition holds, letting background tasks finish. */
    protected void waitUntil(BooleanSupplier condition) {
        waitUntil(condition, 30);
    }

    protected void waitUntil(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** Waits until no background task runs and the main looper has nothing left to do. */
    protected void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // held over several rounds, since a task just handed to a new worker does not count as active yet
        int[] quiet = {0};
        waitUntil(() -> {
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle();
            quiet[0] = idle ? quiet[0] + 1 : 0;
            return quiet[0] == 5;
        });
    }

    /** Waits for the stand-in to answer the mails it has, then lets the app's wait timer run out. */
    protected void answerMailsAndWait() {
        waitUntil(() -> server.pending() == 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
    }

    protected Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The shown dialog's text from NotifyUtil's title and message views. */
    protected String dialogText() {
        Dialog d = dialog();
        TextView title = d.findViewById(R.id.text_title);
        TextView message = d.findViewById(R.id.text_message);
        return (title == null ? "" : title.getText() + ": ") + (message == null ? "" : message.getText());
    }

    /** The message of a dialog built with a plain message. */
    protected String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    protected void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }
}
