/*
 * MainActivity is the hub screen. Its buttons open other activities, and its update and
 * phone-search actions send an encrypted request to a server, either by mail or over HTTP
 * depending on the stored connection type. In mail mode, SendEmailAsyncTask mails the encrypted
 * subject and body, then a countdown of TIME_WAITING seconds runs before UpdateTask reads the
 * reply from the mailbox. In the other mode, InternetAsyncTask posts the request and decrypts the
 * reply in one step. In both modes an update reply is saved to the preferences and the recharge
 * repository, while a search reply is checked for have_errors and then passed to showSearchResult.
 */
package com.example.thekiller.multicuba.Activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.example.thekiller.multicuba.Adapter.Main.SearchResultItem;
import com.example.thekiller.multicuba.Configuration.DefaultConfiguration;
import com.example.thekiller.multicuba.Cypher.CypherPHP;
import com.example.thekiller.multicuba.Cypher.CypherTool;
import com.example.thekiller.multicuba.Database.DatabaseHelper;
import com.example.thekiller.multicuba.Fragment.Main.SearchPhoneFragment;
import com.example.thekiller.multicuba.Network.Internet.InternetConnection;
import com.example.thekiller.multicuba.Network.Mail.MailReader;
import com.example.thekiller.multicuba.Network.Mail.MailSender;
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

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Both dialogs are built once in onCreate and reused by every run of their task.
     * sendProgressDialog belongs to SendEmailAsyncTask and updateProgressDialog to UpdateTask, so
     * each task resets the progress to 0 in onPreExecute.
     */
    private ProgressDialog sendProgressDialog, updateProgressDialog;


    private DatabaseHelper databaseHelper;
    /**
     * Only the most recent countdown is held here; a later successful send replaces the reference,
     * and onDestroy cancels whatever it holds.
     */
    private CountDownTimer waitTimer;


    /**
     * The private "MultiCuba" store, set in onCreate, supplies email, passw, url_server, imei and
     * encryption_key to the tasks, and is what ConfigUtil.getConnection reads the connection type
     * from.
     */
    public SharedPreferences preferences;
    /**
     * Stays null if getRechargeDao throws in onCreate, because that exception is only printed.
     */
    public RechargeRepository repository;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        try {
            // getHelper obtains the ORMLite helper lazily, and onDestroy releases that same
            // helper.
            repository = new RechargeRepository(getHelper().getRechargeDao());

        } catch (SQLException e) {
            e.printStackTrace();
        }
        // UnlockActivity reads the stored "pin" from this same named preference file.
        preferences = getApplicationContext().getSharedPreferences("MultiCuba",
                Context.MODE_PRIVATE);

        // Horizontal style is used because the send task adds fixed chunks to the bar, 3+3+7+20+30
        // = 63 on a successful send, on the default maximum of 100.
        sendProgressDialog = new ProgressDialog(this);
        sendProgressDialog.setTitle("Solicitando...");
        sendProgressDialog.setMessage("Por favor espere mientras solicita su crédito.");
        sendProgressDialog.setCancelable(false);
        sendProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        // The mailbox read adds 7, then 3 if a message is found, then 20, so the bar ends at 30,
        // or at 27 when there is no message.
        updateProgressDialog = new ProgressDialog(this);
        updateProgressDialog.setTitle("Actualizando estado");
        updateProgressDialog.setMessage("Por favor espere mientras se actualiza su estado.");
        updateProgressDialog.setCancelable(false);
        updateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);


        View btnRecharge = findViewById(R.id.go_to_recharge_button);
        View btnDetailReport = findViewById(R.id.go_to_detail_report_button);
        View btnRequestUpdate = findViewById(R.id.request_update_button);
        View btnGoToUser = findViewById(R.id.go_to_users_button);
        View btnGoToSearchPhone = findViewById(R.id.go_to_search_phone_button);
        View btnGoToSettings = findViewById(R.id.go_to_settings_button);


        // All six buttons share one listener, onClick, which tells them apart by view id.
        btnRecharge.setOnClickListener(this);
        btnDetailReport.setOnClickListener(this);
        btnRequestUpdate.setOnClickListener(this);
        btnGoToUser.setOnClickListener(this);
        btnGoToSearchPhone.setOnClickListener(this);
        btnGoToSettings.setOnClickListener(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only action_backup is handled in onOptionsItemSelected; every other item goes to the
        // superclass.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case R.id.action_backup:
                Intent backupIntent = new Intent(this, BackupActivity.class);
                startActivity(backupIntent);
                break;
            default:
               return super.onOptionsItemSelected(item);
        }
        return true;
    }


    /**
     * UpdateTask reads a server reply from the mailbox and applies it. It runs when the post-send
     * countdown ends, or directly from the update menu's second choice or previousSearchPhone,
     * which read without sending first. error and responseText are written in doInBackground and
     * read in onPostExecute.
     */
    private class UpdateTask extends AsyncTask<Void, String, Boolean>{

        private String mEmail;
        private String	mPassword;
        private ServerRequest request;
        private String error;
        private String responseText;

        UpdateTask(String email, String password, ServerRequest request){
            mEmail = email;
            mPassword = password;
            this.request = request;
        }

        @Override
        protected Boolean doInBackground(Void... params){
            boolean responseMessage = false;
            CypherTool cyphertool = new CypherPHP();

            // Update replies are looked up under the literal subject "updated_state". Any other
            // request uses getSubject() with no imei, unlike the send tasks, which call
            // getSubject(imei).
            String subject = request instanceof UpdateRequest ?
                    "updated_state" : request.getSubject();
            // May be null if no key was ever stored; it is passed to the cypher as is.
            String encryption_key = preferences.getString("encryption_key", null);


            String mSubject =  cyphertool.encrypt(subject, encryption_key);


            try {

                // The reader is created inside the try, so connection, decryption and JSON
                // failures all end in the catch, which keeps an ErrorUtil message and returns
                // false.
                MailReader mailReader = new MailReader(mEmail, mPassword);

                publishProgress("7","Estableciendo conexión con servicio...");
                mailReader.connect(mSubject.trim());


                    // The body is processed only when at least one matching message exists;
                    // otherwise responseMessage stays false.
                    if(mailReader.getMessages().length > 0){
                        publishProgress("3","Procesando mensajes...");

                        String jsonBody = cyphertool.decrypt(mailReader.getBody(),encryption_key);
                        // Kept so that onPostExecute can hand the decrypted JSON to
                        // showSearchResult, which parses it again for its results array.
                        responseText = jsonBody;
                        JSONObject jsonObject = new JSONObject(jsonBody);


                        if(request instanceof UpdateRequest){

                            UpdateResponse response = new UpdateResponse(jsonObject);
                            SharedPreferences.Editor editor = preferences.edit();

                            // UpdateResponse writes into the editor and the repository; apply()
                            // then stores the preference edits in one batch.
                            response.save(editor, repository);
                            editor.apply();


                        }else if(request instanceof SearchPhoneRequest){

                            // A search reply counts as failed only when have_errors is present and
                            // true, and the server's message becomes the error text; a missing key
                            // counts as success.
                            if(jsonObject.has("have_errors")) {
                                if (jsonObject.getBoolean("have_errors") == true) {
                                    error = jsonObject.getString("message");
                                    return false;
                                }
                            }


                        }
                        responseMessage = true;

                    }

                // Reaching here with responseMessage false means no message was found, so a
                // no-response text is shown instead of an exception message.
                if(!responseMessage)
                    error = "No hay respuesta de su petición";

                publishProgress("20","Desconectando..., por favor espere, la acción terminará en" +
                        " aproximadamente 60 Seg.");
                mailReader.disconnect();

            } catch (Exception e) {
                error = ErrorUtil.getMessage(e);
            }
            return responseMessage;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // values[0] is the step size as a decimal string, added to the current progress, and
            // values[1] replaces the message. The secondary bar runs 20 ahead; for example, after
            // "7" and then "3" the progress is 10 and the secondary is 30.
            updateProgressDialog.setProgress(updateProgressDialog.getProgress()
                    + Integer.parseInt(values[0]));
            updateProgressDialog.setSecondaryProgress(updateProgressDialog.getProgress() + 20);
            updateProgressDialog.setMessage(values[1]);
        }

        @Override
        protected void onPreExecute() {
            updateProgressDialog.show();
            updateProgressDialog.setCancelable(false);
            // The reset is needed because the same dialog keeps the progress from its previous
            // run.
            updateProgressDialog.setProgress(0);
        }

        @Override
        protected void onPostExecute(final Boolean success) {


            updateProgressDialog.dismiss();
            // On success, update requests show a confirmation, while other requests get
            // onServerResponse and, for searches, the result screen. On failure, the error set in
            // doInBackground is shown.
            if (success) {




                if(!(request instanceof UpdateRequest)) {
                    request.onServerResponse();

                    if(this.request instanceof SearchPhoneRequest){
                        try {
                            // A JSON or date error while building the results is only printed, so
                            // the user sees no dialog or result screen.
                            showSearchResult(((SearchPhoneRequest) request).getPhone(), this.responseText);

                        } catch (JSONException | ParseException e) {
                            e.printStackTrace();
                        }

                    }
                }else {
                    NotifyUtil.showAlertDialog(MainActivity.this,
                            "Correcto", "La aplicación fue actualizada con éxito",
                            NotifyUtil.DIALOG_TYPE_SUCCESS);
                }

            } else {
                NotifyUtil.showAlertDialog(MainActivity.this,
                        "Error", error, NotifyUtil.DIALOG_TYPE_ERROR);
            }
        }

        @Override
        protected void onCancelled() {

            // After a cancel, AsyncTask calls this instead of onPostExecute, so the dialog is
            // closed here.
            updateProgressDialog.dismiss();
        }
    }

    public String getConnectionType() {

        // Any value other than DefaultConfiguration.EMAIL_CONNECTION takes the HTTP path in
        // onClick and searchPhone.
        return ConfigUtil.getConnection(preferences);
    }

    @Override
    public void onClick(View view) {

        // The update and search buttons leave this null, because they start tasks or dialogs
        // instead of an activity.
        Intent intent = null;

        switch (view.getId()){
            case R.id.go_to_recharge_button:
                intent = new Intent(this, RechargeActivity.class);
                break;
            case R.id.go_to_detail_report_button:
                intent = new Intent(this, DetailReportActivity.class);
                break;
            case R.id.request_update_button:
                // In mail mode the user picks from update_options. Index 0 sends the request,
                // waits out the countdown and then reads the reply; index 1 only reads the mailbox
                // without sending.
                if(getConnectionType().equals(DefaultConfiguration.EMAIL_CONNECTION)) {
                    AlertDialog.Builder choiceAlertDialog = new AlertDialog.Builder(this);
                    choiceAlertDialog.setTitle("Seleccione")
                            .setNeutralButton("Cancelar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // dont't do anything
                                }
                            }).setItems(R.array.update_options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            try {
                                // The recharges to report come from the repository. A SQLException
                                // here is only printed, and no task starts.
                                UpdateRequest updateRequest = new UpdateRequest(
                                        repository.getRechargesForUpdate());

                                if (which == 0) {
                                    String email = preferences.getString("email", null);
                                    String password = preferences.getString("passw", null);

                                    new SendEmailAsyncTask(email, password, updateRequest).execute();
                                } else if (which == 1) {

                                    String email = preferences.getString("email", null);
                                    String password = preferences.getString("passw", null);

                                    new UpdateTask(email, password, updateRequest).execute();
                                }

                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    choiceAlertDialog.show();
                }
                else{
                    // In HTTP mode a single task both sends the update and reads the reply.
                    try {
                        String email = preferences.getString("email",null);
                        String password = preferences.getString("passw", null);
                        String url = preferences.getString("url_server", null);
                        UpdateRequest updateRequest = new UpdateRequest(
                                repository.getRechargesForUpdate());

                        new InternetAsyncTask(email, password, url, updateRequest).execute();

                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.go_to_users_button:
                intent = new Intent(this, UserActivity.class);
                break;
            case R.id.go_to_search_phone_button:
                // The fragment only collects input; a search request is built in searchPhone or
                // previousSearchPhone, which both take a SearchPhoneFragment.
                SearchPhoneFragment phoneFragment = new SearchPhoneFragment();
                phoneFragment.show(getSupportFragmentManager(), "search_dialog");
                break;
            case R.id.go_to_settings_button:
                intent = new Intent(this, SettingsActivity.class);
        }



        // Only the navigation buttons reach startActivity.
        if (intent != null)
           startActivity(intent);
    }

    /**
     * searchPhone builds a dated search request and follows the same connection-type split as the
     * update button: mail send followed by a delayed read, or a single HTTP task.
     */
    public void searchPhone(Date date, String phone, SearchPhoneFragment phoneFragment) {
        String email = preferences.getString("email", null);
        String password = preferences.getString("passw", null);
        String url = preferences.getString("url_server", null);

        SearchPhoneRequest phoneRequest = new SearchPhoneRequest(date, phone, phoneFragment);

        if(getConnectionType().equals(DefaultConfiguration.EMAIL_CONNECTION)) {
            new SendEmailAsyncTask(email, password, phoneRequest).execute();
        }
        else {
            new InternetAsyncTask(email, password, url, phoneRequest).execute();
        }
    }

    /**
     * previousSearchPhone reads a reply already in the mailbox without sending anything, using a
     * request with a null date and an empty phone. It always uses the mail reader, whatever the
     * connection type is.
     */
    public void previousSearchPhone(SearchPhoneFragment phoneFragment) {

        String email = preferences.getString("email", null);
        String password = preferences.getString("passw", null);

        SearchPhoneRequest phoneRequest = new SearchPhoneRequest(null, "", phoneFragment);


            new UpdateTask(email, password, phoneRequest).execute();

    }

    /**
     * showSearchResult expects a "results" array; if it is missing, a JSONException goes to the
     * caller, which only prints it. Each element becomes a SearchResultItem, and an empty array
     * gives an info dialog instead of a new screen.
     */
    private void showSearchResult(String phone, String bodyResponse) throws JSONException, ParseException {

        JSONObject resultJson = new JSONObject(bodyResponse);
        JSONArray results = resultJson.getJSONArray("results");

        ArrayList<SearchResultItem> resultList = new ArrayList<>();

        for(int index = 0; index < results.length(); index++){
            SearchResultItem resultItem = new SearchResultItem(results.getJSONObject(index));
            resultList.add(resultItem);
        }

        if(resultList.size() == 0){
            NotifyUtil.showAlertDialog(this, "Sin resultados", "La consulta no devolvió resultados.",
                    NotifyUtil.DIALOG_TYPE_INFO);
        }
        else{

            Intent intentToResultSearch = new Intent(this, ResultSearchActivity.class);
            // ResultSearchActivity reads these two extras under the keys "results" and "phone".
            intentToResultSearch.putExtra("results", resultList);
            intentToResultSearch.putExtra("phone", phone);

            startActivity(intentToResultSearch);
        }

    }

    /**
     * The helper is cached in the field, so the activity acquires it from OpenHelperManager once
     * and releases it once in onDestroy.
     */
    private DatabaseHelper getHelper(){
        if(databaseHelper ==null){
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A wait still running would read the reply for a screen that is gone.
        if (waitTimer != null)
            waitTimer.cancel();
        if(databaseHelper !=null){
            OpenHelperManager.releaseHelper();
            // Clearing the field keeps a later onDestroy from releasing the helper a second time.
            databaseHelper = null;
        }
    }

    private Dialog createProgressDialogMailBeforeREAD(){

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        // The maximum equals TIME_WAITING, and the countdown adds 1 each second, so the bar fills
        // as the wait runs out. The caller casts the returned Dialog back to ProgressDialog.
        progressDialog.setMax(DefaultConfiguration.TIME_WAITING);
        progressDialog.setMessage("En espera para comprobar respuesta del servidor...");
        progressDialog.setCancelable(false);

        return progressDialog;
    }

    /**
     * SendEmailAsyncTask encrypts the request's subject, built with the stored imei, and its JSON
     * body, then mails them with MailSender. On success it starts the countdown that leads to
     * UpdateTask.
     */
    private class SendEmailAsyncTask extends AsyncTask<Void, String, Boolean>{

        private String mEmail;
        private String mPassword;
        private ServerRequest request;
        private String error;



        SendEmailAsyncTask(String email, String password, ServerRequest request){
            this.mEmail = email;
            this.mPassword = password;
            this.request = request;
        }

        @Override
        protected void onPreExecute() {
            sendProgressDialog.show();
            sendProgressDialog.setProgress(0);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            sendProgressDialog.setProgress(sendProgressDialog.getProgress() + Integer.parseInt(values[0]));
            sendProgressDialog.setSecondaryProgress(sendProgressDialog.getProgress() + 20);
            sendProgressDialog.setMessage(values[1]);

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            publishProgress("3","Preparando información...");

            try{
                CypherTool cyphertool = new CypherPHP();

                String imei = preferences.getString("imei", null);
                String encryption_key = preferences.getString("encryption_key", null);

                publishProgress("3","Recolectando datos...");

                String mSubject =  cyphertool.encrypt(request.getSubject(imei), encryption_key);
                String body = cyphertool.encrypt(request.getJsonString(),encryption_key);

                MailSender mailSender = new MailSender(this.mEmail, this.mPassword,mSubject,body);


                publishProgress("7","Estableciendo conexión con servicio...");
                mailSender.connect();

                // Cancellation is checked only once, between connect and send; once send starts it
                // runs to completion.
                if(isCancelled()) {
                    error = "La acción fue cancelada por el usuario";
                    return false;
                }
                else {
                    publishProgress("20","Enviando..., por favor espere, la acción " +
                            "terminará en aproximadamente 60 Seg.");
                    mailSender.send();

                    // The five steps add 3+3+7+20+30, so a successful send leaves the bar at 63.
                    publishProgress("30","Información enviada con éxito...");
                    return true;
                }


            }catch (Exception e){

                error = ErrorUtil.getMessage(e);
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean success) {
            sendProgressDialog.dismiss();

            if(success){
                // Success here only means the mail went out; the reply is read after the
                // countdown.
                NotifyUtil.showToast(MainActivity.this,
                        "La petición fue enviada al servidor.");

                final ProgressDialog totalProgressDialog = (ProgressDialog) createProgressDialogMailBeforeREAD();

                totalProgressDialog.show();

                // The timer runs TIME_WAITING × 1000 ms with 1000 ms ticks; for example, a
                // TIME_WAITING of 60 gives 60000 ms, with about one increment per second.
                waitTimer = new CountDownTimer(DefaultConfiguration.TIME_WAITING * 1000, 1000) {

                    public void onTick(long millisUntilFinished) {
                        totalProgressDialog.incrementProgressBy(1);
                    }

                    public void onFinish() {
                        totalProgressDialog.dismiss();
                        // The reader gets the same credentials and request, so it searches the
                        // mailbox with that request's subject.
                        new UpdateTask(mEmail, mPassword, request).execute();
                    }
                }.start();

            }else{
                NotifyUtil.showAlertDialog(MainActivity.this,
                        "Error", error, NotifyUtil.DIALOG_TYPE_ERROR);
            }


        }
    }

    /**
     * InternetAsyncTask posts the encrypted subject and body to url_server, along with the email
     * and the key. The response JSON's "body" is decrypted and handled the same way UpdateTask
     * handles a mail reply.
     */
    private class InternetAsyncTask extends AsyncTask<Void, String, Boolean>{

        private String url;
        private String mEmail;
        private String mPassword;
        private ServerRequest request;

        private String responseData;

        private String error;
        private ProgressDialog internetProgressDialog;

        InternetAsyncTask(String email, String password, String url,  ServerRequest request){
            this.mEmail = email;
            this.mPassword = password;
            this.url = url;
            this.request = request;
        }

        @Override
        protected void onPreExecute() {
            // A new dialog is made on each run. Its spinner style has no bar, so onProgressUpdate
            // uses only the message in values[1].
            internetProgressDialog = new ProgressDialog(MainActivity.this);
            internetProgressDialog.setTitle("Procesando Solicitud");
            internetProgressDialog.setMessage("Por favor espere mientras se actualiza");
            internetProgressDialog.setCancelable(false);
            internetProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            internetProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            internetProgressDialog.setMessage(values[1]);

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            publishProgress("3","Preparando información...");

            try {
                CypherTool cyphertool = new CypherPHP();

                String imei = preferences.getString("imei", null);
                String encryption_key = preferences.getString("encryption_key", null);

                publishProgress("3","Recolectando datos...");

                String mSubject =  cyphertool.encrypt(request.getSubject(imei), encryption_key);
                String body = cyphertool.encrypt(request.getJsonString(),encryption_key);

                publishProgress("7", getString(R.string.internet_sending_message));

                InternetConnection internetConnection =
                        new InternetConnection(url, this.mEmail, encryption_key,mSubject, body);

                internetConnection.sendPost();

                // Only HTTP 200 proceeds. Any other code is turned into a string resource by
                // ErrorUtil.getInternetError.
                if(internetConnection.getResponseCode() == HttpURLConnection.HTTP_OK){

                    // The reply is a JSON envelope whose "body" field holds the encrypted payload.
                    String responseBody = new JSONObject(internetConnection.getResponseData())
                            .getString("body");

                    responseData = cyphertool.decrypt(responseBody,encryption_key);

                    JSONObject jsonObject = new JSONObject(responseData);


                    if(request instanceof UpdateRequest){
                        UpdateResponse response = new UpdateResponse(jsonObject);
                        SharedPreferences.Editor editor = preferences.edit();
                        response.save(editor, repository);
                        editor.apply();


                    }else if(request instanceof SearchPhoneRequest){
                        if (jsonObject.has("have_errors")) {
                            if (jsonObject.getBoolean("have_errors") == true) {
                                error = jsonObject.getString("message");
                                return false;

                            }
                        }
                    }

                    return true;
                }
                else {
                    error = getString(ErrorUtil.getInternetError(internetConnection.getResponseCode()));
                }
            }catch (Exception e) {
                // Every exception, including a bad envelope or a decryption failure, is reported
                // with the same generic string.
                error = getString(R.string.error_internet_sending);
            }


            // This line is reached after a non-200 code or an exception.
            return false;
        }



        @Override
        protected void onPostExecute(Boolean success) {
            internetProgressDialog.dismiss();

            if(success){

                // Success is handled exactly as in UpdateTask: a confirmation for updates, and
                // onServerResponse plus the result screen for searches.
                if(!(request instanceof UpdateRequest)) {
                    request.onServerResponse();

                    if(this.request instanceof SearchPhoneRequest){
                        try {
                            showSearchResult(((SearchPhoneRequest) request).getPhone(), this.responseData);

                        } catch (JSONException | ParseException e) {
                            e.printStackTrace();
                        }

                    }
                }else {
                    NotifyUtil.showAlertDialog(MainActivity.this,
                            "Correcto", "La aplicación fue actualizada con éxito",
                            NotifyUtil.DIALOG_TYPE_SUCCESS);
                }
            }else{
                NotifyUtil.showAlertDialog(MainActivity.this,
                        "Error", error ,NotifyUtil.DIALOG_TYPE_ERROR);
            }

        }
    }


}
