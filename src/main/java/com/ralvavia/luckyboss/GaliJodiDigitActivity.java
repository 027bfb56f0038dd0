/*
 * An Android screen where the user types a bid amount for each jodi entry in a server-supplied
 * list, sees the running total, confirms it against the wallet balance and posts everything as one
 * JSON bid. onCreate reads the game id, name and type from the intent, builds an OkHttp client and
 * a Volley queue, and then starts four independent requests: game status, which can set
 * hasGaliResult and block submission; Indian time, for the clock label; the jodi list, which fills
 * jodiDigitsList and zeroes bidAmounts; and the wallet balance label. bidAmounts is the shared
 * state: the adapter's text watchers write it, and the total label, submit validation,
 * confirmation dialog and payload builder read it. Submission runs submitBids, then
 * showConfirmationDialog, then placeBid; on success the inputs are cleared and the balance is
 * fetched again.
 */
package com.ralvavia.luckyboss;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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

public class GaliJodiDigitActivity extends BaseActivity {

    private static final String TAG = "GaliJodiDigitActivity";
    /**
     * Used only for the wallet request; the other endpoints build their URLs directly from
     * ApiHelper.SERVER.
     */
    private static final String BASE_URL = ApiHelper.SERVER + "api/native/";
    /**
     * Expected to return a JSON object whose "datetime" field fetchIndianTime parses.
     */
    private static final String TIME_API_URL = ApiHelper.SERVER + "api/timezone/Asia/Kolkata";
    private static final String WALLET_ENDPOINT = "wallet/";
    boolean isOpenTimePassed, isCloseTimePassed;

    // Views
    private TextView titleText, bidAmountText, textTime;
    private Button submitButton;
    private TextView balanceText;
    private RecyclerView recyclerView;

    // Data
    private String gameId, gameName, gameType;
    private JodiDigitAdapter adapter;
    private List<JodiDigitData> jodiDigitsList;
    /**
     * Only digits from a parsed list get an initial 0 entry, and the adapter's watchers then
     * overwrite them as the user types; every reader ignores values that are not above zero.
     */
    private Map<String, Integer> bidAmounts; // Key: jodiDigit (e.g., "00") -> Value: bid amount

    // Network & Time
    private RequestQueue requestQueue;
    /**
     * OkHttp carries the wallet and bid calls; Volley carries the status, time and list requests,
     * which is why onDestroy can cancel only the Volley ones by tag.
     */
    private OkHttpClient client;

    private SessionManager sessionManager;
    private Handler timeHandler;
    private Runnable timeRunnable;
    /**
     * Holds an "hh:mm a" string and stays empty until the time fetch or the local fallback fills
     * it; updateTimeDisplay does nothing while it is empty.
     */
    private String currentIndianTime = "";

    private static final String API_URL = ApiHelper.SERVER + "api/native/numbers/";

    /**
     * Set only by parseGameStatus for the gali type. It stays false until the status response
     * arrives, or if that request fails, so submitBids does not block bids in those cases.
     */
    private boolean hasGaliResult = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gali_jodi_digit_);

        // Get intent data
        Intent intent = getIntent();
        if (intent != null) {
            isOpenTimePassed = intent.getBooleanExtra("isOpenTimePassed", false);
            isCloseTimePassed = intent.getBooleanExtra("isCloseTimePassed", false);
            gameType = intent.getStringExtra("game_type");
        }

        // A null or empty game id makes fetchGameStatus skip its request, which leaves
        // hasGaliResult false.
        gameId = intent.getStringExtra("game_id");
        gameName = intent.getStringExtra("game_name");
        gameType = intent.getStringExtra("game_type");
        this.sessionManager = new SessionManager(this);
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        // Initialize views
        initializeViews();

        // Initialize network components
        requestQueue = Volley.newRequestQueue(this);
        // The list and map must exist before the fetches start, because the response callbacks
        // clear and write into them.
        jodiDigitsList = new ArrayList<>();
        bidAmounts = new HashMap<>();

        // Set game name if available
        if (titleText != null && gameName != null) {
            titleText.setText(gameName.toUpperCase() + " - JODI DIGIT");
        }

        // Initialize time components
        timeHandler = new Handler();

        // Setup RecyclerView with 2 columns for jodi digits
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new JodiDigitAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        // The four requests run concurrently and their responses can arrive in any order; only
        // submitBids depends on the status result.
        fetchGameStatus();


        // Fetch Indian time
        fetchIndianTime();
        fetchJodiDigits();
        fetchWalletBalance();
    }

    private void initializeViews() {
        ImageView btnPrevious = findViewById(R.id.btn_previous);
        titleText = findViewById(R.id.titleText);
        recyclerView = findViewById(R.id.recyclerView);
        bidAmountText = findViewById(R.id.bid_amount_text);
        balanceText = findViewById(R.id.balance_text);
        textTime = findViewById(R.id.text_time);
        submitButton = findViewById(R.id.submit_button);

        // Set click listeners
        btnPrevious.setOnClickListener(v -> finish());
        // All bid validation starts from this button; the amounts themselves are already in
        // bidAmounts through the text watchers.
        submitButton.setOnClickListener(v -> submitBids());
    }

    // ===== WALLET BALANCE FUNCTIONS =====

    /**
     * Fetch wallet balance using OkHttp
     */
    private void fetchWalletBalance() {
        String userId = sessionManager.getUserId();

        // Without a session user id the balance label keeps whatever the layout gave it.
        if (TextUtils.isEmpty(userId)) {
            Log.d(TAG, "User ID not available, skipping balance fetch");
            return;
        }

        String walletUrl = BASE_URL + WALLET_ENDPOINT + "?id=" + userId;
        Log.d(TAG, "Fetching wallet balance from: " + walletUrl);

        Request request = new Request.Builder()
                .url(walletUrl)
                .get()
                .addHeader("Content-Type", "application/json")
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Wallet balance request failed", e);
                runOnUiThread(() -> {
                    if (balanceText != null) {
                        // Clearing the label matters later: the confirmation dialog reads the
                        // balance back from this text, so an empty label counts as 0 and any
                        // positive bid is reported as insufficient.
                        balanceText.setText("");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on OkHttp's background thread, and only the finished string is
                // handed to the UI thread, because views may be touched only there.
                final String responseText = response.body() != null ? response.body().string() : "";
                Log.d(TAG, "Wallet balance response: " + responseText);

                runOnUiThread(() -> {
                    try {
                        // Handle empty or "false" response
                        if (TextUtils.isEmpty(responseText) || responseText.trim().equals("false")) {
                            if (balanceText != null) {
                                balanceText.setText("₹0/-");
                            }
                            return;
                        }

                        handleWalletResponse(new JSONObject(responseText));
                    } catch (JSONException e) {
                        Log.e(TAG, "Error parsing wallet response", e);
                        if (balanceText != null) {
                            balanceText.setText("₹0/-");
                        }
                    }
                });
            }
        });
    }

    /**
     * Handle wallet balance response
     */
    private void handleWalletResponse(JSONObject jsonResponse) {
        try {
            String balance = "";
            boolean balanceFound = false;

            // Keys are tried in this order: balance, data.balance, wallet.balance, amount,
            // wallet_amount. Because these are else-if branches, a response with a "data" object
            // that lacks "balance" never reaches the later keys and ends up as ₹0/-.
            if (jsonResponse.has("balance")) {
                balance = jsonResponse.optString("balance", "");
                balanceFound = true;
            } else if (jsonResponse.has("data")) {
                JSONObject dataObject = jsonResponse.optJSONObject("data");
                if (dataObject != null && dataObject.has("balance")) {
                    balance = dataObject.optString("balance", "");
                    balanceFound = true;
                }
            } else if (jsonResponse.has("wallet")) {
                JSONObject walletObject = jsonResponse.optJSONObject("wallet");
                if (walletObject != null && walletObject.has("balance")) {
                    balance = walletObject.optString("balance", "");
                    balanceFound = true;
                }
            } else if (jsonResponse.has("amount")) {
                balance = jsonResponse.optString("amount", "");
                balanceFound = true;
            } else if (jsonResponse.has("wallet_amount")) {
                balance = jsonResponse.optString("wallet_amount", "");
                balanceFound = true;
            }

            if (balanceFound && balanceText != null) {
                balanceText.setText(formatBalance(balance));
            } else if (balanceText != null) {
                balanceText.setText("₹0/-");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error processing wallet response", e);
            if (balanceText != null) {
                balanceText.setText("₹0/-");
            }
        }
    }

    /**
     * Format balance amount (no decimal places)
     */
    private String formatBalance(String balance) {
        try {
            // Everything except digits, dots and minus signs is stripped; for example, "1,250.75"
            // becomes "1250.75", which parses to 1250.75 and is truncated toward zero to show
            // "₹1250/-".
            String cleanBalance = balance.replaceAll("[^0-9.-]", "");

            if (TextUtils.isEmpty(cleanBalance)) {
                return "₹0/-";
            }

            double balanceValue = Double.parseDouble(cleanBalance);
            int intBalance = (int) balanceValue; // Convert to integer (no decimal places)
            return "₹" + intBalance + "/-";
        } catch (NumberFormatException e) {
            Log.e(TAG, "Error formatting balance: " + balance, e);
            // If the cleaned text still isn't a number, such as "1.2.3", the raw balance string is
            // shown unchanged.
            return "₹" + balance + "/-";
        }
    }

    // ===== GAME STATUS FUNCTIONS =====

    /**
     * Fetch game status to check if result is declared
     */
    private void fetchGameStatus() {
        if (gameId == null || gameId.isEmpty()) {
            Log.d(TAG, "No game ID provided, skipping game status fetch");
            return;
        }

        // The game type from the intent is appended as-is, so the server receives whatever string
        // or null value was passed.
        String url = ApiHelper.SERVER + "api/native/game-info/?id=" + gameId + "&type=" + gameType;
        Log.d(TAG, "Fetching game status from: " + url);

        JsonObjectRequest request = new JsonObjectRequest(
                com.android.volley.Request.Method.GET,
                url,
                null,
                response -> {
                    Log.d(TAG, "Game status response: " + response.toString());
                    parseGameStatus(response);
                },
                error -> {
                    Log.e(TAG, "Game status API error: " + error.toString());
                }
        );

        request.setTag(TAG);
        requestQueue.add(request);
    }

    /**
     * Parse game status response
     */
    private void parseGameStatus(JSONObject response) {
        try {
            String status = response.optString("status", "");
            if ("success".equals(status)) {
                // The result field is itself a JSON string, so it is parsed a second time; the
                // "{}" default yields an empty object. A missing results or game object throws,
                // and the catch leaves hasGaliResult unchanged.
                String resultJson = response.getJSONObject("results").getJSONObject("game").optString("result", "{}");
                JSONObject result = new JSONObject(resultJson);

                // Check for gali result
                if ("gali".equals(gameType)) {
                    // The "digit" key is preferred. It falls back to the "result" key when digit
                    // is empty, "*" or the text "null", and both default to "*" when absent.
                    String digit = result.optString("digit", "*");
                    if (TextUtils.isEmpty(digit) || digit.equals("*") || digit.equalsIgnoreCase("null")) {
                        digit = result.optString("result", "*");
                    }
                    hasGaliResult = isValidResult(digit);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing game status JSON", e);
        }
    }

    /**
     * Check if result is valid
     */
    private boolean isValidResult(String digit) {
        // Placeholder values "*", "**", "null", empty and whitespace-only all count as no result;
        // anything else counts as a declared result.
        return digit != null
                && !digit.equals("*")
                && !digit.isEmpty()
                && !digit.equals("null")
                && !digit.equals("**")
                && digit.trim().length() > 0;
    }

    // ===== TIME FUNCTIONS =====

    /**
     * Fetch current Indian time from API
     */
    private void fetchIndianTime() {
        JsonObjectRequest request = new JsonObjectRequest(
                com.android.volley.Request.Method.GET,
                TIME_API_URL,
                null,
                response -> {
                    try {
                        // The fractional seconds are removed so the XXX pattern below can match;
                        // for example, "12:34:56.789+05:30" becomes "12:34:56+05:30".
                        String datetime = response.getString("datetime").replaceFirst("\\.\\d+", "");

                        // XXX parses an ISO offset such as "+05:30" or "Z" into the correct
                        // instant.
                        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
                        SimpleDateFormat outputFormat = new SimpleDateFormat("hh:mm a", Locale.US);
                        // Formatting in the India zone makes the label independent of the device's
                        // own time zone.
                        outputFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));

                        Date date = inputFormat.parse(datetime);
                        currentIndianTime = outputFormat.format(date);

                        updateTimeDisplay();
                        startTimeUpdater();

                    } catch (Exception e) {
                        Log.e(TAG, "Error parsing time: " + e.getMessage());
                        // Any failure to read or parse the server time falls back to the device
                        // clock, shown in the India zone.
                        fallbackToLocalTime();
                    }
                },
                error -> {
                    Log.e(TAG, "Time API error: " + error.toString());
                    fallbackToLocalTime();
                }
        );

        request.setTag(TAG);
        requestQueue.add(request);
    }

    /**
     * Fallback to local time if API fails
     */
    private void fallbackToLocalTime() {
        // The instant comes from the device clock; the zone here and on the formatter affects only
        // how it is shown.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
        timeFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        currentIndianTime = timeFormat.format(calendar.getTime());

        updateTimeDisplay();
        startTimeUpdater();
    }

    /**
     * Update time display
     */
    private void updateTimeDisplay() {
        if (textTime != null && !currentIndianTime.isEmpty()) {
            textTime.setText(currentIndianTime);
        }
    }

    /**
     * Start periodic time updates
     */
    private void startTimeUpdater() {
        // Removing the previous runnable stops repeated calls from stacking two one-minute loops
        // on the handler.
        if (timeRunnable != null) {
            timeHandler.removeCallbacks(timeRunnable);
        }

        timeRunnable = new Runnable() {
            @Override
            public void run() {
                // Each tick reads the device clock, so the server time shown first is replaced by
                // local time after the first minute.
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
                SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
                timeFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
                currentIndianTime = timeFormat.format(calendar.getTime());

                updateTimeDisplay();
                // The runnable reschedules itself, so the label keeps updating every 60 s until
                // onDestroy removes the callback.
                timeHandler.postDelayed(this, 60000); // Update every minute
            }
        };

        // The first tick comes 60 s after start, not immediately; the value just fetched stays on
        // screen until then.
        timeHandler.postDelayed(timeRunnable, 60000);
    }

    /**
     * Fetch jodi digits from API
     */
    private void fetchJodiDigits() {
        JsonArrayRequest request = new JsonArrayRequest(
                com.android.volley.Request.Method.GET,
                API_URL,
                null,
                response -> {
                    // Parsing and the full rebind both run on the main thread in Volley's response
                    // callback.
                    parseJodiDigits(response);
                    adapter.notifyDataSetChanged();
                },
                error -> {
                    Log.e(TAG, "API Error: " + error.toString());
                    showError("Failed to load jodi digits. Please try again.");
                }
        );

        request.setTag(TAG);
        requestQueue.add(request);
    }

    /**
     * Parse jodi digits from JSON
     */
    private void parseJodiDigits(JSONArray jsonArray) {
        try {
            // Only the list is cleared; bidAmounts keeps its entries, and parsing resets each
            // valid digit to 0 below.
            jodiDigitsList.clear();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject digitJson = jsonArray.getJSONObject(i);
                JodiDigitData digit = new JodiDigitData(digitJson);

                // Rows with a blank id or digit are dropped and get no entry in bidAmounts.
                if (digit.isValid()) {
                    jodiDigitsList.add(digit);
                    bidAmounts.put(digit.jodiDigit, 0); // Initialize bid amount to 0
                }
            }
            // The sort uses the numeric value, so "05" comes before "38"; non-numeric digits such
            // as "**" count as 0 and tie with "00", and the sort is stable, so tied rows keep
            // their server order.
            Collections.sort(jodiDigitsList, (d1, d2) -> Integer.compare(d1.numericValue, d2.numericValue));

        } catch (JSONException e) {
            Log.e(TAG, "JSON Parsing Error: " + e.getMessage());
            showError("Error parsing jodi digits data");
        }
    }



    /**
     * Update bid amount display and total bid calculation
     */
    private void updateBidAmountDisplay() {
        // Every value in the map is summed, so the label matches the total that submitBids later
        // validates.
        int totalBidAmount = 0;

        for (Integer amount : bidAmounts.values()) {
            totalBidAmount += amount;
        }

        if (bidAmountText != null) {
            bidAmountText.setText("₹ " + totalBidAmount + "\nBid Amount");
        }
    }

    /**
     * Submit all bids with validation
     */
    private void submitBids() {
        // Submission is refused only when the status call has confirmed a declared gali result.
        if (hasGaliResult) {
            showError("Result is declared for this game. Betting is closed.");
            return;
        }

        int totalAmount = 0;
        List<String> selectedDigits = new ArrayList<>();

        for (Map.Entry<String, Integer> entry : bidAmounts.entrySet()) {
            if (entry.getValue() > 0) {
                totalAmount += entry.getValue();
                selectedDigits.add(entry.getKey() + ":" + entry.getValue());
            }
        }

        // An empty selection is caught before the limits are checked, so it gets its own message.
        if (totalAmount == 0) {
            showError("Please enter bid amount for at least one jodi digit");
            return;
        }

        // The limits apply to the total, not to each digit; for example, two bids of ₹5 add up to
        // 10 and pass.
        if (totalAmount < 10) {
            showError("Minimum bid amount is ₹10.");
            return;
        }

        if (totalAmount > 100000) {
            showError("Maximum total bid amount is ₹1,00,000. Please reduce your bid.");
            return;
        }

        // The summary argument is passed empty; the dialog builds its own figures from bidAmounts.
        showConfirmationDialog("", totalAmount);
    }

    private void placeBid(int totalAmount) throws JSONException {
        String userId = sessionManager.getUserId();

        // This runs on the UI thread when called from the dialog, so runOnUiThread here just posts
        // the toast.
        if (TextUtils.isEmpty(userId)) {
            Log.e(TAG, "User ID is empty. Cannot place bid.");
            runOnUiThread(() -> showError("User not logged in."));
            return;
        }
        Log.d(TAG, "Bid Amount:" + bidAmounts.toString());

        // Create the bid payload as an array holding a single bid object
        JSONArray bidsArray = new JSONArray();
        JSONObject bidObject = new JSONObject();
        bidObject.put("userid", userId);
        bidObject.put("gid", gameId);
        bidObject.put("bid_type", "jodi_digit");
        // The total comes from submitBids' validated sum and is not recomputed from the map here.
        bidObject.put("total", totalAmount);

        // The bid date is taken from todayInIndia() at the moment of submission.
        String date = todayInIndia();
        bidObject.put("date", date);

        // Prepare jodi_digit and jodi_digit_point arrays
        JSONArray jodiDigitArray = new JSONArray();
        JSONArray jodiDigitAmount = new JSONArray();

        // jodi_digit and jodi_digit_point are parallel arrays filled in one pass over the same
        // map, so index i of each belongs together; for example, {"38"=20, "05"=10} gives
        // ["38","05"] and [20,10], with HashMap deciding the order.
        for (Map.Entry<String, Integer> entry : bidAmounts.entrySet()) {
            int amount = entry.getValue();
            if (amount > 0) {
                jodiDigitArray.put(entry.getKey()); // Jodi digit (e.g., "38")
                jodiDigitAmount.put(amount);        // Corresponding bid amount
            }
        }

        bidObject.put("jodi_digit", jodiDigitArray);
        bidObject.put("jodi_digit_point", jodiDigitAmount);
        // The single bid object is wrapped in a one-element array, which is the body posted to the
        // endpoint.
        bidsArray.put(bidObject);

        String bidUrl = ApiHelper.SERVER + "api/native/gali-play/";
        Log.d(TAG, "Posting bid to: " + bidUrl);
        Log.d(TAG, "Payload: " + bidsArray.toString());

        RequestBody requestBody = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                bidsArray.toString()
        );

        Request request = new Request.Builder()
                .url(bidUrl)
                .post(requestBody)
                .build();

        // Perform network call
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Bid submission failed", e);
                runOnUiThread(() -> showError("Bid failed. Please check your connection."));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String responseText = response.body() != null ? response.body().string() : "";
                Log.d(TAG, "Bid API Response: " + responseText);

                runOnUiThread(() -> {
                    // The low-balance text is matched on the raw body before JSON parsing, so that
                    // message still works when the body is not valid JSON.
                    if (responseText.contains("Point Balance is Low")) {
                        Log.e(TAG, "❌ LOW BALANCE ERROR: " + responseText);
                        showError("Insufficient balance. Please add points to place your bid.");
                        return;
                    }

                    try {
                        JSONObject json = new JSONObject(responseText);
                        String status = json.optString("status");
                        String message = json.optString("message");

                        // Any status other than error or failed, including a missing one, is
                        // treated as success.
                        if ("error".equalsIgnoreCase(status) || "failed".equalsIgnoreCase(status)) {
                            showError(message);
                            Log.e(TAG, "Bid error from server: " + message);
                        } else {
                            showError("✅ Bid placed successfully.");
                            Log.i(TAG, "Bid successful: " + message);
                            // Success resets every amount and reloads the balance, so the next
                            // confirmation dialog reads the updated wallet.
                            clearAllBidInputs();
                            fetchWalletBalance(); // Refresh wallet balance after successful bid
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Error parsing bid response", e);
                        showError("Unexpected server response.");
                    }
                });
            }
        });
    }

    /**
     * Clear all bid inputs after successful bid
     */
    private void clearAllBidInputs() {
        // put on an existing key only replaces its value and does not change the map's structure,
        // so iterating the entry set while doing this is allowed.
        for (Map.Entry<String, Integer> entry : bidAmounts.entrySet()) {
            bidAmounts.put(entry.getKey(), 0);
        }
        // A full rebind makes every visible EditText show empty, because zero amounts are bound as
        // "".
        adapter.notifyDataSetChanged();
        updateBidAmountDisplay();
    }

    private void showConfirmationDialog(String summary, int totalAmount) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_bid_confirmation, null);

        TextView gameNameText = dialogView.findViewById(R.id.dialog_game_name);
        TextView digitSessionText = dialogView.findViewById(R.id.dialog_digit_session);
        TextView pointsText = dialogView.findViewById(R.id.dialog_points);
        TextView totalBidsText = dialogView.findViewById(R.id.dialog_total_bids);
        TextView totalAmountText = dialogView.findViewById(R.id.dialog_total_amount);
        TextView walletBeforeText = dialogView.findViewById(R.id.dialog_wallet_before);
        TextView walletAfterText = dialogView.findViewById(R.id.dialog_wallet_after);
        TextView cancelBtn = dialogView.findViewById(R.id.dialog_cancel_btn);
        TextView submitBtn = dialogView.findViewById(R.id.dialog_submit_btn);

        // The balance is read back from the label text by dropping every non-digit; for example,
        // "₹1250/-" gives 1250, and an empty label gives 0.
        String currentBalanceStr = balanceText.getText().toString().replaceAll("[^0-9]", "");
        int currentBalance = TextUtils.isEmpty(currentBalanceStr) ? 0 : Integer.parseInt(currentBalanceStr);
        // For example, with a balance of 1250 and a total of 300, the after-balance is 950; a
        // total of 1500 gives -250, which is shown as ₹0 and rejected when Submit is tapped.
        int afterBalance = currentBalance - totalAmount;

        gameNameText.setText(gameName.toUpperCase());
        digitSessionText.setText("Jodi Digit (GALI)");
        pointsText.setText(totalAmount + " Points");

        int bidCount = 0;
        // The bid count is the number of digits with a positive amount, the same filter placeBid
        // uses.
        for (Integer amount : bidAmounts.values()) {
            if (amount > 0) bidCount++;
        }

        totalBidsText.setText(String.valueOf(bidCount));
        totalAmountText.setText("₹" + totalAmount);
        walletBeforeText.setText("₹" + currentBalance);
        walletAfterText.setText("₹" + (afterBalance >= 0 ? afterBalance : 0));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        AlertDialog dialog = builder.create();
        // Only the two buttons close the dialog, apart from the back key.
        dialog.setCanceledOnTouchOutside(false);

        cancelBtn.setOnClickListener(v -> dialog.dismiss());
        submitBtn.setOnClickListener(v -> {
            dialog.dismiss();
            try {
                // The balance check uses the figures captured when the dialog was built, not a
                // fresh wallet call.
                if (afterBalance < 0) {
                    showError("Insufficient balance. Please add points to place your bid.");
                } else {
                    placeBid(totalAmount);
                }
            } catch (JSONException e) {
                showError("Bid failed");
            }
        });

        dialog.show();

        // Window size and background are set after show(), so they apply to the dialog that is now
        // displayed.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Show error message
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
            // Cancelling by TAG stops all the Volley requests this screen queued; OkHttp calls
            // already in flight still finish and post their UI updates through runOnUiThread.
            requestQueue.cancelAll(TAG);
            requestQueue.stop();
        }
        if (timeHandler != null && timeRunnable != null) {
            // Removing the pending runnable ends the self-rescheduling clock loop, so it cannot
            // post updates after the screen is gone.
            timeHandler.removeCallbacks(timeRunnable);
        }
    }

    /**
     * RecyclerView Adapter for Jodi Digits
     */
    private class JodiDigitAdapter extends RecyclerView.Adapter<JodiDigitAdapter.JodiDigitViewHolder> {

        @Override
        public JodiDigitViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_jodi_digit, parent, false);
            return new JodiDigitViewHolder(view);
        }

        @Override
        public void onBindViewHolder(JodiDigitViewHolder holder, int position) {
            // Positions index straight into jodiDigitsList, so the list must not change between
            // notifyDataSetChanged and binding.
            JodiDigitData digit = jodiDigitsList.get(position);
            holder.bind(digit);
        }

        @Override
        public int getItemCount() {
            return jodiDigitsList.size();
        }

        class JodiDigitViewHolder extends RecyclerView.ViewHolder {
            TextView digitTextView;
            EditText amountEditText;

            public JodiDigitViewHolder(View itemView) {
                super(itemView);
                digitTextView = itemView.findViewById(R.id.digitTextView);
                amountEditText = itemView.findViewById(R.id.amountEditText);
            }

            public void bind(JodiDigitData digit) {
                digitTextView.setText(digit.jodiDigit);

                // Remove existing TextWatcher to avoid conflicts
                if (amountEditText.getTag() instanceof TextWatcher) {
                    amountEditText.removeTextChangedListener((TextWatcher) amountEditText.getTag());
                }

                // Set current bid amount
                Integer currentAmount = bidAmounts.get(digit.jodiDigit);
                // Zero or missing amounts show as empty, so the field looks blank instead of
                // showing 0.
                amountEditText.setText(currentAmount != null && currentAmount > 0 ? String.valueOf(currentAmount) : "");

                // Add new TextWatcher for input handling
                TextWatcher textWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // No-op
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        try {
                            // Empty text counts as 0; text that fails to parse, such as
                            // "99999999999" which overflows int, also stores 0 through the catch
                            // below.
                            int amount = s.toString().isEmpty() ? 0 : Integer.parseInt(s.toString());
                            bidAmounts.put(digit.jodiDigit, amount);
                            updateBidAmountDisplay();
                        } catch (NumberFormatException e) {
                            bidAmounts.put(digit.jodiDigit, 0);
                            updateBidAmountDisplay();
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // No-op
                    }
                };

                // Attach the TextWatcher and store it as a tag
                amountEditText.addTextChangedListener(textWatcher);
                // The watcher is kept in the view's tag so that the next bind of this recycled
                // view can find it and remove it.
                amountEditText.setTag(textWatcher);
            }
        }
    }

    /**
     * Data class for Jodi Digit
     */
    public static class JodiDigitData {
        public String id;
        /**
         * Used as the key in bidAmounts and sent as-is in the jodi_digit array.
         */
        public String jodiDigit; // Accepts any text (including "**")
        public String value;
        public int numericValue;

        public JodiDigitData(JSONObject json) throws JSONException {
            this.id = json.optString("id", "");
            this.jodiDigit = json.optString("jodi_digit", "");
            this.value = json.optString("value", "");

            // Try to parse as number, if not possible, set to 0
            try {
                // "38" gives 38 and "07" gives 7, while "**" fails and falls back to 0; this value
                // is used only for sorting.
                this.numericValue = Integer.parseInt(jodiDigit);
            } catch (NumberFormatException e) {
                this.numericValue = 0;
            }
        }

        public boolean isValid() {
            // A row is kept only if both its id and digit are non-blank and not the text "null";
            // value is not checked.
            return !isNullOrEmpty(id) && !isNullOrEmpty(jodiDigit);
        }

        private boolean isNullOrEmpty(String str) {
            // The text "null" is rejected along with blank strings, since optString can return it
            // when the JSON field holds null.
            return str == null || str.trim().isEmpty() || str.equals("null");
        }
    }
}
