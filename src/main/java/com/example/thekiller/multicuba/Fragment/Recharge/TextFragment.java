/*
 * Builds a batch of recharges from free text in which each line is a phone number, optionally
 * followed by a dash and a repeat count. Every edit to the list field runs parseText into
 * dataSemiParse, then processResume turns those lines into CopyNumber entries in dataFinal, writes
 * a summary, and the watcher sets isListValid and the text colour. On Accept the name and list are
 * checked, a confirmation is shown when any entry reports a recharge in the last five days, and
 * addRecharges expands each entry into Recharge objects for the activity. Before each edit the old
 * text is pushed onto dataHistorial so undo can restore it.
 */
package com.example.thekiller.multicuba.Fragment.Recharge;

import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.example.thekiller.multicuba.Activity.RechargeActivity;
import com.example.thekiller.multicuba.Configuration.DefaultConfiguration;
import com.example.thekiller.multicuba.Entity.Recharge;
import com.example.thekiller.multicuba.R;
import com.example.thekiller.multicuba.Util.ErrorUtil;
import com.example.thekiller.multicuba.Util.NotifyUtil;
import com.example.thekiller.multicuba.Util.ValidatorUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TextFragment extends ParentFragment {

    private TextView resumeTextView;
    private EditText nameEditText;
    private EditText listEditText;
    private EditText helpCharacterEditText;
    /**
     * Lines that passed parseText, still in raw "number" or "number-count" form; cleared at the
     * start of every parse.
     */
    private ArrayList<String> dataSemiParse = new ArrayList<>();
    /**
     * Undo stack of earlier list texts; it grows on every edit that is not an undo and shrinks
     * only when undo pops it.
     */
    private ArrayList<String> dataHistorial = new ArrayList<>();
    /**
     * Replaced by a new list on every processResume call; it holds one entry per distinct number.
     */
    private ArrayList<CopyNumber> dataFinal = new ArrayList<>();
    /**
     * Written only by the list watcher; addRecharges refuses to build anything while it is false.
     */
    private boolean isListValid = false;
    /**
     * True only between undo's setText and the beforeTextChanged call it triggers, so the restored
     * text is not pushed back onto the stack.
     */
    private boolean isForUndoAction = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_text_recharge, container, false);
        activity = (RechargeActivity) getActivity();
        nameEditText = rootView.findViewById(R.id.text_client_name);
        mountEditText = rootView.findViewById(R.id.text_mount);
        listEditText = rootView.findViewById(R.id.text_phones_list);
        helpCharacterEditText = rootView.findViewById(R.id.text_help_character);
        resumeTextView = rootView.findViewById(R.id.text_view_resume);
        listEditText.setHint("ESCRIBIR o PEGAR sobre este texto ayuda\n" +
                "-Poner números en forma de listado.\n" +
                "-Un número por cada línea.\n" +
                "-Para recargas múltiples adicionar signo menos y cantidad de recargas.\n" +
                "-Ejemplo de listado válido:\n\t53458967\n\t58103698-4\n\t55987436-1");
        Button acceptButton = rootView.findViewById(R.id.buttonAccept);
        Button cancelButton = rootView.findViewById(R.id.buttonCancel);
        ImageButton undoButton = rootView.findViewById(R.id.button_undo);
        ImageButton chooseFileButton = rootView.findViewById(R.id.button_choose_file);
        initValues();
        mountEditText.setText(mountLabels[selectedMount]);
        helpCharacterEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Turn every occurrence of the help character into a line break
                String helpCharacter = helpCharacterEditText.getText().toString();
                if(!helpCharacter.isEmpty()){
                    String text = listEditText.getText().toString();
                    // Only the first character of the help field is used. For example, with help
                    // "," the text "53458967,58103698-4" becomes two lines. This setText fires the
                    // list watcher, so the old text is saved for undo and the list is parsed
                    // again.
                    listEditText.setText(text.replace(helpCharacter.charAt(0), '\n'));
                }
            }
        });
        listEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Resetting the flag after every call means only the one change made by undo is
                // skipped, and the next user edit is recorded again.
                if(!isForUndoAction){
                    dataHistorial.add(listEditText.getText().toString());
                }
                isForUndoAction = false;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The parse result is passed on, so processResume shows the parser error instead
                // of a summary when any line is rejected.
                boolean parsed = parseText();

                try {
                    processResume(parsed);
                } catch (SQLException e) {
                    NotifyUtil.showToast(activity, e.getLocalizedMessage());
                }

                // The list counts as valid only when every line parsed, no entry has errors and
                // the recharge limit is not exceeded.
                if(notHaveErrors() && parsed) {
                    isListValid = true;
                    listEditText.setTextColor(Color.BLACK);
                }
                else{
                    isListValid = false;
                    listEditText.setTextColor(Color.RED);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mountEditText.setOnClickListener(this);
        acceptButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        chooseFileButton.setOnClickListener(this);
        return rootView;
    }

    /**
     * Returns false at the first entry with errors. Otherwise it adds up the entry counts together
     * with the recharges already in the activity. For example, 3 existing recharges plus entries
     * totalling 8 gives 11, which fails for any limit below 11.
     */
    private boolean notHaveErrors() {
        int rechargesCount = 0;
        for (CopyNumber n : dataFinal)
            if(n.isHaveErrors())
                return false;
            else
                rechargesCount += n.getCount();
        if((rechargesCount + activity.getRecharges().size()) > DefaultConfiguration.DEFAULT_RECHARGES_PER_LIST){
            return false;
        }
        return true;
    }

    /**
     * Stops at the first bad line and returns false, leaving dataSemiParse partly filled. An empty
     * list fails too, because trimming and splitting "" yields one empty line of length 0.
     */
    private boolean parseText() {
        dataSemiParse.clear();
        String[] lines = listEditText.getText().toString().trim().split("\n");
        for (String line: lines) {
            line = line.trim();

            // Exactly 8 characters means a plain number. From 9 to 11 characters, the line must be
            // a number, a dash and a count, such as "58103698-4" (10 characters).
            if(line.length() > 11 || line.length() < 8)
                return false;

            if (line.length() == 8) {
                if(!ValidatorUtil.isPhone(line))
                    return false;
            }
            else {
                // split drops trailing empty pieces, so "58103698-" gives one piece and is
                // rejected. "58103698--4" gives three pieces and is rejected as well.
                String[] pieces = line.split("-");
                if(pieces.length != 2)
                    return false;
                if(!ValidatorUtil.isPhone(pieces[0]))
                    return false;
                if(!TextUtils.isDigitsOnly(pieces[1]))
                    return false;
            }

            dataSemiParse.add(line);
        }
        return true;
    }

    /**
     * Needs dataSemiParse from a successful parseText. Each line gives a count of 1, or the number
     * after its dash.
     */
    private void processResume(boolean isValid) throws SQLException {
        StringBuilder stringBuilder;
        dataFinal = new ArrayList<>();
        int mount = mounts[selectedMount];

        if(isValid) {
            int total = 0;
            for (String line: dataSemiParse) {
                int recharges = 1;
                if(line.length() > 8) {
                    String[] pieces = line.split("-");
                    line = pieces[0];
                    recharges = Integer.parseInt(pieces[1]);
                }
                boolean canAdd = true;
                // A repeated number is merged into its existing entry and its errors are checked
                // again. For example, "53458967" followed by "53458967-2" yields one entry with
                // count 3.
                for (CopyNumber n :dataFinal){
                    if(n.getNumber().equals(line)){
                        n.setCount(n.getCount() + recharges);
                        n.findErrors(getRepository());
                        canAdd = false;
                        break;
                    }
                }
                // Counts how many of the activity's existing recharges use this number. The value
                // is used only when a new entry is created.
                int coincidencesInRecharges = 0;
                for (Recharge r : activity.getRecharges()) {
                    if((r.getNumber() + "").equals(line))
                        coincidencesInRecharges++;
                }
                // total includes merged lines, so it matches the sum of the entry counts used by
                // notHaveErrors.
                total += recharges;
                if(canAdd) {
                    CopyNumber copyNumber = new CopyNumber(line, recharges, mount, coincidencesInRecharges);
                    copyNumber.findErrors(getRepository());
                    dataFinal.add(copyNumber);
                }
            }
            stringBuilder = new StringBuilder();
            resumeTextView.setText(stringBuilder.toString());
            // When the limit is exceeded, the warning goes first in the summary, followed by one
            // line per entry.
            if((total + activity.getRecharges().size()) > DefaultConfiguration.DEFAULT_RECHARGES_PER_LIST){
                stringBuilder.append(getString(R.string.recharges_per_list_exceeded, DefaultConfiguration.DEFAULT_RECHARGES_PER_LIST));
                stringBuilder.append("\n");
            }
            for (CopyNumber n : dataFinal) {
                stringBuilder.append(n.toString());
                stringBuilder.append("\n");
            }
        }
        else{
            stringBuilder = new StringBuilder(getString(R.string.error_incorrect_parser));
        }
        resumeTextView.setText(stringBuilder.toString());
    }

    /**
     * Each entry becomes count separate Recharge objects that share the same name, mount, mount
     * index, paid option and "Created" status. For example, an entry with count 3 adds three
     * recharges. The fragment is dismissed only after the activity receives the whole list.
     */
    private void addRecharges() throws SQLException {
        if(isListValid) {
            List<Recharge> recharges = new ArrayList<>();
            for (CopyNumber n : dataFinal) {
                for (int i = 0; i < n.getCount(); i++) {
                    Recharge recharge = new Recharge();
                    recharge.setName(nameEditText.getText().toString());
                    recharge.setNumber(n.getNumber());
                    recharge.setMount(mounts[selectedMount]);
                    recharge.setStatus("Created");
                    recharge.setPaid(activity.defaultPaidOption);
                    recharge.setMountIndex(selectedMount);
                    recharge.setDate(new Date());
                    recharges.add(recharge);
                }
            }
            activity.addRecharges(recharges);
            dismiss();
        }
        else{
            NotifyUtil.showAlertDialog(activity, getString(R.string.check_errors));
        }
    }

    /**
     * Both fields are checked before returning, so both errors can be shown at once. The list's
     * parse validity is checked later by addRecharges.
     */
    private boolean validateFields() {
        boolean valid = true;
        String nameText = nameEditText.getText().toString();
        String listText = listEditText.getText().toString();

        if (TextUtils.isEmpty(nameText)) {
            valid = false;
            nameEditText.setError(getString(R.string.error_field_required));
        }
        if (TextUtils.isEmpty(listText)) {
            valid = false;
            listEditText.setError(getString(R.string.error_field_required));
        }
        return valid;
    }

    /**
     * list must not be empty because list.get(0) is read; onClick calls this only when at least
     * one number was collected. One number fills the single-number message, and several are joined
     * with ", ". "Sí" continues to addRecharges, while "No" closes the dialog without adding
     * anything.
     */
    public void createConfirmDialog(List<String> list){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        String extraText, message;
        int model = list.size() > 1 ? R.string.warning_five_days_multiple : R.string.warning_five_days_single;
        if(list.size() > 1){
            extraText = TextUtils.join(", ", list.toArray());
        }
        else{
            extraText = list.get(0);
        }
        message = getString(model, extraText);
        alertDialogBuilder.setTitle("Advertencia")
                .setMessage(message)
                .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            addRecharges();
                        } catch (SQLException e) {
                            NotifyUtil.showAlertDialog(activity, e.getLocalizedMessage());
                        }
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        alertDialogBuilder.show();
    }

    @Override
    public void onClick(View v){
        switch (v.getId()){
            case R.id.buttonAccept:
                if (validateFields()) {
                    try {
                        List<String> numbers = new ArrayList<>();
                        for (CopyNumber n : dataFinal) {
                            // Numbers flagged by isRechargedInLastFiveDays need confirmation; when
                            // none are flagged, the recharges are added directly.
                            if(n.isRechargedInLastFiveDays()){
                                numbers.add(n.getNumber());
                            }
                        }
                        if(numbers.size()>0){
                            createConfirmDialog(numbers);
                        }
                        else{
                            addRecharges();
                        }
                    } catch (SQLException e) {
                        Toast.makeText(activity, ErrorUtil.getMessage(e), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.button_undo:
                if(dataHistorial.size() > 0){
                    // The flag must be set before setText so the watcher does not push the
                    // restored text. The popped entry is then removed, so repeated undos walk back
                    // one edit at a time.
                    isForUndoAction = true;
                    listEditText.setText(dataHistorial.get(dataHistorial.size() - 1));
                    dataHistorial.remove(dataHistorial.size() - 1);
                }
                break;
            case R.id.button_choose_file:
                activity.chooseFile();
                break;
        }
        // Runs after every case here, and it is the only handler for clicks such as the mount
        // field and cancel, which have no case in this switch.
        super.onClick(v);
    }

    /**
     * Reads the content behind uri line by line through the activity's content resolver;
     * try-with-resources closes the reader on both success and failure.
     */
    public void fillEditTextList(Uri uri) {
        String line;
        StringBuilder text = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(activity.getContentResolver().openInputStream(uri)))) {
            while ((line = br.readLine()) != null) {
                // Every line, including the last, gets a line break. setText then fires the list
                // watcher, so the file is parsed and the previous text is kept for undo. On
                // IOException the list is left unchanged and the error is shown.
                text.append(line).append("\n");
            }
            listEditText.setText(text.toString());
        }
        catch (IOException ex){
            NotifyUtil.showToast(activity, "No se pudo leer el archivo");
        }
    }
}
