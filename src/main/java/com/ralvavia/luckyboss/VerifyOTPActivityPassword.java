/*
 * Second step of a forgot-password flow: it takes the mobile number and verification values from
 * the launching Intent, collects the OTP the user types and POSTs them together as JSON to the
 * forgot-password endpoint. The request runs on OkHttp's threads, and results are handed back to
 * the main thread, where the button is re-enabled and the reply is parsed. On a "success" status
 * it works out a reset token and opens ResetPasswordActivity in a fresh task; otherwise it shows
 * the server's error text.
 */
package com.ralvavia.luckyboss;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerifyOTPActivityPassword extends BaseActivity {
    private static final String TAG = "VerifyOTPActivityPassword";
    private static final String BASE_URL = ApiHelper.SERVER + "api/native/forgot-password/";

    private EditText etOtp;
    private TextView btnVerify;

    /**
     * Filled from Intent extras in getIntentData and sent back unchanged with each verification
     * request; vcode is not among the required extras, so it may be null.
     */
    private String mobile, vid, vtoken, token, vcode;
    private OkHttpClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verifyotpactivity);

        initializeViews();
        setupHttpClient();
        getIntentData();
        setupClickListeners();
    }

    private void initializeViews() {
        etOtp = findViewById(R.id.etOTP);
        btnVerify = findViewById(R.id.btnVerifyOTP);
    }

    private void setupHttpClient() {
        // 30 seconds each for connecting, reading and writing, so a stalled server keeps the
        // button disabled up to that long before onFailure re-enables it.
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    private void getIntentData() {
        Intent intent = getIntent();
        mobile = intent.getStringExtra("mobile");
        vid = intent.getStringExtra("vid");
        vtoken = intent.getStringExtra("vtoken");
        token = intent.getStringExtra("token");
        vcode = intent.getStringExtra("vcode");

        Log.d(TAG, "Received data - Mobile: " + mobile +
                ", VID: " + vid +
                ", VToken: " + (TextUtils.isEmpty(vtoken) ? "(empty)" : "(hidden)") +
                ", Token: " + (TextUtils.isEmpty(token) ? "(empty)" : "(hidden)") +
                ", VCode: " + (TextUtils.isEmpty(vcode) ? "(empty)" : "(hidden)"));

        // vcode is not checked: the screen closes only when mobile, vid, vtoken or token is null
        // or empty.
        if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(vid) ||
                TextUtils.isEmpty(vtoken) || TextUtils.isEmpty(token)) {
            Toast.makeText(this, "Missing required data. Please try again.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void setupClickListeners() {
        btnVerify.setOnClickListener(v -> {
            String otp = etOtp.getText().toString().trim();

            if (TextUtils.isEmpty(otp)) {
                Toast.makeText(this, "Please enter OTP", Toast.LENGTH_SHORT).show();
                return;
            }

            // Only a minimum length is enforced: "123" is rejected while "1234" or "123456" pass,
            // and digits are not required.
            if (otp.length() < 4) {
                Toast.makeText(this, "Please enter a valid OTP", Toast.LENGTH_SHORT).show();
                return;
            }

            verifyOTP(otp);
        });
    }

    private void verifyOTP(String otpCode) {
        // Disabled while the request runs so repeated taps send nothing more; onFailure, a read
        // response and a JSONException while building the body all call resetButton.
        btnVerify.setText("VERIFYING...");
        btnVerify.setEnabled(false);

        try {
            // Create JSON request body
            JSONObject jsonBody = new JSONObject();
            // The mobile goes under "user" and the typed OTP under "code"; the other four values
            // echo the Intent extras.
            jsonBody.put("user", mobile);
            jsonBody.put("token", token);
            jsonBody.put("code", otpCode);     // Entered OTP
            jsonBody.put("vid", vid);
            jsonBody.put("vtoken", vtoken);
            jsonBody.put("vcode", vcode);

            Log.d(TAG, "Sending verification request for user: " + mobile);

            RequestBody requestBody = RequestBody.create(
                    MediaType.parse("application/json"),
                    jsonBody.toString()
            );

            Request request = new Request.Builder()
                    .url(BASE_URL)
                    .post(requestBody)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "application/json")
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "Network error during OTP verification", e);
                    // OkHttp callbacks run on a worker thread, so UI work is posted back with
                    // runOnUiThread.
                    runOnUiThread(() -> {
                        resetButton();
                        Toast.makeText(VerifyOTPActivityPassword.this,
                                "Network error. Please check your connection and try again.",
                                Toast.LENGTH_LONG).show();
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read here, off the main thread, and can be consumed only once. A
                    // connection lost while reading is reported like any network error.
                    String responseBody = ApiHelper.readBody(call, response, this);
                    // A null result means no body was obtained, and this callback does nothing
                    // more.
                    if (responseBody == null) return;
                    Log.d(TAG, "OTP Verification Response received, length: " + responseBody.length());

                    runOnUiThread(() -> {
                        resetButton();
                        handleVerificationResponse(responseBody);
                    });
                }
            });

        } catch (JSONException e) {
            // Only JSONObject.put can throw here, and this runs on the main thread from the click,
            // so the button is reset directly.
            Log.e(TAG, "JSON error while creating request", e);
            resetButton();
            Toast.makeText(this, "Error creating request. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    private void handleVerificationResponse(String responseBody) {
        try {
            JSONObject json = new JSONObject(responseBody);
            // A reply without "status" throws and ends in the "Invalid server response" toast; any
            // status other than "success" counts as failure.
            String status = json.getString("status");
            // Forwarded as the next screen's vtoken instead of the Intent's vtoken.
            String responseVtoken = json.has("vtoken") ? json.getString("vtoken") : "";

            if ("success".equals(status)) {
                Log.d(TAG, "OTP verification successful");

                // Show success message
                Toast.makeText(this, "OTP verified successfully!", Toast.LENGTH_SHORT).show();

                // Extract the actual token from response if available
                String resetToken = null;
                // Lookup order is the top-level "token", then "token" inside a "value" object,
                // then the Intent's vtoken. For example,
                // {"status":"success","value":{"token":"abc"}} gives "abc", while
                // {"status":"success"} falls back to vtoken.
                if (json.has("token")) {
                    resetToken = json.getString("token");
                } else if (json.has("value")) {
                    Object value = json.get("value");
                    if (value instanceof JSONObject) {
                        JSONObject valueObj = (JSONObject) value;
                        // The null fallback leaves resetToken null when the object lacks "token",
                        // and the emptiness check below catches it.
                        resetToken = valueObj.optString("token", null);
                    }
                }

                // If no separate token from API, use the received vtoken as fallback
                if (TextUtils.isEmpty(resetToken)) {
                    resetToken = vtoken;
                    Log.w(TAG, "No token found in response, using vtoken as fallback");
                }

                Log.d(TAG, "Reset token extracted: " + (TextUtils.isEmpty(resetToken) ? "(empty)" : "(hidden)"));

                // Navigate to password reset activity
                Intent intent = new Intent(VerifyOTPActivityPassword.this, ResetPasswordActivity.class);
                intent.putExtra("mobile", mobile);
                // vtoken carries the response's vtoken ("" when it has none), reset_token the
                // token worked out above.
                intent.putExtra("vtoken", responseVtoken);
                intent.putExtra("reset_token", resetToken);
                // Read again from the field, so it is the field's current trimmed text.
                intent.putExtra("verification_code", etOtp.getText().toString().trim());
                // NEW_TASK with CLEAR_TASK removes this screen and everything beneath it, so back
                // from the reset screen can't return to OTP entry.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();

            } else {
                // Handle OTP verification failure
                String errorMessage = extractErrorMessage(json);
                Log.e(TAG, "OTP verification failed: " + errorMessage);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }

        } catch (JSONException e) {
            Log.e(TAG, "JSON parsing error in response", e);
            Toast.makeText(this, "Invalid server response. Please try again.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Tries "value" as an object holding its own "value", as a plain string, or as an array whose
     * first element holds "value". For example, {"value":[{"value":"Invalid OTP"}]} gives "Invalid
     * OTP", while a missing field, another type or an empty array gives the generic message.
     */
    private String extractErrorMessage(JSONObject json) {
        try {
            if (json.has("value")) {
                Object value = json.get("value");
                if (value instanceof JSONObject) {
                    JSONObject valueObj = (JSONObject) value;
                    return valueObj.optString("value", "OTP verification failed");
                } else if (value instanceof String) {
                    return (String) value;
                } else if (value instanceof JSONArray) {
                    JSONArray valueArray = (JSONArray) value;
                    if (valueArray.length() > 0) {
                        // Throws if the first element is not an object, and the catch then falls
                        // through to the generic message.
                        JSONObject firstError = valueArray.getJSONObject(0);
                        return firstError.optString("value", "OTP verification failed");
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error extracting error message", e);
        }

        return "OTP verification failed. Please try again.";
    }

    private void resetButton() {
        btnVerify.setText("VERIFY OTP");
        btnVerify.setEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (client != null) {
            client.dispatcher().cancelAll();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
