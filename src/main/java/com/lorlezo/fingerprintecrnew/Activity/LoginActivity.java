/*
 * Takes a user name and password and rejects an empty field on the device; otherwise it calls
 * FingerRequest.getLogin and shows progress_bar while the request is pending. On success the
 * returned User's fields are committed before ChooseScreen starts and this screen finishes. On
 * error the bar is hidden and the server's message is shown in a toast, leaving the fields for
 * another try.
 */
package com.lorlezo.fingerprintecrnew.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorlezo.fingerprintecrnew.Model.User;
import com.lorlezo.fingerprintecrnew.Networking.FingerRequest;
import com.lorlezo.fingerprintecrnew.Networking.SkyRequestError;
import com.lorlezo.fingerprintecrnew.R;

/**
 * Sign-in screen. A successful login stores the staff member in loginPrefs, where the other
 * screens read userID, name, register, email and salbar, and opens ChooseScreen.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText username, password;
    private TextView login;
    private View progress_bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        login = findViewById(R.id.login);
        progress_bar = findViewById(R.id.progress_bar);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check looks only at the raw text length, so a field holding only spaces
                // counts as filled and is sent.
                if (username.getText().length() == 0 || password.getText().length() == 0) {
                    Toast.makeText(LoginActivity.this, "Та нэвтрэх нэр, нууц үгээ оруулна уу.", Toast.LENGTH_SHORT).show();
                } else {
                    login(username.getText().toString(), password.getText().toString());
                }
            }
        });
    }

    public void login(String user, String pass) {
        // Both callbacks hide progress_bar first, so it does not stay visible after the request
        // ends.
        progress_bar.setVisibility(View.VISIBLE);
        FingerRequest.getLogin(new FingerRequest.FingerRequestEvent<User>() {
            @Override
            public void onSuccess(User user) {
                progress_bar.setVisibility(View.GONE);
                SharedPreferences.Editor editor = getSharedPreferences("loginPrefs", MODE_PRIVATE).edit();
                editor.putString("userID", user.getId());
                // Only the first name is stored, under "name"; lastname, division and the other
                // User fields are not kept.
                editor.putString("name", user.getFistname());
                editor.putString("register", user.getRegister());
                editor.putString("email", user.getEmail());
                // "салбар" is the branch, which the server calls department.
                editor.putString("salbar", user.getDepartment());
                // commit finishes the write before ChooseScreen starts, so the screens opened next
                // read the new values.
                editor.commit();
                startActivity(new Intent(getApplicationContext(), ChooseScreen.class));
                // finish keeps the login screen out of the back stack.
                finish();
            }

            @Override
            public void onError(SkyRequestError error) {
                progress_bar.setVisibility(View.GONE);
                // The error text comes from SkyRequestError unchanged, and nothing is retried.
                Toast.makeText(LoginActivity.this, error.getErrorMessage(), Toast.LENGTH_SHORT).show();
            }
        }, this, user, pass);
    }
}
