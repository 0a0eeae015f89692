/*
 * Base dialog for the recharge forms: it builds a titleless dialog that resizes with the keyboard,
 * holds the amount and count choices, and creates the repository on first use. Subclasses must set
 * activity and call initValues before the pickers are used. A click on the amount or count field
 * opens a single-choice picker, which writes the picked label into the field and its index into
 * selectedMount or selectedCount. Cancel dismisses the dialog.
 */
package com.example.thekiller.multicuba.Fragment.Recharge;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.example.thekiller.multicuba.Activity.RechargeActivity;
import com.example.thekiller.multicuba.Configuration.DefaultConfiguration;
import com.example.thekiller.multicuba.R;
import com.example.thekiller.multicuba.Repository.RechargeRepository;

import java.sql.SQLException;


public class ParentFragment extends DialogFragment implements View.OnClickListener {

    EditText mountEditText;
    EditText countEditText;
    RechargeRepository repository;
    int[] mounts;
    int[] counts;
    int selectedMount;
    int selectedCount;
    CharSequence[] mountLabels;
    CharSequence[] countLabels;
    AlertDialog alertDialog;

    RechargeActivity activity;

    public ParentFragment() {
    }

    /**
     * Fills label arrays parallel to mounts and counts. selectedMount becomes the index whose
     * amount equals the default_mount preference, which defaults to "20" when unset, and stays 0
     * when no amount matches.
     */
    protected void initValues() {
        mounts = DefaultConfiguration.MOUNTS;
        int defaultMount = Integer.parseInt(activity.preferences.getString("default_mount", "20"));
        counts = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        mountLabels = new CharSequence[mounts.length];
        countLabels = new CharSequence[counts.length];
        selectedMount = 0;
        selectedCount = 0;
        for (int i = 0; i < mounts.length; ++i) {
            // For example, an amount of 20 gives the label "$20.00 cuc".
            mountLabels[i] = "$" + mounts[i] + ".00 cuc";
            if (defaultMount == mounts[i]) selectedMount = i;
        }
        for (int i = 0; i < counts.length; ++i) {
            countLabels[i] = "x " + counts[i];

        }
    }

    /**
     * The picker opens on the index passed as selected, and the field's id alone decides which
     * index is updated: text_mount sets selectedMount, anything else sets selectedCount.
     */
    protected void createDialogForEditText(final EditText editText, final CharSequence[] items,
                                           final int title, int selected) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                editText.setText(items[i]);
                if (editText.getId() == R.id.text_mount) selectedMount = i;
                else selectedCount = i;
                // The dialog is kept in a field so that this listener can close it after a pick.
                alertDialog.dismiss();
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Created on first use and then reused for the life of this fragment.
     */
    public RechargeRepository getRepository() throws SQLException {
        if (repository == null)
            repository = new RechargeRepository(activity.rechargeDao());
        return repository;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.FragmentDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.setWindowAnimations(R.style.DialogAnimation);
        return dialog;
    }

    @Override
    public void onClick(View view) {

        // Ids not listed here are left to the subclass, which calls this after its own switch.
        switch (view.getId()) {
            case R.id.text_mount:
                createDialogForEditText(mountEditText, mountLabels, R.string.pick_mount, selectedMount);
                break;
            case R.id.text_count:
                createDialogForEditText(countEditText, countLabels, R.string.pick_count, selectedCount);
                break;
            case R.id.buttonCancel:
                dismiss();
                break;
        }
    }
}
