/*
 * A dialog form that creates or edits recharge entries in the RechargeActivity's list. The target
 * is either a phone number or a Nauta account, stored with the "@nauta.com.cu" suffix. A
 * "position" argument selects edit mode and preloads that entry; without it, the form adds "count"
 * identical entries. Accept runs field validation, then a repository check for a recharge of the
 * same target within the last hour, which blocks, then a check for a recent one, which only asks
 * for confirmation, before addOrUpdateRecharge saves and closes. ParentFragment handles amount,
 * count and Cancel through super.onClick.
 */
package com.example.thekiller.multicuba.Fragment.Recharge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.thekiller.multicuba.Activity.RechargeActivity;
import com.example.thekiller.multicuba.Adapter.Contact.Contact;
import com.example.thekiller.multicuba.Configuration.DefaultConfiguration;
import com.example.thekiller.multicuba.Entity.Recharge;
import com.example.thekiller.multicuba.R;
import com.example.thekiller.multicuba.Util.ErrorUtil;
import com.example.thekiller.multicuba.Util.NotifyUtil;
import com.example.thekiller.multicuba.Util.ValidatorUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;


public class AddFragment extends ParentFragment implements AdapterView.OnItemClickListener {

    RelativeLayout vistaTelefono, vistaNauta;
    AutoCompleteTextView nameCompleteTextView, phoneCompleteTextView, nautaCompleteTextView;
    CheckBox payoutCheckBox;
    /**
     * True when the form was opened for an existing entry; set once in onCreateView.
     */
    boolean isEditDialog = false;
    RelativeLayout countLayout;
    RadioButton radioButtonTelefono, radioButtonNauta;

    public AddFragment() {
    }

    /**
     * Index into the activity's recharge list of the entry being edited, or -1 in add mode.
     */
    int position;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View rootView = layoutInflater.inflate(R.layout.fragment_add_recharge, viewGroup, false);
        // activity must be set before initValues, which reads its preferences, and before the
        // adapters below.
        activity = (RechargeActivity) getActivity();

        mountEditText = rootView.findViewById(R.id.text_mount);
        countEditText = rootView.findViewById(R.id.text_count);
        nameCompleteTextView = rootView.findViewById(R.id.text_client_name);
        phoneCompleteTextView = rootView.findViewById(R.id.text_phone_number);
        nautaCompleteTextView = rootView.findViewById(R.id.text_cuenta_nauta);
        payoutCheckBox = rootView.findViewById(R.id.checkBoxPayout);
        countLayout = rootView.findViewById(R.id.count_container);


        Button acceptButton = rootView.findViewById(R.id.buttonAccept);
        Button cancelButton = rootView.findViewById(R.id.buttonCancel);

        // Both fields share the contacts adapter, and picking a suggestion in either one fills
        // name and phone through onItemClick.
        nameCompleteTextView.setAdapter(activity.getContactsAdapter());
        phoneCompleteTextView.setAdapter(activity.getContactsAdapter());

        nameCompleteTextView.setOnItemClickListener(this);
        phoneCompleteTextView.setOnItemClickListener(this);

        ImageView pickContactView = rootView.findViewById(R.id.pick_contact);

        initValues();
        // A missing argument bundle and a missing key both give -1, which means add mode.
        if (this.getArguments() != null)
            position = getArguments().getInt("position", -1);
        else
            position = -1;
        if (position != -1) {
            isEditDialog = true;
            Recharge recharge = activity.getRecharges().get(position);
            nameCompleteTextView.setText(recharge.getName());
            // A Nauta account goes back to its own field, without the suffix the form adds.
            if (recharge.getNumber().endsWith("@nauta.com.cu")) {
                ((RadioButton) rootView.findViewById(R.id.radioButton_nauta)).setChecked(true);
                nautaCompleteTextView.setText(recharge.getNumber().replace("@nauta.com.cu", ""));
            } else
                phoneCompleteTextView.setText(String.valueOf(recharge.getNumber()));
            // The stored index drives both the label and selectedMount, so reopening the amount
            // picker highlights the saved amount.
            mountEditText.setText(mountLabels[recharge.getMountIndex()]);
            selectedMount = recharge.getMountIndex();
            payoutCheckBox.setChecked(recharge.isPaid());
            // Count only applies when adding, so edit mode hides it.
            countLayout.setVisibility(View.GONE);
        } else {
            // selectedMount comes from the default_mount preference through initValues, and the
            // count starts at "x 1".
            mountEditText.setText(mountLabels[selectedMount]);
            countEditText.setText(countLabels[selectedCount]);
            payoutCheckBox.setChecked(activity.defaultPaidOption);
        }
        radioButtonTelefono = rootView.findViewById(R.id.radioButton_telefono);
        radioButtonNauta = rootView.findViewById(R.id.radioButton_nauta);
        vistaTelefono = rootView.findViewById(R.id.view_zona_telefono);
        vistaNauta = rootView.findViewById(R.id.view_zona_nauta);
        // This runs after the edit branch, so an entry restored as Nauta shows only the Nauta
        // field.
        if (radioButtonTelefono.isChecked()) {
            rootView.findViewById(R.id.view_zona_nauta).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.view_zona_telefono).setVisibility(View.GONE);
        }
        mountEditText.setOnClickListener(this);
        countEditText.setOnClickListener(this);
        pickContactView.setOnClickListener(this);
        acceptButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        radioButtonTelefono.setOnClickListener(this);
        radioButtonNauta.setOnClickListener(this);

        return rootView;
    }

    /**
     * Add mode creates "count" identical recharges. Edit mode replaces the entry at position,
     * keeping its id and date. The form closes only when one of these paths completes.
     */
    private void addOrUpdateRecharge() throws SQLException {
        if (!isEditDialog) {
            String recargado;
            if (radioButtonTelefono.isChecked()) {
                recargado = phoneCompleteTextView.getText().toString();
            } else {
                recargado = nautaCompleteTextView.getText().toString() + "@nauta.com.cu";
            }
            // counts holds 1 to 10, so a selectedCount of 2 gives three entries.
            int count = counts[selectedCount];
            // The entries already listed plus the new count must stay within the list limit. For
            // example, 45 listed plus count 3 gives 48 to compare. Going over shows a message and
            // returns before dismiss, so the form stays open.
            if (activity.getRecharges().size() + count > DefaultConfiguration.DEFAULT_RECHARGES_PER_LIST) {
                activity.showExceededMessage();
                return;
            }
            // The same rule applies per target: entries already listed for recargado plus the new
            // count must stay within PHONE_PER_LIST.
            if (activity.getCountPhone(recargado) + count > DefaultConfiguration.PHONE_PER_LIST) {
                activity.showExceededPhoneMessage();
                return;
            }
            List<Recharge> recharges = new ArrayList<>();

            for (int i = 0; i < count; i++) {
                Recharge recharge = new Recharge();
                recharge.setName(nameCompleteTextView.getText().toString());
                recharge.setNumber(recargado);

                recharge.setMount(mounts[selectedMount]);
                recharge.setStatus("Created");
                recharge.setPaid(payoutCheckBox.isChecked());
                // Each copy is stamped with its own current time inside the loop.
                recharge.setDate(new Date());
                recharge.setMountIndex(selectedMount);
                recharges.add(recharge);
            }

            // All copies go to the activity in a single call.
            activity.addRecharges(recharges);

        } else {

            // A fresh object replaces the old entry rather than the old one being changed in
            // place.
            Recharge recharge = new Recharge();
            recharge.setName(nameCompleteTextView.getText().toString());
            if (radioButtonTelefono.isChecked()) {
                String phoneString = phoneCompleteTextView.getText().toString();
                recharge.setNumber(phoneString);
            } else {
                recharge.setNumber(nautaCompleteTextView.getText().toString() + "@nauta.com.cu");
            }
            recharge.setMount(mounts[selectedMount]);
            recharge.setStatus("Created");
            recharge.setPaid(payoutCheckBox.isChecked());
            recharge.setMountIndex(selectedMount);
            // It replaces the same row, created when it was first added.
            recharge.setId(activity.getRecharges().get(position).getId());
            recharge.setDate(activity.getRecharges().get(position).getDate());

            activity.updateRecharge(position, recharge);
        }
        // Reached only when no limit check returned early, so a refused add leaves the form open.
        dismiss();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.buttonAccept:
                // Field checks come first; the repository checks below run only when the fields
                // pass.
                if (validateFields()) {
                    try {
                        // validateNumber blocks a target recharged within the last hour, and it
                        // has already shown its alert when it returns false.
                        if (validateNumber()) {
                            Recharge recharge;
                            if (radioButtonTelefono.isChecked()) {
                                String phoneNumberString = phoneCompleteTextView.getText().toString();
                                int numberRecharge = Integer.parseInt(phoneNumberString);
                                recharge = getRepository().rechargeInLastFiveDays(numberRecharge);
                            } else {
                                String nautaNumber = nautaCompleteTextView.getText().toString();
                                nautaNumber += "@nauta.com.cu";
                                recharge = getRepository().rechargeNautaInLastFiveDays(nautaNumber);
                            }
                            // A recent recharge only warns: "Sí" saves, and "No" leaves the form
                            // open for changes.
                            if (recharge != null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setCancelable(true);
                                builder.setTitle("Advertencia");
                                builder.setMessage("El elemento ha sido recargado en los últimos 6 días. ¿Desea continuar?");
                                builder.setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            addOrUpdateRecharge();
                                        } catch (SQLException e) {
                                            Toast.makeText(activity, ErrorUtil.getMessage(e), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                builder.create().show();
                            } else
                                addOrUpdateRecharge();
                        }
                    } catch (SQLException e) {
                        // A database error from any check or from the save is shown as a toast,
                        // and the form stays open.
                        Toast.makeText(activity, ErrorUtil.getMessage(e), Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.pick_contact:
                activity.pickContact();
                break;
            case R.id.radioButton_nauta:
                cambiarTipoCuenta();
                break;
            case R.id.radioButton_telefono:
                cambiarTipoCuenta();
                break;
        }
        // Passes every click on to ParentFragment, which handles the amount and count pickers and
        // Cancel; it has no case for the other ids here.
        super.onClick(view);
    }

    /**
     * Shows only the field for the checked type and clears both fields, so a value typed for one
     * type never carries over to the other.
     */
    private void cambiarTipoCuenta() {
        if (radioButtonTelefono.isChecked()) {
            vistaTelefono.setVisibility(View.VISIBLE);
            vistaNauta.setVisibility(View.GONE);
        } else {
            vistaTelefono.setVisibility(View.GONE);
            vistaNauta.setVisibility(View.VISIBLE);
        }
        nautaCompleteTextView.setText("");
        phoneCompleteTextView.setText("");
    }


    /**
     * Returns true when the repository finds no recharge of the target in the last hour. Otherwise
     * it shows how many minutes to wait and returns false: a last recharge 20 minutes ago gives 65
     * - 20 = 45 minutes left.
     */
    private boolean validateNumber() throws SQLException {
        if (radioButtonNauta.isChecked()) {
            String nautaNumber = nautaCompleteTextView.getText().toString();
            Recharge recharge = getRepository().rechargeNautaInLastOneHour(nautaNumber + "@nauta.com.cu");
            if (recharge == null) return true;
            Date inicio = new Date();
            long timeDiff = inicio.getTime() - recharge.getDate().getTime();
            long minutesLeft = 65 - TimeUnit.MILLISECONDS.toMinutes(timeDiff);

            NotifyUtil.showAlertDialog(activity, String.format(getString(R.string.error_one_hour_phone),
                    minutesLeft));
            return false;
        } else {
            String phoneNumberString = phoneCompleteTextView.getText().toString();
            int numberRecharge = Integer.parseInt(phoneNumberString);
            Recharge recharge = getRepository().rechargeInLastOneHour(numberRecharge);
            if (recharge == null) return true;

            Date inicio = new Date();
            long timeDiff = inicio.getTime() - recharge.getDate().getTime();
            long minutesLeft = 65 - TimeUnit.MILLISECONDS.toMinutes(timeDiff);

            NotifyUtil.showAlertDialog(activity, String.format(getString(R.string.error_one_hour_phone),
                    minutesLeft));
            return false;

        }
    }

    /**
     * Sets an error on each failing field. An empty name still lets the format check run, but a
     * failed format check returns false at once.
     */
    private boolean validateFields() {
        boolean canContinue = true;

        String name = nameCompleteTextView.getText().toString();
        String phone;
        if (radioButtonTelefono.isChecked()) phone = phoneCompleteTextView.getText().toString();
        else phone = nautaCompleteTextView.getText().toString();


        if (TextUtils.isEmpty(name)) {
            nameCompleteTextView.setError(getString(R.string.error_field_required));
            canContinue = false;
        }
        if (TextUtils.isEmpty(phone)) {
            if (radioButtonTelefono.isChecked()) {
                phoneCompleteTextView.setError(getString(R.string.error_field_required));
            } else {
                nautaCompleteTextView.setError(getString(R.string.error_field_required));
            }
            canContinue = false;
        }
        // The format check runs even on an empty value, and the Nauta text is checked as an
        // address after the suffix is appended.
        if (radioButtonTelefono.isChecked()) {
            if (!ValidatorUtil.isPhoneNumberValid(phone)) {
                phoneCompleteTextView.setError(getString(R.string.error_invalid_phone));
                return false;
            }
        } else if (!ValidatorUtil.isEmailValid(phone + "@nauta.com.cu")) {
            nautaCompleteTextView.setError(getString(R.string.error_invalid_nauta));
            return false;
        }

        return canContinue;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // Items from the contacts adapter are Contact objects.
        Contact contact = (Contact) adapterView.getItemAtPosition(i);
        fillTextViews(contact.getName(), contact.getPhone());
    }

    /**
     * Clears earlier errors first, then fills only the phone field, never the Nauta one, passing
     * the phone through transformPhoneNumber.
     */
    public void fillTextViews(String name, String phone) {
        nameCompleteTextView.setError(null);
        phoneCompleteTextView.setError(null);
        nameCompleteTextView.setText(name);
        phoneCompleteTextView.setText(ValidatorUtil.transformPhoneNumber(phone));
    }


}
