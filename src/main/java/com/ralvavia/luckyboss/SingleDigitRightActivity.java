/*
 * Builds the screen for placing single-digit bids on the open session of one game. On creation it
 * reads the game details from the launching intent and then starts separate requests for game
 * status, India time, the digit list and the wallet balance, whose callbacks may finish in any
 * order. The digit list is drawn as two-column rows of a digit label beside a points input, and
 * each input writes into the shared bidAmounts map that feeds the running total. Game status fills
 * openTime and hasOpenResult, which the startup check and submitBids both read before a
 * confirmation dialog appears and, on confirm, all non-zero digit amounts are posted as one JSON
 * payload.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class SingleDigitRightActivity extends BaseActivity {
    private static final String TAG = "SingleDigitRightActivity";
    /**
     * Returns a JSON array of digit objects, read by fetchSingleDigits and turned into
     * SingleDigitData rows.
     */
    private static final String API_URL = ApiHelper.SERVER + "api/native/numbers/";
    /**
     * Its "datetime" field seeds the clock shown on screen; the minute updater later uses the
     * device clock instead.
     */
    private static final String TIME_API_URL = ApiHelper.SERVER + "api/timezone/Asia/Kolkata";

    // Views
    private TextView titleText, bidAmountText, balanceText, textTime;
    /**
     * Rows built by displaySingleDigits; disableBidding and clearAllBidInputs walk it expecting
     * row, then digit layout, then the EditText at child index 1.
     */
    private LinearLayout numbersContainer;
    private Button submitButton;

    // Data handling
    private RequestQueue requestQueue;
    /**
     * Holds only entries that pass isValid, in server order, which fixes the order of the cells on
     * screen.
     */
    private List<SingleDigitData> singleDigitsList;
    /**
     * Maps each digit string to its entered points, where 0 means no bid, and is rewritten on
     * every keystroke. HashMap iteration order sets the order of digits in the payload, and two
     * server entries with the same digit share one key.
     */
    private Map<String, Integer> bidAmounts;
    /**
     * Built in onCreate with no looper argument, so it posts to the main thread that created it.
     */
    private Handler timeHandler;
    private Runnable timeRunnable;

    // Game-specific data
    private String gameId, gameName, gameType;
    private final String selectedBidType = "open"; // Single digit right only supports open
    /**
     * Empty until parseGameStatus fills it; while empty, canPlaceBidForOpen allows bids.
     */
    private String openTime = "";

    private OkHttpClient client;
    private SessionManager sessionManager;
    /**
     * Set only by parseGameStatus, and true only when the result dated today holds a real open
     * digit.
     */
    private boolean hasOpenResult = false;
    private static final String BASE_URL = ApiHelper.SERVER + "api/native/";
    private static final String WALLET_ENDPOINT = "wallet/";

    /**
     * Formatted as "hh:mm a", such as "02:05 PM", and shown both on screen and in the confirmation
     * message.
     */
    private String currentIndianTime = "";
    boolean isCloseTimePassed;
    boolean isOpenTimePassed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_digit_right);

        Intent intent = getIntent();
        if (intent != null) {
            isOpenTimePassed = intent.getBooleanExtra("isOpenTimePassed", false);
            gameType = intent.getStringExtra("game_type");
        }

        // Initialize session manager and OkHttp client
        sessionManager = new SessionManager(this);
        // This client serves the wallet and bid calls with 30-second limits, while the game
        // status, time and digit requests go through Volley.
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        // gameId and gameName must be set before the title and fetchGameStatus use them; gameType
        // is read from the intent a second time here.
        gameId = intent.getStringExtra("game_id");
        gameName = intent.getStringExtra("game_name");
        gameType = intent.getStringExtra("game_type");

        // Views, the queue and both collections must exist before the fetches below, because their
        // callbacks write to all of them.
        initializeViews();
        requestQueue = Volley.newRequestQueue(this);
        singleDigitsList = new ArrayList<>();
        bidAmounts = new HashMap<>();

        if (titleText != null && gameName != null) {
            titleText.setText(gameName.toUpperCase() + " - SINGLE DIGIT");
        }

        // Created before fetchIndianTime, whose callbacks call startTimeUpdater, and that method
        // posts to this handler.
        timeHandler = new Handler();
        // The four requests run at the same time, so their callbacks may arrive in any order.
        fetchGameStatus(); // Fetch game status to check if open
        fetchIndianTime();
        fetchSingleDigits();

        fetchWalletBalance();
    }

    private void initializeViews() {
        ImageView btnPrevious = findViewById(R.id.btn_previous);
        titleText = findViewById(R.id.titleText);
        numbersContainer = findViewById(R.id.numbers_container);
        bidAmountText = findViewById(R.id.bid_amount_text);
        balanceText = findViewById(R.id.balance_text);
        textTime = findViewById(R.id.text_time);
        submitButton = findViewById(R.id.submit_button);

        // Back arrow and submit button are wired here; submitBids only validates and opens the
        // dialog, and does not post.
        btnPrevious.setOnClickListener(v -> finish());
        submitButton.setOnClickListener(v -> submitBids());
    }

    // Fetches the wallet balance
    private void fetchWalletBalance() {
        String userId = sessionManager.getUserId();
        // Without a logged-in user no request is made and the balance view keeps its layout text.
        if (TextUtils.isEmpty(userId)) {
            Log.d(TAG, "User ID not available, skipping balance fetch");
            return;
        }

        // For user id "42" this gives BASE_URL + "wallet/?id=42".
        String walletUrl = BASE_URL + WALLET_ENDPOINT + "?id=" + userId;
        Log.d(TAG, "Fetching wallet balance from: " + walletUrl);

        Request request = new Request.Builder()
                .url(walletUrl)
                .get()
                .addHeader("Content-Type", "application/json")
                .build();

        // OkHttp runs these callbacks on a background thread, so every view update is passed to
        // runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Wallet balance request failed", e);
                runOnUiThread(() -> {
                    if (balanceText != null) {
                        balanceText.setText("");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the background thread before the switch, because a response
                // body can be read only once.
                String responseBody = response.body() != null ? response.body().string() : "";
                Log.d(TAG, "Wallet balance response: " + responseBody);

                runOnUiThread(() -> {
                    try {
                        // An empty body or the bare text "false" counts as no wallet and shows
                        // ₹0/-.
                        if (!TextUtils.isEmpty(responseBody) && !responseBody.trim().equals("false")) {
                            handleWalletResponse(new JSONObject(responseBody));
                        } else {
                            if (balanceText != null) {
                                balanceText.setText("₹0/-");
                            }
                        }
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

    // Reads the balance from the wallet response
    private void handleWalletResponse(JSONObject jsonResponse) {
        // The first matching key wins, in the order balance, data.balance, wallet.balance, amount,
        // wallet_amount. Because of the else-if chain, {"data":{},"amount":"5"} stops at "data",
        // finds no balance there and shows ₹0/-.
        try {
            String balance = "";
            boolean balanceFound = false;

            // Check different possible response formats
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

    // Helper method to format balance
    private String formatBalance(String balance) {
        try {
            // Keeps only digits, dots and minus signs, so "₹1,250.75" becomes "1250.75", parses to
            // 1250.75, is cut toward zero to 1250 and shows as "₹1250/-". Text such as "1.2.3"
            // survives the filter but fails to parse, and then the raw input is wrapped instead.
            String cleanBalance = balance.replaceAll("[^0-9.-]", "");
            if (TextUtils.isEmpty(cleanBalance)) {
                return "₹0/-";
            }

            double balanceValue = Double.parseDouble(cleanBalance);
            int intBalance = (int) balanceValue;
            return "₹" + intBalance + "/-";

        } catch (NumberFormatException e) {
            Log.e(TAG, "Error formatting balance: " + balance, e);
            return "₹" + balance + "/-";
        }
    }

    // Fetches the game status
    private void fetchGameStatus() {
        if (gameId == null || gameId.isEmpty()) {
            Log.d(TAG, "No game ID provided, skipping game status fetch");
            return;
        }

        // String concatenation turns a null gameType into the text "null" in the query.
        String url = ApiHelper.SERVER + "api/native/game-info/?id=" + gameId + "&type=" + gameType;
        Log.d(TAG, "Fetching game status from: " + url);

        JsonObjectRequest request = new JsonObjectRequest(
                com.android.volley.Request.Method.GET,
                url,
                null,
                response -> {
                    Log.d(TAG, "Game status response: " + response.toString());
                    // checkBiddingTime also runs on error, and then uses the defaults of an empty
                    // openTime and a false hasOpenResult, which leave bidding enabled.
                    parseGameStatus(response);
                    checkBiddingTime();
                },
                error -> {
                    Log.e(TAG, "Game status API error: " + error.toString());
                    checkBiddingTime();
                }
        );
        request.setTag(TAG);
        requestQueue.add(request);
    }

    // Parses the game status
    private void parseGameStatus(JSONObject response) {
        try {
            // Any status other than "success" leaves openTime and hasOpenResult unchanged.
            String status = response.optString("status", "");
            if ("success".equals(status)) {
                // getJSONObject throws when "results" or "game" is missing, and that ends the
                // parse in the catch below.
                JSONObject results = response.getJSONObject("results");
                JSONObject gameData = results.getJSONObject("game");

                // Get open time
                openTime = gameData.optString("open_time", "");
                if (TextUtils.isEmpty(openTime)) {
                    // Falls back to the "open" key when "open_time" is absent or empty.
                    openTime = gameData.optString("open", "");
                }

                // Get result for open session
                String resultString = gameData.optString("result", "{}");
                JSONObject result = new JSONObject(resultString);
                String openDigit = result.optString("open_digit", "*");
                String resultDate = result.optString("date", "");

                // Get current date in IST
                String currentDate = todayInIndia();

                // Check if this result is for today
                if (!TextUtils.isEmpty(resultDate) && resultDate.equals(currentDate)) {
                    // Only a result whose date equals todayInIndia() counts, so a result dated on
                    // an earlier day keeps bidding open.
                    hasOpenResult = isValidResult(openDigit);
                } else {
                    hasOpenResult = false;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing game status JSON", e);
        }
    }

    // Helper method to validate result
    private boolean isValidResult(String result) {
        // Rejects null, empty, whitespace-only, "*", "**" and the literal "null"; "5" passes and
        // "*" does not.
        return result != null &&
                !result.equals("*") &&
                !result.isEmpty() &&
                !result.equals("null") &&
                !result.equals("**") &&
                result.trim().length() > 0;
    }

    // Disables bidding if the result is declared or bidding time is over
    private void checkBiddingTime() {
        // The result check runs first, so its message wins when both conditions hold.
        if (hasOpenResult) {
            showError("Result is already declared. Bidding is closed.");
            disableBidding();
            return;
        }

        if (!canPlaceBidForOpen()) {
            showError("Bidding time is over.");
            disableBidding();
        }
    }

    // Checks if bid can be placed for open session
    private boolean canPlaceBidForOpen() {
        try {
            // An unknown open time or any failure while reading it allows the bid.
            if (TextUtils.isEmpty(openTime)) {
                return true;
            }

            Calendar currentTime = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
            Calendar sessionCal = todayInIndiaAt(openTime);

            // The comparison uses the Asia/Kolkata clock against todayInIndiaAt(openTime); at the
            // exact open time, before() is false and bidding is closed.
            return currentTime.before(sessionCal);

        } catch (Exception e) {
            Log.e(TAG, "Error checking open time", e);
            return true;
        }
    }

    // Disables the submit button and all inputs
    private void disableBidding() {
        submitButton.setEnabled(false);
        submitButton.setAlpha(0.5f);

        // Disable all input fields
        for (int i = 0; i < numbersContainer.getChildCount(); i++) {
            View view = numbersContainer.getChildAt(i);
            if (view instanceof LinearLayout) {
                LinearLayout row = (LinearLayout) view;
                for (int j = 0; j < row.getChildCount(); j++) {
                    View digitLayout = row.getChildAt(j);
                    if (digitLayout instanceof LinearLayout) {
                        // Index 1 is the EditText that createDigitLayout adds after the digit
                        // label.
                        EditText editText = (EditText) ((LinearLayout) digitLayout).getChildAt(1);
                        editText.setEnabled(false);
                    }
                }
            }
        }
    }

    private void fetchIndianTime() {
        JsonObjectRequest request = new JsonObjectRequest(
                com.android.volley.Request.Method.GET,
                TIME_API_URL,
                null,
                response -> {
                    try {
                        // Drops fractional seconds so the pattern can parse, turning
                        // "T14:05:09.123456+05:30" into "T14:05:09+05:30". XXX reads the +05:30
                        // offset, and the result then prints as "02:05 PM" in Kolkata time.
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
     * Used when the time request or its parsing fails; it reads the device clock converted to
     * Asia/Kolkata.
     */
    private void fallbackToLocalTime() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        currentIndianTime = sdf.format(calendar.getTime());
        updateTimeDisplay();
        startTimeUpdater();
    }

    private void updateTimeDisplay() {
        if (textTime != null && !currentIndianTime.isEmpty()) {
            textTime.setText(currentIndianTime);
        }
    }

    private void startTimeUpdater() {
        // Removing the earlier runnable keeps only one chain of minute ticks alive when this is
        // called again.
        if (timeRunnable != null) {
            timeHandler.removeCallbacks(timeRunnable);
        }

        timeRunnable = new Runnable() {
            @Override
            public void run() {
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
                currentIndianTime = sdf.format(calendar.getTime());
                updateTimeDisplay();
                // Reposts itself every 60 seconds from the first tick, which comes 60 seconds
                // after start and not on a minute boundary.
                timeHandler.postDelayed(this, 60000);
            }
        };
        timeHandler.postDelayed(timeRunnable, 60000);
    }

    private void fetchSingleDigits() {
        JsonArrayRequest request = new JsonArrayRequest(
                com.android.volley.Request.Method.GET,
                API_URL,
                null,
                response -> {
                    // Rows are rebuilt from the parsed list, so a JSON error in the middle still
                    // shows the entries added before it.
                    parseSingleDigits(response);
                    displaySingleDigits();
                },
                error -> {
                    Log.e(TAG, "API Error: " + error.toString());
                    // A failed request leaves the container as it is in the layout and only shows
                    // a toast.
                    showError("Failed to load single digits. Please try again.");
                }
        );
        request.setTag(TAG);
        requestQueue.add(request);
    }

    private void parseSingleDigits(JSONArray response) {
        try {
            // Both collections are emptied so a reload keeps no stale digits or amounts.
            singleDigitsList.clear();
            bidAmounts.clear();
            for (int i = 0; i < response.length(); i++) {
                JSONObject digitObj = response.getJSONObject(i);
                SingleDigitData digit = new SingleDigitData(digitObj);
                if (digit.isValid()) {
                    singleDigitsList.add(digit);
                    // Each valid digit starts at 0 points, so the total shows ₹ 0 until something
                    // is typed.
                    bidAmounts.put(digit.singleDigit, 0);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON Parsing Error: " + e.getMessage());
            showError("Error parsing single digits data");
        }
    }

    private void displaySingleDigits() {
        if (numbersContainer == null) return;
        numbersContainer.removeAllViews();
        // An empty list shows a single centred placeholder instead of rows.
        if (singleDigitsList.isEmpty()) {
            TextView noDataText = new TextView(this);
            noDataText.setText("No digits available");
            noDataText.setTextColor(getResources().getColor(android.R.color.black));
            noDataText.setTextSize(16);
            noDataText.setGravity(Gravity.CENTER);
            noDataText.setPadding(20, 20, 20, 20);
            numbersContainer.addView(noDataText);
            return;
        }

        int margin = dpToPx(8);

        // Create 2-column layout
        for (int i = 0; i < singleDigitsList.size(); i += 2) {
            // Create horizontal layout for 2 columns
            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            rowParams.setMargins(0, dpToPx(5), 0, dpToPx(5));
            rowLayout.setLayoutParams(rowParams);

            // Create first column (left side)
            SingleDigitData firstDigit = singleDigitsList.get(i);
            LinearLayout firstColumn = createDigitLayout(firstDigit);
            // Zero width with weight 1 gives each column half the row, and the 8dp gap is split as
            // 4dp on each side.
            LinearLayout.LayoutParams firstColumnParams = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1.0f
            );
            firstColumnParams.setMarginEnd(margin / 2);
            firstColumn.setLayoutParams(firstColumnParams);
            rowLayout.addView(firstColumn);

            // Create second column (right side) if exists
            if (i + 1 < singleDigitsList.size()) {
                SingleDigitData secondDigit = singleDigitsList.get(i + 1);
                LinearLayout secondColumn = createDigitLayout(secondDigit);
                LinearLayout.LayoutParams secondColumnParams = new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1.0f
                );
                secondColumnParams.setMarginStart(margin / 2);
                secondColumn.setLayoutParams(secondColumnParams);
                rowLayout.addView(secondColumn);
            } else {
                // Add empty space for odd number of items
                View emptyView = new View(this);
                LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1.0f
                );
                emptyParams.setMarginStart(margin / 2);
                emptyView.setLayoutParams(emptyParams);
                rowLayout.addView(emptyView);
            }

            numbersContainer.addView(rowLayout);
        }
        // Recomputes the total from the freshly reset map after the rebuild.
        updateBidAmountDisplay();
    }

    private LinearLayout createDigitLayout(SingleDigitData digit) {
        LinearLayout horizontalLayout = new LinearLayout(this);
        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
        horizontalLayout.setGravity(Gravity.CENTER_VERTICAL);
        horizontalLayout.setBackgroundResource(R.drawable.rounded_background);
        horizontalLayout.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4));

        // Create compact digit display
        TextView digitDisplay = new TextView(this);
        digitDisplay.setText(digit.singleDigit);
        digitDisplay.setTextColor(Color.BLACK);
        digitDisplay.setTextSize(16);
        digitDisplay.setTypeface(null, Typeface.BOLD);
        digitDisplay.setGravity(Gravity.CENTER);
        digitDisplay.setBackgroundResource(R.drawable.yellow_digit_background);
        LinearLayout.LayoutParams digitParams = new LinearLayout.LayoutParams(dpToPx(45), dpToPx(35));
        digitParams.setMargins(0, 0, dpToPx(4), 0);
        digitDisplay.setLayoutParams(digitParams);

        // Create compact input with weight
        EditText editText = new EditText(this);
        editText.setHint("Enter Points");
        editText.setHintTextColor(Color.parseColor("#FFFFFF"));
        editText.setTextColor(Color.WHITE);
        editText.setTextSize(14);
        // Number input allows digits only, but a long entry such as "99999999999" overflows int in
        // parseInt and is then stored as 0 by the catch.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        editText.setBackgroundResource(R.drawable.dark_input_background);
        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(0, dpToPx(45), 1.0f);
        editText.setLayoutParams(editParams);
        // The listener captures this cell's digit, so each keystroke overwrites that digit's entry
        // in bidAmounts.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    int amount = s.toString().isEmpty() ? 0 : Integer.parseInt(s.toString());
                    bidAmounts.put(digit.singleDigit, amount);
                    updateBidAmountDisplay();
                } catch (NumberFormatException e) {
                    bidAmounts.put(digit.singleDigit, 0);
                    updateBidAmountDisplay();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        horizontalLayout.addView(digitDisplay);
        horizontalLayout.addView(editText);

        return horizontalLayout;
    }

    private void updateBidAmountDisplay() {
        int total = 0;
        // Sums every value in the map, including the zeros.
        for (Integer amount : bidAmounts.values()) {
            total += amount;
        }
        if (bidAmountText != null) {
            bidAmountText.setText("₹ " + total + "\nBid Amount");
        }
    }

    private void submitBids() {
        // Check if result is already declared
        if (hasOpenResult) {
            showError("Result is already declared. Bidding is closed.");
            return;
        }

        // Check if bidding time is over
        if (!canPlaceBidForOpen()) {
            showError("Bidding time is over.");
            return;
        }

        int totalAmount = 0;
        List<String> selectedDigits = new ArrayList<>();
        // Only positive amounts count; each selectedDigits entry reads "digit:amount", and only
        // the size of the list reaches the message.
        for (Map.Entry<String, Integer> entry : bidAmounts.entrySet()) {
            if (entry.getValue() > 0) {
                totalAmount += entry.getValue();
                selectedDigits.add(entry.getKey() + ":" + entry.getValue());
            }
        }
        // A total of 0 asks for a digit, 1 to 9 falls under the minimum and anything over 100000
        // is over the maximum; three digits at 5 points give 15 and pass.
        if (totalAmount == 0) {
            showError("Please enter bid amount for at least one digit");
            return;
        }
        if (totalAmount < 10) {
            showError("Minimum bid amount is ₹10.");
            return;
        }
        if (totalAmount > 100000) {
            showError("Maximum total bid amount is ₹1,00,000. Please reduce your bid.");
            return;
        }

        StringBuilder message = new StringBuilder();
        message.append("Game: ").append(gameName).append("\n");
        message.append("Type: Single Digit (OPEN)").append("\n");
        message.append("Total Amount: ₹").append(totalAmount).append("\n");
        message.append("Selected Digits: ").append(selectedDigits.size()).append("\n");
        message.append("Time: ").append(currentIndianTime).append("\n");

        showConfirmationDialog(message.toString(), totalAmount);
    }

    // Posts the bid to the API
    private void placeBid(int amount) throws JSONException {
        // Runs from the dialog's click handler on the UI thread; the user check happens before any
        // payload is built.
        String userId = sessionManager.getUserId();
        if (TextUtils.isEmpty(userId)) {
            Log.e(TAG, "User ID is empty. Cannot place bid.");
            runOnUiThread(() -> showError("User not logged in."));
            return;
        }

        Log.d(TAG, "Bid Amount:" + bidAmounts.toString());

        // Prepare the bid data payload
        JSONArray bidArray = new JSONArray();
        // One bid object carries every digit and is sent wrapped in a one-element array.
        JSONObject bidObject = new JSONObject();
        bidObject.put("userid", userId);
        bidObject.put("gid", gameId);
        bidObject.put("bid_type", "single_digit_right");
        bidObject.put("session", "open"); // Single digit right is always open
        bidObject.put("total", amount);

        // Current date in IST for the API
        String currentDate = todayInIndia();
        bidObject.put("date", currentDate);

        // Prepare single digit array and amounts array
        JSONArray singleDigitArray = new JSONArray();
        JSONArray pointsArray = new JSONArray();

        // Collect all selected digits with their amounts
        for (Map.Entry<String, Integer> entry : bidAmounts.entrySet()) {
            String digit = entry.getKey();
            int digitAmount = entry.getValue();

            if (digitAmount > 0) {
                singleDigitArray.put(digit);
                pointsArray.put(digitAmount);
            }
        }

        // Add the digits and their respective points amounts
        bidObject.put("single_digit", singleDigitArray);
        bidObject.put("single_digit_point", pointsArray);

        bidArray.put(bidObject);

        String bidUrl = ApiHelper.SERVER + "api/native/gali-play/";
        Log.d(TAG, "Posting bid to: " + bidUrl);
        Log.d(TAG, "Payload: " + bidArray.toString());

        // Uses the OkHttp create overload that takes the media type first and then the string.
        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                bidArray.toString()
        );

        Request request = new Request.Builder()
                .url(bidUrl)
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Bid submission failed", e);
                runOnUiThread(() -> showError("Bid failed. Please check your connection."));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = response.body() != null ? response.body().string() : "";
                Log.d(TAG, "Bid API Response: " + responseBody);

                runOnUiThread(() -> {
                    // Check if response contains "Point Balance is Low"
                    if (responseBody.contains("Point Balance is Low")) {
                        Log.e(TAG, "❌ LOW BALANCE ERROR: " + responseBody);
                        showError("Insufficient balance. Please add points to place your bid.");
                        return;
                    }

                    try {
                        JSONObject jsonResponse = new JSONObject(responseBody);
                        String status = jsonResponse.optString("status");
                        String msg = jsonResponse.optString("message");

                        // Any other status, including a missing one, is treated as success.
                        if ("error".equalsIgnoreCase(status) || "failed".equalsIgnoreCase(status)) {
                            // Show the actual error message from API
                            showError(msg);
                            Log.e(TAG, "Bid error from server: " + msg);
                        } else {
                            // Success case
                            showError("✅ Bid placed successfully.");
                            Log.i(TAG, "Bid successful: " + msg);
                            // Clears the inputs, then refreshes the wallet so the balance reflects
                            // the deduction.
                            clearAllBidInputs();

                            // After successful bid, refresh the wallet balance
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

    // Helper method to get current balance
    private String getCurrentBalance() {
        if (balanceText != null) {
            // Strips everything but digits from the shown text, so "₹1250/-" gives "1250"; a minus
            // sign is dropped as well, so "₹-50/-" gives "50".
            String digits = balanceText.getText().toString().replaceAll("[^0-9]", "");
            return digits.isEmpty() ? "0" : digits;
        }
        return "0";
    }

    // Clears all bid inputs after successful submission
    private void clearAllBidInputs() {
        // Each setText("") below fires onTextChanged, which puts its digit back at 0, so the map
        // ends holding every shown digit at 0 and is not left empty.
        bidAmounts.clear();

        // Clear all EditText fields
        for (int i = 0; i < numbersContainer.getChildCount(); i++) {
            View view = numbersContainer.getChildAt(i);
            if (view instanceof LinearLayout) {
                LinearLayout row = (LinearLayout) view;
                for (int j = 0; j < row.getChildCount(); j++) {
                    View digitLayout = row.getChildAt(j);
                    if (digitLayout instanceof LinearLayout) {
                        EditText editText = (EditText) ((LinearLayout) digitLayout).getChildAt(1);
                        editText.setText("");
                    }
                }
            }
        }

        updateBidAmountDisplay();
    }

    private void showConfirmationDialog(String message, int totalAmount) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_bid_confirmation, null);

        TextView gameNameText = dialogView.findViewById(R.id.dialog_game_name);
        TextView digitSessionText = dialogView.findViewById(R.id.dialog_digit_session);
        TextView pointsText = dialogView.findViewById(R.id.dialog_points);
        TextView totalBidsText = dialogView.findViewById(R.id.dialog_total_bids);
        TextView totalAmountText = dialogView.findViewById(R.id.dialog_total_amount);
        TextView walletBeforeText = dialogView.findViewById(R.id.dialog_wallet_before);
        TextView walletAfterText = dialogView.findViewById(R.id.dialog_wallet_after);
        TextView btnCancel = dialogView.findViewById(R.id.dialog_cancel_btn);
        TextView btnSubmit = dialogView.findViewById(R.id.dialog_submit_btn);

        // Get current wallet balance and calculate after balance
        int walletBefore = Integer.parseInt(getCurrentBalance());
        // With a wallet of 1250, a total of 300 leaves 950; a total of 1500 gives -250, which is
        // shown as ₹0.
        int walletAfter = walletBefore - totalAmount;

        gameNameText.setText(gameName.toUpperCase());
        digitSessionText.setText("Single Digit (OPEN)");
        int totalDigits = 0;
        // Counts only digits with a positive amount, the same ones that placeBid sends.
        for (Integer amount : bidAmounts.values()) {
            if (amount > 0) totalDigits++;
        }
        pointsText.setText(totalAmount +" Points");
        totalBidsText.setText(String.valueOf(totalDigits));
        totalAmountText.setText("₹" + totalAmount);
        walletBeforeText.setText("₹" + walletBefore);
        walletAfterText.setText("₹" + (walletAfter >= 0 ? walletAfter : 0));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        // Outside touches are ignored, so only the cancel or submit buttons close the dialog.
        dialog.setCanceledOnTouchOutside(false);

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        btnSubmit.setOnClickListener(v -> {
            dialog.dismiss();
            try {
                // Pre-check for insufficient balance
                if (walletAfter < 0) {
                    showError("Insufficient balance. Please add points to place your bid.");
                } else {
                    placeBid(totalAmount);
                }
            } catch (JSONException e) {
                showError("Bid failed");
            }
        });

        // The window settings below are applied after show().
        dialog.show();

        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window lets the inflated layout's own background shape show instead of
            // the default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Used for both failures and the success message, always as a long toast.
     */
    private void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * With a density of 2.75, 8dp gives 22px after rounding.
     */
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
        super.onDestroy();
        // Cancels the three Volley requests tagged with TAG so their callbacks do not touch views
        // after the activity is destroyed.
        if (requestQueue != null) {
            requestQueue.cancelAll(TAG);
        }
        // Stops the minute clock chain so it does not keep reposting itself.
        if (timeHandler != null && timeRunnable != null) {
            timeHandler.removeCallbacks(timeRunnable);
        }
    }

    /**
     * One entry of the digit-list response; id and single_digit decide whether the entry is shown.
     */
    public static class SingleDigitData {
        public String id;
        public String singleDigit;
        public String value;

        /**
         * Missing keys become "" through the optString defaults.
         */
        public SingleDigitData(JSONObject json) throws JSONException {
            this.id = json.optString("id", "");
            this.singleDigit = json.optString("single_digit", "");
            this.value = json.optString("value", "");
        }

        public boolean isValid() {
            // Needs both id and digit to be present; value is not checked.
            return !isNullOrEmpty(id) && !isNullOrEmpty(singleDigit);
        }

        private boolean isNullOrEmpty(String str) {
            // The literal text "null" counts as missing, as do empty and whitespace-only strings.
            return str == null || str.trim().isEmpty() || str.equals("null");
        }
    }
}
