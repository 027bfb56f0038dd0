/*
 * Finishes sign-up by checking the one-time code the user received. The mobile, name, password and
 * the raw send-otp reply arrive as intent extras, and the reply text is kept in responseData.
 * Verify posts the typed code with that reply text to verify-otp. Resend posts the sign-up fields
 * to send-otp again and swaps in the new reply when it succeeds. Both requests read their body on
 * OkHttp's background thread and switch to the UI thread before touching views. A successful
 * verify looks for a session object first in the verify reply and then in the stored reply, saves
 * it to SessionManager and the UserPrefs file, and opens MainActivity; without one it still logs
 * in using the mobile number as the username.
 */
package com.ralvavia.luckyboss;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class OtpVerificationActivity extends BaseActivity {
    private static final String TAG = "OtpVerificationActivity";
    /**
     * Shared prefix for the send-otp and verify-otp endpoints, built from the server root held in
     * ApiHelper.
     */
    private static final String BASE_URL = ApiHelper.SERVER + "api/native/";

    private EditText etOtp;
    private TextView btnVerify;
    private TextView tvResendOtp;

    /**
     * Sign-up fields taken from the intent extras; resendOtp reposts all three, and both
     * session-saving paths store mobile as the username.
     */
    private String mobile, name, password;
    private OkHttpClient client;
    SessionManager sessionManager;
    private SharedPreferences sharedPreferences;
    FirebaseAnalytics mFirebaseAnalytics;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_verification);

        // Initialize OkHttp client
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        sessionManager = new SessionManager(this);
        // A second store beside SessionManager: the success path and the fallback path both write
        // username and isLoggedIn here, and the success path also writes name.
        sharedPreferences = getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Get data from intent
        mobile = getIntent().getStringExtra("mobile");
        name = getIntent().getStringExtra("name");
        password = getIntent().getStringExtra("password");
        // May be null when the extra is absent; verifyOtp then sends empty data, and the session
        // lookup in processSuccessfulVerification ends in the fallback path.
        responseData = getIntent().getStringExtra("response_data");

        initViews();
        setupClickListeners();
    }

    private void initViews() {
        etOtp = findViewById(R.id.etOtp);
        btnVerify = findViewById(R.id.btnVerify);
        tvResendOtp = findViewById(R.id.tvResendOtp);
    }

    private void setupClickListeners() {
        // Blank or whitespace-only input is rejected here, so verifyOtp always receives a
        // non-empty, trimmed code.
        btnVerify.setOnClickListener(v -> {
            String otp = etOtp.getText().toString().trim();
            if (TextUtils.isEmpty(otp)) {
                Toast.makeText(this, "Please enter OTP", Toast.LENGTH_SHORT).show();
                return;
            }
            verifyOtp(otp);
        });

        tvResendOtp.setOnClickListener(v -> {
            resendOtp();
        });
    }

    /**
     * Reposts the original sign-up fields to send-otp, which issues a new code. The link is
     * disabled until each outcome below calls resetResendButton, so it cannot be tapped twice
     * while a request is pending.
     */
    private void resendOtp() {
        tvResendOtp.setText("RESENDING...");
        tvResendOtp.setEnabled(false);

        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("name", name);
            jsonBody.put("mobile", mobile);
            jsonBody.put("pass", password);
            jsonBody.put("terms", "1");

            RequestBody body = RequestBody.create(
                    MediaType.parse("application/json"), jsonBody.toString());

            Request request = new Request.Builder()
                    .url(BASE_URL + "send-otp/")
                    .post(body)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "Resend OTP failed", e);
                    runOnUiThread(() -> {
                        resetResendButton();
                        Toast.makeText(OtpVerificationActivity.this,
                                "Failed to resend OTP. Try again.", Toast.LENGTH_SHORT).show();
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read here on the worker thread because an OkHttp body can be
                    // consumed only once and reading it may block; a missing body becomes empty
                    // text.
                    String responseBody = response.body() != null
                            ? response.body().string()
                            : "";
                    Log.d(TAG, "Resend OTP response: " + responseBody);

                    runOnUiThread(() -> {
                        if (!TextUtils.isEmpty(responseBody)) {
                            try {
                                JSONObject json = new JSONObject(responseBody);
                                boolean success = json.optBoolean("success", false);

                                // On success the whole reply replaces responseData, so the next
                                // verify sends the data tied to the new code rather than the first
                                // one.
                                if (success) {
                                    // Update response data with new OTP
                                    responseData = responseBody;
                                    Toast.makeText(OtpVerificationActivity.this,
                                            "OTP resent successfully", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(OtpVerificationActivity.this,
                                            "Failed to resend OTP", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "JSON parsing error", e);
                                Toast.makeText(OtpVerificationActivity.this,
                                        "Response error", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(OtpVerificationActivity.this,
                                    "Empty response from server", Toast.LENGTH_SHORT).show();
                        }
                        // Runs after every branch above, including the parse error, so the link is
                        // re-enabled once any reply arrives.
                        resetResendButton();
                    });
                }
            });

        } catch (JSONException e) {
            Log.e(TAG, "JSON error", e);
            resetResendButton();
            Toast.makeText(this, "Error sending request", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Raw JSON text of the latest successful send-otp reply. It is seeded from the intent,
     * replaced by resendOtp, sent as data by verifyOtp, and parsed again by
     * processSuccessfulVerification when the verify reply carries no session.
     */
    private String responseData;

    /**
     * Posts the code with responseData to verify-otp and keeps the verify button disabled until
     * one of the branches below resets it.
     */
    private void verifyOtp(String otp) {
        btnVerify.setText("VERIFYING...");
        btnVerify.setEnabled(false);

        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("code", otp);
            // JSONObject.put drops a key whose value is null, so null is replaced with empty text
            // to keep the data key in the body.
            jsonBody.put("data", responseData != null ? responseData : "");

            RequestBody body = RequestBody.create(
                    okhttp3.MediaType.parse("application/json"),
                    jsonBody.toString()
            );

            Request request = new Request.Builder()
                    .url(BASE_URL + "verify-otp/")
                    .post(body)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "Verification failed", e);
                    runOnUiThread(() -> {
                        resetButton();
                        Toast.makeText(OtpVerificationActivity.this,
                                "Network error", Toast.LENGTH_SHORT).show();
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseBody = response.body() != null
                            ? response.body().string()
                            : "";
                    Log.d(TAG, "OTP Response: " + responseBody);

                    runOnUiThread(() -> {
                        if (!TextUtils.isEmpty(responseBody)) {
                            try {
                                JSONObject json = new JSONObject(responseBody);
                                // A missing success field, or one that cannot be read as a
                                // boolean, counts as failure and sends the reply to
                                // handleVerificationError.
                                boolean success = json.optBoolean("success", false);

                                if (success) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("verification_method", "mobile");
                                    // Logged before the session is saved, so the event is recorded
                                    // even when saving later falls back to the mobile-only login.
                                    mFirebaseAnalytics.logEvent("user_verified", bundle);
                                    processSuccessfulVerification(json);
                                } else {
                                    handleVerificationError(json);
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "JSON parse error", e);
                                Toast.makeText(OtpVerificationActivity.this,
                                        "Invalid server response", Toast.LENGTH_SHORT).show();
                                resetButton();
                            }
                        } else {
                            Toast.makeText(OtpVerificationActivity.this,
                                    "Server returned no response", Toast.LENGTH_LONG).show();
                            resetButton();
                        }
                    });
                }
            });

        } catch (JSONException e) {
            Log.e(TAG, "Request creation failed", e);
            resetButton();
            Toast.makeText(this, "Invalid data. Try again.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Chooses the session source: the verify reply's session object wins, then the one inside
     * responseData. A missing object or a parse failure goes to handleNoSessionData, so each of
     * these paths ends by opening MainActivity.
     */
    private void processSuccessfulVerification(JSONObject jsonResponse) {
        try {
            // First try to get session data from current response
            JSONObject sessionData = jsonResponse.optJSONObject("session");

            if (sessionData != null) {
                saveSessionAndNavigate(sessionData);
            } else {
                // If not in current response, check the original response data
                try {
                    JSONObject originalResponse = new JSONObject(responseData);
                    sessionData = originalResponse.optJSONObject("session");

                    if (sessionData != null) {
                        saveSessionAndNavigate(sessionData);
                    } else {
                        handleNoSessionData();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing original response data", e);
                    handleNoSessionData();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error processing verification response", e);
            handleNoSessionData();
        } finally {
            // Re-enables the button on every path, including after navigation has already called
            // finish.
            resetButton();
        }
    }

    /**
     * Missing fields become empty text rather than errors, so a partial session object is still
     * saved; only an exception thrown while saving falls back to handleNoSessionData.
     */
    private void saveSessionAndNavigate(JSONObject sessionData) {
        try {
            // Extract complete session information
            String userId = sessionData.optString("userid", "");
            String token = sessionData.optString("token", "");
            String userName = sessionData.optString("name", "");
            String userLevel = sessionData.optString("level", "");

            // Debug logging
            Log.d(TAG, "✅ Saving session data:");
            Log.d(TAG, "  - UserID: " + userId);
            Log.d(TAG, "  - Token: " + (TextUtils.isEmpty(token) ? "" : "[hidden]"));
            Log.d(TAG, "  - Name: " + userName);
            Log.d(TAG, "  - Level: " + userLevel);

            // Save complete session data
            sessionManager.saveCompleteSession(userId, mobile, token, userName, userLevel);

            // Also save to SharedPreferences
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("username", mobile); // Use mobile as username
            editor.putString("name", userName); // Use name from session
            editor.putBoolean("isLoggedIn", true);
            editor.apply();

            Toast.makeText(this, "Registration successful!", Toast.LENGTH_LONG).show();
            navigateToMainActivity();

        } catch (Exception e) {
            Log.e(TAG, "Error saving session data", e);
            handleNoSessionData();
        }
    }

    /**
     * Fallback login without server session data: it stores the mobile as the username, marks the
     * user logged in at the current time and mirrors the flag into UserPrefs. No user id or token
     * is saved on this path.
     */
    private void handleNoSessionData() {
        Log.e(TAG, "No session data found in response");

        // Fallback: Use mobile number as username
        sessionManager.saveUsername(mobile);
        sessionManager.setLoggedIn(true);
        sessionManager.setLoginTime(System.currentTimeMillis());

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("username", mobile);
        editor.putBoolean("isLoggedIn", true);
        editor.apply();

        Toast.makeText(this, "Verification succeeded!", Toast.LENGTH_LONG).show();
        navigateToMainActivity();
    }

    /**
     * Picks the message to show: the string at value[0].value when a value key exists, else
     * message, else the default. A malformed value array keeps the default because the failing
     * getter throws before the assignment.
     */
    private void handleVerificationError(JSONObject jsonResponse) {
        String errorMessage = "OTP verification failed";
        try {
            if (jsonResponse.has("value")) {
                errorMessage = jsonResponse.getJSONArray("value")
                        .getJSONObject(0)
                        .getString("value");
            } else if (jsonResponse.has("message")) {
                errorMessage = jsonResponse.getString("message");
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing error message", e);
        }

        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        resetButton();
    }

    /**
     * The flags and finish together remove this screen from the back stack, so Back from
     * MainActivity does not return to code entry.
     */
    private void navigateToMainActivity() {
        Intent intent = new Intent(OtpVerificationActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void resetButton() {
        btnVerify.setText("VERIFY OTP");
        btnVerify.setEnabled(true);
    }

    private void resetResendButton() {
        tvResendOtp.setText("RESEND OTP");
        tvResendOtp.setEnabled(true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super has finished the activity, so closing uses the slide-left and
        // slide-right pair instead of the default transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
