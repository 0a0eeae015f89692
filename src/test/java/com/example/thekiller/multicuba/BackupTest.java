/*
 * Drives the backup screen and the SMS receiver under Robolectric, then checks the recharge table,
 * the backup folder on external storage, the dialogs and the posted notifications. Each backup
 * test reaches the screen through open(), which registers the seller and follows the main menu's
 * backup item. Long presses go through longPress(), which picks an entry from the option dialog of
 * the first row. The recharge table is read and written through the same ORMLite helper the
 * activities use, so rows created here are the rows the screen exports and restores. The export
 * test depends on its step order: export, load, delete the file, then import a copy made before
 * the delete.
 */
package com.example.thekiller.multicuba;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.example.thekiller.multicuba.Activity.BackupActivity;
import com.example.thekiller.multicuba.Activity.MainActivity;
import com.example.thekiller.multicuba.Database.DatabaseHelper;
import com.example.thekiller.multicuba.Entity.Recharge;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Backing the recharges up and loading them back, and the SMS notice. */
public class BackupTest extends AppTest {

    /**
     * Takes the recharge DAO from the ORMLite helper of the application context, so the test reads
     * and writes the same database as the activities it drives.
     */
    private Dao<Recharge, Integer> dao() throws Exception {
        return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class).getRechargeDao();
    }

    /**
     * Sets up a registered seller with "email", builds MainActivity, clicks its backup menu item
     * and returns the BackupActivity that the click started, as picked up by next().
     */
    private BackupActivity open() {
        registered("email");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_backup);
        return next(main, BackupActivity.class);
    }

    private ListView list(BackupActivity activity) {
        return activity.findViewById(R.id.backup_listview);
    }

    /**
     * Long-presses the first backup row, then clicks entry option of the dialog that opens. In the
     * export test, 0 loads the backup and 1 deletes it, as its assertions show. settle() lets the
     * chosen work finish before callers check the outcome.
     */
    private void longPress(BackupActivity activity, int option) {
        ListView list = list(activity);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((AlertDialog) dialog()).getListView().performItemClick(null, option, option);
        settle();
    }

    @Test
    public void exportListsTheFileAndLoadRestoresTheRecharges() throws Exception {
        // Writing to the backup folder needs this permission. Without it the screen asks for the
        // permission instead, as the third test shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Recharge recharge = new Recharge();
        recharge.setName("Ana");
        recharge.setNumber("51234567");
        recharge.setMount(25);
        recharge.setStatus("Completed");
        recharge.setPaid(true);
        // The restored date is later compared with equals, so the backup must carry the date
        // through to the same instant.
        recharge.setDate(new Date());
        dao().create(recharge);
        BackupActivity activity = open();
        click(activity, R.id.export_data_button);
        settle();
        assertEquals("Correcto: El respaldo fue creado con éxito", dialogText());
        // Export writes one file into promodoble_backup, named exported_data_ followed by digits,
        // and the screen's list shows that file as its only row.
        File[] files = new File(Environment.getExternalStorageDirectory(), "promodoble_backup").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("exported_data_[0-9]+"));
        assertEquals(1, list(activity).getAdapter().getCount());

        // Deleting the row first proves that the load puts it back, with the same id, number and
        // date.
        dao().deleteById(recharge.getId());
        longPress(activity, 0);
        assertEquals("Correcto: Los datos fueron cargados con éxito", dialogText());
        List<Recharge> restored = dao().queryForAll();
        assertEquals(1, restored.size());
        assertEquals(recharge.getId(), restored.get(0).getId());
        assertEquals("51234567", restored.get(0).getNumber());
        assertEquals(recharge.getDate(), restored.get(0).getDate());

        // Keeps a copy outside the backup folder, because the next step deletes the original and
        // the import at the end reads this copy.
        File copy = File.createTempFile("respaldo", "");
        Files.copy(files[0].toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Option 1 removes the file both from the list and from disk, so the folder is left empty.
        longPress(activity, 1);
        assertEquals(0, list(activity).getAdapter().getCount());
        assertArrayEquals(new File[0], files[0].getParentFile().listFiles());

        dao().deleteById(recharge.getId());
        // Import starts a chooser for a result. Feeding it the copy's file URI restores the row
        // that was deleted once more just above.
        click(activity, R.id.import_data_button);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(copy)));
        settle();
        assertEquals(1, dao().countOf());
    }

    @Test
    public void fileThatIsNoBackupShowsItsError() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A text file that is not a backup must make the import end in the error dialog below.
        File file = File.createTempFile("otro", ".txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("esto no es un respaldo");
        }
        BackupActivity activity = open();
        click(activity, R.id.import_data_button);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        settle();
        assertEquals("Error: Ha ocurrido un error cargando los datos, revise que el archivo sea el correcto", dialogText());
    }

    @Test
    public void storagePermissionIsAskedWhenMissingAndAgainFromTheNoticeAfterARefusal() throws Exception {
        // With the permission not granted, opening the screen requests WRITE_EXTERNAL_STORAGE and
        // nothing else.
        BackupActivity activity = open();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);

        // refused once: Android now wants the reason shown before asking again
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Puts one backup file in place, so that once the permission arrives the list has exactly
        // one row to show.
        File folder = new File(Environment.getExternalStorageDirectory(), "promodoble_backup");
        folder.mkdirs();
        new File(folder, "exported_data_1700000000000").createNewFile();
        activity = open();
        settle();
        assertEquals("Se necesita permiso para escribir en el almacenamiento.",
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        // The snackbar action asks for the permission again. The test grants it and then delivers
        // the result by hand.
        click(activity, R.id.snackbar_action);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is passed with the request's own code and a granted status. The screen must
        // answer it by loading the folder, which here holds one file.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, list(activity).getAdapter().getCount());
    }

    /**
     * Turns a hex string into bytes, two characters per byte. Because the length is halved with
     * integer division, a trailing odd character is ignored. For example, "0A1F" gives the bytes
     * 10 and 31.
     */
    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    @Test
    public void smsBroadcastPostsANoticeWithTheSenderAndJoinedText() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // a GSM deliver PDU from +31641600986 saying "How are you?"
        byte[] pdu = hex("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07");
        // Sends the same PDU twice in one SMS_RECEIVED broadcast. The receiver must post a single
        // notice whose title names the sender and whose text joins both parts in order.
        context.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu, pdu}));
        settle();
        List<Notification> notices = shadowOf(manager).getAllNotifications();
        assertEquals(1, notices.size());
        assertEquals("Nuevo mensaje de +31641600986", shadowOf(notices.get(0)).getContentTitle().toString());
        assertEquals("How are you?How are you?", shadowOf(notices.get(0)).getContentText().toString());

        // A broadcast with no pdus extra posts nothing, so the count stays at one.
        context.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("other", 1));
        settle();
        assertEquals(1, shadowOf(manager).getAllNotifications().size());

        // The Wi-Fi state broadcast is expected to post a notice of its own, which brings the
        // count to two.
        context.sendBroadcast(new Intent("android.net.wifi.WIFI_STATE_CHANGED"));
        settle();
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
    }
}
