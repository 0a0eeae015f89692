/*
 * Lists, creates and restores encrypted backups of the app's recharges and a few preferences. The
 * backups are stored as files named exported_data_<millis> in a promodoble_backup folder on
 * external storage. Export and import both run through one AsyncTask whose action string picks
 * save or load. Saving reads recharges from the ORMLite helper, encrypts their JSON with CypherPHP
 * and writes the file; loading reads a file through BackupUtil and upserts each recharge.
 * populateFileList rebuilds the shared items list that backs the adapter after each success, after
 * a delete and after storage permission is granted, and the database helper is acquired lazily and
 * released in onDestroy.
 */
package com.example.thekiller.multicuba.Activity;

import android.Manifest;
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
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.example.thekiller.multicuba.Adapter.Backup.BackupArrayAdapter;
import com.example.thekiller.multicuba.Adapter.Backup.BackupItem;
import com.example.thekiller.multicuba.Backup.BackupUtil;
import com.example.thekiller.multicuba.Backup.Configuration;
import com.example.thekiller.multicuba.Backup.SavedData;
import com.example.thekiller.multicuba.Configuration.DefaultConfiguration;
import com.example.thekiller.multicuba.Cypher.CypherPHP;
import com.example.thekiller.multicuba.Database.DatabaseHelper;
import com.example.thekiller.multicuba.Entity.Recharge;
import com.example.thekiller.multicuba.R;
import com.example.thekiller.multicuba.Util.NotifyUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Actividad para exportar e importar los datos almacenados en la aplicacion un archivo json
 */

public class BackupActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Shared with the background task, which reads the credit, amount and payout settings from it
     * when building a backup.
     */
    public SharedPreferences preferences;
    private DatabaseHelper databaseHelper;
    private String pathFolder;
    private ListView backupListView;
    /**
     * The same list instance is handed to the adapter, so it is cleared and refilled in place and
     * the adapter notified rather than replaced.
     */
    private List<BackupItem> items;
    /**
     * Request code matched in onRequestPermissionsResult to resume listing files once write access
     * is granted.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferences = getApplicationContext().getSharedPreferences("MultiCuba", MODE_PRIVATE);
        // Backups are written to and listed from this folder under the external storage root.
        pathFolder = Environment.getExternalStorageDirectory().toString() + "/promodoble_backup";

        items = new ArrayList<>();
        backupListView = findViewById(R.id.backup_listview);
        backupListView.setEmptyView(findViewById(R.id.empty_element));
        backupListView.setAdapter(new BackupArrayAdapter(this, items));
        // May return early and start a permission request, in which case the list is filled later
        // from onRequestPermissionsResult.
        populateFileList();

        backupListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                BackupItem item = items.get(position);
                final String path = item.getFile().getPath();
                String name = item.getFile().getName();

                AlertDialog.Builder builder = new AlertDialog.Builder(BackupActivity.this);
                builder.setTitle(name)
                        .setItems(new String[] {"Cargar respaldo", "Eliminar"}, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int option) {
                                // Option 0 is "Cargar respaldo"; the only other entry deletes the
                                // file, and the list is refreshed only when the delete succeeds.
                                if (option == 0) {
                                    new LoadBackupAsyncTask(path, LoadBackupAsyncTask.ACTION_LOAD).execute();
                                } else {
                                    File file = new File(path);
                                    if (file.delete())
                                        populateFileList();
                                }
                            }
                });
                builder.create().show();
                // Returning true consumes the long press so no ordinary click follows.
                return true;
            }
        });

        Button exportDataButton = findViewById(R.id.export_data_button);
        Button importDataButton = findViewById(R.id.import_data_button);

        exportDataButton.setOnClickListener(this);
        importDataButton.setOnClickListener(this);
    }

    private void populateFileList() {
        // Without permission the list is left as it is; a request is started and a grant re-enters
        // this method.
        if (!mayRequestPermissionStorage())
            return;

        items.clear();
        File folder = new File(pathFolder);
        if (folder.exists() && folder.isDirectory()) {
            for (File file : folder.listFiles()) {
                // Only names shaped like exported_data_<digits> are kept, matching the name built
                // in onClick; for example exported_data_12345 splits into three chunks and becomes
                // an item dated 12345 ms after the epoch, while exported_data_ splits into only
                // two chunks, because trailing empty strings are dropped, and is skipped.
                String[] chunks = file.getName().split("_");
                if (chunks.length == 3 && chunks[0].equals("exported") && chunks[1].equals("data") && TextUtils.isDigitsOnly(chunks[2])) {
                    try {
                        items.add(new BackupItem(file, new Date(Long.parseLong(chunks[2]))));
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        ((BackupArrayAdapter) backupListView.getAdapter()).notifyDataSetChanged();
    }

    private boolean mayRequestPermissionStorage() {
        // Before Android 6.0 the manifest grant is enough, so there is no runtime check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            return true;

        // When the user has already refused once, a persistent Snackbar explains the need and asks
        // again only from its OK action.
        if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Snackbar.make(findViewById(R.id.backup_fragment), R.string.permission_external_storage,
                            Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    REQUEST_WRITE_EXTERNAL_STORAGE);
                        }
                    }).show();
        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_EXTERNAL_STORAGE);
        }
        // False means the request is pending, not denied; callers must wait for the permission
        // callback.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE) {
            // A single granted result restarts the listing; a refusal leaves the list empty.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                populateFileList();
        }
    }

    /**
     * Request code used to recognise the file picker's result in onActivityResult.
     */
    private static final int CHOOSE_FILE_REQUEST = 12252;

    public void chooseFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any MIME type can be picked; whether the file is a valid backup is decided later, when
        // BackupUtil.load returns null or throws.
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, "Seleccione un archivo"), CHOOSE_FILE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == CHOOSE_FILE_REQUEST) {
            Uri uri = data.getData();
            String path = null;

            // A content URI is resolved to a filesystem path through its _data column, a file URI
            // gives its path directly, and any other scheme leaves path null so no import starts.
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                String[] projection = { "_data" };
                Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndexOrThrow("_data");
                    path = cursor.getString(column_index);
                    cursor.close();
                }
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                path = uri.getPath();
            }

            // The chosen file is restored with the same load task used for items in the list.
            if (path != null)
                new LoadBackupAsyncTask(path, LoadBackupAsyncTask.ACTION_LOAD).execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.export_data_button:
                // The current time in milliseconds makes the name unique and is read back as the
                // backup date by populateFileList.
                new LoadBackupAsyncTask(pathFolder + "/" + "exported_data_" + System.currentTimeMillis(), LoadBackupAsyncTask.ACTION_SAVE).execute();
                break;
            case R.id.import_data_button:
                chooseFile();
                break;
        }
    }

    // Async task para guardar y cargar los datos
    private class LoadBackupAsyncTask extends AsyncTask<Void, String, Boolean> {
        /**
         * The action string selects the dialog text in the constructor, the branch in
         * doInBackground and the success message in onPostExecute.
         */
        static final String ACTION_SAVE = "save";
        static final String ACTION_LOAD = "load";

        private ProgressDialog progressDialog;
        private String action;
        private String path;
        /**
         * Set by doInBackground before it returns false and shown by onPostExecute; it stays null
         * on success.
         */
        private String error;

        LoadBackupAsyncTask(String path, String action) {
            this.path = path;
            this.action = action;

            // Built here with the activity as context but only shown in onPreExecute; it is not
            // cancelable, so the user cannot dismiss it while the task runs.
            progressDialog = new ProgressDialog(BackupActivity.this);
            switch(action) {
                case ACTION_SAVE:
                    progressDialog.setTitle("Creando respaldo...");
                    progressDialog.setMessage("Por favor espere mientras se crea un respaldo de sus datos.");
                    break;
                case ACTION_LOAD:
                    progressDialog.setTitle("Cargando respaldo...");
                    progressDialog.setMessage("Por favor espere mientras se carga el respaldo de sus datos.");
                    break;
            }
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            switch(action) {
                case ACTION_SAVE:
                    try {
                        // If the folder cannot be created, the save branch records a permission
                        // hint and falls through to return false.
                        if (createDirectory()) {
                            publishProgress("7", "Recolectando datos...");
                            List<Recharge> recharges = getHelper().getRechargeDao().queryForAll();
                            // Missing preferences fall back to the default minimum credit, an
                            // amount of "20" and payout false.
                            Configuration configuration = new Configuration(preferences.getString("user_min_credit",
                                    DefaultConfiguration.DEFAULT_USER_MIN_CREDIT), preferences.getString("default_mount", "20"),
                                    preferences.getBoolean("payout", false));
                            SavedData data = new SavedData(recharges, configuration);

                            publishProgress("10", "Encriptando datos...");
                            CypherPHP cypherPHP = new CypherPHP();
                            // The whole SavedData JSON, recharges and configuration together, is
                            // encrypted as one string with the app's default key before it is
                            // written.
                            String cypher = cypherPHP.encrypt(data.toJSON().toString(), DefaultConfiguration.DEFAULT_ENCRYPTION_KEY);

                            publishProgress("20", "Guardando archivo...");
                            BackupUtil.save(path, cypher);

                            publishProgress("30", "El respaldo fue creado con éxito...");
                            return true;
                        } else {
                            error = "No se puedo crear el archivo, revisa que la aplicación tiene permisos para escribir en su dispositivo";
                        }
                    } catch (Exception e) {
                        error = "Ha ocurrido un error creando el respaldo";
                    }
                    break;
                case ACTION_LOAD:
                    try {
                        publishProgress("7", "Leyendo datos del fichero...");
                        // A null result means the file could not be read as a backup and is
                        // reported as an invalid file.
                        SavedData data = BackupUtil.load(path);
                        if (data == null) {
                            error = "Archivo no válido";
                            return false;
                        }

                        publishProgress("20", "Guardando en la base de datos de la aplicación...");
                        Dao<Recharge, Integer> rechargeDao = getHelper().getRechargeDao();
                        // ORMLite's createOrUpdate inserts recharges whose id is new and
                        // overwrites those with a matching id; rows absent from the file are kept,
                        // so a load merges rather than replaces.
                        for (Recharge recharge : data.getRecharges()) {
                            rechargeDao.createOrUpdate(recharge);
                        }

                        publishProgress("30", "Los datos fueron cargados con éxito...");
                        return true;
                    } catch (Exception e) {
                        error = "Ha ocurrido un error cargando los datos, revise que el archivo sea el correcto";
                    }
                    break;
            }
            // Reached after a caught exception or a failed directory creation, with error already
            // set.
            return false;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
            progressDialog.setProgress(0);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Each first value is an increment, not a total: a save publishes 7, 10, 20 and 30, so
            // progress goes 7, 17, 37, 67, while a load reaches 7, 27, 57.
            progressDialog.setProgress(progressDialog.getProgress() + Integer.parseInt(values[0]));
            // The secondary bar runs 20 ahead of the primary one, for example 37 when progress is
            // 17.
            progressDialog.setSecondaryProgress(progressDialog.getProgress() + 20);
            progressDialog.setMessage(values[1]);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            progressDialog.dismiss();
            if (success) {
                switch(action) {
                    case ACTION_SAVE:
                        NotifyUtil.showAlertDialog(BackupActivity.this, "Correcto", "El respaldo fue creado con éxito",
                                NotifyUtil.DIALOG_TYPE_SUCCESS);
                        break;
                    case ACTION_LOAD:
                        NotifyUtil.showAlertDialog(BackupActivity.this, "Correcto", "Los datos fueron cargados con éxito",
                                NotifyUtil.DIALOG_TYPE_SUCCESS);
                        break;
                }
                // Refreshing shows a newly exported file in the list; after a load the files are
                // unchanged but the list is rebuilt anyway.
                populateFileList();
            } else {
                NotifyUtil.showAlertDialog(BackupActivity.this, "Error", error, NotifyUtil.DIALOG_TYPE_ERROR);
            }
        }
    }

    /**
     * Returns true when something already exists at pathFolder; otherwise returns whether mkdirs
     * created it together with any missing parents.
     */
    private boolean createDirectory() {
        File dirFile = new File(pathFolder);

        if (!dirFile.exists())
            return dirFile.mkdirs();
        return true;
    }

    /**
     * Returns the {@link DatabaseHelper}.
     */
    private DatabaseHelper getHelper() {
        // Acquired once on first use from the background task and reused afterwards; onDestroy
        // releases it.
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases only if the helper was acquired, keeping the single getHelper acquisition
        // paired with one releaseHelper call; nulling the field prevents a second release.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }
}
