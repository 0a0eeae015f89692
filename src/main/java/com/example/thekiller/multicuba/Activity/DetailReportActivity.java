/*
 * Drives a screen that lists stored recharges behind a drawer of filters. The drawer has a date
 * group (all, today, yesterday, last seven days, custom range) plus status, amount and paid
 * submenus that are built at run time, and each row shows a count. The selected date item and the
 * checked status, amount and payout are passed to a list fragment, and that fragment's Where is
 * later reused to mark the listed recharges paid or unpaid. Background tasks compute the counts
 * through the repository and the ORMLite DAO, passing the current search text, and then rebuild
 * the menus on the main thread. The toolbar search offers name and number suggestions from the
 * database, and on an internet connection a background request sends recharges for update and
 * stores the server's reply.
 */
package com.example.thekiller.multicuba.Activity;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.thekiller.multicuba.Configuration.DefaultConfiguration;
import com.example.thekiller.multicuba.Configuration.RechargeConfiguration;
import com.example.thekiller.multicuba.Cypher.CypherPHP;
import com.example.thekiller.multicuba.Cypher.CypherTool;
import com.example.thekiller.multicuba.Database.DatabaseHelper;
import com.example.thekiller.multicuba.Entity.Recharge;
import com.example.thekiller.multicuba.Fragment.DetailReport.ListFragment;
import com.example.thekiller.multicuba.Fragment.DetailReport.RangePickerFragment;
import com.example.thekiller.multicuba.Network.Internet.InternetConnection;
import com.example.thekiller.multicuba.R;
import com.example.thekiller.multicuba.Repository.RechargeRepository;
import com.example.thekiller.multicuba.ServerRequest.SearchPhoneRequest;
import com.example.thekiller.multicuba.ServerRequest.ServerRequest;
import com.example.thekiller.multicuba.ServerRequest.UpdateRequest;
import com.example.thekiller.multicuba.ServerResponse.UpdateResponse;
import com.example.thekiller.multicuba.Util.ConfigUtil;
import com.example.thekiller.multicuba.Util.ErrorUtil;
import com.example.thekiller.multicuba.Util.NotifyUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.Date;

import org.json.JSONObject;

public class DetailReportActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Opened lazily by getHelper and released in onDestroy; it stays null until first use, so
     * onDestroy can tell whether a release is owed.
     */
    DatabaseHelper databaseHelper;
    /**
     * The checked item of each drawer group, or null when nothing in that group is checked; the
     * status, amount and payout fields are repointed to the rebuilt item with the same id when
     * their submenu is rebuilt.
     */
    MenuItem currentMenuDateItem, currentMenuStatusItem, currentMenuMountItem, currentMenuPayoutItem;

    /**
     * Per-value counts indexed like statuses, mounts and payouts; each LoadFiltersAsyncTask
     * reallocates them zero-filled in its constructor and fills them in the background before its
     * onPostExecute reads them.
     */
    private long[] countStatuses, countMounts, countPayouts;
    /**
     * Parallel arrays from configuration: statuses[i] pairs with statusIds[i] as its menu item id
     * and with the status icon at the same index, while an amount serves as its own menu item id.
     */
    String[] statuses = RechargeConfiguration.STATUSES;
    int[] mounts = DefaultConfiguration.MOUNTS;
    int[] statusIds = RechargeConfiguration.STATUS_IDS;

    /**
     * Payout rows share one index across these four arrays: 0 is paid (true) and 1 is not paid
     * (false). The label hash codes serve as ids of the menu items added for them, and
     * selectedPayoutIndex maps such an id back to 0 or 1.
     */
    String[] payouts = {"Pagada", "No pagada"};
    boolean[] payoutValues = {true, false};
    int[] payoutIds = {payouts[0].hashCode(), payouts[1].hashCode()};
    int[] payoutIcons = {R.drawable.ic_check_circle_green_24dp, R.drawable.ic_cancel_red_24dp};

    /**
     * Current filters handed to ListFragment: a status string or null, an amount value or -1, and
     * a payout index (0 paid, 1 not paid) or -1; null and -1 mean no filter.
     */
    String checkedStatus = null;
    int checkedMount = -1;
    int checkedPayout = -1;
    NavigationView navigationView;
    public RechargeRepository repository;
    ListFragment fragment;
    SearchView searchView;
    /**
     * Current search text, read by the count tasks and exposed through getQuerySearch; it changes
     * on every keystroke, but reloads happen only through updateList.
     */
    String querySearch = "";
    /**
     * Private preferences file holding the connection kind, credentials, server URL, device id and
     * encryption key read when the update request is sent.
     */
    public SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_report);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The repository must exist before the count tasks and the first navigation selection
        // below, because all of them query through it.
        try {
            repository = new RechargeRepository(getHelper());
            getHelper().removeCreatedRecharges(); // Remover las recargas que no se terminaron de crear anteriormente.
        } catch (SQLException exception) {
            Toast.makeText(this, ErrorUtil.getMessage(exception), Toast.LENGTH_LONG).show();
        }

        preferences = getApplicationContext().getSharedPreferences("MultiCuba", MODE_PRIVATE);


        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);

        // Fills the four fixed date counters in the background.
        new LoadDatesAsyncTask().execute();

        // Selecting the last-seven-days item by hand sets currentMenuDateItem, the title, the
        // filter counters and the first fragment; updateList, updatePayoutValues and
        // updateStatesValues all dereference currentMenuDateItem, so this selection has to happen
        // during creation.
        navigationView.setNavigationItemSelectedListener(this);
        MenuItem menuItem = navigationView.getMenu().findItem(R.id.nav_last_seven_days);
        onNavigationItemSelected(menuItem);

        // Recharges are gathered and sent only on an internet connection; the task's
        // non-cancelable dialog covers the screen until the reply is handled.
        if (getConnectionType().equals(DefaultConfiguration.INTERNET_CONNECTION)) {
            try {
                String email = preferences.getString("email", null);
                String password = preferences.getString("passw", null);
                String server = preferences.getString("url_server", null);

                // The request body is built from the recharges the repository returns for update.
                UpdateRequest updaterequest = new UpdateRequest(repository.getRechargesForUpdate());
                new InternetAsyncTask(email, password, server, updaterequest).execute();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the configured connection kind from preferences; onCreate compares it with
     * DefaultConfiguration.INTERNET_CONNECTION.
     */
    public String getConnectionType() {
        return ConfigUtil.getConnection(preferences);
    }


    /**
     * Writes a count into the action view of a fixed drawer item, and this cast requires that view
     * to be a TextView.
     */
    private void setMenuCounter(@IdRes int itemId, long count) {
        ((TextView) navigationView.getMenu().findItem(itemId).getActionView()).setText(String.valueOf(count));
    }


    /**
     * A back press first closes an open drawer and only leaves the screen when the drawer is
     * already closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detail_report, menu);

        MenuItem searchItem = menu.findItem(R.id.search);
        searchView = (SearchView) searchItem.getActionView();
        // Collapsing the search field drops the filter text and reloads everything, so the list
        // returns to its unsearched view; returning true lets both expand and collapse proceed.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                querySearch = "";
                updateList();
                return true;
            }
        });

        // Search wiring has to follow the inflate, since searchView is only assigned just above.
        search();
        return true;
    }

    /**
     * Full reload after a search or payout change: date counters, filter counters for the current
     * date item, and a new list fragment. Unlike displaySelectedItem it keeps the checked status,
     * amount and payout.
     */
    private void updateList() {
        new LoadDatesAsyncTask().execute();
        new LoadFiltersAsyncTask(currentMenuDateItem.getItemId()).execute();
        hideSoftKeyboard();
        changeFragment(currentMenuDateItem);
    }

    private void hideSoftKeyboard() {
        // Without a focused view there is no window token to pass, so nothing is hidden.
        if (getCurrentFocus() == null) return;
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Connects the search view to suggestions and reloads; called from onCreateOptionsMenu once
     * searchView is set.
     */
    private void search() {
        final AutoCompleteTextView searchTextView = searchView.findViewById(R.id.search_src_text);

        View closeButton = searchView.findViewById(R.id.search_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Empties the text and reloads the list without the search filter.
                searchView.setQuery("", true);
                updateList();
            }
        });

        // Starts with no cursor; TEXT_1 maps to text1 and TEXT_2 to text2, and these names must
        // match the columns FetchSuggestionsTask puts in its MatrixCursor.
        SimpleCursorAdapter suggestAdapter = new SimpleCursorAdapter(this, R.layout.simple_list_item_2, null, new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2}, new int[]{R.id.text1, R.id.text2}, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        searchView.setSuggestionsAdapter(suggestAdapter);

        // Change the SearchView cursor drawable through reflection.
        try {
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchTextView, R.drawable.cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting reloads the list and counters with the submitted text.
                querySearch = query;
                updateList();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                querySearch = newText;
                // Suggestions start at two characters: with "a" the list is cleared, and with "ab"
                // a task searches for "%ab%". changeCursor(null) also closes the previous
                // suggestions cursor.
                if (newText.length() >= 2) {
                    new FetchSuggestionsTask().execute(newText);
                } else {
                    searchView.getSuggestionsAdapter().changeCursor(null);
                }
                return true;
            }
        });

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

            @Override
            public boolean onSuggestionSelect(int position) {
                Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
                String name = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
                String number = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2));

                // Fills the query with whichever column the typed text matched, ignoring case:
                // typing "53" against a row named "Shop" with number "5312" picks the number,
                // because the name does not contain "53".
                if (name.toLowerCase().contains(querySearch.toLowerCase())) {
                    querySearch = name;
                } else {
                    querySearch = number;
                }

                searchTextView.setText(querySearch);

                // The cursor is the adapter's own, so it stays open for the adapter to close.
                updateList();

                return true;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // A click is handled the same way as a selection.
                return onSuggestionSelect(position);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Both items mark every recharge matched by the current list fragment's Where as paid or
        // unpaid, then reload.
        if (id == R.id.paid) {
            changePayoutRecharges(true);
            return true;
        }

        if (id == R.id.not_paid) {
            changePayoutRecharges(false);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void changePayoutRecharges(boolean payout) {
        // Takes the Where from the fragment last created by changeFragment, so the update follows
        // whatever conditions that fragment built for its list.
        Where<Recharge, Integer> where = fragment.getWhere();

        try {
            repository.changePayoutRecharges(where, payout);
            updateList();
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the range picker as a dialog tagged picker_dialog.
     */
    private void showCustomRangeDialog() {
        FragmentManager fm = getSupportFragmentManager();
        RangePickerFragment rangePickerFragment = new RangePickerFragment();
        rangePickerFragment.show(fm, "picker_dialog");
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // The item's group decides the handling: a date item replaces the date and resets filters,
        // while the other three groups each toggle one filter and rebuild the list under the
        // current date.
        switch (item.getGroupId()) {
            case R.id.dates_group:
                if (id == R.id.nav_custom_range) {
                    // Returning false keeps the drawer open and leaves the item unchecked;
                    // updateFromRange checks it once a start and an end are given.
                    showCustomRangeDialog();
                    return false;
                } else {
                    if (currentMenuDateItem == null) {
                        displaySelectedItem(item);
                    } else {
                        // Picking the date item already shown does nothing except close the
                        // drawer.
                        if (currentMenuDateItem.getItemId() != item.getItemId()) {
                            currentMenuDateItem.setChecked(false);
                            displaySelectedItem(item);
                        }
                    }
                }
                break;
            case R.id.statuses_group:
                // Status item ids come from statusIds, as added in updateCountStatuses, so the
                // index found also indexes statuses.
                int index = selectedStatusIndex(id);

                // Toggle: a first pick checks the item, picking the checked item again clears the
                // filter, and picking another item moves the check. For example, with a status
                // checked, tapping it once more sets checkedStatus to null.
                if (currentMenuStatusItem == null) {
                    item.setChecked(true);
                    currentMenuStatusItem = item;
                    checkedStatus = statuses[index];
                } else {
                    if (currentMenuStatusItem.getItemId() == id) {
                        item.setChecked(false);
                        currentMenuStatusItem = null;
                        checkedStatus = null;
                    } else {
                        item.setChecked(true);
                        currentMenuStatusItem.setChecked(false);
                        currentMenuStatusItem = item;
                        checkedStatus = statuses[index];
                    }
                }

                // A filter change rebuilds only the list; the counters keep their values for the
                // current date item.
                changeFragment(currentMenuDateItem);
                break;
            case R.id.mounts_group:
                // Amount items use the amount as their id, so the index search compares ids with
                // the mounts themselves; checkedMount stores the amount value, not the index.
                index = selectedMountIndex(id);

                if (currentMenuMountItem == null) {
                    item.setChecked(true);
                    currentMenuMountItem = item;
                    checkedMount = mounts[index];
                } else {
                    if (currentMenuMountItem.getItemId() == id) {
                        item.setChecked(false);
                        currentMenuMountItem = null;
                        checkedMount = -1;
                    } else {
                        item.setChecked(true);
                        currentMenuMountItem.setChecked(false);
                        currentMenuMountItem = item;
                        checkedMount = mounts[index];
                    }
                }

                changeFragment(currentMenuDateItem);
                break;
            case R.id.payouts_group:
                // checkedPayout stores the index itself, 0 for paid and 1 for not paid, which
                // lines up with payoutValues.
                index = selectedPayoutIndex(id);

                if (currentMenuPayoutItem == null) {
                    item.setChecked(true);
                    currentMenuPayoutItem = item;
                    checkedPayout = index;
                } else {
                    if (currentMenuPayoutItem.getItemId() == id) {
                        item.setChecked(false);
                        currentMenuPayoutItem = null;
                        checkedPayout = -1;
                    } else {
                        item.setChecked(true);
                        currentMenuPayoutItem.setChecked(false);
                        currentMenuPayoutItem = item;
                        checkedPayout = index;
                    }
                }

                changeFragment(currentMenuDateItem);
                break;
        }

        // Every path except the custom range ends here, closing the drawer and reporting the item
        // as selected.
        closeDrawer();
        return true;
    }

    private void closeDrawer() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
    }

    /**
     * Linear lookup from a menu item id to its position in statusIds; returns -1 when the id is
     * absent.
     */
    private int selectedStatusIndex(int id) {
        for (int i = 0; i < statusIds.length; i++)
            if (statusIds[i] == id)
                return i;

        return -1;
    }

    /**
     * Because an amount item's id is the amount itself, an id equal to mounts[2] returns 2.
     */
    private int selectedMountIndex(int id) {
        for (int i = 0; i < mounts.length; i++)
            if (mounts[i] == id)
                return i;

        return -1;
    }

    /**
     * Maps the hash-code id of a payout item to 0 (paid) or 1 (not paid), or -1 for any other id.
     */
    private int selectedPayoutIndex(int id) {
        for (int i = 0; i < payoutIds.length; i++)
            if (payoutIds[i] == id)
                return i;

        return -1;
    }

    /**
     * Uses the date item's title as the toolbar title.
     */
    private void changeTitle(MenuItem item) {
        getSupportActionBar().setTitle(item.getTitle());
    }

    /**
     * Switching the date range clears every filter, because the status, amount and payout submenus
     * are rebuilt from counts for the new range and a previously checked row may not appear there.
     */
    private void displaySelectedItem(MenuItem item) {
        int id = item.getItemId();

        item.setChecked(true);
        currentMenuDateItem = item;
        currentMenuStatusItem = null;
        currentMenuMountItem = null;
        currentMenuPayoutItem = null;
        checkedStatus = null;
        checkedMount = -1;
        checkedPayout = -1;
        changeTitle(item);
        // Counters for the new date id are reloaded in the background while the fragment is
        // replaced right away.
        new LoadFiltersAsyncTask(id).execute();
        changeFragment(item);
    }

    /**
     * Builds a fresh list fragment from the date item id and the current filters and swaps it into
     * the container; the fragment field is kept for changePayoutRecharges.
     */
    private void changeFragment(MenuItem item) {
        int id = item.getItemId();

        fragment = ListFragment.newInstance(id, checkedStatus, checkedMount, checkedPayout);
        if (fragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.detail_report_fragment, fragment);
            ft.commit();
        }
    }

    /**
     * Lazily obtains the ORMLite helper once per activity; every DAO access in this class goes
     * through it.
     */
    public DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases only if a helper was obtained, and nulls the field so a second release cannot
        // follow.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    /**
     * Sets the repository range first, so the rangeWhere calls made by the count task below see
     * the new dates. Unlike the drawer path, this reloads even when the custom range is already
     * the current item.
     */
    public void updateFromRange(Date start, Date end) {
        repository.setRange(start, end);
        currentMenuDateItem.setChecked(false);
        MenuItem item = navigationView.getMenu().findItem(R.id.nav_custom_range);
        displaySelectedItem(item);
        closeDrawer();
    }

    /**
     * Reloads only the paid and unpaid counters for the current date item; the task skips the
     * status and amount queries.
     */
    public void updatePayoutValues() {
        LoadFiltersAsyncTask task = new LoadFiltersAsyncTask(currentMenuDateItem.getItemId());
        task.setPayoutOnly();
        task.execute();
    }

    /**
     * Rebuilds only the statuses submenu; the task still runs the status, amount and payout
     * queries, but onPostExecute shows just the statuses.
     */
    public void updateStatesValues() {
        LoadFiltersAsyncTask task = new LoadFiltersAsyncTask(currentMenuDateItem.getItemId());
        task.setStatesOnly();
        task.execute();
    }

    public String getQuerySearch() {
        return querySearch;
    }

    /**
     * Counts recharges per status, amount and payout under one date item's condition and the
     * search text, then rebuilds the drawer submenus on the main thread. The two flags choose
     * which submenus are refreshed.
     */
    private class LoadFiltersAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private boolean payoutOnly;
        private boolean statesOnly;
        private int itemId;

        /**
         * Allocating here gives each run zero-filled arrays sized to the configuration; a count
         * left unset by a failed query stays 0, and its row is then left out of the menu.
         */
        LoadFiltersAsyncTask(int itemId) {
            this.itemId = itemId;
            countStatuses = new long[statuses.length];
            countMounts = new long[mounts.length];
            countPayouts = new long[payouts.length];
        }

        void setPayoutOnly() {
            this.payoutOnly = true;
        }

        void setStatesOnly() {
            this.statesOnly = true;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // One builder is reused for every count; each pass replaces its where clause,
                // through setWhere or a new where(), before countOf runs.
                QueryBuilder<Recharge, Integer> queryBuilder = getHelper().getRechargeDao().queryBuilder();
                Where<Recharge, Integer> where;

                // Status and amount counts are skipped for a payout-only refresh.
                if (!payoutOnly) {
                    /* Estados */
                    for (int i = 0; i < countStatuses.length; i++) {
                        where = getWhere();
                        // When getWhere yields null, because it maps no case for the item id or
                        // its builder threw, only the status condition applies.
                        if (where != null) {
                            where.and().eq("status", statuses[i]);
                            queryBuilder.setWhere(where);
                        } else {
                            queryBuilder.where().eq("status", statuses[i]);
                        }
                        // Runs a COUNT with the where just set, for example recharges in the last
                        // seven days that match the search and have this status.
                        countStatuses[i] = queryBuilder.countOf();
                    }

                    /* Montos COMERCIALIZADOS*/
                    for (int i = 0; i < countMounts.length; i++) {
                        where = getWhere();
                        if (where != null) {
                            where.and().eq("mount", mounts[i]);
                            queryBuilder.setWhere(where);
                        } else {
                            queryBuilder.where().eq("mount", mounts[i]);
                        }
                        countMounts[i] = queryBuilder.countOf();
                    }
                }

                /* Recargas Pagadas y No Pagadas */
                for (int i = 0; i < countPayouts.length; i++) {
                    where = getWhere();
                    // The paid column is matched against payoutValues[i], so countPayouts[0]
                    // counts paid recharges and countPayouts[1] unpaid ones.
                    if (where != null) {
                        where.and().eq("paid", payoutValues[i]);
                        queryBuilder.setWhere(where);
                    } else {
                        queryBuilder.where().eq("paid", payoutValues[i]);
                    }
                    countPayouts[i] = queryBuilder.countOf();
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }

            // Returns true even after a SQLException, so onPostExecute still rebuilds the menus
            // from whatever counts were stored.
            return true;
        }

        /**
         * Maps the date menu item to the repository's matching Where builder, given the search
         * text; returns null when the item id matches no case or the builder throws.
         */
        private Where<Recharge, Integer> getWhere() {
            try {
                switch (itemId) {
                    case R.id.nav_all:
                        return repository.allWhere(querySearch);
                    case R.id.nav_today:
                        return repository.todayWhere(querySearch);
                    case R.id.nav_yesterday:
                        return repository.yesterdayWhere(querySearch);
                    case R.id.nav_last_seven_days:
                        return repository.lastSevenDaysWhere(querySearch);
                    case R.id.nav_custom_range:
                        return repository.rangeWhere(querySearch);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Rebuilds the statuses submenu from scratch, adding only statuses with a nonzero count;
         * the order argument i keeps the configuration order.
         */
        private void updateCountStatuses() {
            Menu menu = navigationView.getMenu().findItem(R.id.statuses).getSubMenu();
            menu.clear();
            for (int i = 0; i < countStatuses.length; i++) {
                if (countStatuses[i] > 0) {
                    int iconId = RechargeConfiguration.STATUS_MENU_ICONS[i];
                    MenuItem item = menu.add(R.id.statuses_group, statusIds[i], i, RechargeConfiguration.convert(statuses[i]));
                    item.setIcon(iconId);

                    // Each row gets its own inflated counter view as its action view to show the
                    // count.
                    TextView counter = (TextView) getLayoutInflater().inflate(R.layout.menu_counter, null);
                    counter.setText(String.valueOf(countStatuses[i]));
                    item.setActionView(counter);

                    // clear() removed the old items, so the check is restored on the new item with
                    // the same id and currentMenuStatusItem is pointed at it; later toggle
                    // comparisons and setChecked calls then act on an item still in the menu.
                    if (currentMenuStatusItem != null) {
                        if (currentMenuStatusItem.getItemId() == statusIds[i]) {
                            item.setChecked(true);
                            currentMenuStatusItem = item;
                        }
                    }
                }
            }
        }

        private void updateCountMounts() {
            Menu menu = navigationView.getMenu().findItem(R.id.mounts).getSubMenu();
            menu.clear();
            for (int i = 0; i < countMounts.length; i++) {
                if (countMounts[i] > 0) {
                    // An amount of 20 becomes an item with id 20 titled "20.00 cuc".
                    MenuItem item = menu.add(R.id.mounts_group, mounts[i], i, mounts[i] + ".00 cuc");
                    item.setIcon(R.drawable.ic_attach_money_black_24dp);

                    TextView counter = (TextView) getLayoutInflater().inflate(R.layout.menu_counter, null);
                    counter.setText(String.valueOf(countMounts[i]));
                    item.setActionView(counter);

                    // Restores the checked amount onto the rebuilt item the same way as for
                    // statuses.
                    if (currentMenuMountItem != null) {
                        if (currentMenuMountItem.getItemId() == mounts[i]) {
                            item.setChecked(true);
                            currentMenuMountItem = item;
                        }
                    }
                }
            }
        }

        private void updateCountPayouts() {
            Menu menu = navigationView.getMenu().findItem(R.id.payouts).getSubMenu();
            menu.clear();
            for (int i = 0; i < countPayouts.length; i++) {
                if (countPayouts[i] > 0) {
                    // Each item gets its label's hash code as id, which selectedPayoutIndex maps
                    // back to the index.
                    MenuItem item = menu.add(R.id.payouts_group, payoutIds[i], i, payouts[i]);
                    item.setIcon(payoutIcons[i]);

                    TextView counter = (TextView) getLayoutInflater().inflate(R.layout.menu_counter, null);
                    counter.setText(String.valueOf(countPayouts[i]));
                    item.setActionView(counter);

                    if (currentMenuPayoutItem != null) {
                        if (currentMenuPayoutItem.getItemId() == payoutIds[i]) {
                            item.setChecked(true);
                            currentMenuPayoutItem = item;
                        }
                    }
                }
            }
        }

        /**
         * The flags map to submenus: with neither flag all three are refreshed; payoutOnly alone
         * refreshes payouts; statesOnly alone refreshes statuses; both together refresh statuses
         * and payouts. The four conditions exclude one another, so each menu is rebuilt at most
         * once.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                if (!payoutOnly && !statesOnly) {
                    updateCountStatuses();
                    updateCountMounts();
                    updateCountPayouts();
                }

                if (payoutOnly && statesOnly) {
                    updateCountStatuses();
                    updateCountPayouts();
                }

                if (payoutOnly && !statesOnly) {
                    updateCountPayouts();
                }

                if (!payoutOnly && statesOnly) {
                    updateCountStatuses();
                }
            }
        }
    }

    /**
     * Counts recharges for each fixed date item under the current search text and writes the
     * counts into those items' counters; the custom range gets no counter here.
     */
    private class LoadDatesAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private long countAll;
        private long countAllLastSevenDays;
        private long countAllToday;
        private long countAllYesterday;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // A SQLException leaves the remaining counts at 0, and those zeros are still
                // shown.
                countAll = repository.countAll(querySearch);
                countAllLastSevenDays = repository.countAllLastSevenDays(querySearch);
                countAllToday = repository.countAllToday(querySearch);
                countAllYesterday = repository.countAllYesterday(querySearch);
            } catch (SQLException e) {
                e.printStackTrace();
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                setMenuCounter(R.id.nav_all, countAll);
                setMenuCounter(R.id.nav_last_seven_days, countAllLastSevenDays);
                setMenuCounter(R.id.nav_today, countAllToday);
                setMenuCounter(R.id.nav_yesterday, countAllYesterday);
            }
        }
    }

    /**
     * Queries up to ten distinct name and number pairs containing the typed text and hands them to
     * the suggestions adapter as a cursor.
     */
    private class FetchSuggestionsTask extends AsyncTask<String, Void, Cursor> {

        /**
         * CursorAdapter requires the _id column; the other two are the columns the suggestions
         * adapter maps to its views.
         */
        private final String[] columnNames = {"_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2};

        @Override
        protected Cursor doInBackground(String... params) {

            MatrixCursor cursor = new MatrixCursor(columnNames);

            try {
                QueryBuilder<Recharge, Integer> queryBuilder = getHelper().getRechargeDao().queryBuilder();

                // Bound arguments keep the typed text out of the SQL.
                String pattern = "%" + params[0] + "%";
                // Matches the pattern anywhere in the name or the number.
                queryBuilder.where().like("name", new SelectArg(pattern)).or().like("number", new SelectArg(pattern));
                queryBuilder.distinct().selectColumns("name", "number").limit(10L);

                for (Recharge recharge : queryBuilder.query()) {
                    cursor.addRow(new Object[]{recharge.getId(), recharge.getName(), recharge.getNumber()});
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }

            // On failure an empty cursor is still returned, which clears the suggestions.
            return cursor;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            // changeCursor installs the new rows and closes the previous cursor.
            searchView.getSuggestionsAdapter().changeCursor(result);
        }
    }


    /**
     * Sends one encrypted request to the server URL from preferences and handles the decrypted
     * reply while a blocking progress dialog is shown. It returns true on success; otherwise error
     * holds the message shown in the alert.
     */
    private class InternetAsyncTask extends AsyncTask<Void, String, Boolean> {

        private ProgressDialog internetProgressDialog;

        private String mEmail;
        private String mPassword;
        private String url;

        private ServerRequest request;

        private String error;
        private String responseData;

        InternetAsyncTask(String email, String password, String url, ServerRequest request) {
            this.mEmail = email;
            this.mPassword = password;
            this.url = url;
            this.request = request;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Progress values come in pairs, and onProgressUpdate shows only the second one as the
            // dialog message.
            publishProgress("3", "Preparando información...");

            try {

                CypherTool cypher = new CypherPHP();
                // The device id and the encryption key come from preferences, and both subject and
                // body are encrypted with that key before sending.
                String imei = preferences.getString("imei", null);
                String key = preferences.getString("encryption_key", null);

                publishProgress("3", "Recolectando datos...");

                String subject = cypher.encrypt(request.getSubject(imei), key);
                String body = cypher.encrypt(request.getJsonString(), key);

                publishProgress("7", getString(R.string.internet_sending_message));

                InternetConnection connection = new InternetConnection(url, mEmail, key, subject, body);
                connection.sendPost();
                // Only an HTTP 200 reply is read; its body field holds text encrypted with the
                // same key, which decrypts to the JSON handled below.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    responseData = cypher.decrypt(new JSONObject(connection.getResponseData()).getString("body"), key);
                    JSONObject jsonResponse = new JSONObject(responseData);

                    // For an update request the reply is saved into preferences and the repository
                    // through one editor, which is then applied asynchronously.
                    if (request instanceof UpdateRequest) {
                        UpdateResponse response = new UpdateResponse(jsonResponse);
                        SharedPreferences.Editor preferencesEditor = preferences.edit();
                        response.save(preferencesEditor, repository);
                        preferencesEditor.apply();

                        return true;
                    }

                    if (request instanceof SearchPhoneRequest) {
                        // A phone search fails when the reply has have_errors set to true and
                        // carries the server's message; a missing flag counts as success.
                        if (jsonResponse.has("have_errors") && jsonResponse.getBoolean("have_errors")) {
                            error = jsonResponse.getString("message");
                            return false;
                        }
                    }

                    return true;
                }

                // Any response code other than 200 is turned into a message string chosen by that
                // code.
                error = getString(ErrorUtil.getInternetError(connection.getResponseCode()));
            } catch (Exception e) {
                // Any exception, whether from encryption, the connection or JSON parsing, ends
                // with one generic message.
                error = getString(R.string.error_internet_sending);
            }

            return false;
        }

        @Override
        protected void onPreExecute() {
            internetProgressDialog = new ProgressDialog(DetailReportActivity.this);
            internetProgressDialog.setTitle("Procesando Solicitud");
            internetProgressDialog.setMessage("Por favor espere mientras se actualiza");
            // The dialog is not cancelable, so the screen stays blocked until onPostExecute
            // dismisses it.
            internetProgressDialog.setCancelable(false);
            internetProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            internetProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            internetProgressDialog.setMessage(values[1]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is dismissed before any toast or alert appears, whatever the result.
            internetProgressDialog.dismiss();

            if (result) {
                Toast.makeText(DetailReportActivity.this, "Actualizada correctamente", Toast.LENGTH_LONG).show();
            } else {
                NotifyUtil.showAlertDialog(DetailReportActivity.this, "Error", error, NotifyUtil.DIALOG_TYPE_ERROR);
            }
        }
    }
}
