/*
 * A dialog form for creating a user or editing the activity's current user, chosen by the mode
 * argument. In add mode the password row is hidden. In edit mode the name, email, phone and cost
 * fields are prefilled, and the credit, code and password rows are hidden. Accept runs
 * validateFields, then getUserFromFields builds a User, and attemptInsert hands a create or edit
 * request with a confirmation message to the host UserActivity. onCreate must run before
 * onCreateView, because the form layout depends on the activity and mode it stores.
 */
package com.example.thekiller.multicuba.Fragment.User;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;

import com.example.thekiller.multicuba.Activity.UserActivity;
import com.example.thekiller.multicuba.Entity.User;
import com.example.thekiller.multicuba.R;
import com.example.thekiller.multicuba.ServerRequest.CreateUserRequest;
import com.example.thekiller.multicuba.ServerRequest.EditUserRequest;
import com.example.thekiller.multicuba.Util.StringUtil;
import com.example.thekiller.multicuba.Util.ValidatorUtil;

import java.sql.SQLException;

public class AddUserFragment extends DialogFragment implements View.OnClickListener {
    /**
     * Bundle key for the mode; the caller must put MODE_ADD or MODE_EDT here, since getInt returns
     * 0 for a missing key and 0 matches neither mode.
     */
    public static final String MODE_ARG = "mode";
	public static final int MODE_ADD = 1;
	public static final int MODE_EDT = 2;

	private EditText nameEditText;
	private EditText emailEditText;
	private EditText passwEditText;
	private EditText creditEditText;
	private EditText costEditText;
	private EditText phoneEditText;
	private EditText codeEditText;

	/**
	 * Host activity cast to UserActivity; it supplies the current user, the database helper and
	 * the confirmation dialog used by the methods below.
	 */
	private UserActivity activity;
	private int mode;

	public AddUserFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast throws if the fragment is attached to any other activity.
		this.activity = (UserActivity) getActivity();
		this.mode = getArguments().getInt(MODE_ARG);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_add_user, container, false);

		nameEditText = view.findViewById(R.id.text_name);
		emailEditText = view.findViewById(R.id.text_email);
		passwEditText = view.findViewById(R.id.text_passw);
		creditEditText = view.findViewById(R.id.text_credit);
		costEditText = view.findViewById(R.id.text_cost);
		phoneEditText = view.findViewById(R.id.text_phone);
		codeEditText = view.findViewById(R.id.text_code);

		// Any mode other than the two constants leaves every row visible and prefills nothing, and
		// attemptInsert then does nothing on accept.
		switch (this.mode) {
			case MODE_ADD :
				view.findViewById(R.id.password_container).setVisibility(View.GONE); break;
			case MODE_EDT :
				emailEditText.setText(this.activity.getCurrentUser().getEmail());
				nameEditText.setText(this.activity.getCurrentUser().getName());
				phoneEditText.setText(this.activity.getCurrentUser().getPhone());
				costEditText.setText(this.activity.getCurrentUser().getCost());

				view.findViewById(R.id.credit_container).setVisibility(View.GONE);
				view.findViewById(R.id.code_container).setVisibility(View.GONE);
				view.findViewById(R.id.password_container).setVisibility(View.GONE);
		}

		Button codeGeneratorButton = view.findViewById(R.id.code_generator_button);
		Button acceptButton = view.findViewById(R.id.buttonAccept);
		Button cancelButton = view.findViewById(R.id.buttonCancel);

		codeGeneratorButton.setOnClickListener(this);
		acceptButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The dialog is built here, and the view from onCreateView becomes its content.
		Dialog dialog = new Dialog(getActivity(), R.style.FragmentDialogTheme);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		Window window = dialog.getWindow();

		// ADJUST_RESIZE shrinks the window when the keyboard opens, so the lower fields and the
		// buttons stay reachable.
		window.setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		window.setWindowAnimations(R.style.DialogAnimation);

		return dialog;
	}

	/**
	 * Nothing is sent here; the request object is only built and passed to showConfirmDialog,
	 * which decides whether it runs.
	 */
	private void attemptInsert() {
		String message = "";
		switch(this.mode) {
			case MODE_ADD :
				message = "¿Está seguro que desea crear el " + " usuario con responsable "+this.activity.getCurrentUser().getName()+"?";
				// The User is read from the fields now, so later edits to the form do not change
				// this pending request.
				this.activity.showConfirmDialog(message, new CreateUserRequest(getUserFromFields(), this)); break;
			case MODE_EDT :
				message = "¿Está seguro que desea editar el " + " usuario "+this.activity.getCurrentUser().getName()+"?";
				// The current user's stored email is passed apart from the form values, because
				// the email field itself may have been changed.
				this.activity.showConfirmDialog(message, new EditUserRequest(this.activity.getCurrentUser().getEmail(), getUserFromFields(), this)); break;

		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.buttonCancel: {
				dismiss();
				break;
			}
			case R.id.buttonAccept: {
				// attemptInsert is reached only when every check passes; otherwise the errors stay
				// shown on the fields.
				if(validateFields()) {
					attemptInsert();
				}
				break;
			}
			case R.id.code_generator_button: {
				// Replaces any typed code with a newly generated one of length 6.
				codeEditText.setText(StringUtil.generateInscriptionCode(6));
				break;
			}
		}
	}

    /**
     * In add mode it starts from a new User. In edit mode it loads the stored user by the current
     * email, so fields the form does not show keep their stored values.
     */
    private User getUserFromFields() {
        User user = null;

		try {
			user = mode == MODE_ADD?
					new User():
					this.activity.getHelper().getUserDao().queryForId(activity.getCurrentUser().getEmail());
		}
		catch (SQLException e) {
			e.printStackTrace();
		}

		user.setName(nameEditText.getText().toString());
        user.setCost(costEditText.getText().toString());
        user.setPhone(phoneEditText.getText().toString());
        user.setEmail(emailEditText.getText().toString());

        // Password, credit, inscription code and the responsible user's email are set only for new
        // users; the responsible user is the current user.
        if (mode == MODE_ADD) {
			user.setPassw(passwEditText.getText().toString());
			user.setCredit(Float.valueOf(creditEditText.getText().toString()));
			user.setInscriptionCode(codeEditText.getText().toString());
			user.setResponsable(activity.getCurrentUser().getEmail());
		}

        // In edit mode an empty password field leaves the stored password alone; with text, both
        // the password and the updatePassw flag are set.
        String passw = passwEditText.getText().toString();
		if (mode == MODE_EDT && !TextUtils.isEmpty(passw)) {
        	user.setPassw(passw);
        	user.setUpdatePassw(true);
		}
		return user;
	}

	/**
	 * Every check runs rather than stopping at the first failure, so the user sees all errors at
	 * once.
	 */
	private boolean validateFields() {
		boolean status = true;
		
		if (TextUtils.isEmpty(nameEditText.getText().toString())){
			status = false;
			nameEditText.setError(getString(R.string.error_field_required));
		}

		if (!ValidatorUtil.isEmailValid(emailEditText.getText().toString())) {
			status = false;
			emailEditText.setError(getString(R.string.error_invalid_email));
		}

		if (TextUtils.isEmpty(costEditText.getText().toString())) {
			status = false;
			costEditText.setError(getString(R.string.error_field_required));
		}

		// Credit and code are checked only in add mode, matching the rows hidden in edit mode.
		if (mode == MODE_ADD) {
			if (TextUtils.isEmpty(creditEditText.getText().toString())) {
				status = false;
				creditEditText.setError(getString(R.string.error_field_required));
			}

			String code = codeEditText.getText().toString();

			if (!ValidatorUtil.isCodeLengthValid(code)){
				status = false;
				codeEditText.setError(getString(R.string.error_invalid_length_code));
			}

			// This check runs after the length check, so when both fail the format message
			// replaces the length message on the field.
			if (!ValidatorUtil.isCodeFormatValid(code)){
				status = false;
				codeEditText.setError(getString(R.string.error_invalid_format_code));
			}
		}
		return status;
	}
}
