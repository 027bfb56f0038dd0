/*
 * Lets a user place single-digit bids for one game session (open, close or gali) by combining four
 * independent requests with a local clock. onCreate reads the game id, name and type from the
 * Intent and then starts the requests: game status decides which session radio buttons are usable,
 * Kolkata time is shown and refreshed every minute, the digit list builds the input grid, and the
 * wallet balance fills the balance label. Each amount typed into the grid is stored in bidAmounts
 * under the currently selected session, so switching sessions changes which map the inputs read
 * and write. Submitting checks results, times and totals, then opens a confirmation dialog built
 * from the displayed balance. Only that dialog's submit button posts the bid, and a successful
 * post clears the inputs and fetches the balance again.
 */
package com.ralvavia.luckyboss;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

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

/**
 * The unqualified calls to todayInIndia() and todayInIndiaAt(...) are not declared here, so they
 * come from BaseActivity or one of its ancestors; they supply the date for result checks and bid
 * payloads, and the cut-off time for each session.
 */
public class SingleDigitActivity extends BaseActivity {

    /**
     * Also used as the tag on every Volley request, so cancelAll(TAG) in onDestroy drops the
     * pending digit, status and time requests together.
     */
    private static final String TAG = "SingleDigitActivity";
    /**
     * Returns a JSON array of digit objects, which parseSingleDigits turns into SingleDigitData
     * entries.
     */
    private static final String API_URL = ApiHelper.SERVER + "api/native/numbers/";
    /**
     * The response must contain a "datetime" string; fetchIndianTime falls back to the device
     * clock when it does not.
     */
    private static final String TIME_API_URL = ApiHelper.SERVER + "api/timezone/Asia/Kolkata";
    private static final String BASE_URL = ApiHelper.SERVER + "api/native/";
    /**
     * Joined as BASE_URL + "wallet/" + "?id=" + userId, so a user id of 42 requests
     * ".../api/native/wallet/?id=42".
     */
    private static final String WALLET_ENDPOINT = "wallet/";

    // SessionManager for getting user ID
    private SessionManager sessionManager;
    /**
     * OkHttp is used for the wallet fetch and the bid post, while Volley handles the GET JSON
     * requests. OkHttp callbacks run on a background thread, so every UI change made from them
     * goes through runOnUiThread.
     */
    private OkHttpClient client;
    /**
     * Sent as the "id" query of the game-info request and as "gid" in the bid payload; when it is
     * null or empty the status fetch is skipped, and the radio buttons keep their layout state.
     */
    private String gameId;

    // UI Components
    private ImageView btnPrevious;
    private TextView titleText;
    private RadioGroup radioGroup;
    private RadioButton radioOpen, radioClose;
    private LinearLayout numbersContainer;
    private TextView bidAmountText;
    private TextView balanceText;
    private TextView textTime;
    private Button submitButton;

    // Data
    private List<SingleDigitData> singleDigitsList;
    private RequestQueue requestQueue;
    /**
     * The three maps are created in onCreate before any response can arrive. Keys are digit
     * strings exactly as shown in the grid. Zero amounts stay in the map and are filtered out only
     * when totals or payloads are built.
     */
    private Map<String, Map<String, Integer>> bidAmounts; // session -> digit -> amount
    /**
     * Also the key into bidAmounts, so it has to be one of "open", "close" or "gali" whenever an
     * input changes or a bid is totalled.
     */
    private String selectedBidType = "open";
    private String gameType;
    /**
     * Created on the main thread in onCreate, so the minute ticks run on the UI thread and may
     * touch views directly.
     */
    private Handler timeHandler; // Manages repeated execution
    /**
     * Holds the single pending minute tick, so startTimeUpdater and onDestroy can remove it.
     */
    private Runnable timeRunnable; // The code to run repeatedly

    // Intent/Game Info
    private String gameName;

    boolean isOpenTimePassed;
    boolean isCloseTimePassed;
    // Game status related variables
    private String openTime = "", closeTime = "";
    /**
     * Set only from the game-info response, and the open and close flags only for a result dated
     * today; they block submission in submitBids and disable radio buttons.
     */
    private boolean hasOpenResult = false, hasCloseResult = false, hasGaliResult = false;
    /**
     * Holds a 12-hour string such as "03:45 PM"; it is shown in textTime and appended to the
     * confirmation summary.
     */
    private String currentIndianTime = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_digit);

        // Intent data receive
        Intent intent = getIntent();

        if (intent != null) {
            isOpenTimePassed = intent.getBooleanExtra("isOpenTimePassed", false);
            isCloseTimePassed = intent.getBooleanExtra("isCloseTimePassed", false);
            gameType = intent.getStringExtra("game_type");
        }

        // Initialize SessionManager
        sessionManager = new SessionManager(this);

        // Initialize OkHttp Client
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        // Get game data from previous activity
        gameId = intent.getStringExtra("game_id");
        gameName = intent.getStringExtra("game_name");
        gameType = intent.getStringExtra("game_type");

        // Views have to be looked up before the fetches start, because their callbacks write into
        // balanceText, textTime, numbersContainer and the radio buttons.
        initializeViews();

        // Initialize data structures
        requestQueue = Volley.newRequestQueue(this);
        singleDigitsList = new ArrayList<>();
        // All three session maps exist before parseSingleDigits seeds "open" and "close" and
        // before any text watcher writes; a missing map would make bidAmounts.get return null.
        bidAmounts = new HashMap<>();
        bidAmounts.put("open", new HashMap<>());
        bidAmounts.put("close", new HashMap<>());
        bidAmounts.put("gali", new HashMap<>());

        // Update title with game name
        if (titleText != null && gameName != null) {
            // A game name of "day" produces the title "DAY - SINGLE DIGIT".
            titleText.setText(gameName.toUpperCase() + " - SINGLE DIGIT");
        }

        // Initialize the handler
        timeHandler = new Handler();

        // Fetch game status first
        fetchGameStatus();

        // Fetch real-time Indian time
        fetchIndianTime();

        // Fetch single digits data
        fetchSingleDigits();
        // The four requests run concurrently and their responses can arrive in any order. The
        // status response may change the checked radio button and selectedBidType after the grid
        // is already built.
        fetchWalletBalance();
    }

    /**
     * btnPrevious, radioGroup and submitButton are used without null checks, so the layout must
     * define these ids; the other views are checked where they are used.
     */
    private void initializeViews() {
        // Find views from your layout
        btnPrevious = findViewById(R.id.btn_previous);
        titleText = findViewById(R.id.titleText);
        radioGroup = findViewById(R.id.radio_group);
        radioOpen = findViewById(R.id.radio_open);
        radioClose = findViewById(R.id.radio_close);
        numbersContainer = findViewById(R.id.numbers_container);
        bidAmountText = findViewById(R.id.bid_amount_text);
        balanceText = findViewById(R.id.balance_text);
        textTime = findViewById(R.id.text_time);
        submitButton = findViewById(R.id.submit_button);

        // Set up click listeners
        btnPrevious.setOnClickListener(v -> finish());

        // Radio buttons for Open/Close selection
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // selectedBidType is switched before the amounts are reloaded, so the text watchers
            // fired by loadBidAmountsForSession write into the newly selected session's map. In
            // gali mode updateRadioButtonVisibility checks radioOpen, which runs this branch and
            // sets "open", and then it overwrites selectedBidType with "gali" on its next line.
            if (checkedId == R.id.radio_open) {
                selectedBidType = "open";

                // Load saved amounts when switching to 'open'
                loadBidAmountsForSession("open");

            } else if (checkedId == R.id.radio_close) {
                selectedBidType = "close";

                // Load saved amounts when switching to 'close'
                loadBidAmountsForSession("close");
            }
            // We also need to update the display total after switching amounts
            updateBidAmountDisplay();
        });

        submitButton.setOnClickListener(v -> submitBids());
    }

    /**
     * Walks the grid built by displaySingleDigits. Each row LinearLayout holds digit LinearLayouts
     * whose child 0 is the digit TextView and child 1 the EditText, while spacer Views fail the
     * instanceof check and are skipped. Every setText fires that input's watcher, which writes the
     * restored value back into the selected session's map. For example, a close map of {"3":50}
     * ends with the "3" input showing 50 and every other input blank, stored as 0.
     */
    private void loadBidAmountsForSession(String session) {
        // Snapshot first: clearing the inputs writes zeros into the selected session's map
        Map<String, Integer> sessionAmounts = new HashMap<>(bidAmounts.get(session));

        // Clear current UI inputs to prepare for new data
        clearInputFields();

        // Loop through the saved amounts and restore them to the visible inputs
        if (numbersContainer != null) {
            for (int i = 0; i < numbersContainer.getChildCount(); i++) {
                View row = numbersContainer.getChildAt(i);
                if (row instanceof LinearLayout) {
                    LinearLayout digitRow = (LinearLayout) row;
                    for (int j = 0; j < digitRow.getChildCount(); j++) {
                        View child = digitRow.getChildAt(j);
                        if (child instanceof LinearLayout) {
                            LinearLayout digitLayout = (LinearLayout) child;

                            TextView digitView = (TextView) digitLayout.getChildAt(0);
                            EditText amountInput = (EditText) digitLayout.getChildAt(1);
                            String digit = digitView.getText().toString();

                            // Find the saved amount
                            Integer amount = sessionAmounts.get(digit);

                            // Restore the amount or leave blank
                            if (amount != null && amount > 0) {
                                // Zero or missing amounts are left blank so the "Enter Points"
                                // hint stays visible instead of a literal 0.
                                amountInput.setText(String.valueOf(amount));
                            } else {
                                amountInput.setText("");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each cleared input fires its text watcher, which stores 0 for that digit under the current
     * selectedBidType; keys are set to zero, not removed.
     */
    private void clearInputFields() {
        if (numbersContainer != null) {
            for (int i = 0; i < numbersContainer.getChildCount(); i++) {
                View row = numbersContainer.getChildAt(i);
                if (row instanceof LinearLayout) {
                    LinearLayout digitRow = (LinearLayout) row;
                    for (int j = 0; j < digitRow.getChildCount(); j++) {
                        View child = digitRow.getChildAt(j);
                        if (child instanceof LinearLayout) {
                            EditText amountInput = (EditText) ((LinearLayout) child).getChildAt(1);
                            amountInput.setText(""); // Clear text
                        }
                    }
                }
            }
        }
    }

    // Fetch wallet balance
    private void fetchWalletBalance() {
        String userId = sessionManager.getUserId();

        // Without a user id no request is sent and the balance label keeps whatever it already
        // shows.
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

        // enqueue returns at once; the callbacks arrive on an OkHttp worker thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Wallet balance request failed", e);
                runOnUiThread(() -> {
                    if (balanceText != null) {
                        // A network failure blanks the label rather than showing zero;
                        // getCurrentBalance then reads that blank as "0".
                        balanceText.setText("");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the worker thread because string() blocks and can be
                // consumed only once; the captured string is then handed to the UI thread.
                final String responseBody = response.body() != null ? response.body().string() : "";
                Log.d(TAG, "Wallet balance response: " + responseBody);

                runOnUiThread(() -> {
                    try {
                        // An empty body or the literal text false is shown as a zero balance
                        // without attempting JSON parsing.
                        if (TextUtils.isEmpty(responseBody) || responseBody.trim().equals("false")) {
                            if (balanceText != null) {
                                balanceText.setText("\u20b90/-");
                            }
                            return;
                        }

                        handleWalletResponse(new JSONObject(responseBody));

                    } catch (JSONException e) {
                        Log.e(TAG, "Error parsing wallet response", e);
                        if (balanceText != null) {
                            balanceText.setText("\u20b90/-");
                        }
                    }
                });
            }
        });
    }

    // Handle wallet response and update UI
    private void handleWalletResponse(JSONObject jsonResponse) {
        // Tries the keys in a fixed order, and the first top-level key present decides the branch.
        // For example, {"data":{"balance":"150.75"}} shows "₹150/-". Because the branches are
        // else-if, a "data" object without "balance" falls to the zero display without checking
        // "wallet", "amount" or "wallet_amount".
        try {
            String balance = "";
            boolean balanceFound = false;

            // Check different possible keys for balance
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
            } else {
                if (balanceText != null) {
                    balanceText.setText("\u20b90/-");
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Error processing wallet response", e);
            if (balanceText != null) {
                balanceText.setText("\u20b90/-");
            }
        }
    }

    // Format balance as a whole rupee amount
    private String formatBalance(String balance) {
        // Keeps only digits, dots and minus signs, parses the result as a double and truncates it
        // toward zero. For example, "₹1,250.90" becomes "1250.90", then 1250, then "₹1250/-". A
        // cleaned value that still fails to parse, such as "1.2.3", is shown raw between the
        // symbol and suffix.
        try {
            String cleanBalance = balance.replaceAll("[^0-9.-]", "");
            if (TextUtils.isEmpty(cleanBalance)) {
                return "\u20b90/-";
            }

            double balanceValue = Double.parseDouble(cleanBalance);
            int intBalance = (int) balanceValue;
            return "\u20b9" + intBalance + "/-";

        } catch (NumberFormatException e) {
            Log.e(TAG, "Error formatting balance: " + balance, e);
            return "\u20b9" + balance + "/-";
        }
    }

    // Fetch game status
    private void fetchGameStatus() {
        if (gameId != null && !gameId.isEmpty()) {
            // The type query comes from the game_type extra and may be the text "null" when the
            // extra is absent.
            String url = ApiHelper.SERVER + "api/native/game-info/?id=" + gameId + "&type=" + gameType;
            Log.d(TAG, "Fetching game status from: " + url);

            JsonObjectRequest request = new JsonObjectRequest(
                    com.android.volley.Request.Method.GET, url, null,
                    response -> {
                        Log.d(TAG, "Game status response: " + response.toString());
                        // Both callbacks refresh the radio buttons. On error the flags keep their
                        // false defaults and the times stay empty, so both sessions remain
                        // selectable.
                        parseGameStatus(response);
                        updateRadioButtonVisibility();
                    },
                    error -> {
                        Log.e(TAG, "Game status API error: " + error.toString());
                        updateRadioButtonVisibility();
                    });
            request.setTag(TAG);
            requestQueue.add(request);
        } else {
            Log.d(TAG, "No game ID provided, skipping game status fetch");
        }
    }

    // Parse game status
    private void parseGameStatus(JSONObject response) {
        // Only a "success" status is read; results.game must exist, or getJSONObject throws and
        // the flags and times stay unchanged. The game's "result" field is itself a JSON string,
        // so it is parsed a second time, and a missing value parses as an empty object.
        try {
            String status = response.optString("status", "");
            if ("success".equals(status)) {
                JSONObject results = response.getJSONObject("results");
                JSONObject game = results.getJSONObject("game");

                openTime = game.optString("open_time", "");
                // open_time is preferred, and the shorter "open" key is used only when open_time
                // is missing or empty; close times follow the same rule.
                if (TextUtils.isEmpty(openTime)) openTime = game.optString("open", "");

                closeTime = game.optString("close_time", "");
                if (TextUtils.isEmpty(closeTime)) closeTime = game.optString("close", "");

                String resultJson = game.optString("result", "{}");
                JSONObject result = new JSONObject(resultJson);

                if ("gali".equals(gameType)) {
                    String digit = result.optString("digit", "*");
                    // The gali result is read from "digit" first and from "result" when "digit" is
                    // empty, "*" or "null".
                    if (TextUtils.isEmpty(digit) || digit.equals("*") || digit.equalsIgnoreCase("null")) {
                        digit = result.optString("result", "*");
                    }
                    hasGaliResult = isValidResult(digit);
                } else {
                    String openDigit = result.optString("open_digit", "*");
                    String closeDigit = result.optString("close_digit", "*");
                    String resultDate = result.optString("date", "");

                    String today = todayInIndia();

                    // Open and close results count only when the result's date equals
                    // todayInIndia(), so a result from an earlier day does not block today's bids.
                    if (!TextUtils.isEmpty(resultDate) && resultDate.equals(today)) {
                        hasOpenResult = isValidResult(openDigit);
                        hasCloseResult = isValidResult(closeDigit);
                    } else {
                        hasOpenResult = false;
                        hasCloseResult = false;
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing game status JSON", e);
        }
    }

    /**
     * Rejects null, empty, whitespace-only, "*", "**" and "null"; for example, "5" counts as a
     * declared result and " " does not.
     */
    private boolean isValidResult(String digit) {
        return digit != null && !digit.equals("*") && !digit.isEmpty() &&
                !digit.equals("null") && !digit.equals("**") && digit.trim().length() > 0;
    }

    // Update radio button visibility
    private void updateRadioButtonVisibility() {
        // Needs all three views; without them the buttons are left as the layout defines them.
        if (radioOpen == null || radioClose == null || radioGroup == null) return;

        // Ensure the group is visible by default at the start of the check
        radioGroup.setVisibility(View.VISIBLE);

        if ("gali".equals(gameType)) {
            // Logic for GALI game type
            if (hasGaliResult) {
                // Hide the entire group if Gali result is declared
                radioGroup.setVisibility(View.GONE);
                selectedBidType = "gali";
            } else {
                // Gali game is running: show a single "Gali" option
                radioOpen.setVisibility(View.VISIBLE);
                radioClose.setVisibility(View.GONE);
                radioOpen.setText("Gali");
                // Checking radioOpen fires the group listener, which sets selectedBidType to
                // "open" and reloads the open amounts; the next line sets it back to "gali".
                radioOpen.setChecked(true);
                selectedBidType = "gali";
            }
        } else {
            // Logic for standard OPEN/CLOSE game type

            boolean canBidOpen = canPlaceBidForSession("open");
            // For gali games canPlaceBidForSession is not consulted here, because gali has no open
            // or close time.
            boolean canBidClose = canPlaceBidForSession("close");

            // Check if both sessions are past their time
            if (!canBidOpen && !canBidClose) {
                // If time for both is over, hide the group
                radioGroup.setVisibility(View.GONE);
                // Returning here leaves selectedBidType at its previous value, but submitBids
                // still rejects the bid through its own time check.
                Toast.makeText(this, "Bidding time is over for both Open and Close.", Toast.LENGTH_LONG).show();
                return;
            }

            // Conditionally show/hide individual radio buttons and set text
            // If we reach here, the group MUST remain VISIBLE, but maybe only one option is available.
            radioOpen.setVisibility(canBidOpen ? View.VISIBLE : View.GONE);
            radioClose.setVisibility(canBidClose ? View.VISIBLE : View.GONE);

            // Add labels
            radioOpen.setText(canBidOpen ? "Open" : "Open (Time Over)");
            radioClose.setText(canBidClose ? "Close" : "Close (Time Over)");

            // Enable only the sessions whose time has not passed
            radioOpen.setEnabled(canBidOpen);
            radioClose.setEnabled(canBidClose);

            // Set default selection to the first available session
            if (canBidOpen) {
                // setChecked fires the group listener, which reloads that session's amounts into
                // the grid and recomputes the total.
                radioOpen.setChecked(true);
                selectedBidType = "open";
            } else if (canBidClose) {
                radioClose.setChecked(true);
                selectedBidType = "close";
            }

            // Disable sessions whose result is declared
            if (hasOpenResult && canBidOpen) {
                radioOpen.setEnabled(false);
                radioOpen.setText("Open (Result Declared)");
                radioOpen.setVisibility(View.VISIBLE); // Ensure result is viewable
            }

            if (hasCloseResult && canBidClose) {
                radioClose.setEnabled(false);
                radioClose.setText("Close (Result Declared)");
                radioClose.setVisibility(View.VISIBLE); // Ensure result is viewable
            }
            // Final check: if both buttons are disabled, hide the group
            if (!radioOpen.isEnabled() && !radioClose.isEnabled()) {
                radioGroup.setVisibility(View.GONE);
                showError("Betting is closed for this game.");
            }
        }
    }

    // Check if bid can be placed for specific session
    private boolean canPlaceBidForSession(String session) {
        // "open" and "close" look up their stored times, while any other session such as "gali"
        // finds an empty string and is always allowed. Bidding is allowed strictly before
        // todayInIndiaAt(time) in Kolkata time. Any exception while computing that also allows the
        // bid.
        try {
            String timeToCheck = "";

            if ("open".equals(session)) {
                timeToCheck = openTime;
            } else if ("close".equals(session)) {
                timeToCheck = closeTime;
            }

            if (TextUtils.isEmpty(timeToCheck)) {
                return true; // If no time is set, allow bidding
            }

            Calendar currentTime = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
            Calendar sessionCal = todayInIndiaAt(timeToCheck);

            return currentTime.before(sessionCal);
        } catch (Exception e) {
            Log.e(TAG, "Error checking time for session: " + session, e);
            return true;
        }
    }

    // Fetch real-time Indian time (12-hour format with AM/PM)
    private void fetchIndianTime() {
        JsonObjectRequest request = new JsonObjectRequest(
                com.android.volley.Request.Method.GET, TIME_API_URL, null,
                response -> {
                    try {
                        // The fractional seconds are removed because the parse pattern has none.
                        // For example, "...T15:04:05.123456+05:30" becomes "...T15:04:05+05:30",
                        // where XXX reads the +05:30 offset and the display shows "03:04 PM".
                        String datetime = response.getString("datetime").replaceFirst("\\.\\d+", "");
                        SimpleDateFormat apiFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
                        SimpleDateFormat displayFormat = new SimpleDateFormat("hh:mm a", Locale.US);
                        displayFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));

                        Date date = apiFormat.parse(datetime);
                        currentIndianTime = displayFormat.format(date);

                        updateTimeDisplay();
                        // The server time sets only the first display; later minute ticks read the
                        // device clock in the Kolkata zone.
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
     * Used on a request error or an unparseable time response, so the label and minute updater
     * start either way.
     */
    private void fallbackToLocalTime() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
        SimpleDateFormat format = new SimpleDateFormat("hh:mm a", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        currentIndianTime = format.format(calendar.getTime());

        updateTimeDisplay();
        startTimeUpdater();
    }

    // Update time display
    private void updateTimeDisplay() {
        // Skips the update while no time has been computed, so the layout's own text stays until
        // the first value exists.
        if (textTime != null && !currentIndianTime.isEmpty()) {
            textTime.setText(currentIndianTime);
        }
    }

    // Start time updater
    private void startTimeUpdater() {
        // Removing the old runnable first keeps a second call from starting a parallel chain of
        // ticks.
        if (timeRunnable != null) {
            timeHandler.removeCallbacks(timeRunnable);
        }

        timeRunnable = new Runnable() {
            @Override
            public void run() {
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
                SimpleDateFormat format = new SimpleDateFormat("hh:mm a", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
                currentIndianTime = format.format(calendar.getTime());

                updateTimeDisplay();
                // Each tick reposts itself, so the chain runs until onDestroy removes it; ticks
                // are 60 s apart and not aligned to minute boundaries.
                timeHandler.postDelayed(this, 60000); // Update every minute
            }
        };
        // The first tick comes 60 s after the initial display, not immediately.
        timeHandler.postDelayed(timeRunnable, 60000);
    }

    // Fetch single digits with Volley
    private void fetchSingleDigits() {
        JsonArrayRequest request = new JsonArrayRequest(
                com.android.volley.Request.Method.GET, API_URL, null,
                response -> {
                    // Parsing and rebuilding run together, so a parse error part way through still
                    // displays the digits parsed before it.
                    parseSingleDigits(response);
                    displaySingleDigits();
                },
                error -> {
                    Log.e(TAG, "API Error: " + error.toString());
                    showError("Failed to load single digits. Please try again.");
                }
        );
        request.setTag(TAG);
        requestQueue.add(request);
    }

    // Parse single digits JSON response
    private void parseSingleDigits(JSONArray jsonArray) {
        try {
            // Clears only the list. Seeding every valid digit with 0 in the open and close maps
            // overwrites any amounts stored for those digits, while the gali map is filled only by
            // typing.
            singleDigitsList.clear();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject digitJson = jsonArray.getJSONObject(i);
                SingleDigitData singleDigit = new SingleDigitData(digitJson);

                // Entries without a usable id or digit are dropped, so they get neither a grid
                // cell nor a map key.
                if (singleDigit.isValid()) {
                    singleDigitsList.add(singleDigit);
                    // Initialize bid amounts for both open and close
                    bidAmounts.get("open").put(singleDigit.singleDigit, 0);
                    bidAmounts.get("close").put(singleDigit.singleDigit, 0);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON Parsing Error: " + e.getMessage());
            showError("Error parsing single digits data");
        }
    }

    // Create the single digits list, two digits per row
    private void displaySingleDigits() {
        // Rebuilds the grid from scratch, two digits per row, with each cell given weight 1. For
        // example, 10 digits give 5 full rows, and 9 digits give 5 rows where the last pairs a
        // cell with an empty spacer. The 8 dp gap is split as 4 dp on each side.
        if (numbersContainer == null) return;

        numbersContainer.removeAllViews();

        if (singleDigitsList.isEmpty()) {
            TextView noDataText = new TextView(this);
            noDataText.setText("No digits available");
            noDataText.setTextColor(getResources().getColor(android.R.color.black));
            noDataText.setTextSize(16);
            noDataText.setGravity(android.view.Gravity.CENTER);
            noDataText.setPadding(20, 20, 20, 20);
            numbersContainer.addView(noDataText);
            return;
        }

        int margin = dpToPx(8);

        for (int i = 0; i < singleDigitsList.size(); i += 2) {
            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setGravity(android.view.Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            rowParams.setMargins(0, dpToPx(5), 0, dpToPx(5));
            rowLayout.setLayoutParams(rowParams);

            SingleDigitData digit1 = singleDigitsList.get(i);
            LinearLayout digitContainer1 = createDigitLayout(digit1);
            LinearLayout.LayoutParams digitParams1 = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1.0f
            );
            digitParams1.setMarginEnd(margin / 2);
            digitContainer1.setLayoutParams(digitParams1);
            rowLayout.addView(digitContainer1);

            if (i + 1 < singleDigitsList.size()) {
                SingleDigitData digit2 = singleDigitsList.get(i + 1);
                LinearLayout digitContainer2 = createDigitLayout(digit2);
                LinearLayout.LayoutParams digitParams2 = new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1.0f
                );
                digitParams2.setMarginStart(margin / 2);
                digitContainer2.setLayoutParams(digitParams2);
                rowLayout.addView(digitContainer2);
            } else {
                // The spacer keeps a lone last digit at half width instead of stretching across
                // the row.
                View spaceView = new View(this);
                LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1.0f
                );
                spaceParams.setMarginStart(margin / 2);
                spaceView.setLayoutParams(spaceParams);
                rowLayout.addView(spaceView);
            }

            numbersContainer.addView(rowLayout);
        }

        // The new inputs start blank, so the total shown comes from the map values seeded by
        // parseSingleDigits.
        updateBidAmountDisplay();
    }

    // Create horizontal layout for each digit
    private LinearLayout createDigitLayout(SingleDigitData digit) {
        // The child order, digit TextView first and EditText second, is what
        // loadBidAmountsForSession and clearInputFields rely on through getChildAt(0) and
        // getChildAt(1).
        LinearLayout digitLayout = new LinearLayout(this);
        digitLayout.setOrientation(LinearLayout.HORIZONTAL);
        digitLayout.setGravity(android.view.Gravity.CENTER_VERTICAL);
        digitLayout.setBackgroundResource(R.drawable.rounded_background);
        digitLayout.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4));

        TextView digitText = new TextView(this);
        digitText.setText(digit.singleDigit);
        digitText.setTextColor(Color.BLACK);
        digitText.setTextSize(16);
        digitText.setTypeface(null, Typeface.BOLD);
        digitText.setGravity(android.view.Gravity.CENTER);
        digitText.setBackgroundResource(R.drawable.yellow_digit_background);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                dpToPx(45),
                dpToPx(35)
        );
        textParams.setMargins(0, 0, dpToPx(4), 0);
        digitText.setLayoutParams(textParams);

        EditText amountInput = new EditText(this);
        amountInput.setHint("Enter Points");
        amountInput.setHintTextColor(Color.parseColor("#FFFFFF"));
        amountInput.setTextColor(Color.WHITE);
        amountInput.setTextSize(14);
        // Number input limits typing to digits, but values beyond int range still reach the
        // watcher as text.
        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        amountInput.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        amountInput.setBackgroundResource(R.drawable.dark_input_background);

        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                0,
                dpToPx(45),
                1.0f
        );
        amountInput.setLayoutParams(inputParams);

        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Each keystroke stores the parsed amount under whichever session is selected
                    // at that moment. Empty text stores 0, and text that overflows int, such as
                    // "99999999999", fails to parse and also stores 0.
                    int amount = s.toString().isEmpty() ? 0 : Integer.parseInt(s.toString());
                    bidAmounts.get(selectedBidType).put(digit.singleDigit, amount);
                    updateBidAmountDisplay();
                } catch (NumberFormatException e) {
                    bidAmounts.get(selectedBidType).put(digit.singleDigit, 0);
                    updateBidAmountDisplay();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        digitLayout.addView(digitText);
        digitLayout.addView(amountInput);

        return digitLayout;
    }

    // Update bid amount display
    private void updateBidAmountDisplay() {
        // Sums every value in the selected session's map, including zeros, and shows the result
        // with a "Bid Amount" caption; for example, {"1":5,"7":20,"3":0} shows "₹ 25".
        int totalAmount = 0;
        Map<String, Integer> currentSession = bidAmounts.get(selectedBidType);

        for (Integer amount : currentSession.values()) {
            totalAmount += amount;
        }

        if (bidAmountText != null) {
            bidAmountText.setText("\u20b9 " + totalAmount + "\nBid Amount");
        }
    }

    // Validate bids and show the confirmation dialog
    private void submitBids() {
        // Check if GALI result is declared
        if ("gali".equals(gameType) && hasGaliResult) {
            showError("Result is declared for this game. Betting is closed.");
            return;
        }

        // Check if selected session result is declared
        if (!"gali".equals(gameType) && hasCloseResult && "close".equals(selectedBidType)) {
            showError("Close result is declared. Betting is closed.");
            return;
        }

        if (!"gali".equals(gameType) && hasOpenResult && "open".equals(selectedBidType)) {
            showError("Open result is declared. Cannot bet on open.");
            return;
        }

        // Check if time has passed for selected session
        if (!canPlaceBidForSession(selectedBidType)) {
            String timeOverMessage = "open".equals(selectedBidType)
                    ? "Open time is over. Cannot place bid for open."
                    : "Close time is over. Cannot place bid for close.";
            showError(timeOverMessage);
            return;
        }

        int totalAmount = 0;
        List<String> selectedDigits = new ArrayList<>();
        Map<String, Integer> currentSession = bidAmounts.get(selectedBidType);

        // Only positive amounts are counted. For example, {"1":5,"7":20} gives a total of 25 and
        // two entries, "1:5" and "7:20".
        for (Map.Entry<String, Integer> entry : currentSession.entrySet()) {
            if (entry.getValue() > 0) {
                totalAmount += entry.getValue();
                selectedDigits.add(entry.getKey() + ":" + entry.getValue());
            }
        }

        if (totalAmount == 0) {
            showError("Please enter bid amount for at least one digit");
            return;
        }

        // The limits apply to the total across all digits, not per digit: a total of 9 is refused
        // and 10 passes.
        if (totalAmount < 10) {
            showError("Minimum bid amount is \u20b910.");
            return;
        }

        if (totalAmount > 100000) {
            showError("Maximum total bid amount is \u20b91,00,000. Please reduce your bid.");
            return;
        }

        StringBuilder message = new StringBuilder();
        message.append("Game: ").append(gameName).append("\n");
        message.append("Type: Single Digit (").append(selectedBidType.toUpperCase()).append(")\n");
        message.append("Total Amount: \u20b9").append(totalAmount).append("\n");
        message.append("Selected Digits: ").append(selectedDigits.size()).append("\n");
        message.append("Time: ").append(currentIndianTime).append("\n");

        // Nothing is sent yet; placeBid runs only from the dialog's submit button.
        showConfirmationDialog(message.toString(), totalAmount);
    }

    /**
     * Builds a one-element JSON array holding one object for the selected session. single_digit
     * and single_digit_point are filled in the same loop, so their indexes match. For example,
     * {"3":0,"5":20,"8":40} sends digits ["5","8"] and points [20,40], in HashMap iteration order.
     * JSONException from put propagates to the dialog's click handler.
     */
    private void placeBid(int totalAmount) throws JSONException {
        String userId = sessionManager.getUserId();

        // Basic user ID validation
        if (TextUtils.isEmpty(userId)) {
            Log.e(TAG, "User ID is empty. Cannot place bid.");
            // Called from the dialog's click handler on the UI thread, where runOnUiThread runs
            // the toast immediately.
            runOnUiThread(() -> showError("User not logged in."));
            return;
        }
        Log.d(TAG, "Bid Amount:" + bidAmounts.toString());
        // Construct the JSON array and object
        JSONArray requestArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("userid", userId);
        jsonObject.put("gid", gameId);
        jsonObject.put("bid_type", "single_digit");
        jsonObject.put("session", selectedBidType);
        jsonObject.put("total", totalAmount);

        // The bid is dated with todayInIndia(), the same value parseGameStatus compares result
        // dates against.
        String currentDate = todayInIndia();
        jsonObject.put("date", currentDate);

        JSONArray digitArray = new JSONArray();
        JSONArray pointsArray = new JSONArray();

        Map<String, Integer> currentSession = bidAmounts.get(selectedBidType);
        for (Map.Entry<String, Integer> entry : currentSession.entrySet()) {
            int amount = entry.getValue();
            if (amount > 0) {
                digitArray.put(entry.getKey());
                pointsArray.put(amount);
            }
        }

        jsonObject.put("single_digit", digitArray);
        jsonObject.put("single_digit_point", pointsArray);

        requestArray.put(jsonObject);

        // URL and request setup
        String playUrl = BASE_URL + "play/";
        Log.d(TAG, "Posting bid to: " + playUrl);
        Log.d(TAG, "Payload: " + requestArray.toString());

        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                requestArray.toString()
        );

        Request request = new Request.Builder()
                .url(playUrl)
                .post(body)
                .build();

        // Execution and Response Handling
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Bid submission failed", e);
                runOnUiThread(() -> showError("Bid failed. Please check your connection."));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String responseString = response.body() != null ? response.body().string() : "";
                Log.d(TAG, "Bid API Response: " + responseString);

                runOnUiThread(() -> {
                    // Check for the specific "Point Balance is Low" string.
                    if (responseString.contains("Point Balance is Low")) {
                        Log.e(TAG, "\u274c LOW BALANCE ERROR: " + responseString);
                        showError("Insufficient balance. Please add points to place your bid.");
                        return; // Stop execution
                    }

                    try {
                        // JSON parsing of the server response
                        JSONObject json = new JSONObject(responseString);
                        String status = json.optString("status");
                        String message = json.optString("message");

                        // Only "error" or "failed" (in any case) count as failure. Any other
                        // status, including a missing one, is treated as success, which clears the
                        // current session and fetches the balance again.
                        if ("error".equalsIgnoreCase(status) || "failed".equalsIgnoreCase(status)) {
                            // General server-side error
                            showError(message);
                            Log.e(TAG, "Bid error from server: " + message);
                        } else {
                            // Bid success
                            showError("\u2705 Bid placed successfully.");
                            Log.i(TAG, "Bid successful: " + message);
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
     * Reads the amount back from the balance label by keeping digits only. For example, "₹1250/-"
     * gives "1250", and a blank label after a failed wallet request gives "0".
     */
    private String getCurrentBalance() {
        if (balanceText != null) {
            // Using "[^0-9]" to remove the currency symbol (like \u20b9 or Rs.) and suffix
            String digits = balanceText.getText().toString().replaceAll("[^0-9]", "");
            return digits.isEmpty() ? "0" : digits;
        }
        return "0";
    }

    // Helper to get bid type name for display
    private String getBidTypeDisplayName() {
        // Since this activity deals with Open/Close or Gali
        if ("gali".equals(gameType)) return "Gali";
        // Any session other than "open" is shown as Close for non-gali games.
        return selectedBidType.equalsIgnoreCase("open") ? "Open" : "Close";
    }
    /**
     * Clearing the map removes every key. clearInputFields then fires each visible input's
     * watcher, which re-adds that digit with 0, so the total shows ₹ 0 afterwards.
     */
    private void clearAllBidInputs() {
        // Clear the in-memory data for the currently selected session
        bidAmounts.get(selectedBidType).clear();

        // Clear the text in the visible EditText fields
        clearInputFields();

        // Reset the displayed total amount
        updateBidAmountDisplay();
    }
    /**
     * The wallet figures come from the displayed balance text, not from a fresh request.
     */
    private void showConfirmationDialog(String message, int totalAmount) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_bid_confirmation, null);

        TextView gameNameDialog = dialogView.findViewById(R.id.dialog_game_name);
        TextView digitSessionDialog = dialogView.findViewById(R.id.dialog_digit_session);
        TextView pointsDialog = dialogView.findViewById(R.id.dialog_points);
        TextView totalBidsText = dialogView.findViewById(R.id.dialog_total_bids);
        TextView totalAmountDialog = dialogView.findViewById(R.id.dialog_total_amount);
        TextView walletBeforeDialog = dialogView.findViewById(R.id.dialog_wallet_before);
        TextView walletAfterDialog = dialogView.findViewById(R.id.dialog_wallet_after);
        TextView cancelDialogBtn = dialogView.findViewById(R.id.dialog_cancel_btn);
        TextView submitDialogBtn = dialogView.findViewById(R.id.dialog_submit_btn);
        // For example, a balance of 100 and a total of 150 give -50; the dialog shows ₹0 after the
        // bid, and submitting shows the insufficient-balance toast instead of posting.
        int currentBalance = Integer.parseInt(getCurrentBalance());
        int walletAfterBid = currentBalance - totalAmount;
        gameNameDialog.setText(gameName.toUpperCase());
        digitSessionDialog.setText("Single Digit (" + getBidTypeDisplayName().toUpperCase() + ")");
        int selectedDigitCount = 0;
        Map<String, Integer> currentSession = bidAmounts.get(selectedBidType);
        // Counts the digits with a positive amount in the selected session; the message argument
        // is not shown in this dialog.
        for (Integer val : currentSession.values()) {
            if (val > 0) selectedDigitCount++;
        }
        pointsDialog.setText(totalAmount + " Points");
        totalBidsText.setText(String.valueOf(selectedDigitCount));
        totalAmountDialog.setText("\u20b9" + totalAmount);
        walletBeforeDialog.setText("\u20b9" + currentBalance);
        walletAfterDialog.setText("\u20b9" + (walletAfterBid >= 0 ? walletAfterBid : 0));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        cancelDialogBtn.setOnClickListener(v -> dialog.dismiss());

        submitDialogBtn.setOnClickListener(v -> {
            // The dialog is dismissed before validation, so a rejected bid returns to the grid
            // with the amounts kept.
            dialog.dismiss();
            try {
                if (walletAfterBid < 0) {
                    showError("Insufficient balance. Please add points to place your bid.");
                } else {
                    placeBid(totalAmount);
                }
            } catch (JSONException e) {
                showError("Bid failed");
            }
        });

        dialog.show();

        // The window is adjusted after show(), and the transparent background lets the inflated
        // layout's own background form the dialog's visible edges.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }
    }

    /**
     * Also used for the success message after a bid, so all outcomes appear as long toasts.
     */
    private void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    // Utility method to convert dp to px
    private int dpToPx(int dp) {
        // Rounds to the nearest pixel; for example, 8 dp at density 2.75 gives 22 px.
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    // Lifecycle methods
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the tagged Volley requests keeps their callbacks from updating views after
        // destruction. Removing the runnable stops the self-reposting minute ticks.
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.cancelAll(TAG);
        }
        if (timeHandler != null && timeRunnable != null) {
            timeHandler.removeCallbacks(timeRunnable);
        }
    }

    /**
     * Holds one entry from the digits API; fields default to "" when a key is missing.
     */
    public static class SingleDigitData {
        public String id;
        public String singleDigit;
        public String value;

        public SingleDigitData(JSONObject json) throws JSONException {
            this.id = json.optString("id", "");
            this.singleDigit = json.optString("single_digit", "");
            this.value = json.optString("value", "");
        }

        public boolean isValid() {
            // Requires a non-blank id and digit that are not the text "null"; value is not
            // checked. For example, {"id":"4","single_digit":"7"} is valid, while
            // {"id":"null","single_digit":"7"} is dropped.
            return !isNullOrEmpty(id) && !isNullOrEmpty(singleDigit);
        }

        private boolean isNullOrEmpty(String str) {
            // The literal "null" check matters because optString can return the text "null" for a
            // JSON null value.
            return str == null || str.trim().isEmpty() || str.equals("null");
        }
    }
}
