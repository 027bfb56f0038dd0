/*
 * Lets a user stake points on double panna numbers for one game, in its open or close session or
 * in a single gali session, and submit them as one bid. onCreate starts up to four independent
 * loads. Game info (session times and declared results) decides which session radio buttons can be
 * used. A clock request seeds a time label that refreshes once a minute. The panna list fills a
 * two-column grid through DoublePannaAdapter, and the wallet call fills the balance label. Amounts
 * typed into the adapter are kept per session in bidAmounts and swapped when the radio selection
 * changes, and submitting goes through validation, a confirmation dialog against the shown
 * balance, then a POST that on success clears the session's amounts and reloads the balance.
 */
package com.ralvavia.luckyboss;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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

public class DoublePannaActivity extends BaseActivity implements DoublePannaAdapter.OnBidAmountChangedListener {

    private static final String TAG = "DoublePannaActivity";
    /**
     * Returns a JSON array of panna objects, each parsed by DoublePannaData; entries without an id
     * or panna text are dropped.
     */
    private static final String API_URL = ApiHelper.SERVER + "api/native/numbers/";
    /**
     * Its "datetime" field only seeds the clock label in fetchIndianTime; later ticks come from
     * the device clock.
     */
    private static final String TIME_API_URL = ApiHelper.SERVER + "api/timezone/Asia/Kolkata";

    private TextView titleText, bidAmountText, balanceText, textTime;
    private RecyclerView recyclerPannas;
    private RadioGroup radioGroup;
    private RadioButton radioOpen, radioClose;
    private Button submitButton;

    private DoublePannaAdapter pannaAdapter;
    private List<DoublePannaData> doublePannasList;
    private RequestQueue requestQueue;
    private String gameId, gameName, gameType;
    private Handler timeHandler;
    private Runnable timeRunnable;
    private OkHttpClient client;
    private SessionManager sessionManager;
    boolean isOpenTimePassed, isCloseTimePassed;
    /**
     * Session that the adapter's live amounts belong to: "open", "close" or, for gali games,
     * "gali". The radio listener and switchBidSession rely on it still naming the outgoing session
     * when a switch begins.
     */
    private String selectedBidType = "open";
    /**
     * Session name to (panna text to amount). parseDoublePannas seeds "open" and "close" with 0
     * for every panna, so after a switch the adapter gets a full map. The visible session's live
     * values sit in the adapter and are copied back here only on a switch.
     */
    private Map<String, Map<String, Integer>> bidAmounts;
    /**
     * Set by parseGameStatus and read by updateRadioButtonVisibility and submitBids. They stay
     * false if the game-info call fails or lacks a success status, so bids are then not blocked by
     * results.
     */
    private boolean hasOpenResult = false;
    private boolean hasCloseResult = false;
    private boolean hasGaliResult = false;

    /**
     * Formatted "hh:mm a" in India time, e.g. "02:05 PM"; shown in the header and copied into the
     * bid summary.
     */
    private String currentIndianTime = "";
    /**
     * Raw session times from game info; an empty value means canPlaceBidForSession applies no time
     * limit to that session.
     */
    private String openTime = "";
    private String closeTime = "";

    private static final String BASE_URL = ApiHelper.SERVER + "api/native/";
    /**
     * Joined with BASE_URL and the user id as "api/native/wallet/?id=<userId>".
     */
    private static final String WALLET_ENDPOINT = "wallet/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_double_panna);

        Intent intent = getIntent();
        if (intent != null) {
            isOpenTimePassed = intent.getBooleanExtra("isOpenTimePassed", false);
            isCloseTimePassed = intent.getBooleanExtra("isCloseTimePassed", false);
            gameType = intent.getStringExtra("game_type");
        }

        sessionManager = new SessionManager(this);
        // OkHttp carries the wallet and bid calls, while Volley carries game info, time and the
        // panna list; 30 s limits apply to connect, read and write.
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        gameId = intent.getStringExtra("game_id");
        gameName = intent.getStringExtra("game_name");
        gameType = intent.getStringExtra("game_type");

        // Views must exist before any request is queued, because every callback writes into them.
        initializeViews();

        requestQueue = Volley.newRequestQueue(this);
        doublePannasList = new ArrayList<>();
        // Both session maps must exist before the panna list arrives, since parseDoublePannas
        // writes into them without null checks.
        bidAmounts = new HashMap<>();
        bidAmounts.put("open", new HashMap<>());
        bidAmounts.put("close", new HashMap<>());

        // Example: game name "Morning" gives the title "MORNING - DOUBLE PANNA".
        if (titleText != null && gameName != null) {
            titleText.setText(gameName.toUpperCase() + " - DOUBLE PANNA");
        }

        // Created on the main thread, so clock ticks posted to it run where views may be touched.
        timeHandler = new Handler();
        // These requests run independently and their callbacks can arrive in any order, which is
        // why setupRecyclerView reads selectedBidType only when the list arrives.
        fetchGameStatus();
        fetchIndianTime();
        fetchDoublePannas();
        fetchWalletBalance();
    }

    private void initializeViews() {
        ImageView btnPrevious = findViewById(R.id.btn_previous);
        titleText = findViewById(R.id.titleText);
        radioGroup = findViewById(R.id.radio_group);
        radioOpen = findViewById(R.id.radio_open);
        radioClose = findViewById(R.id.radio_close);
        recyclerPannas = findViewById(R.id.recycler_pannas);
        // Two pannas per row.
        recyclerPannas.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerPannas.setHasFixedSize(true);
        bidAmountText = findViewById(R.id.bid_amount_text);
        balanceText = findViewById(R.id.balance_text);
        textTime = findViewById(R.id.text_time);
        submitButton = findViewById(R.id.submit_button);

        btnPrevious.setOnClickListener(v -> finish());

        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // Switch before updating selectedBidType so the previous session's amounts are saved
            if (checkedId == R.id.radio_open) {
                switchBidSession("open");
                selectedBidType = "open";
            } else if (checkedId == R.id.radio_close) {
                switchBidSession("close");
                selectedBidType = "close";
            }
            // Recomputed after the swap so the label shows only the newly selected session's
            // total.
            updateBidAmountDisplay();
        });

        submitButton.setOnClickListener(v -> submitBids());
    }

    /**
     * Copies the adapter's current amounts into bidAmounts under the outgoing selectedBidType,
     * then hands the adapter the stored map for the incoming session. Before the list loads, the
     * adapter is null and nothing is saved or loaded; every stored amount is still 0 at that
     * point.
     */
    private void switchBidSession(String session) {
        if (pannaAdapter != null) {
            // Save current session's bid amounts before switching
            Map<String, Integer> currentBidAmounts = pannaAdapter.getBidAmounts();
            // The new HashMap is a copy, so later edits in the adapter do not change the saved
            // session.
            bidAmounts.put(selectedBidType, new HashMap<>(currentBidAmounts));

            // Load the new session's bid amounts
            Map<String, Integer> sessionAmounts = bidAmounts.get(session);
            pannaAdapter.updateBidAmounts(sessionAmounts);
        }
    }

    /**
     * Called by DoublePannaAdapter whenever an amount is edited.
     */
    @Override
    public void onBidAmountChanged() {
        // Update bid amount display when amounts change
        updateBidAmountDisplay();
    }

    /**
     * Sums only the adapter's current map, i.e. the visible session, and skips nulls. Example:
     * {"112":5,"122":20,"133":null} shows "₹ 25" above "Bid Amount". Does nothing before the
     * adapter exists.
     */
    private void updateBidAmountDisplay() {
        if (pannaAdapter != null) {
            int totalBidAmount = 0;
            Map<String, Integer> currentAmounts = pannaAdapter.getBidAmounts();
            for (Integer amount : currentAmounts.values()) {
                if (amount != null) {
                    totalBidAmount += amount;
                }
            }
            if (bidAmountText != null) {
                bidAmountText.setText("₹ " + totalBidAmount + "\nBid Amount");
            }
        }
    }

    /**
     * OkHttp delivers callbacks on a background thread, so the body is read there and every view
     * change is posted with runOnUiThread. Without a logged-in user id no request is sent and the
     * label keeps its layout text.
     */
    private void fetchWalletBalance() {
        String userId = sessionManager.getUserId();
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
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(TAG, "Wallet balance request failed", e);
                runOnUiThread(() -> {
                    if (balanceText != null) {
                        // On a network failure the label is blanked, not set to ₹0/-.
                        // getCurrentBalance then yields an empty string, and
                        // showConfirmationDialog treats the balance as 0.
                        balanceText.setText("");
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // A response body can be read only once, so it is captured as a string before the
                // hop to the UI thread.
                final String responseBody = response.body() != null ? response.body().string() : "";
                Log.d(TAG, "Wallet balance response: " + responseBody);

                runOnUiThread(() -> {
                    try {
                        // An empty body or the bare text "false" means no wallet; both show ₹0/-.
                        if (TextUtils.isEmpty(responseBody) || responseBody.trim().equals("false")) {
                            if (balanceText != null) {
                                balanceText.setText("₹0/-");
                            }
                            return;
                        }

                        // A body that is not a JSON object, such as an array, throws JSONException
                        // and ends at ₹0/-.
                        handleWalletResponse(new JSONObject(responseBody));

                    } catch (org.json.JSONException e) {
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
     * Takes the balance from the first outer key found, in this order: balance, data.balance,
     * wallet.balance, amount, wallet_amount. The chain branches on the outer key only, so a "data"
     * object without "balance" stops the search and shows ₹0/- even when "amount" is present.
     * Example: {"data":{"balance":"1250.75"}} shows ₹1250/-.
     */
    private void handleWalletResponse(JSONObject jsonResponse) {
        try {
            String balance = "";
            boolean balanceFound = false;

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
     * Strips everything but digits, dots and minus signs, then drops the fraction. Examples:
     * "₹1,250.75" becomes "1250.75" and then ₹1250/-, and "abc" becomes "" and then ₹0/-. If the
     * cleaned text still fails to parse, as with "1.2.3", the raw input is shown as ₹1.2.3/-.
     */
    private String formatBalance(String balance) {
        try {
            String cleanBalance = balance.replaceAll("[^0-9.-]", "");

            if (TextUtils.isEmpty(cleanBalance)) {
                return "₹0/-";
            }

            double balanceValue = Double.parseDouble(cleanBalance);
            // The cast truncates toward zero: 99.99 becomes 99 and -3.5 becomes -3.
            int intBalance = (int) balanceValue;
            return "₹" + intBalance + "/-";

        } catch (NumberFormatException e) {
            Log.e(TAG, "Error formatting balance: " + balance, e);
            return "₹" + balance + "/-";
        }
    }

    /**
     * updateRadioButtonVisibility runs on success and on error alike; after an error it sees empty
     * times and false result flags, so both sessions stay open. Without a game id nothing is sent
     * and the radio buttons keep their layout state.
     */
    private void fetchGameStatus() {
        if (gameId == null || gameId.isEmpty()) {
            Log.d(TAG, "No game ID provided, skipping game status fetch");
            return;
        }
        String url = ApiHelper.SERVER + "api/native/game-info/?id=" + gameId + "&type=" + gameType;

        Log.d(TAG, "Fetching game status from: " + url);

        JsonObjectRequest request = new JsonObjectRequest(
                com.android.volley.Request.Method.GET,
                url,
                null,
                response -> {
                    Log.d(TAG, "Game status response: " + response.toString());
                    parseGameStatus(response);
                    updateRadioButtonVisibility();
                },
                error -> {
                    Log.e(TAG, "Game status API error: " + error.toString());
                    updateRadioButtonVisibility();
                }
        );

        request.setTag(TAG);
        requestQueue.add(request);
    }

    /**
     * Expects {"status":"success","results":{"game":{...}}}. Any other status leaves times and
     * flags as they were; a missing "results" or "game" throws, is logged, and also leaves them
     * unchanged.
     */
    private void parseGameStatus(JSONObject response) {
        try {
            String status = response.optString("status", "");

            if ("success".equals(status)) {
                JSONObject gameInfo = response.getJSONObject("results").getJSONObject("game");

                // Extract open and close times
                openTime = gameInfo.optString("open_time", "");
                if (TextUtils.isEmpty(openTime)) {
                    openTime = gameInfo.optString("open", ""); // Try alternative field
                }

                closeTime = gameInfo.optString("close_time", "");
                if (TextUtils.isEmpty(closeTime)) {
                    closeTime = gameInfo.optString("close", ""); // Try alternative field
                }

                // The game's result is a JSON string nested inside the object, so it is parsed a
                // second time. The "{}" default gives an empty object whose digits fall back to
                // "*", meaning no result.
                String resultJson = gameInfo.optString("result", "{}");
                JSONObject result = new JSONObject(resultJson);

                // Gali games carry one digit; if "digit" is missing, "*" or "null", the "result"
                // field is tried instead.
                if ("gali".equals(gameType)) {
                    String digit = result.optString("digit", "*");

                    if (TextUtils.isEmpty(digit) || digit.equals("*") || digit.equalsIgnoreCase("null")) {
                        digit = result.optString("result", "*");
                    }

                    hasGaliResult = isValidResult(digit);
                } else {
                    String openDigit = result.optString("open_digit", "*");
                    String closeDigit = result.optString("close_digit", "*");
                    String resultDate = result.optString("date", "");

                    String today = todayInIndia();

                    // A result dated on any day other than todayInIndia() counts as stale, so both
                    // flags reset and an earlier day's result does not block bids.
                    if (TextUtils.isEmpty(resultDate) || !resultDate.equals(today)) {
                        hasOpenResult = false;
                        hasCloseResult = false;
                    } else {
                        hasOpenResult = isValidResult(openDigit);
                        hasCloseResult = isValidResult(closeDigit);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing game status JSON", e);
        }
    }

    /**
     * Rejects null, empty, whitespace-only, "*", "**" and "null"; any other text, e.g. "5" or
     * "123", counts as a declared result.
     */
    private boolean isValidResult(String digit) {
        return digit != null &&
                !digit.equals("*") &&
                !digit.isEmpty() &&
                !digit.equals("null") &&
                !digit.equals("**") &&
                digit.trim().length() > 0;
    }

    /**
     * Rebuilds the session choice from game status. Gali games show one "Gali" button, or hide the
     * group once the result is declared. Other games show only sessions whose time has not passed,
     * check the first one, then disable any whose result is declared, and hide the group when
     * neither stays enabled. Checking a button fires the group's listener, which saves amounts
     * under the old selectedBidType before this method overwrites it.
     */
    private void updateRadioButtonVisibility() {
        if (radioOpen == null || radioClose == null || radioGroup == null) {
            return;
        }

        // Made visible first because each branch below only hides.
        radioGroup.setVisibility(View.VISIBLE);

        if ("gali".equals(gameType)) {
            if (hasGaliResult) {
                radioGroup.setVisibility(View.GONE);
                selectedBidType = "gali";
            } else {
                radioOpen.setVisibility(View.VISIBLE);
                radioClose.setVisibility(View.GONE);
                radioOpen.setText("Gali");

                radioOpen.setChecked(true);
                selectedBidType = "gali";
            }
        } else {
            boolean canBidOpen = canPlaceBidForSession("open");
            boolean canBidClose = canPlaceBidForSession("close");

            // If both are time over, hide the radio group
            if (!canBidOpen && !canBidClose) {
                radioGroup.setVisibility(View.GONE);
                Toast.makeText(this, "Bidding time is over for both Open and Close.", Toast.LENGTH_LONG).show();
                return;
            }

            // Show Open radio button only if bidding is allowed
            radioOpen.setVisibility(canBidOpen ? View.VISIBLE : View.GONE);
            // Show Close radio button only if bidding is allowed
            radioClose.setVisibility(canBidClose ? View.VISIBLE : View.GONE);

            // Set text based on availability
            radioOpen.setText(canBidOpen ? "Open" : "Open (Time Over)");
            radioClose.setText(canBidClose ? "Close" : "Close (Time Over)");

            // Enable/disable based on time
            radioOpen.setEnabled(canBidOpen);
            radioClose.setEnabled(canBidClose);

            // Auto-select the first available option
            if (canBidOpen) {
                radioOpen.setChecked(true);
                selectedBidType = "open";
            } else if (canBidClose) {
                radioClose.setChecked(true);
                selectedBidType = "close";
            }

            // Handle results
            if (hasOpenResult && canBidOpen) {
                radioOpen.setEnabled(false);
                radioOpen.setText("Open (Result Declared)");
                radioOpen.setVisibility(View.VISIBLE);
            }
            if (hasCloseResult && canBidClose) {
                radioClose.setEnabled(false);
                radioClose.setText("Close (Result Declared)");
                radioClose.setVisibility(View.VISIBLE);
            }

            // If ALL options are disabled/time-over, hide the radio group
            if (!radioOpen.isEnabled() && !radioClose.isEnabled()) {
                radioGroup.setVisibility(View.GONE);
                showError("Betting is closed for this game.");
            }
        }
    }

    /**
     * Returns true only when the current time in India is strictly before the session's time
     * today, as built by todayInIndiaAt. A session other than "open" or "close", such as "gali",
     * has no time to check and returns true, as do an empty time and any exception.
     */
    private boolean canPlaceBidForSession(String session) {
        try {
            String timeToCheck = "";

            if ("open".equals(session)) {
                timeToCheck = openTime;
            } else if ("close".equals(session)) {
                timeToCheck = closeTime;
            }

            if (TextUtils.isEmpty(timeToCheck)) {
                return true; // If no time is set, allow betting
            }

            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
            // Create today's session time
            Calendar sessionCalendar = todayInIndiaAt(timeToCheck);

            // Check if current time is before session time
            return calendar.before(sessionCalendar);

        } catch (Exception e) {
            Log.e(TAG, "Error checking time for session: " + session, e);
            return true; // Default to allowing betting if parsing fails
        }
    }

    /**
     * Gets the current time once from the timezone API, shows it, and starts the per-minute
     * updater; a parse or network error falls back to the device clock in India time.
     */
    private void fetchIndianTime() {
        JsonObjectRequest request = new JsonObjectRequest(
                com.android.volley.Request.Method.GET,
                TIME_API_URL,
                null,
                response -> {
                    try {
                        // Fractional seconds are removed because the input pattern has none:
                        // "…T14:05:09.123456+05:30" becomes "…T14:05:09+05:30", which the XXX
                        // offset accepts.
                        String datetime = response.getString("datetime").replaceFirst("\\.\\d+", "");
                        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
                        SimpleDateFormat outputFormat = new SimpleDateFormat("hh:mm a", Locale.US);
                        outputFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));

                        Date date = inputFormat.parse(datetime);
                        currentIndianTime = outputFormat.format(date);
                        updateTimeDisplay();
                        startTimeUpdater();

                    } catch (Exception e) {
                        Log.e(TAG, "Error parsing time: " + e.getMessage());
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
     * Same label as the server path, but read from the device clock and converted to Asia/Kolkata.
     */
    private void fallbackToLocalTime() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
        timeFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        currentIndianTime = timeFormat.format(calendar.getTime());
        updateTimeDisplay();
        startTimeUpdater();
    }

    private void updateTimeDisplay() {
        if (textTime != null && !currentIndianTime.isEmpty()) {
            textTime.setText(currentIndianTime);
        }
    }

    /**
     * Schedules a tick every 60 s that redraws the label from the device clock. Any earlier chain
     * is removed first, so repeated calls keep a single loop. The first tick comes 60 s after the
     * call, so the seeded time shows until then.
     */
    private void startTimeUpdater() {
        if (timeRunnable != null) {
            timeHandler.removeCallbacks(timeRunnable);
        }
        timeRunnable = new Runnable() {
            @Override
            public void run() {
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
                SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
                timeFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
                currentIndianTime = timeFormat.format(calendar.getTime());
                updateTimeDisplay();
                timeHandler.postDelayed(this, 60000);
            }
        };
        timeHandler.postDelayed(timeRunnable, 60000);
    }

    /**
     * On success the grid is built, or the empty-list message shown, even if parsing stopped
     * partway. A network error only shows a toast; pannaAdapter stays null, so submitBids reports
     * that pannas are not loaded.
     */
    private void fetchDoublePannas() {
        JsonArrayRequest request = new JsonArrayRequest(
                com.android.volley.Request.Method.GET,
                API_URL,
                null,
                response -> {
                    parseDoublePannas(response);
                    setupRecyclerView();
                },
                error -> {
                    Log.e(TAG, "API Error: " + error.toString());
                    showError("Failed to load double pannas. Please try again.");
                }
        );
        request.setTag(TAG);
        requestQueue.add(request);
    }

    /**
     * Rebuilds doublePannasList from the array, and each valid entry also seeds amount 0 under its
     * panna text in both session maps. Two entries with the same panna text both appear in the
     * list but share one key in the maps. A non-object element throws and ends the loop, keeping
     * the entries already added.
     */
    private void parseDoublePannas(JSONArray jsonArray) {
        try {
            doublePannasList.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject pannaJson = jsonArray.getJSONObject(i);
                DoublePannaData panna = new DoublePannaData(pannaJson);
                if (panna.isValid()) {
                    doublePannasList.add(panna);
                    bidAmounts.get("open").put(panna.doublePanna, 0);
                    bidAmounts.get("close").put(panna.doublePanna, 0);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON Parsing Error: " + e.getMessage());
            showError("Error parsing double pannas data");
        }
    }

    /**
     * Loads the stored map for whichever session is selected when the list arrives; game status
     * may already have changed it.
     */
    private void setupRecyclerView() {
        if (doublePannasList.isEmpty()) {
            recyclerPannas.setVisibility(View.GONE);
            showError("No pannas available");
            return;
        }
        pannaAdapter = new DoublePannaAdapter(doublePannasList, this);
        recyclerPannas.setAdapter(pannaAdapter);
        recyclerPannas.setVisibility(View.VISIBLE);
        // Set initial bid amounts for the first session
        Map<String, Integer> sessionAmounts = bidAmounts.get(selectedBidType);
        pannaAdapter.updateBidAmounts(sessionAmounts);
        updateBidAmountDisplay();
    }

    /**
     * Checks run in this order: declared results, session time, list loaded, then total limits.
     * Example: {"112":5,"122":20,"133":0} gives a total of 25 with two pannas; that is within
     * 10..100000, so the dialog opens. A total of 5 is rejected as below the minimum.
     */
    private void submitBids() {
        if ("gali".equals(gameType) && hasGaliResult) {
            showError("Result is declared for this game. Betting is closed.");
            return;
        }
        if (!"gali".equals(gameType)) {
            if (hasCloseResult && "close".equals(selectedBidType)) {
                showError("Close result is declared. Betting is closed.");
                return;
            }
            if (hasOpenResult && "open".equals(selectedBidType)) {
                showError("Open result is declared. Cannot bet on open.");
                return;
            }
        }
        // For gali this returns true, so only hasGaliResult can block a gali bid.
        if (!canPlaceBidForSession(selectedBidType)) {
            String message = "open".equals(selectedBidType)
                    ? "Open time is over. Cannot place bid for open."
                    : "Close time is over. Cannot place bid for close.";
            showError(message);
            return;
        }

        if (pannaAdapter == null) {
            showError("Pannas not loaded yet. Please wait.");
            return;
        }
        int totalAmount = 0;
        List<String> selectedPannas = new ArrayList<>();
        Map<String, Integer> currentAmounts = pannaAdapter.getBidAmounts();

        // Only positive amounts count, and selectedPannas follows HashMap iteration order, not
        // grid order.
        for (Map.Entry<String, Integer> entry : currentAmounts.entrySet()) {
            if (entry.getValue() != null && entry.getValue() > 0) {
                totalAmount += entry.getValue();
                selectedPannas.add(entry.getKey() + ":" + entry.getValue());
            }
        }
        if (totalAmount == 0) {
            showError("Please enter bid amount for at least one panna");
            return;
        }
        // Add validation for minimum bid amount
        if (totalAmount < 10) {
            showError("Minimum bid amount is ₹10.");
            return;
        }
        // Add validation for maximum bid amount
        if (totalAmount > 100000) {
            showError("Maximum total bid amount is ₹1,00,000. Please reduce your bid.");
            return;
        }
        StringBuilder summary = new StringBuilder();
        summary.append("Game: ").append(gameName).append("\n");
        summary.append("Type: Double Panna (").append(selectedBidType.toUpperCase()).append(")\n");
        summary.append("Total Amount: ₹").append(totalAmount).append("\n");
        summary.append("Selected Pannas: ").append(selectedPannas.size()).append("\n");
        summary.append("Time: ").append(currentIndianTime).append("\n");
        showConfirmationDialog(summary.toString(), totalAmount);
    }

    /**
     * Amounts are read again from the adapter, while the total comes from submitBids through the
     * dialog. Example: {"112":5,"122":20} gives double_pana ["112","122"] and double_pana_point
     * [5,20]; index i in both arrays describes the same panna. Zero and null amounts are left out.
     */
    private void placeBid(int totalAmount) throws JSONException {
        String userId = sessionManager.getUserId();
        if (TextUtils.isEmpty(userId)) {
            Log.e(TAG, "User ID is empty. Cannot place bid.");
            runOnUiThread(() -> showError("User not logged in."));
            return;
        }

        if (pannaAdapter == null) {
            runOnUiThread(() -> showError("Adapter not initialized."));
            return;
        }

        Map<String, Integer> currentAmounts = pannaAdapter.getBidAmounts();
        Log.d(TAG, "Bid Amount:" + currentAmounts.toString());

        // Create the JSON array (even though it contains just one object)
        JSONArray bidsArray = new JSONArray();

        JSONObject bidObject = new JSONObject();
        bidObject.put("userid", userId);
        bidObject.put("gid", gameId);
        bidObject.put("bid_type", "double_pana");
        bidObject.put("session", selectedBidType);
        bidObject.put("total", totalAmount);

        // Same date source that parseGameStatus compares result dates against.
        String date = todayInIndia();
        bidObject.put("date", date);

        JSONArray doublePannaArray = new JSONArray();
        JSONArray doublePannaAmount = new JSONArray();

        for (Map.Entry<String, Integer> entry : currentAmounts.entrySet()) {
            int amount = (entry.getValue() != null) ? entry.getValue() : 0;
            if (amount > 0) {
                doublePannaArray.put(entry.getKey());
                doublePannaAmount.put(amount);
            }
        }

        bidObject.put("double_pana", doublePannaArray);
        bidObject.put("double_pana_point", doublePannaAmount);

        bidsArray.put(bidObject);

        String bidUrl = ApiHelper.SERVER + "api/native/play/";
        Log.d(TAG, "Posting bid to: " + bidUrl);
        Log.d(TAG, "Payload: " + bidsArray.toString());

        // Sent as UTF-8 JSON text of the one-element array.
        RequestBody requestBody = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                bidsArray.toString()
        );

        Request request = new Request.Builder()
                .url(bidUrl)
                .post(requestBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(TAG, "Bid submission failed", e);
                runOnUiThread(() -> showError("Bid failed. Please check your connection."));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                final String responseBody = response.body() != null ? response.body().string() : "";
                Log.d(TAG, "Bid API Response: " + responseBody);

                runOnUiThread(() -> {
                    // Handle specific error string manually
                    if (responseBody.contains("Point Balance is Low")) {
                        Log.e(TAG, "❌ LOW BALANCE ERROR: " + responseBody);
                        showError("Insufficient balance. Please add points to place your bid.");
                        return;
                    }

                    try {
                        JSONObject json = new JSONObject(responseBody);
                        String status = json.optString("status");
                        String message = json.optString("message");

                        // Only an "error" or "failed" status (any case) counts as failure; any
                        // other value, including a missing status, is treated as success. A
                        // non-JSON body that lacks the low-balance text shows "Unexpected server
                        // response."
                        if ("error".equalsIgnoreCase(status) || "failed".equalsIgnoreCase(status)) {
                            showError(message);
                            Log.e(TAG, "Bid error from server: " + message);
                        } else {
                            showError("✅ Bid placed successfully.");
                            Log.i(TAG, "Bid successful: " + message);

                            // Clear bids and update balance
                            clearAllBidInputs();
                            fetchWalletBalance();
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
     * Clears the adapter and the stored map for the current session only; the other session's
     * saved amounts stay. Clearing the stored map also drops its zero-seeded keys.
     */
    private void clearAllBidInputs() {
        if (pannaAdapter != null) {
            pannaAdapter.clearBidAmounts();
            Map<String, Integer> sessionAmounts = bidAmounts.get(selectedBidType);
            if (sessionAmounts != null) {
                sessionAmounts.clear();
            }
            updateBidAmountDisplay();
        }
    }

    /**
     * Fills the confirmation layout with game, session, bid count and amounts. "Before" comes from
     * the balance label, and "after" is that minus the total, shown as ₹0 when negative. Example:
     * label "₹500/-" and total 600 show ₹500 and ₹0, and Submit then shows the
     * insufficient-balance toast instead of posting.
     */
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

        int currentBalance = 0;
        try {
            // An empty label, as after a wallet failure, gives "" here, so parseInt throws and the
            // balance counts as 0.
            currentBalance = Integer.parseInt(getCurrentBalance());
        } catch (NumberFormatException e) {
            currentBalance = 0;
        }
        int afterBalance = currentBalance - totalAmount;

        gameNameText.setText(gameName.toUpperCase());
        digitSessionText.setText("Double Panna (" + selectedBidType.toUpperCase() + ")");

        int bidCount = 0;
        Map<String, Integer> currentAmounts = pannaAdapter.getBidAmounts();
        for (Integer amount : currentAmounts.values()) {
            if (amount != null && amount > 0) {
                bidCount++;
            }
        }

        pointsText.setText(totalAmount + " Points");
        totalBidsText.setText(String.valueOf(bidCount));
        totalAmountText.setText("₹" + totalAmount);
        walletBeforeText.setText("₹" + currentBalance);
        walletAfterText.setText("₹" + (afterBalance >= 0 ? afterBalance : 0));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        // The dialog closes only through its buttons or back.
        dialog.setCanceledOnTouchOutside(false);

        cancelBtn.setOnClickListener(v -> dialog.dismiss());
        submitBtn.setOnClickListener(v -> {
            dialog.dismiss();
            try {
                // afterBalance was fixed when the dialog opened; a balance refresh while it is
                // open does not change this check.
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
        Window window = dialog.getWindow();
        if (window != null) {
            // The transparent window lets the inflated layout draw its own background; the window
            // is sized after show(), full width with content height.
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Keeps digits only, so "₹1250/-" gives "1250".
     */
    private String getCurrentBalance() {
        if (balanceText != null) {
            return balanceText.getText().toString().replaceAll("[^0-9]", "");
        }
        return "0";
    }

    private void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancels every Volley request tagged TAG (game info, time and panna list) and stops the
        // clock loop, so none of them touch the destroyed activity.
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.cancelAll(TAG);
        }
        if (timeHandler != null && timeRunnable != null) {
            timeHandler.removeCallbacks(timeRunnable);
        }
    }

    /**
     * One row from the panna list API; id and panna text are required, and value is read but not
     * checked.
     */
    public static class DoublePannaData {
        public String id;
        public String doublePanna;
        public String value;

        public DoublePannaData(JSONObject json) throws JSONException {
            this.id = json.optString("id", "");
            this.doublePanna = json.optString("double_pana", "");
            this.value = json.optString("value", "");
        }

        public boolean isValid() {
            return !isNullOrEmpty(id) && !isNullOrEmpty(doublePanna);
        }

        /**
         * Whitespace-only text and the literal text "null" count as empty, so " " and "null" both
         * fail isValid.
         */
        private boolean isNullOrEmpty(String str) {
            return str == null || str.trim().isEmpty() || str.equals("null");
        }
    }
}
