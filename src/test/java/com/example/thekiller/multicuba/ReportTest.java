/*
 * Exercises status updates from the home screen, the recharge report with its drawer counters,
 * filters, search, paging and paid marks, and cancelling a recharge, driving the real activities
 * under Robolectric. Each test picks a connection mode with registered(). It then seeds rows
 * through recharge(), which writes the local ORMLite table and, when given a server state, a JSON
 * record sharing the row's id in server.recharges. Assertions read the database back through dao()
 * and status() rather than trusting the Recharge objects the test holds. Report helpers locate the
 * drawer, its count views, the list fragment and its RecyclerView, and rows() waits for the first
 * row to be bound before positions are used. Mail-mode tests keep a fixed order: trigger the
 * action, settle, answerMailsAndWait, settle again, then assert.
 */
package com.example.thekiller.multicuba;

import android.database.Cursor;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.example.thekiller.multicuba.Activity.DetailReportActivity;
import com.example.thekiller.multicuba.Activity.MainActivity;
import com.example.thekiller.multicuba.Configuration.RechargeConfiguration;
import com.example.thekiller.multicuba.Database.DatabaseHelper;
import com.example.thekiller.multicuba.Entity.Recharge;
import com.example.thekiller.multicuba.Fragment.DetailReport.DetailFragment;
import com.example.thekiller.multicuba.Fragment.DetailReport.RangePickerFragment;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Updating states from the home screen, the report with its filters, and cancelling. */
public class ReportTest extends AppTest {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000. Ages passed to recharge() are built
     * from it, so 10 * DAY lands outside any seven-day window and DAY lands on yesterday.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * Returns the recharge DAO of the app's own DatabaseHelper for the Robolectric application.
     * Rows created here are therefore the ones the activities query, and reads through it see what
     * the app wrote.
     */
    private Dao<Recharge, Integer> dao() throws Exception {
        return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class).getRechargeDao();
    }

    /** A recharge kept by the app and, unless Created, by the stand-in too. */
    private Recharge recharge(String name, String number, int mount, String appStatus, String serverStatus,
                              long ago, boolean paid) throws Exception {
        Recharge r = new Recharge();
        r.setName(name);
        r.setNumber(number);
        r.setMount(mount);
        r.setStatus(appStatus);
        r.setPaid(paid);
        // The stored date is now minus ago. An ago of 0 is today, DAY is yesterday and 10 * DAY is
        // ten days back.
        r.setDate(new Date(System.currentTimeMillis() - ago));
        // Creating through the DAO assigns the id, and the server record reuses that id so the app
        // can pair the two when it applies server states.
        dao().create(r);
        // A null serverStatus keeps the recharge on the device only. appStatus and serverStatus
        // may differ, as Sent versus Processing, which gives an update a change to apply.
        if (serverStatus != null)
            server.recharges.add(new JSONObject().put("id", r.getId()).put("owner", SELLER).put("client", name)
                    .put("number", number).put("amount", mount).put("state", serverStatus).put("mensaje", "")
                    .put("solicited", r.getDate().getTime()));
        return r;
    }

    /**
     * Re-reads the row by id, because the app changes the stored copy and the Recharge instance
     * held by the test keeps its old fields.
     */
    private String status(Recharge r) throws Exception {
        return dao().queryForId(r.getId()).getStatus();
    }

    @Test
    public void requestUpdateOverInternetAppliesStatesAndCredit() throws Exception {
        // In internet mode the update button applies the server state directly, turning the
        // locally Sent recharge into Completed with the server's message, with no mail round trip.
        registered("internet");
        Recharge r = recharge("Ana", "51234567", 20, "Sent", "Processing", 60000, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.request_update_button);
        settle();
        assertEquals("Completed", status(r));
        assertEquals("Recarga realizada", dao().queryForId(r.getId()).getMessage());
        assertEquals(480f, prefs().getFloat("credit", 0), 0.001);
        assertTrue(dialogText(), dialogText().startsWith("Correcto"));
    }

    @Test
    public void requestUpdateByMailSendsThenReadsOrReadsWhatWaits() throws Exception {
        registered("email");
        // The seller's credit of 10 is below the recharge amount of 20, so the reply is expected
        // to mark it Failed with "Saldo insuficiente" and leave the stored credit at 10.
        seller.credit = 10;
        Recharge r = recharge("Ana", "51234567", 20, "Sent", "Processing", 60000, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.request_update_button);
        ((AlertDialog) dialog()).getListView().performItemClick(null, 1, 1);
        settle();
        assertEquals("Error: No hay respuesta de su petición", dialogText());

        click(main, R.id.request_update_button);
        ((AlertDialog) dialog()).getListView().performItemClick(null, 0, 0);
        settle();
        answerMailsAndWait();
        settle();
        assertTrue(dialogText(), dialogText().startsWith("Correcto"));
        assertEquals("Failed", status(r));
        assertEquals("Saldo insuficiente", dao().queryForId(r.getId()).getMessage());
        assertEquals(10f, prefs().getFloat("credit", 0), 0.001);
    }

    /**
     * Opens the report and settles once, so the first load and the drawer counters are in place
     * before callers inspect them.
     */
    private DetailReportActivity report() {
        DetailReportActivity activity = Robolectric.buildActivity(DetailReportActivity.class).setup().get();
        settle();
        return activity;
    }

    private Menu drawer(DetailReportActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    /**
     * Drawer entries show their counts in a TextView action view. The activity argument is not
     * read.
     */
    private String counter(DetailReportActivity activity, Menu menu, int id) {
        return ((TextView) menu.findItem(id).getActionView()).getText().toString();
    }

    /**
     * A submenu of 0 means a top-level drawer entry such as nav_all. Otherwise the id is looked up
     * inside the named submenu (statuses, mounts, payouts), whose items are identified by the hash
     * of their label or, for amounts, by the amount itself, as 20.
     */
    private void select(DetailReportActivity activity, int submenu, int id) {
        Menu menu = submenu == 0 ? drawer(activity) : drawer(activity).findItem(submenu).getSubMenu();
        menu.performIdentifierAction(id, 0);
        settle();
    }

    /**
     * The list fragment's view holds both the RecyclerView and the total text.
     */
    private View list(DetailReportActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.detail_report_fragment);
        return fragment.getView();
    }

    private RecyclerView rows(DetailReportActivity activity) {
        RecyclerView rows = list(activity).findViewById(R.id.recycler_detail_report);
        // Waits until the list is empty or its first row is bound, so callers can ask for view
        // holders by adapter position without getting null.
        waitUntil(() -> rows.getAdapter().getItemCount() == 0 || rows.findViewHolderForAdapterPosition(0) != null);
        return rows;
    }

    private String total(DetailReportActivity activity) {
        return ((TextView) list(activity).findViewById(R.id.textViewTotal)).getText().toString();
    }

    @Test
    public void reportCountsRangesAndFilters() throws Exception {
        registered("email");
        // The five rows are Ana paid today, Luis failed a minute ago, Ana yesterday, Eva ten days
        // ago, and Eva still Created with no server record.
        recharge("Ana", "51234567", 20, "Completed", "Completed", 0, true);
        recharge("Luis", "52345678", 10, "Failed", "Failed", 60000, false);
        recharge("Ana", "51234567", 20, "Completed", "Completed", DAY, false);
        recharge("Eva", "53456789", 20, "Sent", "Processing", 10 * DAY, false);
        recharge("Eva", "53456789", 20, "Created", null, 0, false);
        DetailReportActivity activity = report();

        // Five rows were inserted, but four are expected once the report has loaded.
        assertEquals(4, dao().countOf());
        Menu drawer = drawer(activity);
        // The counters follow the ages: today holds the two newest rows, yesterday one, the last
        // seven days those three, and all four.
        assertEquals("2", counter(activity, drawer, R.id.nav_today));
        assertEquals("1", counter(activity, drawer, R.id.nav_yesterday));
        assertEquals("3", counter(activity, drawer, R.id.nav_last_seven_days));
        assertEquals("4", counter(activity, drawer, R.id.nav_all));
        // The opening view lists three rows, the same count as the seven-day entry.
        assertEquals("Total: 3", total(activity));
        // 3 rows under 2 day headers
        assertEquals(5, rows(activity).getAdapter().getItemCount());

        // Those three rows carry two states, Completed twice and Failed once, which fits the two
        // status entries with Completada first and a count of 2.
        Menu statuses = drawer.findItem(R.id.statuses).getSubMenu();
        assertEquals(2, statuses.size());
        assertEquals("Completada", statuses.getItem(0).getTitle().toString());
        assertEquals("2", statuses.getItem(0).getActionView() == null ? "" : ((TextView) statuses.getItem(0).getActionView()).getText().toString());

        // Filters stack. Completed leaves the two Ana rows, amount 20 keeps both, and Pagada keeps
        // only the paid one, giving 1.
        select(activity, R.id.statuses, RechargeConfiguration.STATUS_COMPLETED.hashCode());
        assertEquals("Total: 2", total(activity));
        select(activity, R.id.mounts, 20);
        assertEquals("Total: 2", total(activity));
        select(activity, R.id.payouts, "Pagada".hashCode());
        assertEquals("Total: 1", total(activity));
        // Selecting Completed and Pagada again switches them off. Only the amount-20 filter
        // remains, which matches the two Ana rows again.
        select(activity, R.id.statuses, RechargeConfiguration.STATUS_COMPLETED.hashCode());
        select(activity, R.id.payouts, "Pagada".hashCode());
        assertEquals("Total: 2", total(activity));

        // nav_all widens the range to every row (4) and retitles the bar Todas.
        select(activity, 0, R.id.nav_all);
        assertEquals("Todas", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Total: 4", total(activity));

        // The picker is accepted with its initial range, and the list then shows two rows, the
        // same number as the today counter.
        select(activity, 0, R.id.nav_custom_range);
        RangePickerFragment picker = (RangePickerFragment) activity.getSupportFragmentManager().findFragmentByTag("picker_dialog");
        assertNotNull(picker);
        ((android.app.AlertDialog) picker.getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("Rango personalizado", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Total: 2", total(activity));
    }

    @Test
    public void reportSearchesSuggestsAndPagesThirtyAtATime() throws Exception {
        registered("email");
        // 34 rows one second apart plus Ana half a day and a minute old: 35 rows, none known to
        // the server.
        for (int i = 0; i < 34; i++)
            recharge("Cliente " + i, "5" + (1000000 + i), 20, "Sent", null, i * 1000, false);
        recharge("Ana", "59999999", 20, "Sent", null, DAY / 2 + 60000, false);
        DetailReportActivity activity = report();
        RecyclerView rows = rows(activity);
        int firstPage = rows.getAdapter().getItemCount();
        rows.scrollBy(0, 100000);
        settle();
        rows.scrollBy(0, 100000);
        settle();
        // The first page holds 30 rows plus one or two day headers, depending on whether Ana's row
        // falls on today or yesterday, so 31 or 32 items. Two scrolls load the rest: 35 rows plus
        // at least one header is at least 36.
        assertTrue(firstPage >= 31 && firstPage <= 32);
        assertTrue("" + rows.getAdapter().getItemCount(), rows.getAdapter().getItemCount() >= 36);

        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
        // A single letter brings no suggestion cursor. Two letters do, and only Ana matches "An".
        search.setQuery("A", false);
        settle();
        assertTrue(search.getSuggestionsAdapter().getCursor() == null);
        search.setQuery("An", false);
        waitUntil(() -> search.getSuggestionsAdapter().getCursor() != null);
        Cursor cursor = search.getSuggestionsAdapter().getCursor();
        assertEquals(1, cursor.getCount());
        // Submitting narrows both the list and the drawer counters, so nav_all drops to 1.
        search.setQuery("Ana", true);
        settle();
        assertEquals("Total: 1", total(activity));
        assertEquals("1", counter(activity, drawer(activity), R.id.nav_all));
    }

    @Test
    public void numberSearchKeepsTheRange() throws Exception {
        registered("email");
        // Ana today and ten days ago, Luis today. With the range set to today, searching Ana's
        // number leaves just today's Ana row, and the yesterday counter reads 0.
        recharge("Ana", "51234567", 20, "Completed", "Completed", 0, false);
        recharge("Ana", "51234567", 20, "Completed", "Completed", 10 * DAY, false);
        recharge("Luis", "52345678", 20, "Completed", "Completed", 0, false);
        DetailReportActivity activity = report();
        select(activity, 0, R.id.nav_today);
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
        search.setQuery("51234567", true);
        settle();
        assertEquals("Total: 1", total(activity));
        assertEquals("0", counter(activity, drawer(activity), R.id.nav_yesterday));
    }

    @Test
    public void rowShowsDetailsTogglesPaidAndMenuMarksAllListed() throws Exception {
        registered("email");
        Recharge a = recharge("Ana", "51234567", 20, "Completed", "Completed", 0, false);
        Recharge b = recharge("Luis", "52345678", 15, "Completed", "Completed", 1000, false);
        DetailReportActivity activity = report();
        // Position 0 is the day header, so position 1 is the newest row, Ana's.
        rows(activity).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.recharge_layout).performClick();
        settle();
        DetailFragment detail = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof DetailFragment)
                detail = (DetailFragment) f;
        assertEquals("Ana", ((TextView) detail.getView().findViewById(R.id.text_name)).getText().toString());
        detail.dismiss();

        // Under No pagada both rows are listed. Tapping Ana's payout icon marks her paid and drops
        // her from the list, leaving 1.
        select(activity, R.id.payouts, "No pagada".hashCode());
        assertEquals("Total: 2", total(activity));
        rows(activity).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image_payout).performClick();
        settle();
        assertTrue(dao().queryForId(a.getId()).isPaid());
        assertEquals("Total: 1", total(activity));

        // The paid menu action marks every listed row, here only Luis's.
        shadowOf(activity).clickMenuItem(R.id.paid);
        settle();
        assertTrue(dao().queryForId(b.getId()).isPaid());
        // Under Pagada both rows are listed, so not_paid then clears both.
        select(activity, R.id.payouts, "Pagada".hashCode());
        assertEquals("Total: 2", total(activity));
        shadowOf(activity).clickMenuItem(R.id.not_paid);
        settle();
        assertFalse(dao().queryForId(a.getId()).isPaid());
        assertFalse(dao().queryForId(b.getId()).isPaid());
    }

    /**
     * Long-presses the row at the given position and picks the first entry of its menu.
     */
    private void longPressCancel(DetailReportActivity activity, int position) {
        rows(activity).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.recharge_layout).performLongClick();
        ((android.app.AlertDialog) dialog()).getListView().performItemClick(null, 0, 0);
        settle();
    }

    @Test
    public void cancelOverInternetCancelsOpenRechargeAndRefusesCompleted() throws Exception {
        registered("internet");
        // Both rows start as Sent locally. Opening the report pulls Completed and Auditing from
        // the server and shows the success toast.
        Recharge done = recharge("Ana", "51234567", 20, "Sent", "Completed", 0, false);
        Recharge open = recharge("Luis", "52345678", 20, "Sent", "Auditing", 1000, false);
        DetailReportActivity activity = report();
        assertTrue(ShadowToast.showedToast("Actualizada correctamente"));
        assertEquals("Completed", status(done));
        assertEquals("Auditing", status(open));

        // Position 2 is the older, Auditing recharge. After cancelling it becomes Canceled and its
        // row stays visible.
        longPressCancel(activity, 2);
        assertTrue(dialogText(), dialogText().startsWith("Correcto"));
        assertEquals("Canceled", status(open));
        assertEquals(View.VISIBLE, rows(activity).findViewHolderForAdapterPosition(2).itemView.getVisibility());

        // Position 1 is the Completed one, which is refused with an error and keeps its state.
        longPressCancel(activity, 1);
        assertEquals("Error: La recarga ya fue completada y no puede cancelarse", dialogText());
        assertEquals("Completed", status(done));
    }

    @Test
    public void cancelByMailCancelsOpenRechargeAndRefusesCompleted() throws Exception {
        registered("email");
        Recharge done = recharge("Ana", "51234567", 20, "Completed", "Completed", 0, false);
        Recharge open = recharge("Luis", "52345678", 20, "Sent", "Processing", 1000, false);
        DetailReportActivity activity = report();
        // With the Sent filter only Luis's open recharge is listed, at position 1.
        select(activity, R.id.statuses, RechargeConfiguration.STATUS_SENT.hashCode());
        longPressCancel(activity, 1);
        answerMailsAndWait();
        settle();
        assertTrue(dialogText(), dialogText().startsWith("Correcto"));
        assertEquals("Canceled", status(open));
        // Once Canceled it no longer matches Sent, so the total drops to 0.
        assertEquals("Total: 0", total(activity));

        // The Completed filter lists Ana's recharge, and cancelling it by mail is refused.
        select(activity, R.id.statuses, RechargeConfiguration.STATUS_COMPLETED.hashCode());
        longPressCancel(activity, 1);
        answerMailsAndWait();
        settle();
        assertEquals("Error: La recarga ya fue completada y no puede cancelarse", dialogText());
        assertEquals("Completed", status(done));
    }
}
