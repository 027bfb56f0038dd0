package com.ralvavia.luckyboss;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Consumer;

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
 * Parent of every activity: logout, leaving the app, and the JSON calls of the account screens.
 */
public class BaseActivity extends AppCompatActivity {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /** Takes the server's JSON answer on the main thread. */
    protected interface JsonAnswer {
        void onAnswer(JSONObject json) throws JSONException;
    }

    /**
     * POSTs a JSON object of the given keys and values to the server's api/native/ path. The parsed
     * answer comes on the main thread; onError gets a message when the call or its answer fails.
     */
    protected void postJson(String path, JsonAnswer answer, Consumer<String> onError, String... keysAndValues) {
        JSONObject body = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                body.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            onError.accept("Error sending request");
            return;
        }
        Request request = new Request.Builder()
                .url(ApiHelper.SERVER + "api/native/" + path)
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString()))
                .build();
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> onError.accept("Network error. Try again."));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = ApiHelper.readBody(call, response, this);
                if (responseBody == null) return;
                runOnUiThread(() -> {
                    try {
                        answer.onAnswer(new JSONObject(responseBody));
                    } catch (JSONException e) {
                        onError.accept("Invalid server response");
                    }
                });
            }
        });
    }

    /**
     * Today's date in India as yyyy-MM-dd, the form of the server's bid and result dates, on a
     * device in any zone.
     */
    protected static String todayInIndia() {
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        dayFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        return dayFormat.format(new Date());
    }

    /**
     * Today in India at a server time of day ("HH:mm:ss", India time), on a device in any zone. Only
     * the time of day comes from the server, so the result never rolls over into the next day.
     */
    protected static Calendar todayInIndiaAt(String time) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        Calendar parsed = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
        parsed.setTime(format.parse(time));
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
        today.set(Calendar.HOUR_OF_DAY, parsed.get(Calendar.HOUR_OF_DAY));
        today.set(Calendar.MINUTE, parsed.get(Calendar.MINUTE));
        today.set(Calendar.SECOND, parsed.get(Calendar.SECOND));
        return today;
    }

    /**
     * Clears the session (the UUID is kept) and opens LoginActivity on a cleared task.
     */
    protected void smartLogout() {
        new SessionManager(this).logout(true);
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Asks before leaving the app, and leaves it on yes.
     */
    protected void showEnhancedExitConfirmation() {
        new AlertDialog.Builder(this)
                .setTitle("Exit")
                .setMessage("Are you sure you want to exit the app?")
                .setPositiveButton("Yes", (dialog, which) -> finishAffinity())
                .setNegativeButton("No", (dialog, which) -> dialog.dismiss())
                .setCancelable(true)
                .show();
    }
}
