/*
 * Covers phone search against the server, the user tree with its long-press actions, and per-user
 * recharge summaries, all driven through the real activities. Tests seed data with child(), which
 * builds accounts into the server's tree, and serverRecharge(), which adds JSON records. They then
 * act through dialogs, list clicks and menu items, and assert either on the list text produced by
 * names() or on fields of the server's Account objects. users() builds a fixed tree: the seller,
 * Ana with child Luis, and a disabled Pedro. Fully expanded, positions 0 to 3 are therefore the
 * seller, Ana, Luis and Pedro. Mail-mode tests either answer mails and wait, or wait for
 * server.pending() to reach zero and read that stored reply by ticking check_previous.
 */
package com.example.thekiller.multicuba;

import android.graphics.Paint;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.example.thekiller.multicuba.Activity.MainActivity;
import com.example.thekiller.multicuba.Activity.ResultSearchActivity;
import com.example.thekiller.multicuba.Activity.UserActivity;
import com.example.thekiller.multicuba.Adapter.User.UserItem;
import com.example.thekiller.multicuba.Fragment.DetailReport.RangePickerFragment;
import com.example.thekiller.multicuba.Fragment.Main.SearchPhoneFragment;
import com.example.thekiller.multicuba.Fragment.User.AddUserFragment;
import com.example.thekiller.multicuba.Fragment.User.DetailUserFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;

import rechargeserver.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Searching a number on the server, the user tree and its actions, and the recharge summary. */
public class UserTest extends AppTest {

    /**
     * Creates an account with code "111111" and links it both ways, parent field and parent's
     * children list. It is also registered under its mail so the server can look it up.
     */
    private Account child(Account parent, String mail, String name, double credit) {
        Account account = new Account(mail, name, "111111", credit);
        account.parent = parent;
        parent.children.add(account);
        server.accounts.put(mail, account);
        return account;
    }

    /**
     * Adds a server recharge owned by the seller for client Ana, amount 20. Only id, number, state
     * and request time vary per test.
     */
    private void serverRecharge(int id, String number, String state, long solicited) throws Exception {
        server.recharges.add(new JSONObject().put("id", id).put("owner", SELLER).put("client", "Ana")
                .put("number", number).put("amount", 20).put("state", state).put("mensaje", "Hecho")
                .put("solicited", solicited));
    }

    // ---------- phone search ----------

    private android.app.AlertDialog searchDialog(MainActivity main) {
        // Opens the search from the home screen, settles, and returns the dialog of the fragment
        // tagged search_dialog.
        click(main, R.id.go_to_search_phone_button);
        settle();
        SearchPhoneFragment fragment = (SearchPhoneFragment) main.getSupportFragmentManager().findFragmentByTag("search_dialog");
        return (android.app.AlertDialog) fragment.getDialog();
    }

    @Test
    public void searchOverInternetListsServerResultsOrSaysNone() throws Exception {
        registered("internet");
        serverRecharge(1, "51234567", "Completed", System.currentTimeMillis());
        serverRecharge(2, "52345678", "Failed", System.currentTimeMillis());
        // Thirty days old, yet its number also starts with 5123.
        serverRecharge(3, "51234999", "Completed", System.currentTimeMillis() - 30L * 24 * 3600 * 1000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        android.app.AlertDialog dialog = searchDialog(main);
        ((TextView) dialog.findViewById(R.id.text_phone)).setText("51");
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(main.getString(R.string.error_invalid_search), ((TextView) dialog.findViewById(R.id.text_phone)).getError().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.check_previous).getVisibility());

        ((TextView) dialog.findViewById(R.id.text_phone)).setText("5123");
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(dialog.isShowing());
        ResultSearchActivity results = next(main, ResultSearchActivity.class);
        ListView list = results.findViewById(R.id.result_listview);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Buscar: 5123", results.getSupportActionBar().getTitle().toString());

        dialog = searchDialog(main);
        ((TextView) dialog.findViewById(R.id.text_phone)).setText("99999");
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Sin resultados: La consulta no devolvió resultados.", dialogText());
    }

    @Test
    public void searchByMailSendsThenReadsAndReadsThePreviousReply() throws Exception {
        registered("email");
        serverRecharge(1, "51234567", "Completed", System.currentTimeMillis());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.app.AlertDialog dialog = searchDialog(main);
        ((TextView) dialog.findViewById(R.id.text_phone)).setText("51234567");
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // The first request's reply exists only after answerMailsAndWait, and a settle afterwards
        // lets the results screen open.
        answerMailsAndWait();
        settle();
        assertEquals(1, ((ListView) next(main, ResultSearchActivity.class).findViewById(R.id.result_listview)).getAdapter().getCount());

        // a reply left in the mailbox is read with the "previous" box
        dialog = searchDialog(main);
        ((TextView) dialog.findViewById(R.id.text_phone)).setText("51234567");
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // This request is not answered by the test. It waits until the server has nothing pending,
        // then reopens the home screen to read that reply with check_previous.
        waitUntil(() -> server.pending() == 0);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        dialog = searchDialog(main);
        dialog.findViewById(R.id.check_previous).performClick();
        // Ticking check_previous disables the number field, since no new number is sent.
        assertFalse(dialog.findViewById(R.id.text_phone).isEnabled());
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, ((ListView) next(main, ResultSearchActivity.class).findViewById(R.id.result_listview)).getAdapter().getCount());
    }

    // ---------- user tree ----------

    private Account ana, luis, pedro;

    /**
     * Registers the seller and attaches Ana (50), Luis under Ana (300) and Pedro (200, disabled)
     * before opening UserActivity, then settles for the first load.
     */
    private UserActivity users(String connection) {
        registered(connection);
        ana = child(seller, "ana@nauta.cu", "Ana", 50);
        luis = child(ana, "luis@nauta.cu", "Luis", 300);
        pedro = child(seller, "pedro@nauta.cu", "Pedro", 200);
        pedro.enabled = false;
        UserActivity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
        settle();
        return activity;
    }

    private ListView list(UserActivity activity) {
        return activity.findViewById(R.id.user_listview);
    }

    /**
     * Joins each item as name plus level, prefixed with * when selected. The full tree gives
     * "Vendedor0 Ana1 Luis2 Pedro1".
     */
    private String names(UserActivity activity) {
        StringBuilder names = new StringBuilder();
        ListView list = list(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            UserItem item = (UserItem) list.getAdapter().getItem(i);
            names.append(item.isSelected() ? "*" : "").append(item.getUser().getName()).append(item.getLevel()).append(' ');
        }
        return names.toString().trim();
    }

    /**
     * Calls the long-click listener directly with a null view, then picks the entry at index
     * action in the menu that opens.
     */
    private void longPress(UserActivity activity, int position, int action) {
        ListView list = list(activity);
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        ((AlertDialog) dialog()).getListView().performItemClick(null, action, action);
        settle();
    }

    /**
     * Presses the positive button of the current support dialog and settles.
     */
    private void confirm() {
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void treeIsLoadedOnOpeningExpandsCollapsesAndSearches() {
        UserActivity activity = users("internet");
        // Only Ana is under 100 (50), hence the count of 1. Her name is drawn in red_800, and
        // disabled Pedro is drawn struck through.
        assertEquals("Atención: El árbol fue actualizado satisfactoriamente, pero tiene 1 usuario(s) con menos de 100 CUC de saldo.", dialogText());
        assertEquals("Vendedor0 Ana1 Luis2 Pedro1", names(activity));

        ListView list = list(activity);
        View ana = list.getAdapter().getView(1, null, list);
        assertEquals(activity.getResources().getColor(R.color.red_800), ((TextView) ana.findViewById(R.id.user_tree_name)).getCurrentTextColor());
        View pedro = list.getAdapter().getView(3, null, list);
        assertTrue((((TextView) pedro.findViewById(R.id.user_tree_name)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        // Clicking Ana hides her child Luis, and clicking again shows him.
        list.performItemClick(null, 1, 1);
        assertEquals("Vendedor0 Ana1 Pedro1", names(activity));
        list.performItemClick(null, 1, 1);
        assertEquals("Vendedor0 Ana1 Luis2 Pedro1", names(activity));
        shadowOf(activity).clickMenuItem(R.id.collapse_all);
        assertEquals("Vendedor0", names(activity));
        shadowOf(activity).clickMenuItem(R.id.expand_all);
        assertEquals("Vendedor0 Ana1 Luis2 Pedro1", names(activity));

        click(activity, R.id.search_user);
        AlertDialog search = (AlertDialog) dialog();
        ((TextView) search.findViewById(R.id.text_search)).setText("LUIS");
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Vendedor0 Ana1 *Luis2 Pedro1", names(activity));
        activity.onBackPressed();
        assertEquals("Vendedor0 Ana1 Luis2 Pedro1", names(activity));
        assertFalse(activity.isFinishing());

        // Position 2 is Luis, whose details fragment shows his name.
        longPress(activity, 2, UserActivity.ACTION_USER_DETAILS);
        DetailUserFragment details = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof DetailUserFragment)
                details = (DetailUserFragment) f;
        assertEquals("Luis", ((TextView) details.getView().findViewById(R.id.text_name)).getText().toString());
    }

    @Test
    public void treeByMailSendsThenReadsOrReadsThePreviousReply() {
        UserActivity activity = users("email");
        // In mail mode the tree stays empty until an update is requested and its reply processed.
        assertEquals("", names(activity));
        shadowOf(activity).clickMenuItem(R.id.update_tree);
        confirm();
        answerMailsAndWait();
        settle();
        assertEquals("Vendedor0 Ana1 Luis2 Pedro1", names(activity));

        // The rename happens on the server, so only a newly fetched reply can show it. The
        // previous reply is read without answerMailsAndWait and carries "Ana María".
        ana.name = "Ana María";
        shadowOf(activity).clickMenuItem(R.id.update_tree);
        confirm();
        waitUntil(() -> server.pending() == 0);
        activity = Robolectric.buildActivity(UserActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.update_tree);
        AlertDialog dialog = (AlertDialog) dialog();
        dialog.findViewById(R.id.check_previous).performClick();
        confirm();
        assertEquals("Vendedor0 Ana María1 Luis2 Pedro1", names(activity));
    }

    /**
     * Returns the form view of an open AddUserFragment, or null once it has closed.
     */
    private View addUserForm(UserActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof AddUserFragment)
                return f.getView();
        return null;
    }

    @Test
    public void createUserChecksFieldsAndShowsInTheNextTree() {
        UserActivity activity = users("internet");
        longPress(activity, 1, UserActivity.ACTION_CREATE_USER);
        View form = addUserForm(activity);
        // The password field is hidden. An empty name, "malo" as mail and a two-digit code each
        // get their own error.
        assertEquals(View.GONE, form.findViewById(R.id.password_container).getVisibility());
        ((TextView) form.findViewById(R.id.text_email)).setText("malo");
        ((TextView) form.findViewById(R.id.text_code)).setText("12");
        form.findViewById(R.id.buttonAccept).performClick();
        assertEquals(activity.getString(R.string.error_field_required), ((TextView) form.findViewById(R.id.text_name)).getError().toString());
        assertEquals(activity.getString(R.string.error_invalid_email), ((TextView) form.findViewById(R.id.text_email)).getError().toString());
        assertEquals(activity.getString(R.string.error_invalid_length_code), ((TextView) form.findViewById(R.id.text_code)).getError().toString());

        // The generator fills a six-digit code, kept to compare with what the server stores.
        form.findViewById(R.id.code_generator_button).performClick();
        String code = ((TextView) form.findViewById(R.id.text_code)).getText().toString();
        assertTrue(code.matches("[0-9]{6}"));
        ((TextView) form.findViewById(R.id.text_name)).setText("Rosa");
        ((TextView) form.findViewById(R.id.text_email)).setText("rosa@nauta.cu");
        ((TextView) form.findViewById(R.id.text_credit)).setText("120");
        ((TextView) form.findViewById(R.id.text_cost)).setText("0.9");
        form.findViewById(R.id.buttonAccept).performClick();
        confirm();
        // Accepting and confirming closes the form and creates the account with the generated
        // code.
        assertNull(addUserForm(activity));
        assertEquals("Correcto: El usuario Rosa fue creado", dialogText());
        assertEquals(code, server.accounts.get("rosa@nauta.cu").code);

        // After a refresh Rosa appears under Ana at level 2, after Luis.
        shadowOf(activity).clickMenuItem(R.id.update_tree);
        confirm();
        assertEquals("Vendedor0 Ana1 Luis2 Rosa2 Pedro1", names(activity));
    }

    @Test
    public void sellerWithoutUsersCreatesHisFirstUnderHisOwnRow() {
        // With no children the tree is only the seller's row, so creating at position 0 puts Rosa
        // at level 1.
        registered("internet");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.go_to_users_button);
        UserActivity activity = next(main, UserActivity.class);
        settle();
        assertEquals("Vendedor0", names(activity));
        longPress(activity, 0, UserActivity.ACTION_CREATE_USER);
        View form = addUserForm(activity);
        ((TextView) form.findViewById(R.id.text_name)).setText("Rosa");
        ((TextView) form.findViewById(R.id.text_email)).setText("rosa@nauta.cu");
        ((TextView) form.findViewById(R.id.text_credit)).setText("120");
        ((TextView) form.findViewById(R.id.text_cost)).setText("0.9");
        ((TextView) form.findViewById(R.id.text_code)).setText("222222");
        form.findViewById(R.id.buttonAccept).performClick();
        confirm();
        shadowOf(activity).clickMenuItem(R.id.update_tree);
        confirm();
        assertEquals("Vendedor0 Rosa1", names(activity));
    }

    @Test
    public void createUserByMailIsAnsweredAfterTheWait() {
        UserActivity activity = users("email");
        activity.onBackPressed();
        shadowOf(activity).clickMenuItem(R.id.update_tree);
        confirm();
        answerMailsAndWait();
        settle();
        // Position 3 of the loaded tree is Pedro, so Rosa's parent on the server is expected to be
        // Pedro.
        longPress(activity, 3, UserActivity.ACTION_CREATE_USER);
        View form = addUserForm(activity);
        ((TextView) form.findViewById(R.id.text_name)).setText("Rosa");
        ((TextView) form.findViewById(R.id.text_email)).setText("rosa@nauta.cu");
        ((TextView) form.findViewById(R.id.text_credit)).setText("10");
        ((TextView) form.findViewById(R.id.text_cost)).setText("1");
        ((TextView) form.findViewById(R.id.text_code)).setText("222222");
        form.findViewById(R.id.buttonAccept).performClick();
        confirm();
        answerMailsAndWait();
        settle();
        assertEquals("Correcto: El usuario Rosa fue creado", dialogText());
        assertEquals(pedro, server.accounts.get("rosa@nauta.cu").parent);
    }

    @Test
    public void longPressActionsChangeTheServerTree() {
        UserActivity activity = users("internet");
        // The edit form is prefilled with Ana's mail. Changing the name and confirming renames her
        // on the server.
        longPress(activity, 1, UserActivity.ACTION_EDIT_USER);
        View form = addUserForm(activity);
        assertEquals("ana@nauta.cu", ((TextView) form.findViewById(R.id.text_email)).getText().toString());
        ((TextView) form.findViewById(R.id.text_name)).setText("Ana María");
        form.findViewById(R.id.buttonAccept).performClick();
        confirm();
        assertEquals("Ana María", ana.name);

        // Activating Luis toggles him from enabled to disabled.
        longPress(activity, 2, UserActivity.ACTION_ACTIVATE_USER);
        confirm();
        assertFalse(luis.enabled);

        // An empty amount gives "Debe ingresar un número". With 50, the negative button plus
        // confirmation takes 300 down to 250 and closes the dialog.
        longPress(activity, 2, UserActivity.ACTION_ASSIGN_CREDIT);
        AlertDialog credit = (AlertDialog) dialog();
        credit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Debe ingresar un número", ((TextView) credit.findViewById(R.id.text_credit)).getError().toString());
        ((TextView) credit.findViewById(R.id.text_credit)).setText("50");
        credit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        confirm();
        assertEquals(250, luis.credit, 0.001);
        assertFalse(credit.isShowing());

        longPress(activity, 1, UserActivity.ACTION_ACTIVATE_CREDIT);
        ((AlertDialog) dialog()).getListView().performItemClick(null, 1, 1);
        confirm();
        assertFalse(ana.creditActive);

        // A tree credit of 10 on Ana adds 10 to her and to Luis below her: 50 becomes 60 and 250
        // becomes 260.
        longPress(activity, 1, UserActivity.ACTION_CREDIT_TREE);
        AlertDialog tree = (AlertDialog) dialog();
        ((TextView) tree.findViewById(R.id.text_credit)).setText("10");
        tree.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        confirm();
        assertEquals(60, ana.credit, 0.001);
        assertEquals(260, luis.credit, 0.001);

        // Pedro's credit goes from 200 to 0.
        longPress(activity, 3, UserActivity.ACTION_CREDIT_ZERO);
        confirm();
        assertEquals(0, pedro.credit, 0.001);

        longPress(activity, 3, UserActivity.ACTION_RESEND_INSCRIPTION);
        confirm();
        assertEquals("Correcto: Se envió el código de inscripción a pedro@nauta.cu", dialogText());

        // The refreshed tree shows Ana's new name and still lists disabled Luis.
        shadowOf(activity).clickMenuItem(R.id.update_tree);
        confirm();
        assertEquals("Vendedor0 Ana María1 Luis2 Pedro1", names(activity));
    }

    @Test
    public void rechargeSummaryIsShownAndStoredPerUser() throws Exception {
        UserActivity activity = users("internet");
        // The recharge is owned by Luis, yet Ana's summary counts it, 1 completed for 25 CUC, so
        // her summary includes her descendants.
        server.recharges.add(new JSONObject().put("id", 1).put("owner", "luis@nauta.cu").put("client", "C")
                .put("number", "51234567").put("amount", 25).put("state", "Completed").put("mensaje", "")
                .put("solicited", new Date().getTime()));
        longPress(activity, 1, UserActivity.ACTION_RESUME_RECHARGES);
        RangePickerFragment picker = (RangePickerFragment) activity.getSupportFragmentManager().findFragmentByTag("picker_dialog");
        // check_previous is hidden in internet mode, and accepting closes the picker.
        assertEquals(View.GONE, picker.getDialog().findViewById(R.id.check_previous).getVisibility());
        ((android.app.AlertDialog) picker.getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("picker_dialog"));
        assertTrue(message(), message().startsWith("Ana: 1 recargas completadas, 25 CUC"));

        // Luis's detail card then shows the summary stored for him: 1 recharge, 25 CUC.
        longPress(activity, 2, UserActivity.ACTION_USER_DETAILS);
        DetailUserFragment details = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof DetailUserFragment)
                details = (DetailUserFragment) f;
        assertNotNull(details);
        ViewGroup card = details.getView().findViewById(R.id.card_details);
        String texts = "";
        // Joins the value text of each card row with "|" so one contains() check covers every row.
        for (int i = 0; i < card.getChildCount(); i++)
            texts += ((TextView) card.getChildAt(i).findViewById(R.id.text_detail_value)).getText() + "|";
        assertTrue(texts, texts.contains("1 recargas, 25 CUC"));
    }

    @Test
    public void rechargeSummaryByMailReadsThePreviousReply() throws Exception {
        UserActivity activity = users("email");
        // The tree is loaded by mail first so the long-press positions exist.
        shadowOf(activity).clickMenuItem(R.id.update_tree);
        confirm();
        answerMailsAndWait();
        settle();
        // This summary request is left unanswered. The test waits for the server to drain its
        // pending mail.
        longPress(activity, 1, UserActivity.ACTION_RESUME_RECHARGES);
        RangePickerFragment picker = (RangePickerFragment) activity.getSupportFragmentManager().findFragmentByTag("picker_dialog");
        ((android.app.AlertDialog) picker.getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        waitUntil(() -> server.pending() == 0);

        // Ticking check_previous reads that reply: 0 completed, since the server holds no
        // recharges in this test.
        longPress(activity, 1, UserActivity.ACTION_RESUME_RECHARGES);
        picker = (RangePickerFragment) activity.getSupportFragmentManager().findFragmentByTag("picker_dialog");
        picker.getDialog().findViewById(R.id.check_previous).performClick();
        ((android.app.AlertDialog) picker.getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(message(), message().startsWith("Ana: 0 recargas completadas"));
    }
}
