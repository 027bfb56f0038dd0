/*
 * Opens a WhatsApp chat with the number given by the settings API, without showing a layout of its
 * own. onCreate asks ApiHelper.fetchSettings for the number, strips every non-digit, and passes at
 * least ten remaining digits to openWhatsApp. openWhatsApp starts an ACTION_VIEW intent on a wa.me
 * link and finishes the activity. Every failure path ends in showError, which shows a toast and
 * finishes.
 */
package com.ralvavia.luckyboss;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

public class ChatActivity extends BaseActivity {

    private static final String TAG = "ChatActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.d(TAG, "Activity created - starting WhatsApp chat flow");
        
        // Fetch phone number and immediately open WhatsApp
        ApiHelper.fetchSettings(new ApiHelper.SettingsCallback() {
            @Override
            public void onPhoneNumberReceived(String phoneNumber) {
                Log.d(TAG, "Received phone number from API: " + phoneNumber);
                
                // Clean the phone number
                String cleanPhoneNumber = phoneNumber.replaceAll("[^0-9]", "");
                Log.d(TAG, "Cleaned phone number: " + cleanPhoneNumber);
                
                // Example: a formatted number with ten digits among spaces and dashes keeps those
                // ten digits and passes. Fewer than ten digits is rejected.
                if (cleanPhoneNumber.length() >= 10) {
                    Log.d(TAG, "Valid phone number detected, opening WhatsApp");
                    ChatActivity.this.openWhatsApp(cleanPhoneNumber);
                } else {
                    Log.e(TAG, "Invalid phone number from API: " + cleanPhoneNumber);
                    ChatActivity.this.showError("Invalid phone number from API");
                }
            }
            
            @Override
            public void onSettingsReceived(JSONObject setting) {
                // Not used for this activity
            }
            
            @Override
            public void onError(String error) {
                Log.e(TAG, "API Error: " + error);
                ChatActivity.this.showError("Failed to get phone number: " + error);
            }
        });
    }

    private void openWhatsApp(String phoneNumber) {
        try {
            // wa.me expects bare digits with the country code: a 10-digit number gets India's 91.
            String url = "https://wa.me/" + (phoneNumber.length() == 10 ? "91" : "") + phoneNumber;
            Log.d(TAG, "Opening WhatsApp with URL: " + url);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
            // finish runs right after launch, so this activity does not stay on the back stack.
            finish(); // Close this activity after opening WhatsApp
            Log.d(TAG, "WhatsApp intent started successfully");
        } catch (Exception e) {
            // This also catches ActivityNotFoundException, which is thrown when no installed app
            // handles the link.
            Log.e(TAG, "WhatsApp not installed", e);
            showError("WhatsApp not installed.");
        }
    }

    private void showError(String message) {
        Log.e(TAG, "Showing error to user: " + message);
        // runOnUiThread posts the toast to the main thread whichever thread calls this, while
        // finish runs on the calling thread.
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
        finish(); // Close activity if there's an error
    }
}
