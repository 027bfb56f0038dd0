/*
 * Opens the phone dialer with a number fetched through ApiHelper.fetchSettings, then closes
 * itself. onCreate sets no layout and only starts the fetch. The callback strips the number down
 * to digits, then either makeCall opens the dialer or showError shows a toast. Both of those paths
 * end by calling finish.
 */
package com.ralvavia.luckyboss;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class CallActivity extends AppCompatActivity {
    private static final String TAG = "CallActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "Activity created - starting call flow");

        // Get phone number from API
        ApiHelper.fetchSettings(new ApiHelper.SettingsCallback() {
            @Override
            public void onPhoneNumberReceived(String phoneNumber) {
                Log.d(TAG, "Received phone number from API: " + phoneNumber);

                // Clean the phone number (remove all non-digit characters)
                String cleanNumber = phoneNumber.replaceAll("[^0-9]", "");
                Log.d(TAG, "Cleaned phone number: " + cleanNumber);

                if (cleanNumber.length() >= 10) {
                    Log.d(TAG, "Valid phone number detected, opening dialer");
                    makeCall(cleanNumber);
                } else {
                    Log.e(TAG, "Invalid phone number from API: " + cleanNumber);
                    showError("Invalid phone number from API");
                }
            }

            @Override
            public void onSettingsReceived(JSONObject setting) {
                // Not used in call activity
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "API Error: " + error);
                showError("Failed to get phone number: " + error);
            }
        });
    }

    private void makeCall(String phoneNumber) {
        try {
            String telUri = "tel:" + phoneNumber;
            Log.d(TAG, "Preparing dial intent with URI: " + telUri);

            // ACTION_DIAL only fills in the dialer and lets the user place the call, so no call
            // permission is needed.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(telUri));
            startActivity(intent);

            // finish removes this screen so the user does not come back to an empty activity from
            // the dialer.
            finish();
            Log.d(TAG, "Dialer intent started successfully");

        } catch (Exception e) {
            Log.e(TAG, "Failed to open dialer", e);
            showError("Failed to open phone dialer");
        }
    }

    private void showError(String message) {
        Log.e(TAG, "Showing error to user: " + message);
        // The toast is posted with runOnUiThread so this method can be called from the callback
        // whatever thread it runs on. finish then closes the activity; the toast still shows
        // because it is not tied to this screen's layout.
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
        finish();
    }
}
