package com.ralvavia.luckyboss;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets a new password with the reset token from OTP verification, then opens LoginActivity.
 */
public class ResetPasswordActivity extends BaseActivity {
    private static final String TAG = "ResetPasswordActivity";
    private static final String BASE_URL = ApiHelper.SERVER + "api/native/";

    private TextInputEditText etNewPassword, etConfirmPassword;
    private TextInputLayout tilNewPassword, tilConfirmPassword;
    private TextView btnReset;
    private String mobile, resetToken;
    private final OkHttpClient client = new OkHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        mobile = getIntent().getStringExtra("mobile");
        // VerifyOTPActivityPassword puts reset_token; ForgotPasswordActivity's other path puts token.
        resetToken = getIntent().getStringExtra("reset_token");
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
        tilConfirmPassword.setError(!confirm.equals(password) ? "Passwords do not match" : null);
        if (password.length() < 6 || !confirm.equals(password)) {
            return;
        }

        btnReset.setEnabled(false);
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("mobile", mobile);
            jsonBody.put("token", resetToken);
            jsonBody.put("password", password);
            Request request = new Request.Builder()
                    .url(BASE_URL + "reset-password/")
                    .post(RequestBody.create(MediaType.parse("application/json"), jsonBody.toString()))
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "reset-password failed", e);
                    runOnUiThread(() -> done("Network error. Try again."));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseBody = response.body() != null ? response.body().string() : "";
                    runOnUiThread(() -> {
                        try {
                            JSONObject json = new JSONObject(responseBody);
                            if (!"success".equals(json.optString("status"))) {
                                done(json.optString("message", "Password reset failed"));
                                return;
                            }
                            done("Password changed. Please log in.");
                            Intent intent = new Intent(ResetPasswordActivity.this, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        } catch (JSONException e) {
                            done("Invalid server response");
                        }
                    });
                }
            });
        } catch (JSONException e) {
            done("Error sending request");
        }
    }

    private void done(String message) {
        btnReset.setEnabled(true);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
