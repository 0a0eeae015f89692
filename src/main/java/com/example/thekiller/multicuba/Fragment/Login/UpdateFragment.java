/*
 * Checks whether a mail-based inscription has been answered by reading the user's mailbox with the
 * stored email and password. When the activity flags a pending wait, onCreateView shows a bar that
 * fills over DefaultConfiguration.TIME_WAITING seconds through a CountDownTimer and then calls
 * attemptUpdate on its own. The button runs the same path at any time. UpdateTask looks for mail
 * under an encrypted subject and decrypts the body into JSON. It then either saves the
 * InscriptionResponse and opens UnlockActivity, or, on a server error, clears the credentials and
 * offers fragment 0; the timer is cancelled in onDestroyView.
 */
package com.example.thekiller.multicuba.Fragment.Login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.example.thekiller.multicuba.Activity.LoginActivity;
import com.example.thekiller.multicuba.Activity.UnlockActivity;
import com.example.thekiller.multicuba.Configuration.DefaultConfiguration;
import com.example.thekiller.multicuba.Cypher.CypherPHP;
import com.example.thekiller.multicuba.Cypher.CypherTool;
import com.example.thekiller.multicuba.Network.Mail.MailReader;
import com.example.thekiller.multicuba.R;
import com.example.thekiller.multicuba.ServerResponse.InscriptionResponse;
import com.example.thekiller.multicuba.Util.ErrorUtil;
import com.example.thekiller.multicuba.Util.NotifyUtil;

import org.json.JSONObject;

public class UpdateFragment extends Fragment implements View.OnClickListener{

    /**
     * Encrypts the subject given to MailReader and decrypts the body that is found; it holds the
     * same value as RegisterFragment's CYPHER_KEY.
     */
    private static final String CYPHER_KEY = "YOUR_16_CHAR_KEY";

    private LoginActivity activity;

    /**
     * Non-null while a read runs, so a timer finish and a button click cannot start two reads at
     * once.
     */
    private UpdateTask updateTask = null;

    private ProgressDialog progressDialog;
    private SharedPreferences preferences;
    /**
     * Created only when the wait dialog is flagged and stays null otherwise, hence the null check
     * in onDestroyView.
     */
    private CountDownTimer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity=(LoginActivity) getActivity();
        preferences=activity.getPreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_update, container, false);

        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle("Actualizar subscripción");
        progressDialog.setMessage("Por favor espere mientras se actualiza su subscripción.");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        // Set by RegisterFragment's mail route after the inscription mail is sent.
        if(activity.isShowWaitDialog()){

            final Dialog dialog = createProgressDialogMailBeforeREAD();
            dialog.show();

            // Ticks once per second for TIME_WAITING seconds, adding 1 to a bar whose maximum is
            // TIME_WAITING; for example, a value of 60 gives a 60-second wait that ends with
            // onFinish.
            timer=new CountDownTimer(DefaultConfiguration.TIME_WAITING * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    ((ProgressDialog)dialog).incrementProgressBy(1);
                }

                @Override
                public void onFinish() {
                    dialog.dismiss();
                    // Starts the mailbox read automatically once the wait ends, with no click
                    // needed.
                    attemptUpdate();
                }
            };
            timer.start();
        }

        view.findViewById(R.id.update_sign_button).setOnClickListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A wait still running would read the reply for a screen that is gone.
        if (timer != null)
            timer.cancel();
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.update_sign_button)
            attemptUpdate();
    }

    private void attemptUpdate() {
        if (updateTask != null) {
            return;
        }

        // Read the stored credentials.

        String email = preferences.getString("email",null);
        // Either value is null when nothing was saved; both are passed to the task unchanged.
        String password = preferences.getString("passw",null);

        updateTask = new UpdateTask(email, password);
        updateTask.execute((Void) null);
    }


    private class UpdateTask extends AsyncTask<Void, String, Boolean> {

        private final String mEmail;
        private final String mPassword;
        private String error;
        private boolean reinit;

        UpdateTask(String email, String password) {
            mEmail = email;
            mPassword = password;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result=false;
            CypherTool mCypherTool=new CypherPHP();
            // The fixed subject text is encrypted and passed, trimmed, to connect.
            String subject=mCypherTool.encrypt("updated_inscription", CYPHER_KEY);

            try {
                MailReader mailReader = new MailReader(mEmail, mPassword);
                publishProgress("7","Estableciendo conexión con servicio...");
                mailReader.connect(subject.trim());

                // An empty result or a null body leaves both result and reinit false, so the "not
                // validated yet" message below is used.
                if(mailReader.getMessages().length > 0){
                    publishProgress("3","Procesando mensajes...");

                    String bodyEncypt=mailReader.getBody();
                    String bodyDecrypt;

                    if(bodyEncypt!=null){
                        bodyDecrypt = mCypherTool.decrypt(bodyEncypt, CYPHER_KEY);
                        JSONObject jsonObject=new JSONObject(bodyDecrypt);

                        if(!jsonObject.has("error")){
                            InscriptionResponse response = new InscriptionResponse(jsonObject);
                            response.save(preferences.edit());
                            activity.getHelper().updateSequence(response.getCountRecharge());
                            result=true;
                        }else{
                            reinit=true;
                            error= jsonObject.getString("error");
                        }
                    }
                }

                // Only a server-reported error sets reinit; every other unsuccessful read falls
                // back to this waiting message.
                if(!result && !reinit){
                    error="Usted no ha sido validado aún por favor espere a ser notificado.";
                }
                // Disconnect is reached only if nothing above threw.
                publishProgress("20","Desconectando..., por favor espere, la acción terminará en aproximadamente 60 Seg.");
                mailReader.disconnect();
            } catch (Exception e) {
                error= ErrorUtil.getMessage(e);
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Steps of 7, 3 and 20 give primary values of 7, 10 and 30; without messages the "3"
            // step is skipped, giving 7 and 27.
            progressDialog.setProgress(progressDialog.getProgress()+Integer.parseInt(values[0]));
            progressDialog.setSecondaryProgress(progressDialog.getProgress() + 20);
            progressDialog.setMessage(values[1]);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so that the button or a later wait can start a new read.
            updateTask = null;
            progressDialog.dismiss();

            if (success) {
                SharedPreferences.Editor editor =preferences.edit();
                // Only is_register is written here; the response itself was already saved in
                // doInBackground.
                editor.putBoolean("is_register",true);
                editor.apply();

                Toast.makeText(activity,"Su subscripción ha sido satisfactoria.", Toast.LENGTH_LONG).show();
                Intent intent=new Intent(activity, UnlockActivity.class);
                startActivity(intent);
                activity.finish();
            } else {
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
                    NotifyUtil.showAlertDialog(activity,"Error",error,NotifyUtil.DIALOG_TYPE_ERROR);
                }
            }
        }

        @Override
        protected void onCancelled() {
            updateTask = null;
            progressDialog.dismiss();
        }
    }

    /**
     * Maximum is TIME_WAITING so that the timer's one-per-second increments fill the bar. It is
     * not cancelable, so the wait ends only through the timer.
     */
    private Dialog createProgressDialogMailBeforeREAD() {
        ProgressDialog bar = new ProgressDialog(activity);
        bar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        bar.setProgress(0);
        bar.setMax(DefaultConfiguration.TIME_WAITING);
        bar.setMessage("En espera para comprobar su subscripción...");
        bar.setCancelable(false);
        return bar;
    }
}
