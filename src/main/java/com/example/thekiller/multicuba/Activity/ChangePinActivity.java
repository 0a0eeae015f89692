/*
 * Collects a four-character PIN twice and saves it to the MultiCuba preferences under "pin" once
 * both entries match. The field first is null during the first entry and holds that entry during
 * confirmation, and the text watcher updates the hint only in the first stage. The IS_SETTINGS
 * extra decides whether saving opens MainActivity or just closes the screen.
 */
package com.example.thekiller.multicuba.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.example.thekiller.multicuba.R;

/**
 * Actividad para el cambio del pin de la aplicacion
 */
public class ChangePinActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Intent extra key; when true, the activity was opened from settings and simply finishes after
     * saving.
     */
    public static String IS_SETTINGS = "is_settings";
    private boolean isSettings;
    private EditText pinEditText;
    private TextView pinLabelTextView;
    private Button acceptButton;
    private String first = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pin);

        isSettings = getIntent().getBooleanExtra(IS_SETTINGS, false);

        pinLabelTextView = findViewById(R.id.pin_label);
        pinEditText = findViewById(R.id.pin);
        pinEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                // The IME "next" action id or the Enter key (IME_NULL) submits the entry the same
                // way as the accept button.
                if (id == R.id.next || id == EditorInfo.IME_NULL) {
                    changePin();
                    return true;
                }
                return false;
            }
        });
        pinEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The hint changes only during the first entry; during confirmation the label
                // stays on the confirm prompt set by changePin.
                if (first == null) {
                    String pin = pinEditText.getText().toString();

                    if (pin.length() == 0) {
                        pinLabelTextView.setText(getString(R.string.title_activity_change_pin));
                    } else if (pin.length() < 4) {
                        pinLabelTextView.setText(getString(R.string.pin_digits_count));
                    } else if (pin.length() == 4) {
                        pinLabelTextView.setText(getString(R.string.pin_touch_continue));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        Button cancelBtn = findViewById(R.id.buttonCancel);
        acceptButton = findViewById(R.id.buttonAccept);

        cancelBtn.setOnClickListener(this);
        acceptButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonCancel:
                finish();
                break;
            case R.id.buttonAccept:
                changePin();
                break;
        }
    }

    private void changePin() {
        String pin = pinEditText.getText().toString();

        // Any length other than four is ignored without a message.
        if (pin.length() == 4) {

            if (first == null) {
                // The first entry is kept and the field cleared, so the next submission is
                // compared against it.
                first = pin;

                pinLabelTextView.setText(getString(R.string.pin_confirm));
                pinEditText.setText("");
                acceptButton.setText(getString(R.string.accept));
            } else {
                // A mismatch shows an error but keeps first, so the user retries only the
                // confirmation, not the first entry.
                if (pin.equals(first)) {
                    SharedPreferences preferences = getApplicationContext().getSharedPreferences("MultiCuba", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("pin", pin);
                    editor.apply();

                    // First-time setup continues to the main screen; from settings, finishing
                    // returns to the previous screen.
                    if (!isSettings)
                        startActivity(new Intent(this, MainActivity.class));
                    finish();
                } else {
                    pinEditText.setError(getString(R.string.pin_mismatch));
                }
            }
        }
    }
}
