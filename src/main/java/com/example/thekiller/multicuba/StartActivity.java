/*
 * Chooses the launch screen: a stored email together with a true is_register flag sends the user
 * to UnlockActivity, and anything else to LoginActivity.
 */
package com.example.thekiller.multicuba;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.example.thekiller.multicuba.Activity.LoginActivity;
import com.example.thekiller.multicuba.Activity.UnlockActivity;

/**
 * Actividad intermedia hacia la activiad de inicio de sesión o de desbloqueo al abrir la app.
 */
public class StartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        Intent intent;
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("MultiCuba", MODE_PRIVATE);
        String email = preferences.getString("email", null);
        boolean isRegister = preferences.getBoolean("is_register", false);
        if(email != null && isRegister)
            intent = new Intent(this, UnlockActivity.class);
        else
            intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        // Finishing removes this routing screen from the back stack, so Back does not return to
        // it.
        finish();
    }
}
