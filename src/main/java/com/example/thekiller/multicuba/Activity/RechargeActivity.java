/*
 * Runs the screen where the user builds a list of phone recharges, stores them with ORMLite and
 * sends them to a server, either as encrypted email or over HTTP. addRecharges writes items to the
 * database before adding them to the RechargeAdapter, and that adapter's list is what saving,
 * counting and sending read. Contact and file picks come back through onActivityResult and are
 * handed to the dialog kept in the fragment field. A send marks the rows Unsent and encrypts the
 * subject and body with CypherPHP. On success it marks them Sent, clears the list and lowers the
 * stored credit. When the screen opens, credit and promotion period are fetched from the server;
 * after an email send, a delayed task may read a reply mail to update stored state.
 */
package com.example.thekiller.multicuba.Activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.thekiller.multicuba.Adapter.Contact.Contact;
import com.example.thekiller.multicuba.Adapter.Contact.ContactArrayAdapter;
import com.example.thekiller.multicuba.Adapter.Recharge.ItemDecoration;
import com.example.thekiller.multicuba.Adapter.Recharge.RechargeAdapter;
import com.example.thekiller.multicuba.Adapter.Recharge.SimpleItemTouchCallback;
import com.example.thekiller.multicuba.Configuration.DefaultConfiguration;
import com.example.thekiller.multicuba.Cypher.CypherPHP;
import com.example.thekiller.multicuba.Cypher.CypherTool;
import com.example.thekiller.multicuba.Database.DatabaseHelper;
import com.example.thekiller.multicuba.Entity.Recharge;
import com.example.thekiller.multicuba.Fragment.Recharge.AddFragment;
import com.example.thekiller.multicuba.Fragment.Recharge.TextFragment;
import com.example.thekiller.multicuba.Network.Internet.InternetConnection;
import com.example.thekiller.multicuba.Network.Mail.MailReader;
import com.example.thekiller.multicuba.Network.Mail.MailSender;
import com.example.thekiller.multicuba.R;
import com.example.thekiller.multicuba.Repository.RechargeRepository;
import com.example.thekiller.multicuba.ServerRequest.RechargeRequest;
import com.example.thekiller.multicuba.ServerRequest.UpdateRequest;
import com.example.thekiller.multicuba.ServerResponse.UpdateResponse;
import com.example.thekiller.multicuba.Util.ConfigUtil;
import com.example.thekiller.multicuba.Util.ErrorUtil;
import com.example.thekiller.multicuba.Util.NotifyUtil;
import com.example.thekiller.multicuba.Util.StringUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.READ_CONTACTS;

/**
 * The activity handles clicks on both bottom buttons itself; the dialog it last opened is kept in
 * fragment so picker results can reach it.
 */
public class RechargeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Matches the mobile phone type code of ContactsContract; populateContactList uses it as the
     * WHERE argument so only mobile numbers are listed.
     */
    private static final String TYPE_MOBILE = "2";

    /**
     * Bundle key under which onSaveInstanceState stores the ids of the listed recharges and
     * reloadRecharges reads them back.
     */
    private static final String ARG_ARRAY_IDS = "array_ids";

    /**
     * Request codes for startActivityForResult; they differ so onActivityResult can tell a contact
     * pick from a file pick, and both fit in 16 bits as the support FragmentActivity requires.
     */
    private static final int PICK_CONTACT_REQUEST = 35500;
    /**
     * Column names shared by the contact queries in populateContactList and onActivityResult.
     */
    private static final String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
    private static final String NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
    private static final String TYPE = ContactsContract.CommonDataKinds.Phone.TYPE;


    private static final int CHOOSE_FILE_REQUEST = 12252;
    TextView creditTextView,totalTextView,periodoTextView;
    LinearLayout periodoLayout;
    private ArrayList<Contact> contacts;
    private ContactArrayAdapter contactsAdapter;
    private ProgressDialog progressDialog;
    RecyclerView recyclerView;
    private DatabaseHelper databaseHelper;
    /**
     * Last dialog opened by onClick; onActivityResult checks its type to decide whether a picked
     * file or contact is handed to it.
     */
    public DialogFragment fragment;
    /**
     * Source of the settings read throughout: credentials, server URL, encryption key, stored
     * credit and send options.
     */
    public SharedPreferences preferences;
    /**
     * Cached credit shown in creditTextView; updateCredit keeps it equal to the stored preference,
     * and InternetGetOtherAsyncTask overwrites it with the server value.
     */
    private float credit;
    /**
     * Read once in onCreate; sendRequest sends by email only when it equals
     * DefaultConfiguration.EMAIL_CONNECTION, otherwise over HTTP.
     */
    public String connectionType;
    public boolean defaultPaidOption;
    /**
     * Stays null if building it in onCreate throws.
     */
    public RechargeRepository repository;
    /**
     * Starts empty; a non-empty value from the server shows the period header.
     */
    private String periodo;

    // Muestra en el hilo principal los avisos generados en segundo plano
    private final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // msg.obj carries the text queued by showCustomToastMessage.
            String text = (String) msg.obj;
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Configurar ToolBar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Recargar");

        // Credit starts at the last stored value, or 0 if none, and is shown until
        // InternetGetOtherAsyncTask replaces it.
        preferences = ConfigUtil.getPreferences(this);
        credit = preferences.getFloat("credit",0f);
        periodo = "";
        // Tipo de Conexión (email o internet)
        connectionType = ConfigUtil.getConnection(preferences);
        // Opción predefinida de pago
        defaultPaidOption = preferences.getBoolean("payout",false);
        // If the DAO cannot be opened, the error is toasted and repository stays null.
        try {
            repository = new RechargeRepository(rechargeDao());
        } catch (SQLException e) {
            NotifyUtil.showToast(this, ErrorUtil.getMessage(e));
        }
        // Must run before the adapter is built, since it creates the contacts list the adapter
        // receives; without READ_CONTACTS that list is empty.
        populateContactList();
        contactsAdapter = new ContactArrayAdapter(this, contacts);
        recyclerView = findViewById(R.id.recycler_view);
        // recyclerView must be found first; setUpRecyclerView installs the RechargeAdapter that
        // getRecharges and the save and restore code cast to.
        setUpRecyclerView();
        creditTextView = findViewById(R.id.textViewCredit);
        creditTextView.setText(getString(R.string.credit,credit));
        totalTextView = findViewById(R.id.textViewTotal);
        totalTextView.setText(getString(R.string.total,0));
        periodoTextView= findViewById(R.id.textViewPeriodo);
        periodoTextView.setText("");
        periodoLayout = findViewById(R.id.list_header_periodo);
        // The period header stays hidden until the server reports a non-empty period.
        periodoLayout.setVisibility(View.GONE);

        // Horizontal dialog shared by every email send; SendRechargesAsyncTask shows it and
        // advances its bar.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Recargando números");
        progressDialog.setMessage("Por favor espere mientras se recarga");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        Button buttonAdd = findViewById(R.id.button_add_recharge);
        Button buttonFile = findViewById(R.id.button_text_recharge);
        buttonAdd.setOnClickListener(this);
        buttonFile.setOnClickListener(this);

        // Credit and period are refreshed from the server on every creation, whatever the
        // connection type.
        String userEmail = preferences.getString("email", null);
        String url = preferences.getString("url_server", null);
        new InternetGetOtherAsyncTask(userEmail,url).execute();

    }


    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only ids are saved, because the rows already live in the database and reloadRecharges
        // fetches them back. Example: two listed recharges with ids 4 and 9 are saved as [4, 9].
        int[] itemsId = new int[getRecharges().size()];
        int i = 0;
        for (Recharge r:getRecharges()){
            itemsId[i] = r.getId();
            i++;
        }

        outState.putIntArray(ARG_ARRAY_IDS,itemsId);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // A failure during reload is only printed, and the list stays empty.
        try {
            reloadRecharges(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when there is no saved state or the id array is missing. Each restored recharge
     * gets its index in DefaultConfiguration.MOUNTS set again. The rows are already stored, so
     * they only go back into the list.
     */
    private void reloadRecharges(Bundle savedInstanceState) throws Exception {
        if(savedInstanceState!=null &&savedInstanceState.containsKey(ARG_ARRAY_IDS)) {
            List<Recharge> rec = repository.getRechargesForIds(savedInstanceState.getIntArray(ARG_ARRAY_IDS));
            for (Recharge r:rec){
                r.setMountIndex(getIndexForMount(r.getMount()));
            }
            ((RechargeAdapter) recyclerView.getAdapter()).addItems(rec);
        }
    }

    /**
     * Linear search of DefaultConfiguration.MOUNTS for the first equal amount, returning -1 when
     * none matches. Example: with MOUNTS {10, 20, 50}, 20 gives 1 and 30 gives -1.
     */
    private int getIndexForMount(int mount) {
        for(int i = 0; i< DefaultConfiguration.MOUNTS.length; i++){
            if (DefaultConfiguration.MOUNTS[i] == mount)
                return i;
        }
        return -1;
    }


    /**
     * Picks from the Phone content URI, so the returned URI points to a single number row rather
     * than to a whole contact.
     */
    public void pickContact(){
        // Creamos el Intent para escoger un teléfono de la Agenda
        Intent callContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        // Iniciamos la actividad esperando un resultado
        startActivityForResult(callContactIntent, PICK_CONTACT_REQUEST);
    }

    public void chooseFile(){
        Intent chooseFile;
        Intent intent;
        chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
        chooseFile.setType("text/*");
        intent = Intent.createChooser(chooseFile, "Seleccione un archivo");
        startActivityForResult(intent, CHOOSE_FILE_REQUEST);
    }

    // Resultado de la llamada a otra Activity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed picks are ignored; data is read only when resultCode is RESULT_OK.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case CHOOSE_FILE_REQUEST:
                    // Fichero seleccionado
                    if(fragment!=null &&fragment instanceof TextFragment){

                        Uri uri = data.getData();

                        // Content and file URIs are both read through the content resolver, since
                        // a document provider's content URI has no file path.
                        if ("content".equalsIgnoreCase(uri.getScheme()) || "file".equalsIgnoreCase(uri.getScheme()))
                            ((TextFragment)fragment).fillEditTextList(uri);

                    }
                // Ends the file case so it does not fall into the contact case.
                break;
                // Contacto Seleccionado
                case PICK_CONTACT_REQUEST:
                    // Same rule for contacts: only an open AddFragment receives the picked name
                    // and number.
                    if(fragment!=null && fragment instanceof AddFragment){
                        // Obtenemos la URI que apunta al contacto seleccionado
                        Uri contactUri = data.getData();
                        // Hacemos la consulta contra el Content Provider
                        Cursor c = getContentResolver().query(contactUri,
                                new String[]{DISPLAY_NAME, NUMBER}, null, null, null);

                        // Si hay un error o no se obtuvieron contactos
                        if (c == null || !c.moveToFirst()) {
                            if (c != null) c.close();
                            // Leaves the switch without touching the fragment.
                            break;
                        }

                        // Obtiene el nombre del contacto
                        String contactName = c.getString(c.getColumnIndex(DISPLAY_NAME));
                        // Obtiene el número del contacto
                        String contactNumber = c.getString(c.getColumnIndex(NUMBER));

                        ((AddFragment)fragment).fillTextViews(contactName,contactNumber);
                        // Limpiamos el cursor
                        c.close();
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            //Atrás
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.change_connection_type:
                ConfigUtil.changeConnectionType(this);
                return true;
            case R.id.send_recharge:
                sendRecharge();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.recharge, menu);
        return true;
    }

    /**
     * The limit check uses >, so a list holding exactly DEFAULT_RECHARGES_PER_LIST items can still
     * be sent, while onClick stops adding once that size is reached. An empty list does nothing.
     */
    private void sendRecharge() {

        if(getRecharges().size()>DefaultConfiguration.DEFAULT_RECHARGES_PER_LIST){
            showExceededMessage();
        }else if(getRecharges().size()>0) {
            // Credentials are read now and captured, so the confirmation callback sends with these
            // values.
            final String email = preferences.getString("email", null);
            final String passw = preferences.getString("passw", null);
            //Se pide confirmación al usuario
            boolean confirm_send = preferences.getBoolean("confirm_send",DefaultConfiguration.DEFAULT_CONFIRM_SEND);
            // When confirm_send is false, the request goes out without asking.
            if(confirm_send) {
                AlertDialog.Builder alertaConfirmacion = new AlertDialog.Builder(this);
                alertaConfirmacion.setTitle("Confirmación")
                        .setMessage("¿Está seguro que desea recargar el(los) número(s)?")
                        .setNegativeButton("No", null)
                        .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                sendRequest(email, passw);
                            }
                        });
                alertaConfirmacion.show();
            }else{
                sendRequest(email, passw);
            }
        }
    }

    private void sendRequest(String email, String passw) {
        // Email goes through SendRechargesAsyncTask; any other connection type goes over HTTP
        // through InternetAsyncTask.
        if(connectionType.equals(DefaultConfiguration.EMAIL_CONNECTION)) {
            new SendRechargesAsyncTask(email, passw).execute();
        } else {
            try {
                sendViaInternet(email, passw);
            } catch (Exception e) {
                // Only errors raised while starting the HTTP task land here; errors inside the
                // task are reported by its onPostExecute.
                NotifyUtil.showAlertDialog(this, "Error", getString(R.string.error_internet_sending), NotifyUtil.DIALOG_TYPE_ERROR);
            }
        }
    }

    private void sendViaInternet(String email, String passw) throws IOException, JSONException, NoSuchAlgorithmException, InvalidKeyException {
        // Obtener el IP remoto o URL del servidor
        String url = preferences.getString("url_server",null);
        new InternetAsyncTask(email,passw,url).execute();
    }

    private void setUpRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        final RechargeAdapter rechargeAdapter = new RechargeAdapter(this);
        final View emptyElement = findViewById(R.id.empty_element);

        // Every kind of adapter notification runs change(), which swaps the list and the
        // empty_element placeholder. The layout's own visibility holds until the first
        // notification.
        RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                change();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                super.onItemRangeChanged(positionStart, itemCount);
                change();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                super.onItemRangeChanged(positionStart, itemCount, payload);
                change();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                change();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                change();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                super.onItemRangeMoved(fromPosition, toPosition, itemCount);
                change();
            }

            void change() {
                // An empty list shows the placeholder and hides the RecyclerView; a non-empty one
                // does the reverse.
                if(rechargeAdapter.getRecharges().isEmpty()){
                    emptyElement.setVisibility(View.VISIBLE);
                    RechargeActivity.this.recyclerView.setVisibility(View.GONE);
                }else {
                    emptyElement.setVisibility(View.GONE);
                    RechargeActivity.this.recyclerView.setVisibility(View.VISIBLE);
                }
            }
        };
        rechargeAdapter.registerAdapterDataObserver(observer);

        recyclerView.setAdapter(rechargeAdapter);
        // Tells the RecyclerView its own size does not depend on the adapter's contents, so item
        // changes do not force a relayout of the view itself.
        recyclerView.setHasFixedSize(true);
        setUpItemTouchHelper();
        setUpAnimationDecoratorHelper();

    }
    private void setUpAnimationDecoratorHelper() {
        // Dibuja el borde entre ítems
        recyclerView.addItemDecoration(new ItemDecoration());
    }

    private void setUpItemTouchHelper() {
        // The callback gets the activity, the list, 0 and ItemTouchHelper.LEFT; attaching the
        // helper routes touch gestures on the rows to it.
        SimpleItemTouchCallback callback =  new SimpleItemTouchCallback(this, recyclerView, 0, 
                ItemTouchHelper.LEFT);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Counts listed recharges whose number equals phone as a string, with no normalising. For
     * example, '52123456' and '+5352123456' are counted apart. An empty list gives 0.
     */
    public int getCountPhone(String phone) {
        int count = 0;
        for(Recharge r: getRecharges()) {
            if (r.getNumber().equals(phone))
                count++;
        }
        return count;
    }

    /**
     * Shows the dialog in a transaction that uses slide_up on enter and pop enter and slide_down
     * on exit and pop exit; the fragment is added without a tag.
     */
    public void showDialog(DialogFragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);

        fragment.show(ft, null);
    }

    public ContactArrayAdapter getContactsAdapter(){
        return contactsAdapter;
    }


    /**
     * Reads the list held by the RechargeAdapter; saving, counting and both send tasks all go
     * through here.
     */
    public ArrayList<Recharge> getRecharges() {
        return ((RechargeAdapter) recyclerView.getAdapter()).getRecharges();
    }

    /**
     * The database write comes first, so if create throws, the adapter is left unchanged.
     */
    public void addRecharges(List<Recharge> items) throws SQLException {
        rechargeDao().create(items);
        ((RechargeAdapter) recyclerView.getAdapter()).addItems(items);
    }


    /**
     * Edits use the same order: the row is updated first, then the item at position is replaced.
     */
    public void updateRecharge(int position, Recharge recharge) throws SQLException {
        rechargeDao().update(recharge);
        ((RechargeAdapter) recyclerView.getAdapter()).changeItem(position,recharge);
    }

    /**
     * Only empties the adapter; the rows stay in the database with their last state.
     */
    public void clearRechargesList() {
        ((RechargeAdapter) recyclerView.getAdapter()).removeAllItems();
    }

    public void setTotal(int total) {
        totalTextView.setText(getString(R.string.total, total));
    }


    /**
     * Keeps three copies in step: the stored preference, written asynchronously by apply, the
     * label and the field. Example: credit 100 after sending recharges of 20 and 50 becomes 30.
     */
    public void updateCredit(float credit) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putFloat("credit",credit);
        edit.apply();
        creditTextView.setText(getString(R.string.credit, credit));
        this.credit = credit;
    }


    /**
     * Rebuilds contacts on every call. On Android 6.0 and later without READ_CONTACTS, it leaves
     * an empty list and does not ask for the permission.
     */
    public void populateContactList() {
        // Build adapter with contact entries

        contacts = new ArrayList<>();
        // Check if we have READ_CONTACTS permission
        if (!mayRequestContacts()) {
            return;
        }

        String whereNumber = " = ?";
        String[] projectionFields = new String[]{DISPLAY_NAME, NUMBER};

        // The selection is 'TYPE = ?' with the argument '2', keeping only mobile numbers, with no
        // sort order.
        Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projectionFields,    // Which columns to return.
                TYPE+whereNumber,       // WHERE clause.
                new String[]{TYPE_MOBILE},    // WHERE clause value substitution
                null);               // Sort order.

        // Mientras haya contactos
        if (c != null) {
            // Each row becomes one Contact, so a person with two mobile numbers appears twice.
            while (c.moveToNext()) {
                // Obtenemos el nombre del contacto
                String contactName = c.getString(c.getColumnIndex( DISPLAY_NAME ));
                // Obtenemos el número de contacto
                String contactNumber = c.getString(c.getColumnIndex( NUMBER ));
                contacts.add(new Contact(contactName, contactNumber));
            }
            c.close();
        }

    }

    private List<Contact> getContatcsFromDatabase() {
        List<Contact> contacts = new ArrayList<>();
        QueryBuilder<Recharge, Integer> builder;
        try {
            builder = rechargeDao().queryBuilder();
            builder.distinct().selectColumns("name");
            List<Recharge> query = builder.query();

            for(Recharge r:query){
                contacts.add(new Contact(r.getName(),""));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return contacts;
    }

    private boolean mayRequestContacts() {
        // Below API 23, permissions are granted at install time, so the runtime check matters only
        // on newer versions.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                checkSelfPermission(READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    private DatabaseHelper getHelper() {
        // The ORMLite helper is taken lazily, once per activity; OpenHelperManager counts
        // references, so onDestroy releases exactly the one taken here.
        if (databaseHelper == null) {
            databaseHelper =OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    public Dao<Recharge, Integer> rechargeDao() throws SQLException {
        // Each call goes through getHelper, which opens the helper on first use.
        return getHelper().getRechargeDao();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases only if a helper was taken, keeping the manager's count balanced, then clears
        // the field so it is not released twice.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_add_recharge:
                // Adding is refused once the list holds DEFAULT_RECHARGES_PER_LIST items; the text
                // import dialog below opens without that check.
                if (getRecharges().size() == DefaultConfiguration.DEFAULT_RECHARGES_PER_LIST)
                    showExceededMessage();
                else {
                    // fragment is replaced before showing, so onActivityResult routes the next
                    // pick to this dialog.
                    fragment = new AddFragment();
                    showDialog(fragment);
                }
                break;

            case R.id.button_text_recharge:
                fragment = new TextFragment();
                showDialog(fragment);
                break;

            case R.id.send_recharge:
                sendRecharge();
                break;
        }
    }

    public void showExceededMessage() {
        // Both limit messages insert their limit value into the string resource.
        NotifyUtil.showAlertDialog(this, getString(R.string.recharges_per_list_exceeded, DefaultConfiguration.DEFAULT_RECHARGES_PER_LIST));
    }

    public void showExceededPhoneMessage() {
        NotifyUtil.showAlertDialog(this, getString(R.string.recharges_phone_per_list_exceeded, DefaultConfiguration.PHONE_PER_LIST));
    }


    private void showCustomToastMessage(String aviso, int duration) {
        // Posts the text to the main-thread handler, so doInBackground code can raise a toast.
        Message message = handler.obtainMessage();
        message.obj = aviso;
        message.arg1 = duration;
        handler.sendMessage(message);
    }

    /**
     * Email send path; it shares the activity's progressDialog and reads the activity's list,
     * credit and preferences.
     */
    private class SendRechargesAsyncTask extends AsyncTask<Void, String, Boolean> {
        private final String mEmail;
        private final String mPassword;
        private String error;
        /**
         * Sum of the amounts being sent, subtracted from credit after a successful send.
         */
        private float consumedCredit;

        SendRechargesAsyncTask(String email, String password) {
            mEmail = email;
            mPassword = password;
        }

        @Override
        protected void onPreExecute()
        {
            // Progress restarts at 0 on each send, since the dialog is shared.
            progressDialog.show();
            progressDialog.setCancelable(false);
            progressDialog.setProgress(0);
        }

        @Override
        protected void onProgressUpdate(String... values)
        {

            // values[0] is an increment and values[1] the message. The increments add up to
            // 3+3+3+7+20+30 = 66, so a successful send leaves the bar at 66 and the secondary bar,
            // kept 20 ahead, at 86.
            progressDialog.setProgress(progressDialog.getProgress() + Integer.parseInt(values[0]));
            progressDialog.setSecondaryProgress(progressDialog.getProgress() + 20);
            progressDialog.setMessage(values[1]);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            publishProgress("3", "Preparando información...");

            try {
                publishProgress("3", "Procesando recargas...");

                // Example: recharges of 20 and 50 give 70. With a credit of 60, a toast warns of
                // low credit but the send still goes on, and onPostExecute later stores 60 - 70 =
                // -10.
                consumedCredit = 0.0f;
                for(Recharge recharge:getRecharges()){
                    consumedCredit += recharge.getMount();
                }
                if(consumedCredit>credit){
                    // Aviso de crédito insuficiente
                    showCustomToastMessage(getString(R.string.credito_insuficiente),Toast.LENGTH_LONG);
                }

                // Rows are marked Unsent before anything is sent; onPostExecute marks them Sent
                // only on success.
                repository.changeStatesTo("Unsent",getRecharges());

                CypherTool cypherTool = new CypherPHP();
                final String userIMEI = preferences.getString("imei", null);
                final String key = preferences.getString("encryption_key", null);

                String emailSubject;
                String emailBody;
                publishProgress("3", "Recolectando datos...");

                RechargeRequest rechargeRequest;
                // With update_in_background on, the request also carries
                // repository.getRechargesForUpdate(-15) besides the current list.
                rechargeRequest = preferences.getBoolean("update_in_background", DefaultConfiguration.DEFAULT_UPDATE_IN_BACKGROUND)
                        ? new RechargeRequest(StringUtil.getUser(mEmail), getRecharges(),repository.getRechargesForUpdate(-15))
                        : new RechargeRequest(StringUtil.getUser(mEmail), getRecharges());

                // Subject and body are both encrypted with the stored key.
                emailSubject = cypherTool.encrypt(StringUtil.getSubjectRecharge(userIMEI), key);

                emailBody = cypherTool.encrypt(rechargeRequest.getJsonString(), key);

                MailSender mailSender = new MailSender(mEmail, mPassword, emailSubject, emailBody);

                publishProgress("7", "Estableciendo conexión con servicio...");
                mailSender.connect();

                // In this method, cancellation is checked only here, after connecting and before
                // sending.
                if (isCancelled())
                {
                    error = "La acción fue cancelada por el usuario";
                    return false;
                }

                publishProgress("20", "Enviando..., por favor espere, la acción terminará en aproximadamente 60 Seg.");

                mailSender.send();

                publishProgress("30", "Información enviada con éxito...");

            } catch (Exception e) {

                // Any failure, from encryption, the repository or mail, becomes the text shown in
                // the error dialog.
                error = ErrorUtil.getMessage(e);
                return false;
            }
            return true;

        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            if (success)
            {
                try {
                    // If marking the rows Sent fails, the error is only toasted; the list is still
                    // cleared and the credit lowered.
                    repository.changeStatesTo("Sent", getRecharges());
                } catch (SQLException e) {
                    NotifyUtil.showToast(RechargeActivity.this, ErrorUtil.getMessage(e));
                }

                progressDialog.dismiss();

                NotifyUtil.showAlertDialog(RechargeActivity.this, "Correcto",
                        "Las recargas fueron enviadas al servidor satisfactoriamente. Consultar REPORTE para dar seguimiento.", NotifyUtil.DIALOG_TYPE_SUCCESS);

                clearRechargesList();
                updateCredit(credit - consumedCredit);
                // May start the background update chain, which ends with UpdateTask reading a
                // reply mail.
                initBackgroundTask(mEmail,mPassword);

            }
            else
            {
                progressDialog.dismiss();
                NotifyUtil.showAlertDialog(RechargeActivity.this, "Error", error, NotifyUtil.DIALOG_TYPE_ERROR);
            }
        }
    }

    private void initBackgroundTask(String mEmail, String mPassword){
        // Does nothing unless update_in_background is on; a database error is printed and the
        // update is skipped.
        if (preferences.getBoolean("update_in_background", DefaultConfiguration.DEFAULT_UPDATE_IN_BACKGROUND))
        {
            try
            {
                UpdateRequest requestMsg = new UpdateRequest(repository.getRechargesForUpdate());
                new SendEmailAsyncTask(mEmail, mPassword, requestMsg).execute();
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Started once from onCreate. It posts to the server and copies credit and periodo from the
     * JSON reply into the activity's fields; a missing key leaves that field unchanged.
     */
    private class InternetGetOtherAsyncTask extends AsyncTask<Void, String, Boolean> {
        private String mEmail;
        private String url;
        private String error;
        private ProgressDialog internetProgressDialog;

        InternetGetOtherAsyncTask(String email, String url) {
            mEmail = email;
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(String... msg) {
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                String key = preferences.getString("encryption_key",null);
                // Sends the subject 'rapid_update' with an empty body.
                InternetConnection internetConnection = new InternetConnection(url,mEmail,key, "rapid_update","");

                internetConnection.sendPost("/mhsgwujhu89ggjh/money");
                // Only an HTTP 200 reply is parsed; other codes return false.
                if (internetConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                    JSONObject responseJSON = new JSONObject(internetConnection.getResponseData());
                    if(responseJSON.has("credit")){
                        double credit = responseJSON.getDouble("credit");
                        // Written on the background thread; onPostExecute reads it afterwards on
                        // the main thread.
                        RechargeActivity.this.credit = (float)credit;
                    }
                    if(responseJSON.has("periodo")){
                        String periodo = responseJSON.getString("periodo");
                        RechargeActivity.this.periodo = periodo;
                    }
                }else {
                    error = getString(ErrorUtil.getInternetError(internetConnection.getResponseCode()));
                    return false;
                }

            } catch (Exception e) {
                error = getString(R.string.error_internet_sending);
                return false;
            }
            return true;

        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success)
            {
                // credit is the activity's field, now holding the server value if one came back,
                // so this stores and shows it.
                updateCredit(credit);
                // A non-empty periodo reveals the header and warns that recharges are paused until
                // the promotion starts.
                if (!periodo.isEmpty()){
                    periodoTextView.setText(periodo);
                    periodoLayout.setVisibility(View.VISIBLE);
                    NotifyUtil.showToast(RechargeActivity.this,"Pre-Recarga ACTIVA, Recargas pausadas hasta inicio de promoción");
                }
            }
            else
            {
                NotifyUtil.showToast(RechargeActivity.this,"Crédito y Pre-recarga info, NO actualizada.");
            }
        }
    }

    /**
     * HTTP send path. It follows the email task's flow, but with its own spinner dialog, no update
     * list in the request and no background update afterwards.
     */
    private class InternetAsyncTask extends AsyncTask<Void, String, Boolean> {
        private String mEmail, mPassword, url;
        private String error;
        private ProgressDialog internetProgressDialog;
        private float consumedCredit;

        InternetAsyncTask(String email, String password, String url) {
            mEmail = email;
            mPassword = password;
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            internetProgressDialog = new ProgressDialog(RechargeActivity.this);
            internetProgressDialog.setTitle("Recargando números");
            internetProgressDialog.setMessage("Por favor espere mientras se recarga");
            internetProgressDialog.setCancelable(false);
            internetProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            internetProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... msg) {
            // Only the message is used; the numeric first values have no effect on this spinner.
            internetProgressDialog.setMessage(msg[1]);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            publishProgress("3", "Preparando información...");

            try {
                //Mostrar saldo insuficiente, restar saldo consumido a saldo actual
                consumedCredit = 0.0f;
                for(Recharge recharge:getRecharges()){
                    consumedCredit += recharge.getMount();
                }
                if(consumedCredit>credit){
                    showCustomToastMessage(getString(R.string.credito_insuficiente),Toast.LENGTH_LONG);
                }

                repository.changeStatesTo("Unsent",getRecharges());

                CypherTool cypherTool = new CypherPHP();
                final String userIMEI = preferences.getString("imei", null);
                final String key = preferences.getString("encryption_key", null);

                publishProgress("3", "Recolectando datos...");

                RechargeRequest rechargeRequest = new RechargeRequest(StringUtil.getUser(mEmail), getRecharges());

                String userSubject = cypherTool.encrypt(StringUtil.getSubjectRecharge(userIMEI), key);

                String userBody = cypherTool.encrypt(rechargeRequest.getJsonString(), key);
                publishProgress("7", getString(R.string.internet_sending_message));

                // The encrypted subject and body go to the server URL, and only HTTP 200 counts as
                // success.
                InternetConnection internetConnection = new InternetConnection(url, mEmail,key, userSubject, userBody);
                internetConnection.sendPost();
                if (internetConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
                    publishProgress("30", "Información enviada con éxito...");
                else {
                    // ErrorUtil maps the HTTP code to the string resource shown in the error
                    // dialog.
                    error = getString(ErrorUtil.getInternetError(internetConnection.getResponseCode()));
                    return false;
                }

            } catch (Exception e) {
                error = getString(R.string.error_internet_sending);
                return false;
            }
            return true;

        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success)
            {
                try {
                    repository.changeStatesTo("Sent", getRecharges());
                } catch (SQLException e) {
                    NotifyUtil.showToast(RechargeActivity.this, ErrorUtil.getMessage(e));
                }

                internetProgressDialog.dismiss();

                NotifyUtil.showAlertDialog(RechargeActivity.this, "Correcto",
                        "Las recargas fueron solicitadas satisfactoriamente,consultar REPORTE para dar seguimiento.", NotifyUtil.DIALOG_TYPE_SUCCESS);

                clearRechargesList();
                // Credit drops by the sum sent, as in the email path.
                updateCredit(credit-consumedCredit);
            }
            else
            {
                internetProgressDialog.dismiss();
                NotifyUtil.showAlertDialog(RechargeActivity.this, "Error", error, NotifyUtil.DIALOG_TYPE_ERROR);
            }
        }
    }

    /**
     * Links initBackgroundTask to UpdateTask: when doInBackground returns true, onPostExecute
     * starts UpdateTask with the same credentials.
     */
    private class SendEmailAsyncTask extends AsyncTask<Void, String, Boolean> {
        private String mEmail, mPassword;
        private UpdateRequest request;

        SendEmailAsyncTask(String email, String password, UpdateRequest request) {
            mEmail = email;
            mPassword = password;
            this.request = request;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return true;

        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success){
                new UpdateTask(mEmail,mPassword).execute();
            }
        }
    }

    private class UpdateTask extends AsyncTask<Void, String, Boolean> {
        private String mEmail;
        private String mPassword;
        private String responseText;

        UpdateTask(String email, String password) {
            mEmail = email;
            mPassword = password;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            try {
                // Sleeps 1000 * 45 = 45000 ms, or 45 seconds, before reading mail; an interrupt
                // ends the task with false.
                Thread.sleep(1000 * 45);
            } catch (InterruptedException e) {
                return false;
            }

            CypherTool cypherTool = new CypherPHP();
            String key = preferences.getString("encryption_key", null);
            // Searches for mail whose subject is the encrypted text 'updated_state', trimmed.
            String subject = cypherTool.encrypt("updated_state", key);
            try {
                MailReader mailReader = new MailReader(mEmail, mPassword);
                mailReader.connect(subject.trim());

                // With no matching message, nothing is changed and result stays false.
                if (mailReader.getMessages().length > 0) {
                    String body = mailReader.getBody();
                    responseText = cypherTool.decrypt(body, key);
                    JSONObject jsonObject = new JSONObject(responseText);

                    UpdateResponse updateResponse = new UpdateResponse(jsonObject);
                    SharedPreferences.Editor edit = preferences.edit();
                    // UpdateResponse writes through both the preferences editor and the
                    // repository; apply then commits the preferences.
                    updateResponse.save(edit, repository);
                    edit.apply();
                    result = true;
                }

                mailReader.disconnect();
                return result;
            } catch (Exception e) {
                // Any exception returns result as it stands, so a failure after the save, such as
                // in disconnect, still returns true.
                return result;
            }
        }
    }

}
