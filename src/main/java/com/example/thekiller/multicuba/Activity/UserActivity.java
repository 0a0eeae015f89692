/*
 * Shows the local tree of users as an expandable list, lets the operator run an action on a chosen
 * user, and sends that action as an encrypted request, either by HTTP POST or by mail. onCreate
 * builds the flat row list from the database. Taps splice child rows in or out of that list, and a
 * long-press sets currentUser and opens the action menu. The chosen index becomes currentAction,
 * and a confirmed request goes through initProcess, which picks InternetAsyncTask or
 * SendEmailAsyncTask from connectionType. On the mail path, a countdown follows the send, and then
 * UpdateTask reads the reply from the mailbox. Every task reads currentAction and currentUser from
 * the activity when it runs, so those fields must not change while a request is in flight. A tree
 * update replaces the User table and rebuilds the list.
 */
package com.example.thekiller.multicuba.Activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.example.thekiller.multicuba.Adapter.User.UserArrayAdapter;
import com.example.thekiller.multicuba.Adapter.User.UserItem;
import com.example.thekiller.multicuba.Configuration.DefaultConfiguration;
import com.example.thekiller.multicuba.Cypher.CypherPHP;
import com.example.thekiller.multicuba.Cypher.CypherTool;
import com.example.thekiller.multicuba.Database.DatabaseHelper;
import com.example.thekiller.multicuba.Entity.User;
import com.example.thekiller.multicuba.Fragment.DetailReport.RangePickerFragment;
import com.example.thekiller.multicuba.Fragment.User.AddUserFragment;
import com.example.thekiller.multicuba.Fragment.User.DetailUserFragment;
import com.example.thekiller.multicuba.Network.Internet.InternetConnection;
import com.example.thekiller.multicuba.Network.Mail.MailReader;
import com.example.thekiller.multicuba.Network.Mail.MailSender;
import com.example.thekiller.multicuba.R;
import com.example.thekiller.multicuba.Repository.UserRepository;
import com.example.thekiller.multicuba.ServerRequest.ActivateCreditRequest;
import com.example.thekiller.multicuba.ServerRequest.ActivateUserRequest;
import com.example.thekiller.multicuba.ServerRequest.AssignCreditRequest;
import com.example.thekiller.multicuba.ServerRequest.CreateUserRequest;
import com.example.thekiller.multicuba.ServerRequest.CreditTreeRequest;
import com.example.thekiller.multicuba.ServerRequest.CreditZeroRequest;
import com.example.thekiller.multicuba.ServerRequest.ResendInscriptionRequest;
import com.example.thekiller.multicuba.ServerRequest.ResumeRechargesRequest;
import com.example.thekiller.multicuba.ServerRequest.ServerRequest;
import com.example.thekiller.multicuba.ServerResponse.RechargeResumeResponse;
import com.example.thekiller.multicuba.ServerResponse.UpdateTreeResponse;
import com.example.thekiller.multicuba.Util.ConfigUtil;
import com.example.thekiller.multicuba.Util.ErrorUtil;
import com.example.thekiller.multicuba.Util.NotifyUtil;
import com.example.thekiller.multicuba.Util.StringUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.table.TableUtils;

import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class UserActivity extends AppCompatActivity {

    /**
     * Set to -1 so it cannot clash with a menu position. The other constants equal indexes in
     * DIALOG_MENU_ITEMS, because the clicked index is stored as currentAction unchanged.
     */
    public static final int ACTION_UPDATE_TREE = -1;
    public  static final int ACTION_CREATE_USER = 0,
            ACTION_ACTIVATE_USER = 1,
            ACTION_EDIT_USER = 2,
            ACTION_ASSIGN_CREDIT = 3,
            ACTION_RESEND_INSCRIPTION = 4,
            ACTION_ACTIVATE_CREDIT = 5,
            ACTION_RESUME_RECHARGES = 6,
            ACTION_CREDIT_ZERO = 7,
            ACTION_CREDIT_TREE = 8,
            ACTION_USER_DETAILS = 9;

    /**
     * Order must match the ACTION_ constants 0 to 9. For example, tapping the fourth entry gives
     * index 3, which handleOptionsMenu treats as ACTION_ASSIGN_CREDIT.
     */
    private static final String DIALOG_MENU_ITEMS[] = {
            "Crear usuario",
            "Deshabilitar usuario",
            "Editar",
            "Asignar saldo",
            "Enviar correo de activación",
            "Activar/Desactivar saldo",
            "Resumen de recargas",
            "Saldo a cero",
            "Crédito al árbol",
            "Detalles del usuario"
    };

    /**
     * Set by a long-press before the action menu opens. The dialogs, request constructors and task
     * titles all read it afterwards.
     */
    private User currentUser;
    private ListView listView;
    private UserRepository repository;
    /**
     * Visible rows in display order, shared with the list adapter. A row's visible descendants
     * follow it directly, each with a greater level, up to the next row whose level is equal or
     * lower. collapse and markSearchUser depend on this order.
     */
    private List<UserItem> userItems;
    private DatabaseHelper databaseHelper;
    /**
     * Kept as a field so onDestroy can stop the wait between sending a mail request and reading
     * its reply.
     */
    private CountDownTimer waitTimer;

    private String mEmail;
    private String mPassword;
    private String imei;
    private String encryptionKey;
    /**
     * Action in progress. Background tasks read it when they run, to choose the subject, the body
     * and how to handle the reply.
     */
    private int currentAction;
    /**
     * True while search highlights are shown. A back press then clears them instead of leaving the
     * screen.
     */
    private boolean search;

    /**
     * Progress dialogs live in fields because each task creates one in onPreExecute and closes it
     * in later callbacks.
     */
    private ProgressDialog sendProgressDialog;
    private ProgressDialog updateProgressDialog;

    public SharedPreferences preferences;
    public String connectionType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        userItems = new ArrayList<>();
        // A SQLException here is only printed, so the screen opens with whatever rows were added
        // before the failure.
        try {
            repository = new UserRepository(getHelper().getUserDao());
            fillUserItems();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Account, key and device values come from the private "MultiCuba" preferences. getString
        // returns null for any key never stored.
        preferences = getApplicationContext().getSharedPreferences("MultiCuba", Context.MODE_PRIVATE);
        mEmail = preferences.getString("email", null);
        mPassword = preferences.getString("passw", null);
        imei = preferences.getString("imei", null);
        encryptionKey = preferences.getString("encryption_key", null);
        connectionType = ConfigUtil.getConnection(preferences);

        listView = findViewById(R.id.user_listview);

        // The adapter shares the userItems list itself, so editing the list and then calling
        // notifyDataSetChanged is enough to refresh the screen.
        listView.setAdapter(new UserArrayAdapter(this, userItems, false));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Expanding inserts only the direct children right after the row. For example, a
                // root at position 2 with two children gets them at positions 3 and 4. Those
                // children keep the expand flag that collapse left them with, so they reappear
                // closed.
                UserItem userItem = userItems.get(position);
                if(!userItem.isLeaf()){
                    if(userItem.isExpand()){
                        collapse(userItem, position);
                    }else{
                        userItems.addAll(position + 1, userItem.getChildren());
                    }
                    // The flag is flipped after the list edit because the branch above is chosen
                    // by its old value.
                    userItem.setExpand(!userItem.isExpand());
                    notifyDataSetChanged();
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The user is fixed here so the menu handler and any later request act on the row
                // that was pressed.
                currentUser = userItems.get(position).getUser();
                AlertDialog.Builder builder = new AlertDialog.Builder(UserActivity.this);
                builder.setTitle(currentUser.getName());
                builder.setItems(DIALOG_MENU_ITEMS, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The position in DIALOG_MENU_ITEMS is passed on as the action code.
                        handleOptionsMenu(which);
                    }
                });
                builder.show();
                return true;
            }
        });

        FloatingActionButton searchUser = findViewById(R.id.search_user);
        searchUser.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The autocomplete choices come from every user in the database, not only the
                // visible rows, so collapsed users can be found too.
                View view = getLayoutInflater().inflate(R.layout.search_user, null);
                final AutoCompleteTextView searchTextView = view.findViewById(R.id.text_search);
                try {
                    List<User> list = getHelper().getUserDao().queryForAll();
                    List<UserItem> listItem = new ArrayList<>();
                    for(User user : list)
                        listItem.add(new UserItem(user));
                    searchTextView.setAdapter(new UserArrayAdapter(UserActivity.this, listItem, true));
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(UserActivity.this);
                builder.setTitle("Buscar usuario").setView(view).setNeutralButton("Cancelar", null).setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String search = searchTextView.getText().toString();
                        // Lowercased here, while markSearchUser lowercases names and emails, so
                        // matching ignores case.
                        markSearchUser(search.toLowerCase());
                    }
                });
                builder.show();
            }
        });

        // Solo si la conexion es a internet se actualiza el arbol al abrir la ventana
        if(connectionType.equals(DefaultConfiguration.INTERNET_CONNECTION)){
            // currentAction must be set before initProcess(null), because the tasks use it to
            // build the tree-update subject in place of a request, which is null here.
            currentAction = ACTION_UPDATE_TREE;
            initProcess(null);
        }
    }

    /**
     * Rebuilds the fully expanded tree, marks every row whose name or email contains the text, and
     * then collapses every row that is not an ancestor of a match. The marked rows are left
     * visible along with the path down to them.
     */
    private void markSearchUser(String name_email){
        try {
            expandAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The size is captured before any rows are removed, so it matches the length of
        // keepExpanded.
        int size = userItems.size();
        // keepExpanded[i] marks a row that is an ancestor of some match and so must stay expanded.
        // The match itself is not marked, so a matching user with children is collapsed unless it
        // also lies above another match.
        boolean[] keepExpanded = new boolean[size];

        for(int i = userItems.size() - 1; i >= 0; --i){
            UserItem userItem = userItems.get(i);
            String name = userItem.getUser().getName().toLowerCase();
            String email = userItem.getUser().getEmail().toLowerCase();

            // Uses substring matching: "ana" matches both "Ana" and "mariana".
            if(name.contains(name_email) || email.contains(name_email)){
                userItem.setSelected(true);
                // expandAll has just reset the flag, so it is set again only when at least one row
                // matches.
                search = true;

                // Walks backwards from the match. Each earlier row whose level is lower than the
                // last ancestor found is the next ancestor. Example with levels [0,1,2,1,2] and a
                // match at index 4: index 3 (level 1) is marked and the bound drops to 1, indexes
                // 2 and 1 are skipped, and index 0 (level 0) is marked before the loop stops.
                int levelSearch = userItem.getLevel();
                int index = i;
                while(levelSearch >= 0){
                    UserItem parent = userItems.get(index);
                    int level = parent.getLevel();
                    if(level < levelSearch)
                        keepExpanded[index] = true;
                    // The walk ends at the first root reached. Rows built by fillUserItems start
                    // with a root, so that row is always found.
                    if(level == 0)
                        break;
                    if(level < levelSearch)
                        levelSearch = level;
                    index--;
                }
            }else{
                userItem.setSelected(false);
            }
        }

        // This runs from the end because collapse only removes rows after i. Indexes below i, and
        // their keepExpanded flags, stay valid while i goes down.
        for(int i = size - 1; i >= 0; --i){
            if(!keepExpanded[i]){
                UserItem userItem = userItems.get(i);
                if(!userItem.isLeaf()){
                    // collapse removes the rows below first; the row's own flag is then set to
                    // closed, since collapse does not touch it.
                    collapse(userItem, i);
                    userItem.setExpand(false);
                }
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public void onBackPressed(){
        // The first back press only clears the highlights and leaves the tree collapsed as the
        // search left it. The next one leaves the screen.
        if(search){
            deselectAll(userItems);
            notifyDataSetChanged();
            search = false;
        }else
            super.onBackPressed();
    }

    /**
     * Recurses through the children lists, so rows hidden by a collapse are cleared too. A visible
     * row can be visited twice, once from the flat list and once as a child, which does no harm.
     */
    private void deselectAll(List<UserItem> list){
        for(UserItem ui : list){
            ui.setSelected(false);
            deselectAll(ui.getChildren());
        }
    }

    /**
     * Stores the action, then opens the dialog it needs. Most paths end in showConfirmDialog with
     * a ready request, which is sent only after the user answers "Sí". Create and edit go to
     * AddUserFragment, the recharge summary goes to RangePickerFragment, and details open a bottom
     * sheet.
     */
    private void handleOptionsMenu(int which) {
        currentAction = which;
        String message;
        switch (currentAction) {
            case ACTION_CREATE_USER:
                createEditUserDialog(AddUserFragment.MODE_ADD);
                break;
            case ACTION_EDIT_USER:
                createEditUserDialog(AddUserFragment.MODE_EDT);
                break;
            case ACTION_ACTIVATE_CREDIT:
                // The inner index (0 for "Activar", 1 for "Desactivar") becomes the request's
                // action. The task titles read 0 as activating.
                new AlertDialog.Builder(this).setTitle(DIALOG_MENU_ITEMS[currentAction] + " de " + currentUser.getName()).setItems(new String[]{"Activar", "Desactivar"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String message = "¿Está seguro que desea " + (which == 0 ? "activar" : "desactivar") + " el saldo del  usuario " + currentUser.getName() + "?";
                        showConfirmDialog(message, new ActivateCreditRequest(currentUser, which));
                    }
                }).show();
                break;
            case ACTION_ASSIGN_CREDIT:
                // The buttons get their listeners in onShow because AlertDialog buttons exist only
                // after the dialog is shown. Replacing a button's click listener also stops the
                // tap from closing the dialog, so a bad amount can be corrected in place.
                final AlertDialog dialog = createCreditDialog(DIALOG_MENU_ITEMS[currentAction] + " a " + currentUser.getName());
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        AlertDialog d = (AlertDialog) dialogInterface;
                        Button accept = d.getButton(AlertDialog.BUTTON_POSITIVE);
                        Button remove = d.getButton(AlertDialog.BUTTON_NEGATIVE);

                        accept.setTextColor(ContextCompat.getColor(UserActivity.this, R.color.green_900));
                        remove.setTextColor(ContextCompat.getColor(UserActivity.this, R.color.red_900));
                        View.OnClickListener onClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final EditText creditEditText = dialog.findViewById(R.id.text_credit);
                                double credit;
                                try {
                                    // Double.valueOf throws on an empty or non-numeric entry. The
                                    // catch below turns that into an error on the field, and
                                    // nothing is sent.
                                    credit = Double.valueOf(creditEditText.getText().toString());
                                    String actionName = ((Button) v).getText().toString().toLowerCase();
                                    // The sign comes from the lowercased button label, so it must
                                    // stay in step with the labels in createCreditDialog. For
                                    // example, "Quitar" with 5 gives -5.0, and the prompt shows
                                    // "quitar -5.00" using the default locale's decimal separator.
                                    if (actionName.equals("quitar"))
                                        credit *= -1.0;
                                    String message = "¿Está seguro que desea %s %.2f de saldo al usuario " + currentUser.getName() + "?";
                                    // The credit dialog is passed into the request together with
                                    // the user and the amount.
                                    showConfirmDialog(String.format(Locale.getDefault(), message, actionName, credit), new AssignCreditRequest(currentUser, credit, dialog));
                                } catch (Exception e) {
                                    creditEditText.setError("Debe ingresar un número");
                                    creditEditText.requestFocus();
                                }
                            }
                        };
                        accept.setOnClickListener(onClickListener);
                        remove.setOnClickListener(onClickListener);
                    }
                });
                dialog.show();
                break;
            case ACTION_ACTIVATE_USER:
                message = "¿Está seguro que desea desabilitar el usuario " + currentUser.getName() + "?";
                // The request is given action 1 (ACTION_ACTIVATE_USER). Because the task titles
                // treat only 0 as activating, the progress title reads "Desactivando", which
                // matches this prompt.
                showConfirmDialog(message, new ActivateUserRequest(currentUser, ACTION_ACTIVATE_USER));
                break;
            case ACTION_RESUME_RECHARGES:
                // No request is built here; this only opens the date range picker.
                new RangePickerFragment().show(getSupportFragmentManager(), "picker_dialog");
                break;
            // Reached only from the options menu, since the action list produces indexes 0 to 9
            // only.
            case ACTION_UPDATE_TREE:
                showConfirmDialogUpdateTree();
                break;
            case ACTION_CREDIT_TREE:
                // Tree credit offers only "Aceptar", so the amount is sent as typed, with no sign
                // change.
                AlertDialog treeDialog = createCreditDialog(DIALOG_MENU_ITEMS[currentAction] + " de " + currentUser.getName());
                treeDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        final AlertDialog d = (AlertDialog) dialogInterface;
                        Button accept = d.getButton(AlertDialog.BUTTON_POSITIVE);
                        accept.setOnClickListener(
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        final EditText creditEditText = d.findViewById(R.id.text_credit);
                                        double credit;
                                        try {
                                            credit = Double.valueOf(creditEditText.getText().toString());
                                            String message = "¿Está seguro que desea asignar %.2f de saldo al árbol de " + currentUser.getName() + "?";
                                            showConfirmDialog(String.format(Locale.getDefault(), message, credit), new CreditTreeRequest(currentUser, credit, d));
                                        } catch (Exception e) {
                                            creditEditText.setError("Debe ingresar un número");
                                            creditEditText.requestFocus();
                                        }
                                    }
                                });
                    }
                });
                treeDialog.show();
                break;
            case ACTION_RESEND_INSCRIPTION:
                message = "¿Está seguro que desea reenviar la inscripción al usuario " + currentUser.getName() + "?";
                showConfirmDialog(message, new ResendInscriptionRequest(currentUser));
                break;
            case ACTION_CREDIT_ZERO:
                message = "¿Está seguro que desea poner en cero el saldo del usuario " + currentUser.getName() + "?";
                showConfirmDialog(message, new CreditZeroRequest(currentUser));
                break;
            case ACTION_USER_DETAILS:
                BottomSheetDialogFragment detailUserFragment =
                        DetailUserFragment.newInstance(currentUser.getEmail());
                detailUserFragment.show(getSupportFragmentManager(),
                        detailUserFragment.getTag());
                break;
        }
    }

    /**
     * Returns the user from the most recent long-press, or null if there has been none.
     */
    public User getCurrentUser(){
        return currentUser;
    }

    /**
     * mode is handed to AddUserFragment in its arguments bundle under MODE_ARG.
     */
    private void createEditUserDialog(int mode){
        // The same slide pair is used for entering, leaving and popping the fragment.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_up,
                R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);
        AddUserFragment dialogFragment =  new AddUserFragment();
        Bundle args = new Bundle();
        args.putInt(AddUserFragment.MODE_ARG, mode);
        dialogFragment.setArguments(args);
        dialogFragment.show(ft, null);
    }

    /**
     * The buttons depend on currentAction, so the caller must set it first. The listeners are null
     * here; the callers attach their own handlers in onShow.
     */
    private AlertDialog createCreditDialog(String title){
        View view = getLayoutInflater().inflate(R.layout.user_assign_credit, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view).setTitle(title);
        if(currentAction == ACTION_ASSIGN_CREDIT){
            builder.setPositiveButton("Agregar", null);
            builder.setNegativeButton("Quitar", null);
        }else if(currentAction == ACTION_CREDIT_TREE)
            builder.setPositiveButton("Aceptar", null);
        builder.setNeutralButton("Cancelar", null);
        return builder.create();
    }

    /**
     * "No" only closes the dialog. "Sí" passes the request to initProcess, which runs under
     * whatever currentAction is at that moment.
     */
    public void showConfirmDialog(String message, final ServerRequest request){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Atención").setMessage(message).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setPositiveButton("Sí", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                initProcess(request);
            }
        });

        builder.show();
    }

    /**
     * Asks before a tree refresh. On a mail connection the check_previous box can be ticked to
     * read a reply that is already in the mailbox, without sending a new request. Otherwise a
     * fresh request goes out through initProcess(null).
     */
    public void showConfirmDialogUpdateTree(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setTitle("Atención").setView(R.layout.update_tree).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setPositiveButton("Sí", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The box is hidden on internet connections, so it counts only on mail, where
                // UpdateTask can search the mailbox.
                CheckBox cb = ((AlertDialog)dialog).findViewById(R.id.check_previous);
                if(cb.getVisibility() == View.VISIBLE && cb.isChecked())
                    new UpdateTask(null).execute();
                else
                    initProcess(null);
            }
        }).create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                AlertDialog d = (AlertDialog) dialogInterface;
                CheckBox cb = d.findViewById(R.id.check_previous);
                // An HTTP reply arrives with the request itself, so there is no earlier reply to
                // reuse.
                if(connectionType.equals(DefaultConfiguration.INTERNET_CONNECTION))
                    cb.setVisibility(View.GONE);
            }
        });

        dialog.show();
    }

    /**
     * Reads a recharge summary that has already arrived by mail, for the given request, without
     * sending anything.
     */
    public void previousResumeRecharges(ResumeRechargesRequest request) {
        new UpdateTask(request).execute();
    }

    /**
     * The request may be null only when currentAction is ACTION_UPDATE_TREE, since every other
     * action makes the tasks call the request's methods. The HTTP path reads its address from the
     * "url_server" preference.
     */
    public void initProcess(ServerRequest request){
        if(connectionType.equals(DefaultConfiguration.EMAIL_CONNECTION)){
            new SendEmailAsyncTask(request).execute();
        }else{
            String url = preferences.getString("url_server", null);
            new InternetAsyncTask(url, request).execute();
        }
    }

    /**
     * Rebuilds the visible rows from the database with every node expanded. Root users are those
     * whose responsable field is the text "null".
     */
    public void fillUserItems() throws SQLException{
        userItems.clear();
        userItems("null", null, 0);
    }

    /**
     * Depth-first: each user is appended to userItems before its own subtree, and the direct
     * children found are stored on it. For example, if A is responsible for B and C, and B for D,
     * the rows come out A(0), B(1), D(2), C(1). The returned list holds the users directly under
     * the given responsable.
     */
    private List<UserItem> userItems(String responsable, UserItem parent, int level) throws SQLException {
        List<User> userList = repository.getUsersByResponsable(responsable);
        List<UserItem> list = new ArrayList<>();
        for(User user : userList){
            UserItem userItem = new UserItem(user);
            userItem.setLevel(level);
            userItem.setExpand(true);
            userItem.setParent(parent);
            userItems.add(userItem);
            list.add(userItem);
            List<UserItem> children = userItems(user.getEmail(), userItem, level + 1);
            userItem.setChildren(children);
        }
        return list;
    }

    /**
     * Expands by rebuilding from the database, not by flipping flags, so it also drops highlights
     * and ends search mode.
     */
    private void expandAll() throws SQLException{
        fillUserItems();
        notifyDataSetChanged();
        search = false;
    }

    /**
     * Closes only expanded roots, those with no parent. Working from the end keeps the indexes of
     * earlier rows valid while rows after them are removed.
     */
    private void collapseAll(){
        for(int i = userItems.size() - 1; i >= 0; --i){
            UserItem userItem = userItems.get(i);
            if(userItem.getParent() == null && userItem.isExpand()){
                collapse(userItem, i);
                userItem.setExpand(false);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Removes the rows after the given position while their level is deeper than the item's, and
     * stops at the first row with an equal or lower level. i does not advance, because each
     * removal shifts the next row into place. Example with levels [0,1,2,1,0]: collapsing position
     * 0 removes the three middle rows. Removed rows are marked closed; the caller must update the
     * item's own flag.
     */
    private void collapse(UserItem userItem, int position){
        for(int i = position + 1; i < userItems.size(); ) {
            UserItem itemTo = userItems.get(i);
            if(itemTo.getLevel() <= userItem.getLevel())
                break;
            itemTo.setExpand(false);
            userItems.remove(i);
        }
    }

    private void notifyDataSetChanged(){
        // The adapter set in onCreate reads userItems directly, so a refresh is enough after any
        // list edit.
        ArrayAdapter adapter = (ArrayAdapter) listView.getAdapter();
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.expand_all:
                try {
                    expandAll();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.collapse_all:
                collapseAll();
                break;
            case R.id.update_tree:
                // Goes through the menu handler so that currentAction is set before the
                // confirmation dialog.
                handleOptionsMenu(ACTION_UPDATE_TREE);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user, menu);
        return true;
    }

    /**
     * Obtained lazily, once per activity. Each successful get is matched by the single
     * releaseHelper in onDestroy.
     */
    public DatabaseHelper getHelper(){
        if (databaseHelper == null) {
            databaseHelper =  OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // A wait still running would read the reply for a screen that is gone.
        if (waitTimer != null)
            waitTimer.cancel();
        // The helper is cleared after release, so a later getHelper would obtain a fresh one.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    /**
     * Sends the current action over HTTP. The subject and body are encrypted with the stored key
     * and posted with the account email. The reply's "body" field is decrypted and parsed as JSON,
     * and the result is handled according to currentAction. message holds the text shown in
     * onPostExecute.
     */
    private class InternetAsyncTask extends AsyncTask<Void, String, Boolean> {
        private String url;
        private ProgressDialog internetProgressDialog;
        private String message;
        private ServerRequest request;
        private String responseData;

        InternetAsyncTask(String url, ServerRequest request) {
            this.url = url;
            this.request = request;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The spinner dialog shows only the text. The amount in the first argument is ignored
            // here.
            publishProgress("3", "Preparando información...");

            try {
                CypherTool cypherTool = new CypherPHP();

                // A tree update has no request, so a fixed subject built from the device value is
                // used and the body is an empty string, which is still encrypted.
                String subject = currentAction != ACTION_UPDATE_TREE ? request.getSubject(imei) : StringUtil.getSubjectUpdateTree(imei);
                subject = cypherTool.encrypt(subject, encryptionKey);
                String body = currentAction != ACTION_UPDATE_TREE ? request.getJsonString() : "";
                body = cypherTool.encrypt(body, encryptionKey);

                // ---------- Conexion con servicio ----------
                publishProgress("7", getString(R.string.internet_sending_message));
                InternetConnection connection = new InternetConnection(url, mEmail, encryptionKey, subject, body);
                connection.sendPost();

                // A status other than 200 is mapped by ErrorUtil to a string resource, and the
                // reply body is not read.
                if(connection.getResponseCode() != HttpURLConnection.HTTP_OK){
                    this.message = getString(ErrorUtil.getInternetError(connection.getResponseCode()));
                    return false;
                }

                responseData = connection.getResponseData();
                // The reply is JSON whose "body" field holds the encrypted text. Once decrypted,
                // that text is parsed as JSON again.
                String text = cypherTool.decrypt(new JSONObject(responseData).getString("body"), encryptionKey);

                JSONObject jsonObject = new JSONObject(text);
                // A reply with no have_errors field, or with have_errors set to false, counts as
                // success.
                if(jsonObject.has("have_errors")){
                    if(jsonObject.getBoolean("have_errors")){
                        message = jsonObject.getString("message");
                        return false;
                    }
                }

                switch (currentAction){
                    case ACTION_RESUME_RECHARGES:
                        RechargeResumeResponse resumeResponse = new RechargeResumeResponse(jsonObject);
                        resumeResponse.save(repository);
                        message = jsonObject.getString("message");
                        break;
                    case ACTION_UPDATE_TREE:
                        UpdateTreeResponse updateTreeResponse = new UpdateTreeResponse(jsonObject);
                        // Every local user is deleted before the received tree is saved, so the
                        // local table ends up holding only what the server sent.
                        TableUtils.clearTable(getHelper().getConnectionSource(), User.class);
                        updateTreeResponse.save(getHelper().getUserDao());
                        break;
                    default:
                        message = jsonObject.getString("message");
                        break;
                }
            } catch (Exception e) {
                this.message = getString(R.string.error_internet_sending);
                return false;
            }

            return true;
        }

        @Override
        protected void onPreExecute(){
            internetProgressDialog = new ProgressDialog(UserActivity.this);
            internetProgressDialog.setCancelable(false);
            internetProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            internetProgressDialog.show();

            String title = null;
            switch (currentAction){
                case ACTION_CREATE_USER:
                    CreateUserRequest createUserRequest = (CreateUserRequest) request;
                    title = "Creando el usuario " + createUserRequest.getUser().getName();
                    break;
                case ACTION_ACTIVATE_USER:
                    ActivateUserRequest activateUserRequest = (ActivateUserRequest) request;
                    title = (activateUserRequest.getAction() == 0 ? "Activando" : "Desactivando") + " el usuario " + currentUser.getName();
                    break;
                case ACTION_EDIT_USER:
                    title = "Editando el usuario " + currentUser.getName();
                    break;
                case ACTION_ACTIVATE_CREDIT:
                    ActivateCreditRequest activateCreditRequest = (ActivateCreditRequest) request;
                    title = (activateCreditRequest.getAction() == 0 ? "Activando" : "Desactivando") + " saldo del usuario " + currentUser.getName();
                    break;
                case ACTION_ASSIGN_CREDIT:
                    title = "Asignando saldo a " + currentUser.getName();
                    break;
                case ACTION_CREDIT_ZERO:
                    title = "Poniendo saldo en cero a " + currentUser.getName();
                    break;
                case ACTION_CREDIT_TREE:
                    title = "Asignando saldo al árbol de " + currentUser.getName();
                    break;
                case ACTION_RESEND_INSCRIPTION:
                    title = "Reenviando inscripción a " + currentUser.getName();
                    break;
                case ACTION_UPDATE_TREE:
                    title = "Solicitando árbol";
                    break;
            }

            internetProgressDialog.setTitle(title);
            internetProgressDialog.setMessage("Por favor espere mientras se envía su petición.");
            internetProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            internetProgressDialog.setMessage(progress[1]);
        }

        /**
         * On success the request's callback runs first. The recharge summary shows its own dialog
         * and returns early. A tree update counts users below the minimum credit and rebuilds the
         * list before the shared result dialog.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            String title;
            int dialogType;
            if (success) {

                if(request != null)
                    request.onServerResponse();

                title = "Correcto";
                dialogType = NotifyUtil.DIALOG_TYPE_SUCCESS;

                switch (currentAction){
                    case ACTION_RESUME_RECHARGES:
                        internetProgressDialog.dismiss();
                        String subject = "Resumen de recargas de " + currentUser.getName();
                        NotifyUtil.showAlertDialog(UserActivity.this, message, subject);
                        return;
                    case ACTION_UPDATE_TREE:
                        try {
                            List<User> users = getHelper().getUserDao().queryForAll();
                            // The minimum is stored as a string preference. Example: with a
                            // minimum of 5 and users holding 3 and 7, lowCredit is 1, and the
                            // dialog switches to the info type with a warning appended.
                            int minCredit = Integer.parseInt(preferences.getString("user_min_credit", DefaultConfiguration.DEFAULT_USER_MIN_CREDIT));
                            int lowCredit = 0;
                            for (User u : users) {
                                if (u.getCredit() < minCredit)
                                    ++lowCredit;
                            }
                            message = "El árbol fue actualizado satisfactoriamente";
                            if (lowCredit > 0) {
                                dialogType = NotifyUtil.DIALOG_TYPE_INFO;
                                title = "Atención";
                                message += ", pero tiene " + lowCredit + " usuario(s) con menos de " + minCredit + " CUC de saldo.";
                            }
                            fillUserItems();
                            notifyDataSetChanged();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            } else {
                title = "Error";
                dialogType = NotifyUtil.DIALOG_TYPE_ERROR;
            }

            internetProgressDialog.dismiss();
            NotifyUtil.showAlertDialog(UserActivity.this, title, message, dialogType);
        }
    }

    /**
     * Sends the current action as an encrypted mail from the stored account. On success it waits
     * TIME_WAITING seconds and then starts UpdateTask to read the server's reply from the same
     * mailbox.
     */
    private class SendEmailAsyncTask extends AsyncTask<Void, String, Boolean> {
        private String error;
        private ServerRequest request;

        SendEmailAsyncTask(ServerRequest request) {
            this.request = request;
        }

        @Override
        protected void onPreExecute() {
            sendProgressDialog = new ProgressDialog(UserActivity.this);
            sendProgressDialog.setCancelable(false);
            // A horizontal bar, because each publishProgress adds its first argument to the
            // progress. A successful send adds 3, 7, 20 and 30, reaching 60.
            sendProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            String title = null;
            switch (currentAction){
                case ACTION_CREATE_USER:
                    CreateUserRequest createUserRequest = (CreateUserRequest) request;
                    title = "Creando el usuario " + createUserRequest.getUser().getName();
                    break;
                case ACTION_ACTIVATE_USER:
                    ActivateUserRequest activateUserRequest = (ActivateUserRequest) request;
                    title = (activateUserRequest.getAction() == 0 ? "Activando" : "Desactivando") + " el usuario " + currentUser.getName();
                    break;
                case ACTION_EDIT_USER:
                    title = "Editando el usuario " + currentUser.getName();
                    break;
                case ACTION_ACTIVATE_CREDIT:
                    ActivateCreditRequest activateCreditRequest = (ActivateCreditRequest) request;
                    title = (activateCreditRequest.getAction() == 0 ? "Activando" : "Desactivando") + " saldo del usuario " + currentUser.getName();
                    break;
                case ACTION_ASSIGN_CREDIT:
                    title = "Asignando saldo a " + currentUser.getName();
                    break;
                case ACTION_CREDIT_ZERO:
                    title = "Poniendo saldo en cero a " + currentUser.getName();
                    break;
                case ACTION_CREDIT_TREE:
                    title = "Asignando saldo al árbol de " + currentUser.getName();
                    break;
                case ACTION_RESEND_INSCRIPTION:
                    title = "Reenviando inscripción a " + currentUser.getName();
                    break;
                case ACTION_UPDATE_TREE:
                    title = "Solicitando árbol";
                    break;
            }
            sendProgressDialog.setTitle(title);
            sendProgressDialog.setMessage("Por favor espere mientras se envía su petición.");
            sendProgressDialog.show();
            sendProgressDialog.setProgress(0);
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Progress adds up, and the secondary bar runs 20 ahead. For example, after "3" and
            // "7" the progress is 10 and the secondary is 30.
            sendProgressDialog.setProgress(sendProgressDialog.getProgress() + Integer.parseInt(progress[0]));
            sendProgressDialog.setSecondaryProgress(sendProgressDialog.getProgress() + 20);
            sendProgressDialog.setMessage(progress[1]);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String subject, body;
            MailSender sender;
            publishProgress("3", "Preparando información...");

            try {
                CypherTool cypherTool = new CypherPHP();

                // As on the HTTP path, a tree update uses the fixed subject and an empty body in
                // place of a request.
                subject = currentAction != ACTION_UPDATE_TREE ? request.getSubject(imei) : StringUtil.getSubjectUpdateTree(imei);
                body = currentAction != ACTION_UPDATE_TREE ? request.getJsonString() : "";

                subject = cypherTool.encrypt(subject, encryptionKey);
                body = cypherTool.encrypt(body, encryptionKey);

                sender = new MailSender(mEmail, mPassword, subject, body);

                publishProgress("7", "Estableciendo conexión con servicio...");
                sender.connect();

                // Checked after connecting and before sending, so a cancelled task sends nothing.
                if(isCancelled()){
                    error = "La acción fue cancelada por el usuario";
                    return false;
                }

                publishProgress("20", "Enviando..., por favor espere, la acción terminará en aproximadamente 60 Seg.");
                sender.send();

            } catch (Exception e) {
                error = ErrorUtil.getMessage(e);
                return false;
            }

            publishProgress("30", "Información enviada con éxito...");
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                NotifyUtil.showToast(UserActivity.this, "La petición fue enviada al servidor satisfactoriamente");
                // The bar's maximum is TIME_WAITING and the timer adds 1 each second. For example,
                // a 30-second wait fills it by about the time onFinish runs.
                final ProgressDialog mailBeforeREADProgress = (ProgressDialog) createProgressDialogMailBeforeREAD();
                mailBeforeREADProgress.show();

                // Tiempo de espera para responder
                waitTimer = new CountDownTimer(DefaultConfiguration.TIME_WAITING * 1000 /* tiempo de espera en seg */, 1000) {
                    public void onTick(long millisUntilFinished) {
                        mailBeforeREADProgress.incrementProgressBy(1);
                    }

                    public void onFinish() {
                        mailBeforeREADProgress.dismiss();
                        // Passes the same request on, so the reply is looked up under that
                        // request's subject and its callback runs on success.
                        new UpdateTask(request).execute();
                    }
                }.start();

            } else {
                NotifyUtil.showAlertDialog(UserActivity.this, "Error", error, NotifyUtil.DIALOG_TYPE_ERROR);
            }
            sendProgressDialog.dismiss();
        }
    }

    /**
     * Reads a reply from the mailbox. It searches for messages with the encrypted subject,
     * decrypts the body, checks have_errors and handles the result according to currentAction, as
     * the HTTP task does. It runs after the mail wait, or directly when an earlier reply is
     * reused.
     */
    private class UpdateTask extends AsyncTask<Void, String, Boolean> {
        private ServerRequest request;
        private String message;

        UpdateTask(ServerRequest request) {
            this.request = request;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean success = false;
            CypherTool cypherTool = new CypherPHP();

            // The reply is looked up by the request's subject without the device argument, or by
            // the fixed text "updated_tree" for a tree update. It is encrypted the same way as the
            // outgoing subject.
            String subject = cypherTool.encrypt(currentAction != ACTION_UPDATE_TREE ? request.getSubject() : "updated_tree", encryptionKey);

            try {
                MailReader reader = new MailReader(mEmail, mPassword);

                publishProgress("7", "Estableciendo conexión con servicio...");
                reader.connect(subject.trim());

                // With no matching message, success stays false and the "no response" text is
                // shown.
                if(reader.getMessages().length > 0){
                    publishProgress("3", "Procesando mensajes...");

                    String text = cypherTool.decrypt(reader.getBody(), encryptionKey);
                    JSONObject jsonObject = new JSONObject(text);
                    if(jsonObject.has("have_errors")){
                        if(jsonObject.getBoolean("have_errors")){
                            message = jsonObject.getString("message");
                            return false;
                        }
                    }

                    switch(currentAction){
                        case ACTION_RESUME_RECHARGES:
                            RechargeResumeResponse resumeResponse = new RechargeResumeResponse(jsonObject);
                            resumeResponse.save(repository);
                            message = jsonObject.getString("message");
                            break;
                        case ACTION_UPDATE_TREE:
                            UpdateTreeResponse updateTreeResponse = new UpdateTreeResponse(jsonObject);
                            TableUtils.clearTable(getHelper().getConnectionSource(), User.class);
                            updateTreeResponse.save(getHelper().getUserDao());
                            break;
                        default:
                            message = jsonObject.getString("message");
                            break;
                    }
                    success = true;
                }

                if(!success)
                    message = "No hay respuesta de su petición";

                publishProgress("20", "Desconectando..., por favor espere, la acción terminará en aproximadamente 60 Seg.");
                reader.disconnect();
            } catch (Exception e) {
                // A connection or parsing failure replaces message with the text from ErrorUtil,
                // and success is still false.
                message = ErrorUtil.getMessage(e);
            }

            return success;
        }

        @Override
        protected void onPreExecute(){
            updateProgressDialog = new ProgressDialog(UserActivity.this);
            updateProgressDialog.setCancelable(false);
            updateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            String title = null, msg = null;
            if(currentAction != ACTION_UPDATE_TREE){
                title = "Verificando respuesta";
                msg = "Por favor espere mientras se verifica la respuesta del servidor.";
            }else{
                title = "Actualizando árbol";
                msg = "Por favor espere mientras se actualiza el árbol.";
            }

            updateProgressDialog.setTitle(title);
            updateProgressDialog.setMessage(msg);
            updateProgressDialog.show();
            updateProgressDialog.setProgress(0);
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // The bar adds up the same way as in the send task. On the found-reply path it gains
            // 7, 3 and 20.
            updateProgressDialog.setProgress(updateProgressDialog.getProgress() + Integer.parseInt(progress[0]));
            updateProgressDialog.setSecondaryProgress(updateProgressDialog.getProgress() + 20);
            updateProgressDialog.setMessage(progress[1]);
        }

        /**
         * Same handling as the HTTP task: callback, early return for the recharge summary, and the
         * low-credit count for a tree update. The tree case falls into default, which only breaks,
         * so the shared dialog shows its result.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            String subject;
            int dialogType;
            if(success){
                if(request != null)
                    request.onServerResponse();
                subject = "Correcto";
                dialogType = NotifyUtil.DIALOG_TYPE_SUCCESS;
                switch(currentAction) {
                    case ACTION_RESUME_RECHARGES:
                        updateProgressDialog.dismiss();
                        subject = "Resumen de recargas de " + currentUser.getName();
                        NotifyUtil.showAlertDialog(UserActivity.this, message, subject);
                        return;
                    case ACTION_UPDATE_TREE:
                        try {
                            List<User> users = getHelper().getUserDao().queryForAll();
                            int minCredit = Integer.parseInt(preferences.getString("user_min_credit", DefaultConfiguration.DEFAULT_USER_MIN_CREDIT));
                            int lowCredit = 0;
                            for(User u : users){
                                if(u.getCredit() < minCredit)
                                    ++lowCredit;
                            }
                            message = "El árbol fue actualizado satisfactoriamente";
                            if(lowCredit > 0){
                                subject = "Atención";
                                dialogType = NotifyUtil.DIALOG_TYPE_INFO;
                                message += ", pero tiene " + lowCredit + " usuario(s) con menos de " + minCredit + " CUC de saldo.";
                            }
                            fillUserItems();
                            notifyDataSetChanged();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    default:
                        break;
                }
            } else {
                subject = "Error";
                dialogType = NotifyUtil.DIALOG_TYPE_ERROR;
            }
            updateProgressDialog.dismiss();
            NotifyUtil.showAlertDialog(UserActivity.this, subject, message, dialogType);
        }

        @Override
        protected void onCancelled(){
            updateProgressDialog.dismiss();
        }
    }

    /**
     * Built but not shown. The caller shows it and casts it back to ProgressDialog to advance it.
     * Its maximum is the wait in seconds, matching the one-second timer ticks.
     */
    private Dialog createProgressDialogMailBeforeREAD() {
        final ProgressDialog mailBeforeREADProgress = new ProgressDialog(UserActivity.this);
        mailBeforeREADProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mailBeforeREADProgress.setProgress(0);
        mailBeforeREADProgress.setMax(DefaultConfiguration.TIME_WAITING);
        mailBeforeREADProgress.setMessage("En espera para comprobar respuesta del servidor...");
        mailBeforeREADProgress.setCancelable(false);
        return mailBeforeREADProgress;
    }
}
