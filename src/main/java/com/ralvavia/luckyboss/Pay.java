package com.ralvavia.luckyboss;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Pay {
    private static final String BASE_URL = ApiHelper.SERVER + "api/native/";
    private Activity activity;
    private JSONObject querypairs;
    private SessionManager sessionManager;

    public Pay(Activity activity, JSONObject querypairs, SessionManager sessionManager) throws JSONException {
        this.activity = activity;
        this.querypairs = querypairs;
        this.sessionManager = sessionManager;
        // Throws JSONException when querypairs has no am value, and in that case no request is
        // sent.
        callInitiatePaymentAPI("upi", "Credit", querypairs.getString("am"));
    }

    private void callInitiatePaymentAPI(String method, String type, String amount) {
        // A new client is made for each payment; the call runs asynchronously, so the constructor
        // returns before any reply arrives.
        OkHttpClient client = new OkHttpClient();

        // Get userId from sessionManager
        String userId = sessionManager.getUserId();

        RequestBody formBody = new FormBody.Builder()
                .add("userid", userId)
                .add("method", method)
                .add("type", type)
                .add("amount", amount)
                .build();

        Request request = new Request.Builder()
                .url(BASE_URL+"initiate-payment/")
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("API_CALL", "Payment update failed", e);
                activity.runOnUiThread(() ->
                        Toast.makeText(activity, "Payment update failed", Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        // Parsed on the worker thread; a reply without the value[0].value.id path
                        // throws JSONException here and ends in the server-error toast instead of
                        // a launch.
                        JSONObject json = new JSONObject(response.body().string());
                        Log.d("API_CALL", "Payment info updated successfully");
                        Log.d("INITIATE PAYMENT", json.getJSONArray("value").getJSONObject(0).getJSONObject("value").getString("id"));
                        activity.runOnUiThread(()->{
                            try {
                                startUPIPaymentIntent(json.getJSONArray("value").getJSONObject(0).getJSONObject("value").getString("id")); // Start UPI intent in the main thread
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        });
                    } catch (JSONException e) {
                        Log.e("API_CALL", "Invalid payment reply", e);
                        activity.runOnUiThread(() ->
                                Toast.makeText(activity, "Server error during payment update", Toast.LENGTH_SHORT).show());
                    }
                } else {
                    // Unsuccessful replies are closed without reading the body, which releases the
                    // connection.
                    response.close();
                    Log.e("API_CALL", "Server error: " + response.code());
                    activity.runOnUiThread(() ->
                            Toast.makeText(activity, "Server error during payment update", Toast.LENGTH_SHORT).show());
                }
            }
        });
    }

    /**
     * Builds the link from the querypairs values pa, pn, tn and am plus the fixed values. If any
     * of those keys or app is missing, JSONException shows the invalid-data toast and nothing is
     * launched.
     */
    private void startUPIPaymentIntent(String txnid) {
        try {
            Uri uri = new Uri.Builder()
                    .scheme("upi")
                    .authority("pay")
                    .appendQueryParameter("pa", querypairs.getString("pa"))
                    .appendQueryParameter("pn", querypairs.getString("pn"))
                    .appendQueryParameter("mc", "5816")
                    .appendQueryParameter("tr", txnid)
                    .appendQueryParameter("tn", querypairs.getString("tn"))
                    .appendQueryParameter("am", querypairs.getString("am"))
                    .appendQueryParameter("cu", "INR")
                    .build();
            FundActivity.upiTransactionId = txnid;
            FundActivity.upiAmount = querypairs.getString("am");
            String selectedApp = querypairs.getString("app");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);

            // Each app key maps to one fixed package, so the link opens only in that app; any
            // other key shows a toast and returns before launch.
            switch (selectedApp) {
                case "GOOGLE_PAY":
                    intent.setPackage("com.google.android.apps.nbu.paisa.user");
                    break;
                case "PHONE_PE":
                    intent.setPackage("com.phonepe.app");
                    break;
                case "PAYTM":
                    intent.setPackage("net.one97.paytm");
                    break;
                default:
                    Toast.makeText(activity, "Invalid UPI app selected.", Toast.LENGTH_SHORT).show();
                    return;
            }

            // If the chosen package is not installed, this throws ActivityNotFoundException, which
            // is caught below.
            activity.startActivityForResult(intent, 1);

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(activity, "Invalid UPI data.", Toast.LENGTH_SHORT).show();
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Selected UPI app is not installed.", Toast.LENGTH_SHORT).show();
        }
    }
}
