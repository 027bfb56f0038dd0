/*
 * Runs the screen for placing one full sangam bid. On creation it reads the game details from the
 * launching intent and then starts independent network calls: the open and close panna choices
 * that fill two spinners, the India-zone clock and the wallet balance. Volley carries the panna
 * and time GETs under one tag, so onDestroy can cancel them, while OkHttp carries the wallet GET
 * and the bid POST. Submitting checks the points and both selections and then opens a confirmation
 * dialog built from the balance on screen. Only the dialog's submit button posts the bid, and a
 * successful reply clears the points field and reloads the balance.
 */
package com.ralvavia.luckyboss;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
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

public class FullSangamActivity extends BaseActivity {
    private static final String TAG = "FullSangamActivity";

    /**
     * The bid and wallet paths are appended to this base; the wallet call also adds the user id as
     * an id query parameter.
     */
    private static final String BASE_URL = ApiHelper.SERVER + "api/native/";
    private static final String BID_ENDPOINT = "play/";
    private static final String WALLET_ENDPOINT = "wallet/";
    /**
     * Both panna lists are read from this same numbers address. The open request takes each
     * element's full_s_open field and the close request takes its full_s_close field.
     */
    private static final String OPEN_PANNA_API_URL =
            ApiHelper.SERVER + "api/native/numbers/";
    private static final String CLOSE_PANNA_API_URL =
            ApiHelper.SERVER + "api/native/numbers/";
    /**
     * Returns a JSON object whose datetime field fetchIndianTime parses; Volley delivers the reply
     * on the main thread.
     */
    private static final String TIME_API_URL =
            ApiHelper.SERVER + "api/timezone/Asia/Kolkata";

    private TextView titleText;
    private TextView balanceText;
    private TextView bidAmountText;
    private TextView textTime;
    private Spinner spinnerOpenPanna;
    private Spinner spinnerClosePanna;
    private EditText pointsInput;
    private Button submitButton;
    private ImageView btnPrevious;

    /**
     * These lists are handed straight to the spinner adapters, and each response clears and
     * refills its own list before a new adapter is built on it.
     */
    private List<String> openPannaList = new ArrayList<>();
    private List<String> closePannaList = new ArrayList<>();

    private String gameId, gameName, gameType;
    private SessionManager sessionManager;
    private RequestQueue requestQueue;
    private OkHttpClient client;

    /**
     * Holds the last India time formatted as hh:mm a, such as 02:05 PM. It stays empty until the
     * time call or its fallback runs, so until then updateTimeDisplay leaves the view alone and
     * the bid summary carries an empty time.
     */
    private String currentIndianTime = "";
    /**
     * The text watcher keeps this in step with the points field and submitBid parses it again;
     * both the dialog and the bid payload read it, so it is the amount actually sent.
     */
    private int bidAmount = 0;

    /**
     * Created on the main thread in onCreate, so the minute ticker runs there and may touch views.
     */
    private Handler timeHandler;
    private Runnable timeRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_sangam);

        // Views are looked up before the intent extras and the network calls, because the
        // callbacks write into them.
        initializeViews();

        // Get intent extras
        Intent intent = getIntent();
        if (intent != null) {
            gameId = intent.getStringExtra("game_id");
            gameName = intent.getStringExtra("game_name");
            gameType = intent.getStringExtra("game_type");
        }

        // Initialize managers
        sessionManager = new SessionManager(this);
        requestQueue = Volley.newRequestQueue(this);
        // Used for the wallet and bid calls. Its callbacks run off the main thread, which is why
        // their UI work goes through runOnUiThread.
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        // Set up views
        if (titleText != null && gameName != null) {
            // When game_name is missing, the title keeps whatever the layout sets.
            titleText.setText(gameName.toUpperCase() + " - FULL SANGAM");
        }

        timeHandler = new Handler();

        // Fetch data
        fetchIndianTime();
        fetchFullSangamData();
        fetchWalletBalance();
    }

    private void initializeViews() {
        titleText = findViewById(R.id.titleText);
        balanceText = findViewById(R.id.balance_text);
        bidAmountText = findViewById(R.id.bid_amount_text);
        textTime = findViewById(R.id.text_time);

        spinnerOpenPanna = findViewById(R.id.spinner_open_panna);
        spinnerClosePanna = findViewById(R.id.spinner_close_panna);

        pointsInput = findViewById(R.id.points_input);
        submitButton = findViewById(R.id.submit_button);
        btnPrevious = findViewById(R.id.btn_previous);

        // Set up listeners
        pointsInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // An empty field gives 0. Text that does not parse as an int, such as
                    // 9999999999, falls to the catch and also gives 0.
                    bidAmount = s.toString().isEmpty() ? 0 : Integer.parseInt(s.toString());
                    updateBidAmountDisplay();
                } catch (NumberFormatException e) {
                    bidAmount = 0;
                    updateBidAmountDisplay();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Initialize bid amount display
        updateBidAmountDisplay();

        // Set up button listeners
        btnPrevious.setOnClickListener(v -> finish());

        submitButton.setOnClickListener(v -> submitBid());
    }

    /**
     * For example, 250 shows as "₹ 250" with "Bid Amount" on the line below.
     */
    private void updateBidAmountDisplay() {
        if (bidAmountText != null) {
            bidAmountText.setText("₹ " + bidAmount + "\nBid Amount");
        }
    }

    /**
     * Sends two independent GETs. Each success handler rebuilds only its own spinner and each
     * failure shows its own toast, so one list can load while the other fails.
     */
    private void fetchFullSangamData() {
        // Fetch open panna numbers
        JsonArrayRequest openPannaRequest = new JsonArrayRequest(
                com.android.volley.Request.Method.GET,
                OPEN_PANNA_API_URL,
                null,
                response -> {
                    try {
                        openPannaList.clear();
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject obj = response.getJSONObject(i);
                            String panna = obj.optString("full_s_open", "");
                            // Elements that lack the field or hold an empty string are skipped, so
                            // a spinner can hold fewer items than the array has elements.
                            if (!TextUtils.isEmpty(panna)) {
                                openPannaList.add(panna);
                            }
                        }
                        // Runs only after the loop, so the adapter is built on the complete list.
                        setupOpenPannaSpinner();
                    } catch (JSONException e) {
                        Log.e(TAG, "Error parsing open panna: " + e.getMessage());
                        showError("Failed to load open panna numbers");
                    }
                },
                error -> {
                    Log.e(TAG, "Open panna API error: " + error.getMessage());
                    showError("Failed to load open panna numbers");
                }
        );

        // Fetch close panna numbers
        JsonArrayRequest closePannaRequest = new JsonArrayRequest(
                com.android.volley.Request.Method.GET,
                CLOSE_PANNA_API_URL,
                null,
                response -> {
                    try {
                        closePannaList.clear();
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject obj = response.getJSONObject(i);
                            String panna = obj.optString("full_s_close", "");
                            if (!TextUtils.isEmpty(panna)) {
                                closePannaList.add(panna);
                            }
                        }
                        setupClosePannaSpinner();
                    } catch (JSONException e) {
                        Log.e(TAG, "Error parsing close panna: " + e.getMessage());
                        showError("Failed to load close panna numbers");
                    }
                },
                error -> {
                    Log.e(TAG, "Close panna API error: " + error.getMessage());
                    showError("Failed to load close panna numbers");
                }
        );

        // The shared tag lets onDestroy cancel the panna requests and the time request with one
        // cancelAll call.
        openPannaRequest.setTag(TAG);
        closePannaRequest.setTag(TAG);
        requestQueue.add(openPannaRequest);
        requestQueue.add(closePannaRequest);
    }

    private void setupOpenPannaSpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                R.layout.spinner_item_layout,
                openPannaList
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerOpenPanna.setAdapter(adapter);
    }

    private void setupClosePannaSpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                R.layout.spinner_item_layout,
                closePannaList
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerClosePanna.setAdapter(adapter);
    }

    private void fetchWalletBalance() {
        String userId = sessionManager.getUserId();
        // With no stored user id nothing is requested, and balanceText keeps whatever it already
        // shows, which the confirmation dialog later reads.
        if (TextUtils.isEmpty(userId)) {
            Log.d(TAG, "User ID not available");
            return;
        }

        // For example, user id 42 gives BASE_URL + "wallet/?id=42".
        String walletUrl = BASE_URL + WALLET_ENDPOINT + "?id=" + userId;

        Request request = new Request.Builder()
                .url(walletUrl)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Wallet balance request failed", e);
                // A network failure shows ₹0/-, which the confirmation dialog then reads as a
                // balance of 0.
                runOnUiThread(() -> balanceText.setText("₹0/-"));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the OkHttp thread, because string() reads the whole
                // stream; only the parsing and the view update move to the main thread.
                String responseString = response.body() != null ? response.body().string() : "";

                runOnUiThread(() -> {
                    try {
                        JSONObject json = new JSONObject(responseString);
                        // A reply without a balance field shows ₹0/-, and a balance of 500 shows
                        // ₹500/-.
                        String balance = json.optString("balance", "0");
                        balanceText.setText("₹" + balance + "/-");
                    } catch (JSONException e) {
                        Log.e(TAG, "Error parsing wallet response", e);
                        balanceText.setText("₹0/-");
                    }
                });
            }
        });
    }

    private void fetchIndianTime() {
        JsonObjectRequest timeRequest = new JsonObjectRequest(
                com.android.volley.Request.Method.GET,
                TIME_API_URL,
                null,
                response -> {
                    try {
                        // Strips the fractional seconds so the pattern with XXX can parse the
                        // offset; for example, "...T14:05:30.123456+05:30" becomes
                        // "...T14:05:30+05:30".
                        String datetime = response.getString("datetime").replaceFirst("\\.\\d+", "");

                        java.text.SimpleDateFormat inputFormat =
                                new java.text.SimpleDateFormat(
                                        "yyyy-MM-dd'T'HH:mm:ssXXX",
                                        java.util.Locale.US);

                        java.text.SimpleDateFormat outputFormat =
                                new java.text.SimpleDateFormat("hh:mm a", java.util.Locale.US);
                        // The parsed instant is formatted in the India zone whatever the device
                        // zone is, so 14:05 at +05:30 becomes 02:05 PM.
                        outputFormat.setTimeZone(
                                java.util.TimeZone.getTimeZone("Asia/Kolkata"));

                        java.util.Date date = inputFormat.parse(datetime);
                        currentIndianTime = outputFormat.format(date);

                        updateTimeDisplay();
                        // The one-minute refresh starts only once a first value is on screen.
                        startTimeUpdater();

                    } catch (Exception e) {
                        Log.e(TAG, "Error parsing time: " + e.getMessage());
                        // Any failure, whether a missing field or a bad format, falls back to the
                        // device clock read in the India zone.
                        fallbackToLocalTime();
                    }
                },
                error -> {
                    Log.e(TAG, "Time API error: " + error.toString());
                    fallbackToLocalTime();
                }
        );

        timeRequest.setTag(TAG);
        requestQueue.add(timeRequest);
    }

    /**
     * Gives the same hh:mm a output from the device clock, so a time still appears when the time
     * service can't be reached.
     */
    private void fallbackToLocalTime() {
        java.util.Calendar cal =
                java.util.Calendar.getInstance(
                        java.util.TimeZone.getTimeZone("Asia/Kolkata"));

        java.text.SimpleDateFormat sdf =
                new java.text.SimpleDateFormat(
                        "hh:mm a", java.util.Locale.US);
        sdf.setTimeZone(
                java.util.TimeZone.getTimeZone("Asia/Kolkata"));

        currentIndianTime = sdf.format(cal.getTime());
        updateTimeDisplay();
        startTimeUpdater();
    }

    private void updateTimeDisplay() {
        if (textTime != null && !currentIndianTime.isEmpty()) {
            textTime.setText(currentIndianTime);
        }
    }

    /**
     * Every refresh reads the device clock, so the server time sets only the first value shown.
     */
    private void startTimeUpdater() {
        // Removing the earlier ticker first means that calling this twice never leaves two
        // runnables posting.
        if (timeRunnable != null) {
            timeHandler.removeCallbacks(timeRunnable);
        }

        timeRunnable = new Runnable() {
            @Override
            public void run() {
                java.util.Calendar cal =
                        java.util.Calendar.getInstance(
                                java.util.TimeZone.getTimeZone("Asia/Kolkata"));

                java.text.SimpleDateFormat sdf =
                        new java.text.SimpleDateFormat(
                                "hh:mm a", java.util.Locale.US);
                sdf.setTimeZone(
                        java.util.TimeZone.getTimeZone("Asia/Kolkata"));

                currentIndianTime = sdf.format(cal.getTime());
                updateTimeDisplay();

                // Reposts itself every 60,000 ms. The first tick comes one minute after start,
                // because the first value is already on screen.
                timeHandler.postDelayed(this, 60000);
            }
        };

        timeHandler.postDelayed(timeRunnable, 60000);
    }

    /**
     * Checks run in this order: empty points, then parsing, then the range of 10 to 100000, then
     * both selections. The first check that fails shows a toast, and nothing else happens.
     */
    private void submitBid() {
        // An empty or not yet filled spinner has no selected item, which gives an empty string
        // that the selection check catches.
        String openPanna = spinnerOpenPanna.getSelectedItem() != null ? spinnerOpenPanna.getSelectedItem().toString() : "";
        String closePanna = spinnerClosePanna.getSelectedItem() != null ? spinnerClosePanna.getSelectedItem().toString() : "";
        String bidPoints = pointsInput.getText().toString().trim();

        if (TextUtils.isEmpty(bidPoints)) {
            showError("Please enter bid amount");
            return;
        }

        try {
            // Parses the trimmed text again rather than relying on the watcher. For example, 9 is
            // rejected, 10 and 100000 pass, and 100001 is rejected; bidAmount keeps the parsed
            // value even when a range check rejects it.
            bidAmount = Integer.parseInt(bidPoints);
            if (bidAmount < 10) {
                showError("Minimum bid amount is ₹10");
                return;
            }

            if (bidAmount > 100000) {
                showError("Maximum bid amount is ₹1,00,000");
                return;
            }

            if (TextUtils.isEmpty(openPanna) || TextUtils.isEmpty(closePanna)) {
                showError("Please select both Open Panna and Close Panna");
                return;
            }

        } catch (NumberFormatException e) {
            showError("Please enter valid bid amount");
            return;
        }

        // No network call happens here; the bid is sent only if the dialog's submit button is
        // tapped.
        String bidDetails = createBidSummary(openPanna, closePanna);
        showCustomConfirmationDialog(bidDetails, openPanna, closePanna);
    }

    /**
     * Builds five lines from gameName, the two pannas, bidAmount and currentIndianTime, using
     * their values at the moment of the call.
     */
    private String createBidSummary(String openPanna, String closePanna) {
        StringBuilder summary = new StringBuilder();
        summary.append("Game: ").append(gameName).append(" - FULL SANGAM\n");
        summary.append("Open Panna: ").append(openPanna).append("\n");
        summary.append("Close Panna: ").append(closePanna).append("\n");
        summary.append("Points: ₹").append(bidAmount).append("\n");
        summary.append("Time: ").append(currentIndianTime).append("\n");
        return summary.toString();
    }

    /**
     * Called on the main thread from the dialog's submit button. Builds a one-element JSON array
     * holding one bid object and posts it; a JSONException from put goes to the dialog handler's
     * toast.
     */
    private void placeBid(String openPanna, String closePanna) throws JSONException {
        String userId = sessionManager.getUserId();

        if (TextUtils.isEmpty(userId)) {
            Log.e(TAG, "User ID is empty. Cannot place bid.");
            runOnUiThread(() -> showError("User not logged in."));
            return;
        }

        JSONArray payloadArray = new JSONArray();
        JSONObject gameData = new JSONObject();
        gameData.put("userid", userId);
        gameData.put("gid", gameId);
        gameData.put("bid_type", "full_sangam");
        // total and full_sangam_point both carry bidAmount, since a full sangam bid is a single
        // entry.
        gameData.put("total", bidAmount);

        // The date is sent as a yyyy-MM-dd string, in India's time zone.
        String currentDate = todayInIndia();
        gameData.put("date", currentDate);

        JSONArray openPannaArray = new JSONArray();
        openPannaArray.put(openPanna);
        gameData.put("open_panna", openPanna);

        JSONArray closePannaArray = new JSONArray();
        closePannaArray.put(closePanna);
        gameData.put("close_panna", closePanna);

        JSONArray pointsArray = new JSONArray();
        pointsArray.put(bidAmount);
        gameData.put("full_sangam_point", bidAmount);

        // The server receives an array, such as
        // [{"userid":"42","gid":"7","bid_type":"full_sangam",...}].
        payloadArray.put(gameData);

        String bidApiUrl = BASE_URL + BID_ENDPOINT;
        Log.d(TAG, "Posting bid to: " + bidApiUrl);
        Log.d(TAG, "Payload: " + payloadArray.toString());

        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                payloadArray.toString()
        );

        Request request = new Request.Builder()
                .url(bidApiUrl)
                .post(body)
                .build();

        // On the main thread the reply is sorted in this order: empty body, then low-balance text,
        // then a body that is not JSON, then the status field.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Bid submission failed", e);
                runOnUiThread(() -> showError("Network error. Please check your connection and try again."));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = response.body() != null ? response.body().string() : "";
                Log.d(TAG, "Bid API Response: " + responseBody);

                runOnUiThread(() -> {
                    try {
                        if (TextUtils.isEmpty(responseBody)) {
                            showError("Empty response from server");
                            return;
                        }

                        // Matched against the raw text before JSON parsing, so these messages are
                        // caught whether or not the body is JSON.
                        if (responseBody.contains("Point Balance is Low") || responseBody.contains("Insufficient balance")) {
                            showError("Insufficient balance. Please add funds to your wallet.");
                            return;
                        }

                        JSONObject json;
                        try {
                            json = new JSONObject(responseBody);
                        } catch (JSONException e) {
                            // A body that is not JSON is shown to the user as it came.
                            showError("Server response: " + responseBody);
                            return;
                        }

                        String status = json.optString("status", "").toLowerCase();
                        String message = json.optString("message", "");

                        // Only a status of notice, compared without regard to case, counts as
                        // success; any other value goes to the message branch.
                        if (status.equals("notice")) {
                            showError("✅ Bid placed successfully!");
                            clearBidInputs();
                            // Reloads the balance from the server after a successful bid.
                            fetchWalletBalance();
                        } else {
                            // Uses the message field first, then the error field, then a fixed
                            // fallback text.
                            String displayMessage = message;
                            if (TextUtils.isEmpty(displayMessage)) {
                                displayMessage = json.optString("error", "");
                            }
                            if (TextUtils.isEmpty(displayMessage)) {
                                displayMessage = "Bid failed. Please try again.";
                            }
                            showError(displayMessage);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error processing response", e);
                        showError("Error processing server response");
                    }
                });
            }
        });
    }

    /**
     * Setting empty text also fires the watcher, which sets bidAmount to 0 and refreshes the
     * display. The spinner choices are kept.
     */
    private void clearBidInputs() {
        pointsInput.setText("");
        bidAmount = 0;
        updateBidAmountDisplay();
    }

    /**
     * Shows the bid count, the amount, and the balance before and after. setCancelable(false)
     * means back and outside touches don't close it, so only its two buttons do.
     */
    private void showCustomConfirmationDialog(String bidDetails, String openPanna, String closePanna) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_bid_confirmation);
        dialog.setCancelable(false);

        // Recovers the balance from the text the wallet call wrote into balanceText by dropping
        // every character but digits and the decimal point, in whole rupees. For example, "₹500/-"
        // and "₹500.75/-" give 500. The failure text "₹0/-", or a balance not loaded yet, gives 0.
        String cleanBalance = balanceText.getText().toString().replaceAll("[^0-9.]", "");
        int currentBalance = TextUtils.isEmpty(cleanBalance) ? 0 : (int) Double.parseDouble(cleanBalance);

        // The dialog always shows one bid, so the total is just bidAmount.
        int totalAmount = bidAmount;
        int remainingBalance = currentBalance - totalAmount;

        TextView gameNameText = dialog.findViewById(R.id.dialog_game_name);
        TextView totalBidsText = dialog.findViewById(R.id.dialog_total_bids);
        TextView totalAmountText = dialog.findViewById(R.id.dialog_total_amount);
        TextView walletBeforeText = dialog.findViewById(R.id.dialog_wallet_before);
        TextView walletAfterText = dialog.findViewById(R.id.dialog_wallet_after);
        TextView cancelBtn = dialog.findViewById(R.id.dialog_cancel_btn);
        TextView submitBtn = dialog.findViewById(R.id.dialog_submit_btn);

        gameNameText.setText(gameName.toUpperCase() + " - FULL SANGAM");
        totalBidsText.setText("1");
        totalAmountText.setText("₹" + totalAmount);
        walletBeforeText.setText("₹" + currentBalance);
        // A shortfall shows ₹0 instead of a negative figure; for example, a balance of 50 and a
        // bid of 100 show ₹0, and the submit button stays available.
        walletAfterText.setText("₹" + (remainingBalance >= 0 ? remainingBalance : 0));

        cancelBtn.setOnClickListener(v -> dialog.dismiss());

        // Dismisses the dialog first and then posts; the outcome arrives later as a toast.
        submitBtn.setOnClickListener(v -> {
            dialog.dismiss();
            try {
                placeBid(openPanna, closePanna);
            } catch (JSONException e) {
                showError("Error placing bid: " + e.getMessage());
            }
        });

        dialog.show();

        // The width is set after show() so the dialog spans the screen width while its height
        // follows its content.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Also used for success messages, always as a long toast.
     */
    private void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            // cancelAll stops the tagged Volley callbacks from reaching this activity, and stop
            // shuts down the queue's threads.
            requestQueue.cancelAll(TAG);
            requestQueue.stop();
        }
        if (timeHandler != null && timeRunnable != null) {
            // Stops the minute ticker so it no longer posts updates to the views of a destroyed
            // activity.
            timeHandler.removeCallbacks(timeRunnable);
        }
    }
}
