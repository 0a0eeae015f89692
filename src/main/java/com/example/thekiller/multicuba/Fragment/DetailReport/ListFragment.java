/*
 * Shows a paged list of recharges from a local ORMLite table, grouped under date headers. The list
 * is filtered by the menu id, the activity's search and up to three optional filters. From the
 * list the user can toggle a recharge's paid flag or ask the server to cancel it. onCreate builds
 * one query and counts its matches; onCreateView wires the RecyclerView and runs the first
 * LoadAsyncTask. Each finished load gives the adapter a fresh task, which the scroll listener runs
 * when the last visible row nears the end. A cancel goes by mail, followed by a timed wait and a
 * mailbox read, or by one HTTP post, and a successful reply may remove or update the matching row.
 */
package com.example.thekiller.multicuba.Fragment.DetailReport;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.thekiller.multicuba.Activity.DetailReportActivity;
import com.example.thekiller.multicuba.Adapter.DetailReport.DateViewHolder;
import com.example.thekiller.multicuba.Adapter.DetailReport.ItemList;
import com.example.thekiller.multicuba.Adapter.DetailReport.LoadingViewHolder;
import com.example.thekiller.multicuba.Adapter.DetailReport.RechargeViewHolder;
import com.example.thekiller.multicuba.Adapter.DetailReport.ViewHolderInterface;
import com.example.thekiller.multicuba.Configuration.DefaultConfiguration;
import com.example.thekiller.multicuba.Cypher.CypherPHP;
import com.example.thekiller.multicuba.Cypher.CypherTool;
import com.example.thekiller.multicuba.Entity.Recharge;
import com.example.thekiller.multicuba.Network.Internet.InternetConnection;
import com.example.thekiller.multicuba.Network.Mail.MailReader;
import com.example.thekiller.multicuba.Network.Mail.MailSender;
import com.example.thekiller.multicuba.R;
import com.example.thekiller.multicuba.ServerRequest.CancelRechargeRequest;
import com.example.thekiller.multicuba.ServerResponse.CancelRechargeResponse;
import com.example.thekiller.multicuba.Util.ConfigUtil;
import com.example.thekiller.multicuba.Util.ErrorUtil;
import com.example.thekiller.multicuba.Util.NotifyUtil;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ListFragment extends Fragment
{
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_MENU_ID = "menuId";
    private static final String ARG_CHECKED_STATUS = "checkedStatus";
    private static final String ARG_CHECKED_MOUNT = "checkedMount";
    private static final String ARG_CHECKED_PAYOUT = "checkedPayout";

    /**
     * Host activity cast in onCreate; supplies preferences, the database helper and the repository
     * used throughout.
     */
    private DetailReportActivity activity;
    /**
     * Shared by the adapter and every task: an entry is a recharge row, a date header, or null for
     * the loading marker at the end while a page loads.
     */
    private List<ItemList> items = new ArrayList<>();
    /**
     * Rows already requested; set on the query before each page and raised by limit after each
     * successful page.
     */
    private long offset = 0;
    /**
     * Page size, also used to spot the last page.
     */
    private long limit = 30;
    /**
     * Set once a page comes back short; from then on the scroll listener starts no more loads.
     */
    private boolean loadEnd = false;
    /**
     * Menu id passed to the repository for both the where clause and the range label.
     */
    private int id;
    /**
     * Null when no status filter is applied; compared against "Canceled" after a cancel succeeds.
     */
    private String checkedStatus;
    /**
     * The paid filter; -1 means off, and 0 or 1 means toggled rows must leave the list.
     */
    private int checkedPayout;
    /**
     * Day of the last header added, kept across pages so a day that spans two pages gets only one
     * header.
     */
    private String currentDate = "";
    /**
     * Total matching rows from countOf, not the number loaded; lowered by hand when a row leaves
     * the filter and shown in the total label.
     */
    private long count = 0;

    private DetailReportAdapter reportAdapter;
    private TextView totalTextView;
    private RecyclerView recyclerView;

    /**
     * Formats to the day only, so all recharges of one day compare equal and share a header.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    private Dao<Recharge, Integer> rechargeDao;

    /**
     * Where clause from the repository with the optional filters appended; exposed through
     * getWhere.
     */
    private Where<Recharge, Integer> where;
    /**
     * One builder reused for every page; only its offset changes between loads.
     */
    private QueryBuilder<Recharge, Integer> queryBuilder;
    /**
     * Read once per fragment; decides whether a cancel goes by mail or by HTTP.
     */
    private String connectionType;
    /**
     * Timer of the pending mail wait, kept so onDestroy can stop it.
     */
    private CountDownTimer waitTimer;

    public ListFragment()
    {

    }

    /**
     * Null status and -1 for either int filter leave that filter off, as addParams reads them.
     */
    public static ListFragment newInstance(int menuId, String checkedStatus, int checkedMount, int checkedPayout)
    {
        ListFragment fragment = new ListFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_MENU_ID, menuId);
        args.putString(ARG_CHECKED_STATUS, checkedStatus);
        args.putInt(ARG_CHECKED_MOUNT, checkedMount);
        args.putInt(ARG_CHECKED_PAYOUT, checkedPayout);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The cast assumes the host is a DetailReportActivity; any other host throws here.
        activity = (DetailReportActivity) getActivity();

        connectionType = ConfigUtil.getConnection(activity.preferences);

        try
        {
            rechargeDao = activity.getHelper().getRechargeDao();

            // Menu id from the bundle, used for the repository's where clause and later for the
            // range label.
            id = getArguments().getInt(ARG_MENU_ID);

            where = activity.repository.getWhere(id, activity.getQuerySearch());

            queryBuilder = rechargeDao.queryBuilder();

            checkedStatus = getArguments().getString(ARG_CHECKED_STATUS);
            int checkedMount = getArguments().getInt(ARG_CHECKED_MOUNT);
            checkedPayout = getArguments().getInt(ARG_CHECKED_PAYOUT);

            // Appends the optional filters as AND clauses to the repository's where before it is
            // attached.
            addParams(where, checkedStatus, checkedMount, checkedPayout);

            queryBuilder.setWhere(where);

            // Counted before orderBy and limit are set, so the total covers every match and not
            // one page.
            count = queryBuilder.countOf();

            // Newest first, at most limit rows per query; the offset is applied per page in
            // LoadAsyncTask.
            queryBuilder.orderBy("date", false).limit(limit);
        }
        catch (SQLException ex)
        {
            // When a step throws, the later steps are skipped, and the fields they would assign
            // stay null. The query builder is dropped too, so no page is loaded from a half-built
            // query.
            queryBuilder = null;
            NotifyUtil.showToast(activity, ex.getLocalizedMessage());
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // A wait still running would read the reply for a screen that is gone.
        if (waitTimer != null) waitTimer.cancel();
    }

    /**
     * The index of the row showing the recharge with this id, or -1 when it is not listed.
     */
    private int positionOf(int rechargeId)
    {
        // The null checks skip the loading marker and any entry without a recharge, such as a date
        // header.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i) != null && items.get(i).getRecharge() != null && items.get(i).getRecharge().getId() == rechargeId)
                return i;
        return -1;
    }

    /**
     * Returns the where clause with this fragment's filters already appended.
     */
    public Where<Recharge, Integer> getWhere()
    {
        return where;
    }

    // A value of -1 means the filter is not applied; checkedPayout 0 selects paid recharges
    private void addParams(Where<Recharge, Integer> where, String checkedStatus, int checkedMount, int checkedPayout) throws SQLException
    {
        // For example, status "Canceled", mount -1 and payout 1 add status = Canceled AND paid =
        // false, and skip the mount filter.
        if (checkedStatus != null) where.and().eq("status", checkedStatus);
        if (checkedMount != -1) where.and().eq("mount", checkedMount);
        if (checkedPayout != -1) where.and().eq("paid", checkedPayout == 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        totalTextView = view.findViewById(R.id.textViewTotal);

        // Uses the count from onCreate; when onCreate failed it is still 0.
        totalTextView.setText(getString(R.string.total, count));

        ((TextView) view.findViewById(R.id.textViewRange)).setText(activity.repository.getRangeString(id));

        final View emptyView = view.findViewById(R.id.empty_element);

        recyclerView = view.findViewById(R.id.recycler_detail_report);

        // Must come before the adapter is built, because the adapter constructor reads this layout
        // manager and adds its scroll listener.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        reportAdapter = new DetailReportAdapter();

        recyclerView.setAdapter(reportAdapter);

        // Every kind of change notification runs change, so the empty view always follows the
        // current size of items.
        reportAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
        {
            @Override
            public void onChanged()
            {
                super.onChanged();
                change();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount)
            {
                super.onItemRangeInserted(positionStart, itemCount);
                change();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount)
            {
                super.onItemRangeChanged(positionStart, itemCount);
                change();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload)
            {
                super.onItemRangeChanged(positionStart, itemCount, payload);
                change();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount)
            {
                super.onItemRangeRemoved(positionStart, itemCount);
                change();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount)
            {
                super.onItemRangeMoved(fromPosition, toPosition, itemCount);
                change();
            }

            void change()
            {
                // The loading marker counts as an entry, so the list stays visible while the first
                // page loads.
                emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                recyclerView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
            }
        });

        // Only the first page starts here; later pages start from the scroll listener. Nothing
        // loads when onCreate failed.
        if (queryBuilder != null) new LoadAsyncTask().execute();

        return view;
    }

    /**
     * A new instance is needed for each page, since an AsyncTask can run only once; onPostExecute
     * hands the adapter the next one.
     */
    private class LoadAsyncTask extends AsyncTask<Void, Void, Boolean>
    {
        List<Recharge> recharges = null;
        String error;

        @Override
        protected void onPreExecute()
        {
            // Appends the loading marker, which getItemViewType shows as the loading row.
            items.add(null);
            reportAdapter.notifyItemInserted(items.size() - 1);
        }

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            try
            {
                // The offset is set just before prepare, so this page starts after the rows
                // already shown.
                queryBuilder.offset(offset);

                recharges = rechargeDao.query(queryBuilder.prepare());

            }
            catch (SQLException ex)
            {
                error = ErrorUtil.getMessage(ex);
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean done)
        {
            // The marker is still the last entry; after removing it, items.size() is its old
            // index, which is what the adapter is told.
            items.remove(items.size() - 1);
            reportAdapter.notifyItemRemoved(items.size());

            // On failure the error is shown, and a fresh task lets the next scroll try the page
            // again.
            if (!done)
            {
                // The offset is not advanced, so the next try asks for the same page.
                NotifyUtil.showToast(activity, error);
                reportAdapter.setLoaded();
                reportAdapter.setAsyncTask(new LoadAsyncTask());
                return;
            }

            // First index of the new rows, used for the single range insert below.
            int start = items.size();

            for (Recharge recharge : recharges)
            {
                // Rows arrive newest first, so a day's rows are contiguous: days A, A, B give
                // header A, row, row, header B, row.
                String newDate = dateFormat.format(recharge.getDate());
                if (!newDate.equals(currentDate)) {
                    currentDate = newDate;
                    items.add(new ItemList(recharge.getDate()));
                }
                items.add(new ItemList(recharge));
            }

            // The new rows and their date headers are all inserted after the earlier ones.
            reportAdapter.notifyItemRangeInserted(start, items.size() - start);

            reportAdapter.setLoaded();
            // With limit 30 the offset goes 0, 30, 60 across successive pages.
            offset += limit;

            // A page of 30 followed by one of 12 ends loading; a total that is an exact multiple
            // of 30 needs one more, empty page to end.
            if (recharges.size() < limit) loadEnd = true;

            reportAdapter.setAsyncTask(new LoadAsyncTask());
        }
    }

    /**
     * Binds the shared items list and drives paging through its scroll listener.
     */
    private class DetailReportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        /**
         * True from the moment the scroll listener starts a load until setLoaded, so at most one
         * page loads at a time.
         */
        private boolean isLoading;
        /**
         * How many rows before the end the next page starts loading.
         */
        private int visibleThreshold = 5;
        private int lastVisibleItem, totalItemCount;

        private LoadAsyncTask asyncTask;

        DetailReportAdapter()
        {
            // Taken from the recycler, which already has its layout manager when the adapter is
            // built.
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy)
                {
                    super.onScrolled(recyclerView, dx, dy);

                    // Once loadEnd is set, scrolling never loads again.
                    if (loadEnd) return;

                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                    // For example, 37 entries with row 32 the last visible gives 37 <= 37, so the
                    // next page starts.
                    if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold))
                    {
                        // The task is null until the first load finishes; isLoading is still set,
                        // and that first load's setLoaded clears it.
                        if (asyncTask != null)
                        {
                            asyncTask.execute();
                        }

                        // The executed task stays in asyncTask until onPostExecute replaces it,
                        // and this flag stops it from being run twice.
                        isLoading = true;
                    }
                }
            });
        }

        /**
         * Called after each load with a fresh, unstarted task.
         */
        void setAsyncTask(LoadAsyncTask asyncTask)
        {
            this.asyncTask = asyncTask;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = null;

            // The type comes from getItemViewType: a loading row, a date header or a recharge row.
            switch (viewType)
            {
                case ItemList.TYPE_RECHARGE:
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.detail_report_recharge, parent, false);

                    return new RechargeViewHolder(view);

                case ItemList.TYPE_DATE:
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.detail_report_date, parent, false);

                    return new DateViewHolder(view);

                case ItemList.TYPE_LOADING:
                view = LayoutInflater.from(getActivity()).inflate(R.layout.detail_report_loading, parent, false);

                return new LoadingViewHolder(view);
            }

            return null;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position)
        {
            // Each holder created above is cast to ViewHolderInterface and bound the same way; the
            // loading holder gets null.
            final ViewHolderInterface vhi = (ViewHolderInterface) holder;

            vhi.bind(items.get(position), activity);

            if (vhi instanceof RechargeViewHolder)
            {
                RechargeViewHolder rechargeHolder = (RechargeViewHolder) vhi;

                // The listeners read the position when clicked, not when bound, so rows shifted by
                // later removals still open the right recharge.
                rechargeHolder.itemView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Opens the detail bottom sheet for the recharge on this row.
                        BottomSheetDialogFragment fragment = DetailFragment.newInstance(items.get(holder.getAdapterPosition()).getRecharge().getId());
                        fragment.show(activity.getSupportFragmentManager(), fragment.getTag());
                    }
                });

                rechargeHolder.itemView.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View view)
                    {
                        // The position is captured at the long press and carried inside the
                        // request. The reply handlers find the row again by the recharge's id.
                        final int position = holder.getAdapterPosition();
                        final Recharge recharge = items.get(position).getRecharge();

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(recharge.getName() + " - " + recharge.getNumber());
                        builder.setItems(new String[]{"Cancelar recarga"}, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // Email connection sends the cancel by mail; any other setting
                                // posts it to the server at url_server.
                                if (connectionType.equals(DefaultConfiguration.EMAIL_CONNECTION))
                                {
                                    SendEmailAsyncTask sendEmailAsyncTask = new SendEmailAsyncTask(new CancelRechargeRequest(recharge, position));
                                    sendEmailAsyncTask.execute();
                                }
                                else
                                {
                                    String host = activity.preferences.getString("url_server", null);
                                    InternetAsyncTask internetAsyncTask = new InternetAsyncTask(host, new CancelRechargeRequest(recharge, position));
                                    internetAsyncTask.execute();
                                }
                            }
                        });
                        builder.create().show();
                        return true;
                    }
                });

                rechargeHolder.payoutImageView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Recharge recharge = items.get(holder.getAdapterPosition()).getRecharge();

                        // Recharges with status Unsent cannot be marked paid or unpaid.
                        if (recharge.getStatus().equalsIgnoreCase("Unsent")) return;

                        // Flipped in memory before saving; the catch below flips it back when the
                        // update fails.
                        recharge.setPaid(!recharge.isPaid());

                        try
                        {
                            rechargeDao.update(recharge);

                            // Lets the activity refresh its payout totals after the change is
                            // stored.
                            activity.updatePayoutValues();

                            int position = holder.getAdapterPosition();
                            // With a paid filter of 0 or 1 the toggled row no longer matches, so
                            // it leaves the list and the count; with -1 the row stays and is
                            // redrawn.
                            if (checkedPayout == 0 || checkedPayout == 1)
                            {
                                count--;

                                // When nothing matches any more the whole list, headers included,
                                // is cleared at once.
                                if (count == 0)
                                {
                                    items.clear();
                                    reportAdapter.notifyDataSetChanged();
                                }
                                else
                                {
                                    items.remove(position);
                                    reportAdapter.notifyItemRemoved(position);
                                    // When the removed row was last, the entry above may be a
                                    // header left with no rows; in [header A, r1, header B, r2],
                                    // removing r2 leaves header B last, so it goes too.
                                    if (position == items.size())
                                    {
                                        if (items.get(position - 1).getDate() != null)
                                        {
                                            items.remove(position - 1);
                                            reportAdapter.notifyItemRemoved(position - 1);
                                        }
                                    }

                                }
                                totalTextView.setText(getString(R.string.total, count));
                            }
                            else if (checkedPayout == -1) reportAdapter.notifyItemChanged(position);
                        }
                        catch (SQLException e)
                        {
                            // Not saved, so the row keeps the stored value.
                            recharge.setPaid(!recharge.isPaid());
                            NotifyUtil.showToast(activity, ErrorUtil.getMessage(e));
                        }
                    }
                });
            }
        }

        @Override
        public int getItemViewType(int position)
        {
            // A null entry is the loading marker. Otherwise ItemList supplies its own type.
            ItemList itemList = items.get(position);

            return itemList == null ? ItemList.TYPE_LOADING : itemList.getType();
        }

        @Override
        public int getItemCount()
        {
            // Counts every entry, date headers and the loading marker included.
            return items == null ? 0 : items.size();
        }

        void setLoaded()
        {
            // Called when a load ends, with or without success, so scrolling can start the next
            // page.
            isLoading = false;
        }
    }

    /**
     * Horizontal bar with TIME_WAITING steps; the wait timer advances it one step per second.
     */
    private Dialog createProgressDialogMailBeforeREAD()
    {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(DefaultConfiguration.TIME_WAITING);
        progressDialog.setMessage("En espera para comprobar respuesta del servidor...");
        progressDialog.setCancelable(false);

        return progressDialog;
    }

    /**
     * Encrypts the request's subject and JSON with the stored key, sends them by mail, then starts
     * the timed wait that leads to UpdateTask.
     */
    private class SendEmailAsyncTask extends AsyncTask<Void, String, Boolean>
    {
        private ProgressDialog sendProgressDialog;
        private CancelRechargeRequest request;
        /**
         * Mail credentials are read when the task is built and handed on to UpdateTask.
         */
        private String mEmail = activity.preferences.getString("email", null);
        private String mPassword = activity.preferences.getString("passw", null);

        private String error;

        SendEmailAsyncTask(CancelRechargeRequest request)
        {
            this.request = request;
            sendProgressDialog = new ProgressDialog(activity);
            sendProgressDialog.setTitle("Solicitando...");
            sendProgressDialog.setMessage("Por favor espere mientras se cancela la recarga.");
            sendProgressDialog.setCancelable(false);
            sendProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            // Each update adds its first value to the bar: 3, 3, 7, 20 and 30 bring it to 3, 6,
            // 13, 33 and 63.
            publishProgress("3", "Preparando informaci\u00f3n...");
            try
            {
                CypherTool cipher = new CypherPHP();

                String imei = activity.preferences.getString("imei", null);
                String key = activity.preferences.getString("encryption_key", null);

                publishProgress("3", "Recolectando datos...");
                String subject = cipher.encrypt(request.getSubject(imei), key);
                String messageString = cipher.encrypt(request.getJsonString(), key);

                MailSender mailSender = new MailSender(mEmail, mPassword, subject, messageString);

                //connect
                publishProgress("7", "Estableciendo conexi\u00f3n con servicio...");
                mailSender.connect();

                // Cancellation is checked only here, between connecting and sending.
                if (isCancelled())
                {
                    error = "La acci\u00f3n fue cancelada por el usuario";
                    return false;
                }

                publishProgress("20", "Enviando..., por favor espere, la acci\u00f3n terminar\u00e1 en aproximadamente 60 Seg.");
                mailSender.send();

                publishProgress("30", "Informaci\u00f3n enviada con \u00e9xito...");

                return true;
            }
            catch (Exception ex)
            {
                error = ErrorUtil.getMessage(ex);
            }

            // Reached only after an exception, with its message stored in error.
            return false;
        }

        @Override
        protected void onPreExecute()
        {
            sendProgressDialog.show();
            sendProgressDialog.setProgress(0);
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            // The secondary bar runs 20 ahead of the main one, such as 33 and 53.
            sendProgressDialog.setProgress(sendProgressDialog.getProgress() + Integer.parseInt(values[0]));
            sendProgressDialog.setSecondaryProgress(sendProgressDialog.getProgress() + 20);
            sendProgressDialog.setMessage(values[1]);
        }

        @Override
        protected void onPostExecute(Boolean done)
        {
            sendProgressDialog.dismiss();

            if (done)
            {
                NotifyUtil.showToast(activity, "La petici\u00f3n fue enviada al servidor.");

                // Waits a fixed time for the server's reply to arrive before the mailbox is read.
                final ProgressDialog progressDialog = (ProgressDialog) createProgressDialogMailBeforeREAD();
                progressDialog.show();

                // TIME_WAITING seconds in milliseconds, ticking once a second; when it ends,
                // UpdateTask reads the reply.
                waitTimer = new CountDownTimer(DefaultConfiguration.TIME_WAITING * 1000, 1000)
                {
                    @Override
                    public void onTick(long l)
                    {
                        progressDialog.incrementProgressBy(1);
                    }

                    @Override
                    public void onFinish()
                    {
                        progressDialog.dismiss();

                        new UpdateTask(mEmail, mPassword, request).execute();
                    }
                }.start();
            }
            else
            {
                NotifyUtil.showAlertDialog(activity, "Error", error, NotifyUtil.DIALOG_TYPE_ERROR);
            }
        }
    }

    /**
     * Reads the mailbox for the reply to a cancel request, stores it and updates the row that
     * matches it.
     */
    private class UpdateTask extends AsyncTask<Void, String, Boolean>
    {
        private ProgressDialog updateProgressDialog;
        private CancelRechargeRequest request;

        private String mEmail;
        private String mPassword;

        private CancelRechargeResponse response;

        private String error;
        private String responseText;

        UpdateTask(String mEmail, String mPassword, CancelRechargeRequest request)
        {
            this.mEmail = mEmail;
            this.mPassword = mPassword;
            this.request = request;

            updateProgressDialog = new ProgressDialog(activity);
            updateProgressDialog.setTitle("Actualizando estado");
            updateProgressDialog.setMessage("Por favor espere mientras se verifica la respuesta del servidor.");
            updateProgressDialog.setCancelable(false);
            updateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            boolean havePackage = false;

            CypherTool cipher = new CypherPHP();

            // The subject searched for uses the no-argument getSubject; it is encrypted with the
            // same key and trimmed before the search.
            String subject = request.getSubject();

            String key = activity.preferences.getString("encryption_key", null);
            String subjectCipher = cipher.encrypt(subject, key);

            MailReader mailReader;
            try
            {
                mailReader = new MailReader(mEmail, mPassword);

                //connect
                publishProgress("7", "Estableciendo conexi\u00f3n con servicio...");
                mailReader.connect(subjectCipher.trim());

                // Only the first path below sets havePackage, so an empty mailbox ends as failure
                // with the no-reply message.
                if (mailReader.getMessages().length > 0)
                {
                    publishProgress("3", "Procesando mensajes...");

                    responseText = cipher.decrypt(mailReader.getBody(), key);

                    JSONObject jsonObject = new JSONObject(responseText);
                    // A reply with have_errors true becomes a failure that carries the server's
                    // message.
                    if (jsonObject.has("have_errors") && jsonObject.getBoolean("have_errors"))
                    {
                        error = jsonObject.getString("message");
                        return false;
                    }

                    response = new CancelRechargeResponse(jsonObject);
                    // The reply is saved through the repository on the background thread, before
                    // the list is touched.
                    response.save(activity.repository);

                    havePackage = true;
                }

                if (!havePackage)
                    error = "No hay respuesta de su petici\u00f3n";

                publishProgress("20", "Desconectando..., por favor espere, la acci\u00f3n terminar\u00e1 en aproximadamente 60 Seg.");
                mailReader.disconnect();
            }
            catch (Exception ex)
            {
                error = ErrorUtil.getMessage(ex);
            }

            // True only when a reply was found, had no errors and was saved; any exception leaves
            // it false.
            return havePackage;
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            // Same stepping as the send dialog: the bar moves by each first value, and the
            // secondary bar runs 20 ahead.
            updateProgressDialog.setProgress(updateProgressDialog.getProgress() + Integer.parseInt(values[0]));
            updateProgressDialog.setSecondaryProgress(updateProgressDialog.getProgress() + 20);
            updateProgressDialog.setMessage(values[1]);
        }

        @Override
        protected void onPreExecute()
        {
            updateProgressDialog.show();
            updateProgressDialog.setCancelable(false);

            updateProgressDialog.setProgress(0);
        }

        @Override
        protected void onPostExecute(Boolean done)
        {
            updateProgressDialog.dismiss();

            if (done)
            {
                NotifyUtil.showAlertDialog(activity, "Correcto", "La recarga fue cancelada con \u00e9xito", NotifyUtil.DIALOG_TYPE_SUCCESS);

                // Lets the activity refresh its per-status totals.
                activity.updateStatesValues();

                // The row is found again by the recharge's id, since rows may have left the list
                // while the request was out; one no longer listed is left alone.
                int position = positionOf(response.getRecharge().getId());
                if (position == -1) return;

                // With a status filter other than Canceled the canceled row no longer matches and
                // is removed; with Canceled it already matches and stays as is.
                if (checkedStatus != null)
                {
                    if (!checkedStatus.equals("Canceled"))
                    {
                        count--;

                        if (count == 0)
                        {
                            items.clear();
                            reportAdapter.notifyDataSetChanged();
                        }
                        else
                        {
                            items.remove(position);
                            reportAdapter.notifyItemRemoved(position);

                            if (position == items.size())
                            {
                                if (items.get(position - 1).getDate() != null)
                                {
                                    items.remove(position - 1);
                                    reportAdapter.notifyItemRemoved(position - 1);
                                }
                            }

                        }

                        totalTextView.setText(getString(R.string.total, count));
                    }
                }
                else
                {
                    // With no status filter the row stays; its status and message are copied from
                    // the reply and it is redrawn.
                    Recharge recharge = items.get(position).getRecharge();

                    recharge.setStatus(response.getRecharge().getStatus());
                    recharge.setMessage(response.getRecharge().getMessage());

                    reportAdapter.notifyItemChanged(position);
                }
            }
            else
            {
                NotifyUtil.showAlertDialog(activity, "Error", error, NotifyUtil.DIALOG_TYPE_ERROR);
            }
        }

        @Override
        protected void onCancelled()
        {
            // Closes the dialog when the task is cancelled instead of finishing.
            updateProgressDialog.dismiss();
        }
    }

    /**
     * Sends the same encrypted request as a single HTTP POST and reads the reply at once, with no
     * mailbox wait.
     */
    private class InternetAsyncTask extends AsyncTask<Void, String, Boolean>
    {
        private CancelRechargeRequest request;
        private String mEmail = activity.preferences.getString("email", null);
        private String url;
        private ProgressDialog internetProgressDialog;
        private String error;

        private CancelRechargeResponse response;
        private String responseData;

        InternetAsyncTask(String url, CancelRechargeRequest request)
        {
            this.url = url;
            this.request = request;
        }

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            publishProgress("3", "Preparando informaci\u00f3n...");

            try
            {
                CypherTool cipher = new CypherPHP();

                String imei = activity.preferences.getString("imei", null);
                String key = activity.preferences.getString("encryption_key", null);

                publishProgress("3", "Recolectando datos...");
                String subject = cipher.encrypt(request.getSubject(imei), key);
                String messageString = cipher.encrypt(request.getJsonString(), key);

                // connect
                publishProgress("7", getString(R.string.internet_sending_message));

                InternetConnection internet = new InternetConnection(url, mEmail, key, subject, messageString);
                internet.sendPost();

                // Only HTTP 200 is parsed: the outer JSON has a body field that holds the
                // encrypted inner JSON.
                if (internet.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    responseData = internet.getResponseData();

                    JSONObject jsonObjectEncrypt = new JSONObject(responseData);
                    JSONObject jsonObject = new JSONObject(cipher.decrypt(jsonObjectEncrypt.getString("body"), key));
                    if (jsonObject.has("have_errors") && jsonObject.getBoolean("have_errors"))
                    {
                        error = jsonObject.getString("message");
                        return false;
                    }

                    response = new CancelRechargeResponse(jsonObject);
                    response.save(activity.repository);

                    return true;
                }
                else
                {
                    // Any other response code is turned into a string resource message.
                    error = getString(ErrorUtil.getInternetError(internet.getResponseCode()));
                }
            }
            catch (Exception ex)
            {
                // Exception in connection
                error = getString(R.string.error_internet_sending);
            }

            return false;
        }

        @Override
        protected void onPreExecute()
        {
            // A spinner dialog; onProgressUpdate changes only its message and ignores the step
            // values.
            internetProgressDialog = new ProgressDialog(activity);
            internetProgressDialog.setTitle("Cancelando recarga");
            internetProgressDialog.setMessage("Por favor espere mientras se cancela la recarga");
            internetProgressDialog.setCancelable(false);
            internetProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            internetProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            internetProgressDialog.setMessage(values[1]);
        }

        @Override
        protected void onPostExecute(Boolean done)
        {
            internetProgressDialog.dismiss();

            if (done)
            {
                NotifyUtil.showAlertDialog(activity, "Correcto", "La recarga fue cancelada con \u00e9xito", NotifyUtil.DIALOG_TYPE_SUCCESS);

                activity.updateStatesValues();

                // Like UpdateTask, the row is found again by id, and nothing changes when it is no
                // longer listed.
                int position = positionOf(response.getRecharge().getId());
                if (position == -1) return;

                // Same rule as in UpdateTask: a status filter other than Canceled removes the row,
                // and no filter updates it in place.
                if (checkedStatus != null)
                {
                    if (!checkedStatus.equals("Canceled"))
                    {
                        count--;

                        if (count == 0)
                        {
                            items.clear();
                            reportAdapter.notifyDataSetChanged();
                        }
                        else
                        {
                            items.remove(position);
                            reportAdapter.notifyItemRemoved(position);

                            if (position == items.size())
                            {
                                if (items.get(position - 1).getDate() != null)
                                {
                                    items.remove(position - 1);
                                    reportAdapter.notifyItemRemoved(position - 1);
                                }
                            }

                        }

                        totalTextView.setText(getString(R.string.total, count));
                    }
                }
                else
                {
                    Recharge recharge = items.get(position).getRecharge();

                    recharge.setStatus(response.getRecharge().getStatus());
                    recharge.setMessage(response.getRecharge().getMessage());

                    reportAdapter.notifyItemChanged(position);
                }
            }
            else
            {
                NotifyUtil.showAlertDialog(activity, "Error", error, NotifyUtil.DIALOG_TYPE_ERROR);
            }
        }
    }
}
