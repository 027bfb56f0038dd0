/*
 * Reads the mobile and a reset token from the starting Intent, validates the new password and its
 * confirmation, and posts all three to reset-password/. Only a status of exactly "success" opens
 * LoginActivity on a cleared task, which drops the forgot-password screens from the back stack.
 * Any other answer, or a network error, re-enables the button with a message.
 */
package com.ralvavia.luckyboss;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Sets a new password with the reset token from OTP verification, then opens LoginActivity.
 */
public class ResetPasswordActivity extends BaseActivity {

    private TextInputEditText etNewPassword, etConfirmPassword;
    private TextInputLayout tilNewPassword, tilConfirmPassword;
    private TextView btnReset;
    /**
     * Both are read once in onCreate, and either is null when the Intent lacks the extra;
     * JSONObject.put with a null value leaves that key out of the request body.
     */
    private String mobile, resetToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        mobile = getIntent().getStringExtra("mobile");
        // VerifyOTPActivityPassword puts reset_token; ForgotPasswordActivity's other path puts token.
        resetToken = getIntent().getStringExtra("reset_token");
        // Checked only when reset_token is absent, so reset_token wins if both are present.
        if (resetToken == null) {
            resetToken = getIntent().getStringExtra("token");
        }

        etNewPassword = findViewById(R.id.etNewPassword);
        etConfirmPassword = findViewById(R.id.etConfirmPassword);
        tilNewPassword = findViewById(R.id.tilNewPassword);
        tilConfirmPassword = findViewById(R.id.tilConfirmPassword);
        btnReset = findViewById(R.id.btnResetPassword);
        btnReset.setOnClickListener(v -> resetPassword());
    }

    private void resetPassword() {
        String password = etNewPassword.getText().toString().trim();
        String confirm = etConfirmPassword.getText().toString().trim();
        tilNewPassword.setError(password.length() < 6 ? "Password must be at least 6 characters" : null);
        // Compared after both are trimmed, so "newpass9 " and "newpass9" match.
        tilConfirmPassword.setError(!confirm.equals(password) ? "Passwords do not match" : null);
        // Nothing is posted while either error stands.
        if (password.length() < 6 || !confirm.equals(password)) {
            return;
        }

        btnReset.setEnabled(false);
        // Stays disabled until done runs, so the same reset is not sent twice.
        postJson("reset-password/", json -> {
            if (!"success".equals(json.optString("status"))) {
                done(json.optString("message", "Password reset failed"));
                return;
            }
            done("Password changed. Please log in.");
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }, this::done, "mobile", mobile, "token", resetToken, "password", password);
    }

    private void done(String message) {
        btnReset.setEnabled(true);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
