package com.ralvavia.luckyboss;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiHelper {
    private static final String TAG = "SettingsAPI";
    /** Server root, from the system property "luckyboss.server"; each URL adds its own path. */
    public static final String SERVER = System.getProperty("luckyboss.server", "http://localhost:8080/");
    private static final String BASE_URL = SERVER + "api/native/";

    public interface SettingsCallback {
        void onPhoneNumberReceived(String phoneNumber);
        void onError(String error);
        /**
         * A JSONException thrown here is caught by fetchSettings and reported through onError.
         */
        void onSettingsReceived(JSONObject response) throws JSONException;
    }

    /**
     * Reads a reply's body on OkHttp's thread, "" when it has none. A connection lost while reading
     * goes to the callback's onFailure, like any network error, and null comes back.
     */
    public static String readBody(Call call, Response response, Callback callback) {
        try {
            return response.body() != null ? response.body().string() : "";
        } catch (IOException e) {
            callback.onFailure(call, e);
            return null;
        }
    }

    public static void fetchSettings(SettingsCallback callback) {
        // A new client is built on every call: 10 s connect timeout, 30 s read timeout.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        RequestBody requestBody = new FormBody.Builder()
                .add("t", "1")
                .build();

        Request request = new Request.Builder()
                .url(BASE_URL + "setting/")
                .post(requestBody)
                .build();

        // Runs asynchronously, and every callback method is invoked on an OkHttp background thread
        // rather than the caller's thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String errorMessage = "API call failed: " + e.getMessage();
                Log.e(TAG, errorMessage);
                if (callback != null) {
                    callback.onError(errorMessage);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    //noinspection ExtractMethodRecommender
                    if (response.isSuccessful()) {
                        // The body can be read only once, so it is kept as a string and parsed
                        // again below.
                        String responseData = response.body().string();
                        JSONObject responseJson = new JSONObject(responseData);
                        // onSettingsReceived gets the whole parsed response before the metadata
                        // path is read, so it still fires when the later extraction throws.
                        callback.onSettingsReceived(responseJson);
                        // Log the complete response for debugging
                        Log.d(TAG, "Complete Settings Response: " + responseData);

                        // Extract metadata JSON from response
                        String jsonResponseString = new JSONObject(responseData)
                                .getJSONObject("value")
                                .getJSONObject("row")
                                .getString("metadata");

                        // Parse metadata to get contact info
                        JSONObject jsonResponse = new JSONObject(jsonResponseString).getJSONObject("contact");

                        // Log the extracted contact info
                        Log.d(TAG, String.valueOf(jsonResponse));

                        // Extract phone number with fallback
                        String phoneNumber = jsonResponse.optString("callmobile", "");

                        Log.d(TAG, "Extracted Phone Number: " + phoneNumber);

                        if (callback != null) {
                            // An empty string is passed when the contact has no "callmobile"
                            // field.
                            callback.onPhoneNumberReceived(phoneNumber);
                        }
                    } else {
                        response.close();
                        String errorMessage = "API error: " + response.code();
                        Log.e(TAG, errorMessage);
                        if (callback != null) {
                            callback.onError(errorMessage);
                        }
                    }
                } catch (Exception e) {
                    // Any exception lands here, including missing JSON keys and exceptions thrown
                    // by onSettingsReceived, and is reported through onError.
                    String errorMessage = "Parsing error: " + e.getMessage();
                    Log.e(TAG, errorMessage);
                    if (callback != null) {
                        callback.onError(errorMessage);
                    }
                }
            }
        });
    }
}
