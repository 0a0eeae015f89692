/*
 * UnlockActivity guards the main screen with a stored PIN from the "MultiCuba" preferences. If no
 * PIN is stored, it hands off to ChangePinActivity and closes. Otherwise the button or the
 * keyboard action compares the entered text with the PIN, and a match opens MainActivity and
 * closes this screen.
 */
package com.example.thekiller.multicuba.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.example.thekiller.multicuba.R;

public class UnlockActivity extends AppCompatActivity {

    private String pin;
    private EditText pinEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_unlock);

        getSupportActionBar().hide();

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("MultiCuba",
                Context.MODE_PRIVATE);

        pin = preferences.getString("pin", null);

        // Listeners are attached only when a PIN exists, so attemptUnlock never runs with a null
        // pin or an unset field.
        if (pin == null) {
            Intent configIntent = new Intent(this, ChangePinActivity.class);
            startActivity(configIntent);
            // finish removes the lock screen from the back stack, so back from ChangePinActivity
            // does not return here.
            finish();
        }
        else {

            pinEditText = findViewById(R.id.pin);
            pinEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    // This accepts the keyboard action whose id equals R.id.unlock, or IME_NULL,
                    // which is sent for the Enter key; any other action is left to default
                    // handling.
                    if (id == R.id.unlock || id == EditorInfo.IME_NULL) {
                        attemptUnlock();
                        return true;
                    }
                    return false;
                }
            });

            Button unlockConfirmPinButton = findViewById(R.id.unlock);
            unlockConfirmPinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    attemptUnlock();
                }
            });
        }
    }

    private void attemptUnlock() {

        // The comparison is exact, with no trimming.
        if (pin.equals(pinEditText.getText().toString())) {
            Intent mainIntent = new Intent(this, MainActivity.class);
            startActivity(mainIntent);
            // Finishing here keeps back from MainActivity from returning to the lock screen.
            finish();
        }
        else {
            // The wrong entry is cleared so the next attempt starts from an empty field.
            pinEditText.getText().clear();
            pinEditText.setError(getString(R.string.error_invalid_pin));
        }
    }
}
