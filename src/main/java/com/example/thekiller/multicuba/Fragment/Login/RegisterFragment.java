/*
 * Registers the device for a subscription from a form holding an email, a code and, on the
 * radioButtonNauta route, a password. attemptLogin validates the fields and then starts one of two
 * tasks. InternetAsyncTask posts an encrypted subject and body to a server URL read from
 * preferences and decrypts a JSON reply. RegisterTask sends the same encrypted subject and body as
 * an email using the user's own credentials. Both tasks use the fragment's SharedPreferences and
 * CYPHER_KEY. On success both save the email and password; the internet route also stores the
 * server's InscriptionResponse and opens UnlockActivity, while the mail route switches the
 * activity to fragment 1.
 */
package com.example.thekiller.multicuba.Fragment.Login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.example.thekiller.multicuba.Activity.LoginActivity;
import com.example.thekiller.multicuba.Activity.UnlockActivity;
import com.example.thekiller.multicuba.Configuration.DefaultConfiguration;
import com.example.thekiller.multicuba.Cypher.CypherPHP;
import com.example.thekiller.multicuba.Cypher.CypherTool;
import com.example.thekiller.multicuba.Network.Internet.InternetConnection;
import com.example.thekiller.multicuba.Network.Mail.MailSender;
import com.example.thekiller.multicuba.R;
import com.example.thekiller.multicuba.ServerResponse.InscriptionResponse;
import com.example.thekiller.multicuba.Util.ErrorUtil;
import com.example.thekiller.multicuba.Util.NotifyUtil;
import com.example.thekiller.multicuba.Util.StringUtil;
import com.example.thekiller.multicuba.Util.ValidatorUtil;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * A registration screen that requests an inscription by mail or over the internet.
 */
public class RegisterFragment extends Fragment{

    /**
     * Key given to CypherPHP to encrypt the outgoing subject and body, and, in InternetAsyncTask,
     * to decrypt the reply body, so both directions depend on this one value.
     */
    private static final String CYPHER_KEY = "YOUR_16_CHAR_KEY";

    /**
     * Keep track of the registration task so that only one runs at a time.
     */
    private RegisterTask registerTask = null;

    // UI references.
    private AutoCompleteTextView mEmailView;
    private EditText mPasswordView;
    private EditText mCodeView;
    private LoginActivity activity;
    private ProgressDialog progressDialog;
    /**
     * Private "MultiCuba" preferences: url_server and imei are read from them, and email, passw,
     * connection_type and is_register are written after a successful registration.
     */
    SharedPreferences preferences;
    private Button mEmailSignInButton;
    /**
     * divPassword, divCorreo and divCodigo are the wrappers whose visibility the radio listeners
     * toggle.
     */
    private TextInputLayout divPassword;
    private TextInputLayout divCorreo;
    private TextInputLayout divCodigo;
    private RadioButton radioButtonInternet;
    private RadioButton radioButtonNauta;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast means the host must be a LoginActivity, or a ClassCastException is thrown here;
        // the activity also supplies the email adapter, getHelper and setFragment.
        activity=(LoginActivity) getActivity();
        // Opened on the application context, so the same named preferences are reachable from
        // outside this fragment's lifecycle.
        preferences=activity.getApplicationContext().getSharedPreferences("MultiCuba",Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_register, container, false);

        mEmailView = view.findViewById(R.id.email);
        mEmailView.setAdapter(activity.getEmailsAdapter());

        mPasswordView = view.findViewById(R.id.password);
        mCodeView = view.findViewById(R.id.code);
        mCodeView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Submitting from the code field, with either the custom login action or IME_NULL
                // (a hardware Enter), runs the same validation as the button; returning true
                // consumes the event.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });


        // Built once per view and reused by RegisterTask. The horizontal style has the default
        // maximum of 100, so the step amounts from onProgressUpdate are added to it. It is not
        // cancelable, so the user cannot close it while the mail is being sent.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle("Solicitando inscripción");
        progressDialog.setMessage("Por favor espere mientras se solicita la inscripción.");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mEmailSignInButton = view.findViewById(R.id.email_sign_in_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        divPassword = view.findViewById(R.id.div_password);
        divCorreo = view.findViewById(R.id.div_correo);
        divCodigo = view.findViewById(R.id.div_codigo);
        radioButtonInternet = view.findViewById(R.id.radioButton_internet);
        radioButtonNauta = view.findViewById(R.id.radioButton_nauta);
        // The password field starts hidden and is shown only while radioButtonNauta is checked.
        divPassword.setVisibility(View.GONE);

        // Each listener sets the password field from its own checked state: internet checked hides
        // it and unchecked shows it, and radioButtonNauta does the opposite. Any change, from
        // either button, reveals the email field, the code field and the submit button.
        radioButtonInternet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                divCorreo.setVisibility(View.VISIBLE);
                divCodigo.setVisibility(View.VISIBLE);
                mEmailSignInButton.setVisibility(View.VISIBLE);
                if(b){
                    divPassword.setVisibility(View.GONE);
                }else{
                    divPassword.setVisibility(View.VISIBLE);
                }
            }
        });
        radioButtonNauta.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                divCorreo.setVisibility(View.VISIBLE);
                divCodigo.setVisibility(View.VISIBLE);
                mEmailSignInButton.setVisibility(View.VISIBLE);
                if(b){
                    divPassword.setVisibility(View.VISIBLE);
                }else{
                    divPassword.setVisibility(View.GONE);
                }
            }
        });

        return view;
    }


    /**
     * Attempts to register the account specified by the form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual registration attempt is made.
     */
    private void attemptLogin() {
        // A non-null registerTask means a mail send is still running, so further submissions are
        // ignored until onPostExecute or onCancelled clears it.
        if (registerTask != null) {
            return;
        }

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);
        mCodeView.setError(null);

        // Store values at the time of the registration attempt.
        String email = mEmailView.getText().toString();
        String password = mPasswordView.getText().toString();
        String code = mCodeView.getText().toString();

        // cancel and focusView collect the errors. Each failing check overwrites focusView, so the
        // last failing field in the order code, password, email gets focus; for example, a bad
        // code together with an empty email focuses the email field.
        boolean cancel = false;
        View focusView = null;

        // Check for valid code.
        if (!ValidatorUtil.isCodeLengthValid(code)) {
            mCodeView.setError(getString(R.string.error_invalid_length_code));
            focusView = mCodeView;
            cancel = true;
        }else if(!ValidatorUtil.isCodeFormatValid(code)){
            mCodeView.setError(getString(R.string.error_invalid_format_code));
            focusView =mCodeView;
            cancel=true;
        }

        // An empty password is rejected only when radioButtonNauta is checked; on the other route
        // any value, including an empty one, is passed on unchecked.
        if(radioButtonNauta.isChecked() && TextUtils.isEmpty(password)){
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        } else if (!ValidatorUtil.isEmailValid(email)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt registration and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Kick off a background task to perform the registration.
            if(radioButtonInternet.isChecked()){
                // Falls back to the built-in host when no url_server has been stored.
                String url=preferences.getString("url_server","https://server.example");
                InternetAsyncTask task=new InternetAsyncTask(email, password, code, url);
                task.execute((Void) null);
            }else{
                registerTask = new RegisterTask(email, password,code);
                registerTask.execute((Void) null);
            }
        }
    }

    /**
     * With no focused view there is no window token to close the keyboard from, so the method
     * returns early.
     */
    private void hideSoftKeyboard() {
        if (activity.getCurrentFocus() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Asynchronous task that sends the inscription request by mail.
     */
    private class RegisterTask extends AsyncTask<Void, String, Boolean> {

        private final String mEmail;
        private final String mPassword;
        /**
         * Message shown in the error alert; it is set in doInBackground just before false is
         * returned.
         */
        private String error;
        private final String mCode;

        RegisterTask(String email, String password, String code) {
            mEmail = email;
            mPassword = password;
            mCode=code;

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // The subject is built from the stored imei (null if it was never saved) and encrypted
            // before the try block; failures from body encryption onward are caught below.
            CypherTool cypherTool=new CypherPHP();
            String subject= cypherTool.encrypt(StringUtil.getSubjectInscription(preferences.getString("imei",null)), CYPHER_KEY);
            try {
                String body=cypherTool.encrypt(StringUtil.getBodyInscription(mCode), CYPHER_KEY);
                MailSender mailSender=new MailSender(mEmail,mPassword,subject,body);
                // Progress steps are 7 and then 20, so the bar reaches 27 before it is dismissed.
                publishProgress("7","Estableciendo conexión con servicio...");
                mailSender.connect();
                // Cancellation is checked only between connect and send; a cancel that arrives
                // during send is not seen here.
                if(isCancelled()){
                    error="La acción fue cancelada por el usuario";
                    return false;
                }
                publishProgress("20","Enviando..., por favor espere, la acción terminará en aproximadamente 60 Seg.");
                mailSender.send();

            } catch (Exception e) {
                // Any exception turns into a false result with a readable message from ErrorUtil.
                error= ErrorUtil.getMessage(e);
                return false;
            }

            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // values[0] must parse as an int and is added to the current progress. The secondary
            // bar runs 20 ahead: after "7" the values are 7 and 27, and after "20" they are 27 and
            // 47.
            progressDialog.setProgress(progressDialog.getProgress()+Integer.parseInt(values[0]));
            progressDialog.setSecondaryProgress(progressDialog.getProgress() + 20);
            progressDialog.setMessage(values[1]);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so that a new submission is possible whatever the outcome.
            registerTask = null;
            progressDialog.dismiss();

            if (success) {
                // Saved under email and passw, the same keys that UpdateFragment's attemptUpdate
                // reads back.
                SharedPreferences.Editor editor =preferences.edit();
                editor.putString("email",mEmail);
                editor.putString("passw",mPassword);
                editor.apply();

                hideSoftKeyboard();

                // setShowWaitDialog pairs with isShowWaitDialog, which UpdateFragment checks to
                // start its timed wait.
                activity.setShowWaitDialog();
                activity.setFragment(1);
                NotifyUtil.showToast(activity,getString(R.string.inscription_correct_msj));
            } else {
                NotifyUtil.showAlertDialog(activity,"Error",error,NotifyUtil.DIALOG_TYPE_ERROR);
            }
        }

        /**
         * AsyncTask calls onCancelled instead of onPostExecute after a cancel, so the task and
         * dialog must be cleared here too.
         */
        @Override
        protected void onCancelled() {
            registerTask = null;
            progressDialog.dismiss();
        }
    }

    /**
     * Sends the inscription over HTTP instead of mail and shows its own spinner dialog. On success
     * it stores the response and opens UnlockActivity directly.
     */
    private class InternetAsyncTask extends AsyncTask<Void,String,Boolean>{

        private final String mEmail;
        private final String mPassword;
        private String error;
        /**
         * Created in onPreExecute on the UI thread; the spinner style ignores the progress numbers
         * and shows only the messages.
         */
        private ProgressDialog internetProgressDialog;
        private String responseData;
        private final String mCode;
        /**
         * True only when the decrypted reply contains an "error" key; onPostExecute then clears
         * the stored credentials and offers a way back to fragment 0.
         */
        private boolean reinit;
        private String url;

        InternetAsyncTask(String email, String password, String code, String url) {
            this.mEmail=email;
            this.mPassword=password;
            this.mCode=code;
            this.url=url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            internetProgressDialog=new ProgressDialog(activity);
            internetProgressDialog.setTitle("Solicitando inscripción");
            internetProgressDialog.setMessage("Por favor espere mientras se solicita la inscripción.");
            internetProgressDialog.setCancelable(false);
            internetProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            internetProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // result stays false unless a 200 reply decrypts to JSON with no "error" key. Any
            // other status or any exception leaves it false with error set.
            boolean result=false;
            publishProgress("3","Preparando información...");

            CypherTool cypherTool=new CypherPHP();
            String subject= cypherTool.encrypt(StringUtil.getSubjectInscription(preferences.getString("imei",null)), CYPHER_KEY);

            try {
                String body=cypherTool.encrypt(StringUtil.getBodyInscription(mCode), CYPHER_KEY);
                publishProgress("7",getString(R.string.internet_sending_message));
                InternetConnection connection=new InternetConnection(url,mEmail, CYPHER_KEY,subject,body);
                connection.sendPost();
                int responseCode = connection.getResponseCode();

                // Non-200 statuses are mapped by ErrorUtil to a string resource id, which
                // getString turns into the message.
                if(responseCode == HttpURLConnection.HTTP_OK) {
                    publishProgress("30","Procesando respuesta recibida...");

                    String responseString = connection.getResponseData();
                    responseData = responseString;
                    JSONObject responseJSONObject = new JSONObject(responseString);

                    // The reply has two layers: an outer JSON object whose "body" field is
                    // ciphertext, decrypted with the same key and then parsed as JSON again. That
                    // inner object holds either "error" or the inscription fields.
                    String encryptedBody = responseJSONObject.getString("body");
                    String decryptedBody = cypherTool.decrypt(encryptedBody, CYPHER_KEY);

                    JSONObject jsonObject = new JSONObject(decryptedBody);

                    if(jsonObject.has("error")){
                        reinit=true;
                        error= jsonObject.getString("error");
                    }else{
                        InscriptionResponse response = new InscriptionResponse(jsonObject);
                        // Saving the response and updating the helper's sequence with the recharge
                        // count happen here on the background thread, before onPostExecute runs.
                        response.save(preferences.edit());
                        activity.getHelper().updateSequence(response.getCountRecharge());
                        result=true;
                    }
                }else{
                    error = getString(ErrorUtil.getInternetError(responseCode));
                }
            } catch (Exception e) {
                error=ErrorUtil.getMessage(e);
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Only the message text, values[1], is used.
            internetProgressDialog.setMessage(values[1]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            registerTask=null;
            internetProgressDialog.dismiss();
            if (success){
                SharedPreferences.Editor editor =preferences.edit();
                editor.putString("email",mEmail);
                editor.putString("passw",mPassword);
                // Records the internet connection type and is_register; the login activity is then
                // finished after UnlockActivity starts, so Back does not return to this form.
                editor.putString("connection_type", DefaultConfiguration.INTERNET_CONNECTION);
                editor.putBoolean("is_register", true);
                editor.apply();
                hideSoftKeyboard();
                Toast.makeText(activity,"Su subscripción ha sido satisfactoria.", Toast.LENGTH_LONG).show();
                Intent intent=new Intent(activity, UnlockActivity.class);
                startActivity(intent);
                activity.finish();
            }else{
                // A server-reported error clears the saved credentials and shows an alert that
                // cannot be cancelled. The neutral button's listener is attached in onShow because
                // AlertDialog buttons exist only once the dialog is shown. Replacing that listener
                // stops the automatic dismiss, so dismiss is called explicitly after
                // setFragment(0).
                if(reinit){
                    SharedPreferences.Editor editor =preferences.edit();
                    editor.remove("email");
                    editor.remove("passw");
                    editor.apply();

                    final AlertDialog alertDialog=NotifyUtil.getAlertDialog(activity,"Error",error,NotifyUtil.DIALOG_TYPE_ERROR);
                    alertDialog.setCancelable(false);
                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(final DialogInterface dialog) {
                            alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.setFragment(0);
                                    dialog.dismiss();
                                }
                            });
                        }
                    });
                    alertDialog.show();
                }else{
                    // Network, HTTP and parse failures show a plain alert and keep the stored
                    // credentials.
                    NotifyUtil.showAlertDialog(activity,"Error",error,NotifyUtil.DIALOG_TYPE_ERROR);
                }
            }
        }
    }
}
