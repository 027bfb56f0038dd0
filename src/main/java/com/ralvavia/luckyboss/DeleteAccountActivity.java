package com.ralvavia.luckyboss;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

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
 * Deletes the account on the server after a confirmation, then clears the session as logout does.
 */
public class DeleteAccountActivity extends BaseActivity {
    private static final String TAG = "DeleteAccountActivity";
    private static final String BASE_URL = ApiHelper.SERVER + "api/native/";

    private TextView btnDelete;
    private final OkHttpClient client = new OkHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account);

        btnDelete = findViewById(R.id.btnDeleteAccount);
        findViewById(R.id.back_arrow).setOnClickListener(v -> finish());
        btnDelete.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("Delete Account")
                .setMessage("Your account, wallet and history will be deleted. Continue?")
                .setPositiveButton("Delete", (dialog, which) -> deleteAccount())
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .show());
    }

    private void deleteAccount() {
        btnDelete.setEnabled(false);
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("userid", new SessionManager(this).getUserId());
            Request request = new Request.Builder()
                    .url(BASE_URL + "delete-account/")
                    .post(RequestBody.create(MediaType.parse("application/json"), jsonBody.toString()))
                    .build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "delete-account failed", e);
                    runOnUiThread(() -> done("Network error. Try again."));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseBody = response.body() != null ? response.body().string() : "";
                    runOnUiThread(() -> {
                        try {
                            JSONObject json = new JSONObject(responseBody);
                            if (!"success".equals(json.optString("status"))) {
                                done(json.optString("message", "Account could not be deleted"));
                                return;
                            }
                            done("Account deleted");
                            smartLogout();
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
        btnDelete.setEnabled(true);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
