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
 * Takes name, mobile and password, asks send-otp/ for an OTP and hands the response on to
 * OtpVerificationActivity, which creates the account.
 */
public class RegisterActivity extends BaseActivity {
    private static final String TAG = "RegisterActivity";
    private static final String BASE_URL = ApiHelper.SERVER + "api/native/";

    private TextInputEditText etName, etMobile, etPassword;
    private TextInputLayout tilName, tilMobile, tilPassword;
    private TextView btnRegister;
    private final OkHttpClient client = new OkHttpClient();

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
        tilName.setError(name.isEmpty() ? "Enter your name" : null);
        tilMobile.setError(mobile.length() != 10 ? "Enter a 10-digit mobile number" : null);
        tilPassword.setError(password.length() < 6 ? "Password must be at least 6 characters" : null);
        if (name.isEmpty() || mobile.length() != 10 || password.length() < 6) {
            return;
        }

        btnRegister.setEnabled(false);
        btnRegister.setText("SENDING OTP...");
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("name", name);
            jsonBody.put("mobile", mobile);
            jsonBody.put("pass", password);
            jsonBody.put("terms", "1");
            Request request = new Request.Builder()
                    .url(BASE_URL + "send-otp/")
                    .post(RequestBody.create(MediaType.parse("application/json"), jsonBody.toString()))
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "send-otp failed", e);
                    runOnUiThread(() -> done("Network error. Try again."));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseBody = response.body() != null ? response.body().string() : "";
                    runOnUiThread(() -> {
                        try {
                            JSONObject json = new JSONObject(responseBody);
                            if (!json.optBoolean("success", false)) {
                                done(json.optString("message", "Registration failed"));
                                return;
                            }
                            done("OTP sent to " + mobile);
                            Intent intent = new Intent(RegisterActivity.this, OtpVerificationActivity.class);
                            intent.putExtra("mobile", mobile);
                            intent.putExtra("name", name);
                            intent.putExtra("password", password);
                            intent.putExtra("response_data", responseBody);
                            startActivity(intent);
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
        btnRegister.setEnabled(true);
        btnRegister.setText("REGISTER");
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
