/*
 * Validates the three fields, then posts them to send-otp/ with terms set to "1". On success true,
 * the typed values and the whole answer, as a JSON string, go to OtpVerificationActivity, and this
 * screen stays under it. Every other outcome re-enables the button with a message.
 */
package com.ralvavia.luckyboss;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Takes name, mobile and password, asks send-otp/ for an OTP and hands the response on to
 * OtpVerificationActivity, which creates the account.
 */
public class RegisterActivity extends BaseActivity {

    private TextInputEditText etName, etMobile, etPassword;
    private TextInputLayout tilName, tilMobile, tilPassword;
    private TextView btnRegister;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        etName = findViewById(R.id.etName);
        etMobile = findViewById(R.id.etMobile);
        etPassword = findViewById(R.id.etPassword);
        tilName = findViewById(R.id.tilName);
        tilMobile = findViewById(R.id.tilMobile);
        tilPassword = findViewById(R.id.tilPassword);
        btnRegister = findViewById(R.id.btnRegister);

        btnRegister.setOnClickListener(v -> register());
        findViewById(R.id.tvLogin).setOnClickListener(v ->
                startActivity(new Intent(this, LoginActivity.class)));
    }

    private void register() {
        String name = etName.getText().toString().trim();
        String mobile = etMobile.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        // All three rules are checked before returning, so each failing field shows its error at
        // once: an empty name, "12345" and "abc" give three errors.
        tilName.setError(name.isEmpty() ? "Enter your name" : null);
        tilMobile.setError(mobile.length() != 10 ? "Enter a 10-digit mobile number" : null);
        // The password counts after trimming: "  abc12  " becomes "abc12", which is 5 characters
        // and refused.
        tilPassword.setError(password.length() < 6 ? "Password must be at least 6 characters" : null);
        if (name.isEmpty() || mobile.length() != 10 || password.length() < 6) {
            return;
        }

        btnRegister.setEnabled(false);
        btnRegister.setText("SENDING OTP...");
        postJson("send-otp/", json -> {
            // send-otp/ signals success with a boolean, unlike reset-password/ and
            // delete-account/, which use a status string.
            if (!json.optBoolean("success", false)) {
                done(json.optString("message", "Registration failed"));
                return;
            }
            done("OTP sent to " + mobile);
            Intent intent = new Intent(this, OtpVerificationActivity.class);
            intent.putExtra("mobile", mobile);
            intent.putExtra("name", name);
            intent.putExtra("password", password);
            // Sent as text because an Intent extra cannot carry a JSONObject; the receiver must
            // parse it again.
            intent.putExtra("response_data", json.toString());
            startActivity(intent);
        }, this::done, "name", name, "mobile", mobile, "pass", password, "terms", "1");
    }

    /**
     * Also runs on success, before OtpVerificationActivity opens, so the button is usable again
     * when the user comes back.
     */
    private void done(String message) {
        btnRegister.setEnabled(true);
        btnRegister.setText("REGISTER");
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
