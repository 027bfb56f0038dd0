/*
 * Runs the first step of a password reset: it checks the entered mobile number, posts it as JSON
 * to the forgot-password endpoint and, on a "success" reply that carries vid, vtoken and vcode,
 * opens VerifyOTPActivityPassword with those values plus the number and token. The network
 * callback runs off the UI thread and hands the reply back through runOnUiThread, where the button
 * is re-enabled before the reply is parsed. When that screen returns RESULT_OK for request code
 * 101, the activity opens ResetPasswordActivity with the stored number and token and finishes. The
 * fields mobileNumber and token carry state from the request to the result handler.
 */
package com.ralvavia.luckyboss;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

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

public class ForgotPasswordActivity extends BaseActivity {
    private static final String TAG = "ForgotPasswordActivity";
    /**
     * Endpoint paths are appended to this, so "forgot-password/" becomes ApiHelper.SERVER +
     * "api/native/forgot-password/".
     */
    private static final String BASE_URL = ApiHelper.SERVER + "api/native/";

    private TextInputEditText etMobileNumber;
    private TextInputLayout tilMobileNumber;
    private TextView btnGetOTP;

    private OkHttpClient client;
    private String mobileNumber;

    /**
     * These are filled by handleOTPResponse from a success reply. The token is read again in
     * onActivityResult, so it must still be set when the verification screen returns.
     */
    private String token, vid, vtoken, vcode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgotpasswordactivity);

        initializeViews();
        setupHttpClient();
        setupClickListeners();
    }

    private void initializeViews() {
        etMobileNumber = findViewById(R.id.etMobileNumber);
        // This assumes the edit text sits exactly two levels below its TextInputLayout. A
        // different nesting in the layout makes this cast fail at startup.
        tilMobileNumber = (TextInputLayout) etMobileNumber.getParent().getParent();
        btnGetOTP = findViewById(R.id.btnGetOTP);
    }

    private void setupHttpClient() {
        // Each call gets up to 30 seconds to connect and 30 seconds for each read and write.
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    private void setupClickListeners() {
        btnGetOTP.setOnClickListener(v -> requestOTP());
    }

    private void requestOTP() {
        // The number is kept in a field so that onActivityResult can pass it on to the reset
        // screen.
        mobileNumber = etMobileNumber.getText().toString().trim();
        tilMobileNumber.setError(null);

        // Only the length is checked. "98765" is rejected, while any text of 10 or more characters
        // passes, digits or not.
        if (TextUtils.isEmpty(mobileNumber) || mobileNumber.length() < 10) {
            tilMobileNumber.setError("Please enter a valid mobile number");
            return;
        }
        // Disabling the button blocks a second request while one is pending. onFailure, the reply
        // path and the JSON error path re-enable it through resetButton.
        btnGetOTP.setText("SENDING...");
        btnGetOTP.setEnabled(false);

        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("user", mobileNumber);
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonBody.toString());

            Request request = new Request.Builder()
                    .url(BASE_URL + "forgot-password/")
                    .post(body)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Accept", "application/json")
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "Network error", e);
                    // OkHttp callbacks run on its own thread, so views and toasts are touched only
                    // inside runOnUiThread.
                    runOnUiThread(() -> {
                        resetButton();
                        Toast.makeText(ForgotPasswordActivity.this, "Network error. Please try again.", Toast.LENGTH_LONG).show();
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body can be read only once, and it must be read here on OkHttp's
                    // background thread. Non-2xx replies also arrive here and are judged by their
                    // "status" field. A connection lost while reading is reported like any network
                    // error.
                    String responseBody = ApiHelper.readBody(call, response, this);
                    if (responseBody == null) return;
                    Log.d(TAG, "OTP Response received");

                    runOnUiThread(() -> {
                        resetButton();
                        handleOTPResponse(responseBody);
                    });
                }
            });

        } catch (JSONException e) {
            Log.e(TAG, "JSON error", e);
            resetButton();
            Toast.makeText(this, "Failed to send request. Try again.", Toast.LENGTH_LONG).show();
        }
    }

    private void handleOTPResponse(String responseBody) {
        try {
            JSONObject json = new JSONObject(responseBody);
            // getString throws when "status" is missing, which leads to the "Unexpected response"
            // toast. Any status other than "success" shows the text from extractErrorMessage.
            if ("success".equals(json.getString("status"))) {
                JSONObject value = json.getJSONObject("value");
                vid = value.optString("vid");
                vtoken = value.optString("vtoken");
                vcode = value.optString("vcode");
                token = value.optString("token");

                // optString returns "" for a missing key. In that case the token is read from the
                // redirect URL's "token" query parameter, so ".../reset?token=abc" gives "abc".
                if (TextUtils.isEmpty(token) && value.has("redirect")) {
                    token = extractTokenFromRedirectUrl(value.getString("redirect"));
                }

                Log.d(TAG, "Extracted parameters - VID: " + vid);

                // The token is not required here, so it may stay empty, or be null when the
                // redirect URL has no token parameter.
                if (TextUtils.isEmpty(vid) || TextUtils.isEmpty(vtoken) || TextUtils.isEmpty(vcode)) {
                    Toast.makeText(this, "Invalid response from server. Please try again.", Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, VerifyOTPActivityPassword.class);
                intent.putExtra("mobile", mobileNumber);
                intent.putExtra("token", token);
                intent.putExtra("vid", vid);
                intent.putExtra("vtoken", vtoken);
                intent.putExtra("vcode", vcode);
                // Request code 101 is the value that onActivityResult matches.
                startActivityForResult(intent, 101);
            } else {
                String errorMessage = extractErrorMessage(json);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }

        } catch (JSONException e) {
            Log.e(TAG, "JSON parsing error", e);
            Toast.makeText(this, "Unexpected response. Try again.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result leaves this screen open with the button enabled, so the user can
        // request a new code.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            // OTP verified successfully - launch Reset Password screen
            Intent resetIntent = new Intent(this, ResetPasswordActivity.class);
            resetIntent.putExtra("mobile", mobileNumber);
            resetIntent.putExtra("token", token);
            startActivity(resetIntent);
            finish();
        }
    }


    private String extractTokenFromRedirectUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            // This returns null when the parameter is absent. Only a thrown exception yields "".
            String token = uri.getQueryParameter("token");
            Log.d(TAG, "Extracted token from redirect URL");
            return token;
        } catch (Exception e) {
            Log.e(TAG, "Error extracting token from redirect URL", e);
            return "";
        }
    }

    /**
     * Reads the message from "value" in one of three shapes. A nested object gives its own
     * "value", a string is used as is, and an array gives the "value" of its first element. For
     * example, {"status":"error","value":[{"value":"User not found"}]} gives "User not found". A
     * missing key, an empty array, or a first element that is not an object (getJSONObject throws)
     * ends at the generic message.
     */
    private String extractErrorMessage(JSONObject json) {
        try {
            if (json.has("value")) {
                Object value = json.get("value");
                if (value instanceof JSONObject) {
                    JSONObject valueObj = (JSONObject) value;
                    return valueObj.optString("value", "Failed to send OTP");
                } else if (value instanceof String) {
                    return (String) value;
                } else if (value instanceof JSONArray) {
                    JSONArray valueArray = (JSONArray) value;
                    if (valueArray.length() > 0) {
                        JSONObject firstError = valueArray.getJSONObject(0);
                        return firstError.optString("value", "Failed to send OTP");
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error extracting error message", e);
        }
        return "Failed to send OTP. Please try again.";
    }

    private void resetButton() {
        btnGetOTP.setText("GET OTP");
        btnGetOTP.setEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (client != null) {
            // This cancels the client's queued and running calls when the activity is destroyed.
            client.dispatcher().cancelAll();
        }
    }
}
