/*
 * Validates mobile and password on the device, then posts them to login/ through postJson. An
 * answer with success true and a session object saves that session's userid, token, name and level
 * with the typed mobile. It then opens MainActivity on a cleared task and finishes, so back cannot
 * return here. Every other outcome goes through done.
 */
package com.ralvavia.luckyboss;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;

/**
 * Logs in with mobile and password through login/ and saves the session as OTP verification does.
 */
public class LoginActivity extends BaseActivity {

    private TextInputEditText etMobile, etPassword;
    private TextInputLayout tilMobile, tilPassword;
    private TextView btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etMobile = findViewById(R.id.etMobile);
        etPassword = findViewById(R.id.etPassword);
        tilMobile = findViewById(R.id.tilMobile);
        tilPassword = findViewById(R.id.tilPassword);
        btnLogin = findViewById(R.id.btnLogin);

        btnLogin.setOnClickListener(v -> login());
        findViewById(R.id.tvRegister).setOnClickListener(v ->
                startActivity(new Intent(this, RegisterActivity.class)));
        findViewById(R.id.tvForgotPassword).setOnClickListener(v ->
                startActivity(new Intent(this, ForgotPasswordActivity.class)));
    }

    private void login() {
        String mobile = etMobile.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        // Both errors are set before the early return so every problem shows at once, and null
        // clears an error left from an earlier tap; the mobile is checked on its trimmed length
        // only.
        tilMobile.setError(mobile.length() != 10 ? "Enter a 10-digit mobile number" : null);
        tilPassword.setError(password.isEmpty() ? "Enter your password" : null);
        if (mobile.length() != 10 || password.isEmpty()) {
            return;
        }

        // The button stays disabled and relabelled until done runs, so a second tap cannot send a
        // second login.
        btnLogin.setEnabled(false);
        btnLogin.setText("LOGGING IN...");
        postJson("login/", json -> {
            JSONObject session = json.optJSONObject("session");
            // A true success without a session object still counts as failure; session fields that
            // are missing are saved as empty strings.
            if (!json.optBoolean("success", false) || session == null) {
                done(json.optString("message", "Login failed"));
                return;
            }
            new SessionManager(this).saveCompleteSession(session.optString("userid", ""), mobile,
                    session.optString("token", ""), session.optString("name", ""), session.optString("level", ""));
            done("Login successful");
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }, this::done, "mobile", mobile, "pass", password);
    }

    /**
     * Runs on success too, just before MainActivity opens.
     */
    private void done(String message) {
        btnLogin.setEnabled(true);
        btnLogin.setText("LOGIN");
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
