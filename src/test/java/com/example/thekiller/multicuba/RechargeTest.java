/*
 * Drives RechargeActivity through its single add form, the form that takes a list of numbers,
 * contact lookup, swipes and sending. Tests check the in-memory list from getRecharges(), the rows
 * in the recharge table, messages and dialogs, and what the test server recorded. The helpers
 * build on each other: open() builds the activity and lets its start-up work finish, form() clicks
 * a button and waits for the fragment's view, and addPhone() fills and accepts the phone form.
 * stored() puts rows straight into the table with a past date, to test the time rules. created()
 * builds unsaved rows that are only handed to the activity, to test the list limits. Sending tests
 * depend on the seller's credit and key on the test server.
 */
package com.example.thekiller.multicuba;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.example.thekiller.multicuba.Activity.RechargeActivity;
import com.example.thekiller.multicuba.Adapter.Recharge.SimpleItemTouchCallback;
import com.example.thekiller.multicuba.Database.DatabaseHelper;
import com.example.thekiller.multicuba.Entity.Recharge;
import com.example.thekiller.multicuba.Fragment.Recharge.AddFragment;
import com.example.thekiller.multicuba.Fragment.Recharge.TextFragment;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The recharge screen: adding with the form and from a list, deleting, paying and sending. */
public class RechargeTest extends AppTest {

    /**
     * Uses the application's ORMLite helper, so the test shares the database the activity writes
     * to.
     */
    private Dao<Recharge, Integer> dao() throws Exception {
        return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class).getRechargeDao();
    }

    /**
     * settle() after setup lets start-up work, such as the credit refresh, finish before the tests
     * look at the screen.
     */
    private RechargeActivity open() {
        RechargeActivity activity = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        settle();
        return activity;
    }

    /**
     * The fragment's view appears only some time after the click, so this waits until
     * activity.fragment has one and returns it.
     */
    private View form(RechargeActivity activity, int button) {
        click(activity, button);
        waitUntil(() -> activity.fragment.getView() != null);
        return activity.fragment.getView();
    }

    private void fill(View form, int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Adds one phone recharge through the simple form. It returns the form so that callers can
     * read its field errors or accept it again.
     */
    private View addPhone(RechargeActivity activity, String name, String phone) {
        View form = form(activity, R.id.button_add_recharge);
        fill(form, R.id.text_client_name, name);
        fill(form, R.id.text_phone_number, phone);
        form.findViewById(R.id.buttonAccept).performClick();
        waitUntil(() -> true);
        return form;
    }

    /**
     * Stores a row of 20 with the given status, dated minutesAgo in the past. For example, 20
     * minutes gives a date 1,200,000 ms earlier. The 60000L literal keeps the product in long
     * arithmetic.
     */
    private Recharge stored(String number, String status, int minutesAgo) throws Exception {
        Recharge recharge = new Recharge();
        recharge.setName("Ana");
        recharge.setNumber(number);
        recharge.setMount(20);
        recharge.setStatus(status);
        recharge.setDate(new Date(System.currentTimeMillis() - minutesAgo * 60000L));
        dao().create(recharge);
        return recharge;
    }

    /**
     * Builds count unsaved Created rows of 20 for one number. They are added to the list directly,
     * without touching the table.
     */
    private List<Recharge> created(String number, int count) {
        List<Recharge> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Recharge r = new Recharge();
            r.setName("Ana");
            r.setNumber(number);
            r.setMount(20);
            r.setStatus("Created");
            r.setDate(new Date());
            list.add(r);
        }
        return list;
    }

    @Test
    public void addWithFormListsAndStoresCreatedRows() throws Exception {
        registered("internet");
        RechargeActivity activity = open();
        addPhone(activity, "Ana", "51234567");

        View form = form(activity, R.id.button_add_recharge);
        // The Nauta form with count item 2 adds three rows for the account. Together with the
        // first phone row, that makes four in the list and in the table.
        form.findViewById(R.id.radioButton_nauta).performClick();
        fill(form, R.id.text_client_name, "Luis");
        fill(form, R.id.text_cuenta_nauta, "luis");
        form.findViewById(R.id.text_count).performClick();
        ((AlertDialog) dialog()).getListView().performItemClick(null, 2, 2);
        form.findViewById(R.id.buttonAccept).performClick();

        assertEquals(4, activity.getRecharges().size());
        List<Recharge> rows = dao().queryForAll();
        assertEquals(4, rows.size());
        assertEquals("51234567", rows.get(0).getNumber());
        // A Nauta account name is stored as a number with @nauta.com.cu appended.
        assertEquals("luis@nauta.com.cu", rows.get(3).getNumber());
        for (Recharge r : rows) {
            assertEquals("Created", r.getStatus());
            assertEquals(20, r.getMount());
        }
        assertEquals("Total: 4", text(activity.getWindow().getDecorView(), R.id.textViewTotal));
    }

    @Test
    public void formChecksFieldsAndListLimits() throws Exception {
        registered("internet");
        RechargeActivity activity = open();
        // The name is empty and the number is short. The phone error shows first, and the name
        // error once the phone is valid; nothing is added.
        View form = addPhone(activity, "", "4123");
        assertEquals(activity.getString(R.string.error_invalid_phone),
                ((TextView) form.findViewById(R.id.text_phone_number)).getError().toString());
        fill(form, R.id.text_phone_number, "51234567");
        form.findViewById(R.id.buttonAccept).performClick();
        assertEquals(activity.getString(R.string.error_field_required),
                ((TextView) form.findViewById(R.id.text_client_name)).getError().toString());
        assertEquals(0, activity.getRecharges().size());

        // Ten rows for one number reach the per-number limit, so an eleventh is refused. Twenty
        // rows in total fill the list, and then the add button itself is refused.
        activity.addRecharges(created("51234567", 10));
        fill(form, R.id.text_client_name, "Ana");
        form.findViewById(R.id.buttonAccept).performClick();
        assertEquals(activity.getString(R.string.recharges_phone_per_list_exceeded, 10), message());

        activity.addRecharges(created("52345678", 10));
        assertEquals(20, activity.getRecharges().size());
        click(activity, R.id.button_add_recharge);
        assertEquals(activity.getString(R.string.recharges_per_list_exceeded, 20), message());
    }

    @Test
    public void recentNumbersAreBlockedForAnHourAndConfirmedForSixDays() throws Exception {
        registered("internet");
        // A number sent 20 minutes ago is refused with a wait message. A number completed three
        // days ago falls inside the six-day window and asks for confirmation.
        stored("51234567", "Sent", 20);
        stored("52345678", "Completed", 3 * 24 * 60);
        RechargeActivity activity = open();
        addPhone(activity, "Ana", "51234567");
        assertTrue(message(), message().contains("Espere 45 minutos"));
        assertEquals(0, activity.getRecharges().size());

        addPhone(activity, "Luis", "52345678");
        assertTrue(message(), message().contains("últimos 6 días"));
        assertEquals(0, activity.getRecharges().size());
        ((android.app.AlertDialog) dialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, activity.getRecharges().size());
    }

    @Test
    public void contactsAreSuggestedAndPickedNormalised() throws Exception {
        registered("internet");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // FakeContacts is registered under the contacts authority with READ_CONTACTS granted, so
        // the name suggestions and the picker read its one person.
        Robolectric.setupContentProvider(FakeContacts.class, "com.android.contacts");
        RechargeActivity activity = open();
        View form = form(activity, R.id.button_add_recharge);

        AutoCompleteTextView name = form.findViewById(R.id.text_client_name);
        // Typing part of the name filters down to the one contact. Picking it fills the name and
        // the phone, with "+53 5123-4567" reduced to 51234567.
        name.setText("ana");
        waitUntil(() -> name.getAdapter().getCount() == 1);
        ListView dropDown = new ListView(activity);
        dropDown.setAdapter(name.getAdapter());
        name.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
        assertEquals("Ana Pérez", text(form, R.id.text_client_name));
        assertEquals("51234567", text(form, R.id.text_phone_number));

        fill(form, R.id.text_phone_number, "");
        // The picker returns a phone data URI. The number read from it is reduced the same way.
        form.findViewById(R.id.pick_contact).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/1")));
        assertEquals("51234567", text(form, R.id.text_phone_number));

        // a pass still being published keeps its own matches while the next one runs
        Method perform = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        perform.setAccessible(true);
        Object ana = perform.invoke(activity.getContactsAdapter().getFilter(), "ana");
        perform.invoke(activity.getContactsAdapter().getFilter(), "zz");
        Field values = ana.getClass().getDeclaredField("values");
        values.setAccessible(true);
        assertEquals(1, ((List<?>) values.get(ana)).size());
    }

    @Test
    public void addFromListParsesHelpCharacterUndoFileAndErrors() throws Exception {
        registered("internet");
        stored("53456789", "Sent", 10);
        RechargeActivity activity = open();
        View form = form(activity, R.id.button_text_recharge);
        fill(form, R.id.text_client_name, "Lista");
        fill(form, R.id.text_phones_list, "51234567,52345678-2");
        // Typing "," as the help character rewrites the list with one number per line. A suffix
        // such as -2 means two recharges to that number, shown as X 2 in the summary.
        fill(form, R.id.text_help_character, ",");
        assertEquals("51234567\n52345678-2", text(form, R.id.text_phones_list));
        assertEquals("51234567 X 1--OK\n52345678 X 2--OK\n", text(form, R.id.text_view_resume));

        // Undo restores the text as typed, which the parser cannot read, so the summary shows the
        // parser error.
        form.findViewById(R.id.button_undo).performClick();
        assertEquals("51234567,52345678-2", text(form, R.id.text_phones_list));
        assertEquals(activity.getString(R.string.error_incorrect_parser), text(form, R.id.text_view_resume));

        Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/7");
        // A downloads document URI is read through the content resolver, and its text replaces the
        // list.
        shadowOf(activity.getContentResolver()).registerInputStream(document, new ByteArrayInputStream("55678901\n".getBytes()));
        form.findViewById(R.id.button_choose_file).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(document));
        assertEquals("55678901\n", text(form, R.id.text_phones_list));

        // A plain file URI is read from disk. Since 53456789 was sent ten minutes ago, its line
        // shows an error, and accepting the whole list is refused with nothing added.
        File file = File.createTempFile("lista", ".txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("53456789\n54567890-3\n");
        }
        form.findViewById(R.id.button_choose_file).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("53456789\n54567890-3\n", text(form, R.id.text_phones_list));
        assertTrue(text(form, R.id.text_view_resume), text(form, R.id.text_view_resume).startsWith("53456789 X 1--ERROR: No puede recargar"));
        form.findViewById(R.id.buttonAccept).performClick();
        assertEquals(activity.getString(R.string.check_errors), message());
        assertEquals(0, activity.getRecharges().size());

        // With only the valid line left, -3 adds three rows for 54567890, filling positions 0 to
        // 2.
        fill(form, R.id.text_phones_list, "54567890-3");
        form.findViewById(R.id.buttonAccept).performClick();
        assertEquals(3, activity.getRecharges().size());
        assertEquals("54567890", activity.getRecharges().get(2).getNumber());
    }

    @Test
    public void editKeepsTheRowItsDateAndItsNautaAccount() throws Exception {
        registered("internet");
        RechargeActivity activity = open();
        View form = form(activity, R.id.button_add_recharge);
        form.findViewById(R.id.radioButton_nauta).performClick();
        fill(form, R.id.text_client_name, "Luis");
        fill(form, R.id.text_cuenta_nauta, "luis");
        form.findViewById(R.id.buttonAccept).performClick();
        Recharge before = dao().queryForAll().get(0);

        // Opens the add form in edit mode for the row at position 0, by passing position in its
        // arguments.
        AddFragment edit = new AddFragment();
        Bundle args = new Bundle();
        args.putInt("position", 0);
        edit.setArguments(args);
        activity.fragment = edit;
        activity.showDialog(edit);
        waitUntil(() -> edit.getView() != null);
        form = edit.getView();
        assertTrue(((RadioButton) form.findViewById(R.id.radioButton_nauta)).isChecked());
        assertEquals("luis", text(form, R.id.text_cuenta_nauta));
        fill(form, R.id.text_client_name, "Luis Pérez");
        form.findViewById(R.id.buttonAccept).performClick();

        // Editing updates the same row in place. One row remains, keeping its id, date and Nauta
        // address, with only the name changed in both the table and the list.
        assertEquals(1, dao().countOf());
        Recharge after = dao().queryForId(before.getId());
        assertEquals("Luis Pérez", after.getName());
        assertEquals("luis@nauta.com.cu", after.getNumber());
        assertEquals(before.getDate(), after.getDate());
        assertEquals(before.getDate(), activity.getRecharges().get(0).getDate());
    }

    @Test
    public void rotatingKeepsTheListOnceAndStoresNoCopies() throws Exception {
        registered("internet");
        ActivityController<RechargeActivity> controller = Robolectric.buildActivity(RechargeActivity.class).setup();
        settle();
        addPhone(controller.get(), "Ana", "51234567");
        // Recreating the activity must keep the single row once in memory, with the total
        // matching, and must not store it again.
        controller.recreate();
        settle();
        assertEquals(1, controller.get().getRecharges().size());
        assertEquals("Total: 1", text(controller.get().getWindow().getDecorView(), R.id.textViewTotal));
        assertEquals(1, dao().countOf());
    }

    @Test
    public void swipeDeletesOnlyCreatedRowsAndPaidIconToggles() throws Exception {
        registered("internet");
        RechargeActivity activity = open();
        addPhone(activity, "Ana", "51234567");
        // Creating and then deleting the row gives it an id and the status Sent without any table
        // row. Added to the list, it sits at position 1.
        Recharge sent = stored("52345678", "Sent", 0);
        dao().delete(sent);
        activity.addRecharges(Arrays.asList(sent));
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitUntil(() -> list.findViewHolderForAdapterPosition(1) != null);

        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        // Tapping the payout icon of the first row marks it paid in the table.
        row.itemView.findViewById(R.id.image_payout).performClick();
        assertTrue(dao().queryForId(activity.getRecharges().get(0).getId()).isPaid());

        // A left swipe on the Sent row is refused with a dialog, and both rows stay in the list. A
        // swipe on the Created row removes it from the list.
        SimpleItemTouchCallback swipe = new SimpleItemTouchCallback(activity, list, 0, ItemTouchHelper.LEFT);
        swipe.onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        assertEquals(activity.getString(R.string.delete_not_allowed), ((TextView) dialog().findViewById(R.id.text_message)).getText());
        assertEquals(2, activity.getRecharges().size());

        swipe.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        assertEquals(1, activity.getRecharges().size());
        assertEquals(1, dao().countOf());
    }

    @Test
    public void sendOverInternetRecordsRechargesAndTakesCredit() throws Exception {
        registered("internet");
        RechargeActivity activity = open();
        addPhone(activity, "Ana", "51234567");
        addPhone(activity, "Luis", "52345678");
        // Sending asks for confirmation first. After the positive button, both rows reach the
        // server as Processing and are stored as Sent. The credit ends at 460, which is two
        // recharges of 20 below 500.
        shadowOf(activity).clickMenuItem(R.id.send_recharge);
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> activity.getRecharges().isEmpty());

        assertEquals(2, server.recharges.size());
        assertEquals("Processing", server.recharges.get(0).getString("state"));
        for (Recharge r : dao().queryForAll())
            assertEquals("Sent", r.getStatus());
        assertEquals(460f, prefs().getFloat("credit", 0), 0.001);
        assertTrue(dialogText(), dialogText().startsWith("Correcto"));
    }

    @Test
    public void sendWarnsOfLowCreditAndReportsServerErrors() throws Exception {
        registered("internet");
        // A credit of 10 cannot cover a recharge of 20. A toast reports this, and the list is
        // still emptied.
        seller.credit = 10;
        prefs().edit().putBoolean("confirm_send", false).commit();
        RechargeActivity activity = open();
        addPhone(activity, "Ana", "51234567");
        shadowOf(activity).clickMenuItem(R.id.send_recharge);
        waitUntil(() -> activity.getRecharges().isEmpty());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.credito_insuficiente)));

        addPhone(activity, "Luis", "52345678");
        // A local key that differs from the server's gets the 406 error back. The row stays in the
        // list and is stored as Unsent.
        prefs().edit().putString("encryption_key", "fedcba9876543210").commit();
        shadowOf(activity).clickMenuItem(R.id.send_recharge);
        waitUntil(() -> dialogText().contains(activity.getString(R.string.error_406)));
        assertEquals(1, activity.getRecharges().size());
        assertEquals("Unsent", dao().queryForAll().get(1).getStatus());
    }

    @Test
    public void sendByMailThenReadsTheStatesInBackground() throws Exception {
        registered("email");
        // A row sent an hour earlier is already Processing on the server. After the new row is
        // mailed, the background reading must mark the earlier row Completed within the longer
        // limit of 70, while the new one stays Processing.
        Recharge earlier = stored("53456789", "Sent", 60);
        server.recharges.add(new JSONObject().put("id", earlier.getId()).put("owner", SELLER).put("client", "Ana")
                .put("number", "53456789").put("amount", 20).put("state", "Processing").put("mensaje", "")
                .put("solicited", new Date().getTime()));
        prefs().edit().putBoolean("confirm_send", false).commit();
        RechargeActivity activity = open();
        addPhone(activity, "Luis", "52345678");
        shadowOf(activity).clickMenuItem(R.id.send_recharge);
        waitUntil(() -> activity.getRecharges().isEmpty());
        // The local credit drops to 480 when sending. The server's credit matches it once the mail
        // has been processed.
        assertEquals(480f, prefs().getFloat("credit", 0), 0.001);
        waitUntil(() -> server.recharges.size() == 2);

        waitUntil(() -> {
            try {
                return "Completed".equals(dao().queryForId(earlier.getId()).getStatus());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 70);
        assertEquals("Processing", dao().queryForAll().get(1).getStatus());
        assertEquals(480f, (float) seller.credit, 0.001);
        assertEquals(480f, prefs().getFloat("credit", 0), 0.001);
    }

    @Test
    public void openingRefreshesCreditAndPreRechargePeriod() {
        registered("internet");
        // Credit and period come from the server on opening. The credit is shown with two
        // decimals, and the period header becomes visible.
        seller.credit = 321.5;
        seller.periodo = "del 1 al 5 de enero";
        RechargeActivity activity = open();
        View screen = activity.getWindow().getDecorView();
        assertEquals("Crédito: 321.50 CUC", text(screen, R.id.textViewCredit));
        assertEquals("del 1 al 5 de enero", text(screen, R.id.textViewPeriodo));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.list_header_periodo).getVisibility());

        // A server key that differs makes the refresh fail. A toast says the info was not updated,
        // the saved credit stays at 321.5, and the period header is not shown.
        seller.key = "otra-clave-de-16";
        activity = open();
        assertEquals("Crédito y Pre-recarga info, NO actualizada.", ShadowToast.getTextOfLatestToast());
        assertEquals(321.5f, prefs().getFloat("credit", 0), 0.001);
        assertFalse(activity.findViewById(R.id.list_header_periodo).isShown());
    }
}
