/*
 * Runs the open-session single-digit betting screen. At startup it fires four independent
 * requests: game info, which sets openTime and hasOpenResult; server time, which starts a clock;
 * the digit list, which builds a two-column grid of digit cells with point inputs; and the wallet
 * balance, which is shown in balanceText. Each input writes into the shared bidAmounts map, which
 * drives the running total, the submit checks and the posted payload. Submitting checks the result
 * and time gates and the amount limits, then opens a confirmation dialog. That dialog reads the
 * balance back from balanceText before placeBid posts the bids.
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

public class SingleDigitLeftActivity extends BaseActivity {

    /**
     * Used as the log tag and as the Volley request tag, so onDestroy can cancel every Volley
     * request this screen queued.
     */
    private static final String TAG = "SingleDigitLeftActivity";
    private static final String API_URL = ApiHelper.SERVER + "api/native/numbers/";
    private static final String BASE_URL = ApiHelper.SERVER + "api/native/";
    private static final String TIME_API_URL = ApiHelper.SERVER + "api/timezone/Asia/Kolkata";
    private static final String WALLET_ENDPOINT = "wallet/";

    private RequestQueue requestQueue;
    private LinearLayout numbersContainer;
    private List<SingleDigitData> singleDigitsList;
    /**
     * Maps each digit's text to its entered points, with 0 for untouched inputs; all totals and
     * the payload are derived from it.
     */
    private Map<String, Integer> bidAmounts;
    private TextView bidAmountText, balanceText;
    private Button submitButton;
    private TextView textTime ,titleText;
    private Handler timeHandler;
    private Runnable timeRunnable;
    private String gameId;
    private String gameType;
    /**
     * Holds clock text in "hh:mm a" form; it stays empty until the first time fetch succeeds or
     * falls back.
     */
    private String currentIndianTime = "";
    private OkHttpClient client;
    private SessionManager sessionManager;
    private String gameName;
    /**
     * Taken from the launching intent's "isOpenTimePassed" extra, defaulting to false when absent.
     */
    boolean isOpenTimePassed;
    /**
     * Set only by parseGameStatus; when true, submitBids refuses to proceed before any other
     * check.
     */
    private boolean hasOpenResult = false;
    /**
     * A session time string from game info; empty means canPlaceBid places no time limit.
     */
    private String openTime = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_digit_left);

        Intent intent = getIntent();
        if (intent != null) {
            isOpenTimePassed = intent.getBooleanExtra("isOpenTimePassed", false);
            gameType = intent.getStringExtra("game_type");
        }

        sessionManager = new SessionManager(this);
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        // Unlike the block above, these reads have no null check on the intent.
        gameId = intent.getStringExtra("game_id");
        gameName = intent.getStringExtra("game_name");
        gameType = intent.getStringExtra("game_type");


        // Views are looked up before any fetch starts because every response handler writes to
        // them.
        initializeViews();
        requestQueue = Volley.newRequestQueue(this);
        singleDigitsList = new ArrayList<>();
        bidAmounts = new HashMap<>();

        if (titleText != null && gameName != null) {
            titleText.setText(gameName.toUpperCase() + " - SINGLE DIGIT");
        }

        // Created on the main thread, so the clock runnable it posts also runs there and may touch
        // views.
        timeHandler = new Handler();
        // The four fetches run concurrently and may complete in any order; each one updates only
        // its own part of the screen.
        fetchGameStatus();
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

        // The back arrow simply closes the screen and discards any entered bids.
        btnPrevious.setOnClickListener(v -> finish());
        submitButton.setOnClickListener(v -> submitBids());
    }

    /**
     * Relies on the layout built by displaySingleDigits: rows of digit cells, where a cell's child
     * 1 is the EditText. The spacer in an odd last row is a plain View, so the instanceof check
     * skips it. Each setText("") fires that input's watcher, which stores 0 back into bidAmounts
     * for the digit.
     */
    private void clearInputFields() {
        if (numbersContainer == null) return;
        for (int i = 0; i < numbersContainer.getChildCount(); i++) {
            View row = numbersContainer.getChildAt(i);
            if (row instanceof LinearLayout) {
                LinearLayout digitRow = (LinearLayout) row;
                for (int j = 0; j < digitRow.getChildCount(); j++) {
                    View child = digitRow.getChildAt(j);
                    if (child instanceof LinearLayout) {
                        LinearLayout digitLayout = (LinearLayout) child;
                        EditText input = (EditText) digitLayout.getChildAt(1);
                        input.setText("");
                    }
                }
            }
        }
    }

    /**
     * With no stored user id the balance text is left untouched, so later reads of it by
     * getCurrentBalance see whatever it held before.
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
        // OkHttp runs these callbacks off the main thread, so the body is read there and all view
        // changes are posted with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Wallet balance request failed", e);
                runOnUiThread(() -> {
                    if (balanceText != null) {
                        // A network failure blanks the balance; getCurrentBalance then finds no
                        // digits and treats the balance as 0.
                        balanceText.setText("");
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = response.body() != null ? response.body().string() : "";
                Log.d(TAG, "Wallet balance response: " + responseBody);
                runOnUiThread(() -> {
                    try {
                        // Both an empty body and a literal false body are shown as zero rather
                        // than being parsed as JSON.
                        if (TextUtils.isEmpty(responseBody) || responseBody.trim().equals("false")) {
                            if (balanceText != null) {
                                balanceText.setText("₹0/-");
                            }
                            return;
                        }
                        handleWalletResponse(new JSONObject(responseBody));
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
     * Searches keys in a fixed order and stops at the first top-level key present: balance, then
     * data.balance, then wallet.balance, then amount, then wallet_amount. Because of the else-if
     * chain, a response that has "data" without a nested balance never reaches the wallet or
     * amount checks and ends up showing ₹0/-.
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
     * Strips everything except digits, dots and minus signs, then truncates toward zero. For
     * example, "Rs 1,250.75" becomes "1250.75", which is shown as ₹1250/-. Input that still fails
     * to parse, such as "1.2.3", is shown as-is inside the ₹ and /- wrapper.
     */
    private String formatBalance(String balance) {
        try {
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

    /**
     * The query sends gameType as received from the intent, so a missing extra puts the text null
     * in the URL. Volley delivers the listener on the main thread.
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
                },
                error -> Log.e(TAG, "Game status API error: " + error.toString())
        );
        request.setTag(TAG);
        requestQueue.add(request);
    }

    /**
     * Any status other than success leaves openTime and hasOpenResult unchanged. A missing results
     * or game object throws JSONException, which is logged, so bidding stays allowed.
     */
    private void parseGameStatus(JSONObject response) {
        try {
            String status = response.optString("status", "");
            if ("success".equals(status)) {
                JSONObject gameInfo = response.getJSONObject("results").getJSONObject("game");
                openTime = gameInfo.optString("open_time", "");
                if (TextUtils.isEmpty(openTime)) {
                    // Falls back to the "open" key when "open_time" is absent or empty.
                    openTime = gameInfo.optString("open", "");
                }
                // optString turns either a JSON-encoded string or a nested object into text, so
                // both shapes re-parse here; a missing result becomes an empty object.
                String resultJson = gameInfo.optString("result", "{}");
                JSONObject result = new JSONObject(resultJson);
                String openDigit = result.optString("open_digit", "*");
                String resultDate = result.optString("date", "");
                String today = todayInIndia();
                // A result dated any day other than todayInIndia() is treated as no result. This
                // keeps the previous day's declared digit from closing today's betting.
                if (!TextUtils.isEmpty(resultDate) && resultDate.equals(today)) {
                    hasOpenResult = isValidResult(openDigit);
                } else {
                    hasOpenResult = false;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing game status JSON", e);
        }
    }

    /**
     * Rejects the server's placeholder forms "*", "**" and "null", along with empty or
     * whitespace-only text; any other text counts as a declared digit.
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
     * Fails open: an unknown open time or any parsing exception permits the bid, so only a
     * successful comparison can block it. Bids are allowed strictly before
     * todayInIndiaAt(openTime), evaluated in the Asia/Kolkata zone.
     */
    private boolean canPlaceBid() {
        try {
            if (TextUtils.isEmpty(openTime)) {
                return true;
            }
            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
            Calendar sessionCal = todayInIndiaAt(openTime);
            return now.before(sessionCal);
        } catch (Exception e) {
            Log.e(TAG, "Error checking time", e);
            return true;
        }
    }

    private void fetchIndianTime() {
        JsonObjectRequest request = new JsonObjectRequest(
                com.android.volley.Request.Method.GET,
                TIME_API_URL,
                null,
                response -> {
                    try {
                        // Drops fractional seconds so the pattern can parse the value. For
                        // example, "…T14:05:33.123456+05:30" becomes "…T14:05:33+05:30", which is
                        // formatted as 02:05 PM.
                        String datetime = response.getString("datetime").replaceFirst("\\.\\d+", "");
                        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
                        SimpleDateFormat outputFormat = new SimpleDateFormat("hh:mm a", Locale.US);
                        outputFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
                        Date date = inputFormat.parse(datetime);
                        currentIndianTime = outputFormat.format(date);
                        // Only this first display comes from server time; startTimeUpdater then
                        // refreshes from the device clock each minute.
                        updateTimeDisplay();
                        startTimeUpdater();
                    } catch (Exception e) {
                        Log.e(TAG, "Error parsing time: " + e.getMessage());
                        // Parse failures and network errors both end in the same local-clock path,
                        // so the clock display and the updater always start.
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

    private void fallbackToLocalTime() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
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
     * Removing the old runnable first keeps repeated calls from stacking several minute ticks. The
     * first refresh comes 60 seconds after the initial display, and each run reschedules itself
     * until onDestroy removes it.
     */
    private void startTimeUpdater() {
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
                    // Parsing must finish before display, because displaySingleDigits builds views
                    // only from singleDigitsList.
                    parseSingleDigits(response);
                    displaySingleDigits();
                },
                error -> {
                    Log.e(TAG, "API Error: " + error.toString());
                    // A failed digit fetch leaves the container as defined in the layout, with no
                    // rows and no "No digits available" text.
                    showError("Failed to load single digits. Please try again.");
                }
        );
        request.setTag(TAG);
        requestQueue.add(request);
    }

    /**
     * Clearing both collections first makes a reload replace earlier data. Entries failing
     * SingleDigitData.isValid are skipped without any error. Duplicate digit texts produce
     * separate cells but share one bidAmounts key, so the last edit to either cell sets the
     * amount.
     */
    private void parseSingleDigits(JSONArray jsonArray) {
        try {
            singleDigitsList.clear();
            bidAmounts.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject digitJson = jsonArray.getJSONObject(i);
                SingleDigitData digit = new SingleDigitData(digitJson);
                if (digit.isValid()) {
                    singleDigitsList.add(digit);
                    bidAmounts.put(digit.singleDigit, 0);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSON Parsing Error: " + e.getMessage());
            showError("Error parsing single digits data");
        }
    }

    /**
     * Lays out cells two per row, each with weight 1 and half the 8dp gap on its inner side. For
     * example, 9 digits give 5 rows, and the fifth row pairs digit index 8 with an empty weighted
     * View, so that cell keeps half width instead of stretching.
     */
    private void displaySingleDigits() {
        if (numbersContainer == null) return;
        numbersContainer.removeAllViews();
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
        int marginDp = 8;
        int marginPx = dpToPx(marginDp);
        for (int i = 0; i < singleDigitsList.size(); i += 2) {
            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            rowParams.setMargins(0, dpToPx(5), 0, dpToPx(5));
            rowLayout.setLayoutParams(rowParams);
            SingleDigitData leftDigit = singleDigitsList.get(i);
            LinearLayout leftLayout = createDigitLayout(leftDigit);
            LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1.0f
            );
            leftParams.setMarginEnd(marginPx / 2);
            leftLayout.setLayoutParams(leftParams);
            rowLayout.addView(leftLayout);
            if (i + 1 < singleDigitsList.size()) {
                SingleDigitData rightDigit = singleDigitsList.get(i + 1);
                LinearLayout rightLayout = createDigitLayout(rightDigit);
                LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1.0f
                );
                rightParams.setMarginStart(marginPx / 2);
                rightLayout.setLayoutParams(rightParams);
                rowLayout.addView(rightLayout);
            } else {
                View emptyView = new View(this);
                LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1.0f
                );
                emptyParams.setMarginStart(marginPx / 2);
                emptyView.setLayoutParams(emptyParams);
                rowLayout.addView(emptyView);
            }
            numbersContainer.addView(rowLayout);
        }
        // Resets the total text, which is ₹ 0 right after a reload since parseSingleDigits zeroed
        // every amount.
        updateBidAmountDisplay();
    }

    /**
     * Child order matters: the digit label is index 0 and the input is index 1, which
     * clearInputFields depends on.
     */
    private LinearLayout createDigitLayout(SingleDigitData digit) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setBackgroundResource(R.drawable.rounded_background);
        layout.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4));
        TextView digitText = new TextView(this);
        digitText.setText(digit.singleDigit);
        digitText.setTextColor(Color.BLACK);
        digitText.setTextSize(16);
        digitText.setTypeface(null, Typeface.BOLD);
        digitText.setGravity(Gravity.CENTER);
        digitText.setBackgroundResource(R.drawable.yellow_digit_background);
        LinearLayout.LayoutParams digitParams = new LinearLayout.LayoutParams(dpToPx(45), dpToPx(35));
        digitParams.setMargins(0, 0, dpToPx(4), 0);
        digitText.setLayoutParams(digitParams);
        EditText amountInput = new EditText(this);
        amountInput.setHint("Enter Points");
        amountInput.setHintTextColor(Color.parseColor("#FFFFFF"));
        amountInput.setTextColor(Color.WHITE);
        amountInput.setTextSize(14);
        // The number-only input type blocks signs and decimals, so normal typing yields
        // non-negative integers.
        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        amountInput.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        amountInput.setBackgroundResource(R.drawable.dark_input_background);
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(0, dpToPx(45), 1.0f);
        amountInput.setLayoutParams(inputParams);
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Text that overflows int, such as "99999999999", throws and is stored as 0,
                    // so the digit silently drops out of the total.
                    int amount = s.toString().isEmpty() ? 0 : Integer.parseInt(s.toString());
                    bidAmounts.put(digit.singleDigit, amount);
                    updateBidAmountDisplay();
                } catch (NumberFormatException e) {
                    bidAmounts.put(digit.singleDigit, 0);
                    updateBidAmountDisplay();
                }
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        layout.addView(digitText);
        layout.addView(amountInput);
        return layout;
    }

    /**
     * Recomputes the full sum on every keystroke rather than tracking deltas, so the text always
     * matches the current map.
     */
    private void updateBidAmountDisplay() {
        int total = 0;
        for (int amount : bidAmounts.values()) {
            total += amount;
        }
        if (bidAmountText != null) {
            bidAmountText.setText("₹ " + total + "\nBid Amount");
        }
    }

    /**
     * Checks run in order: declared result, open time, then amount limits. For example, 3:5 plus
     * 7:4 totals 9 and is rejected as under ₹10, while 3:5 plus 7:10 totals 15 and proceeds. The
     * limits apply to the combined total, not to each digit.
     */
    private void submitBids() {

        if (hasOpenResult) {
            showError("Open result is declared. Betting is closed.");
            return;
        }
        if (!canPlaceBid()) {
            showError("Open time is over. Cannot place bid.");
            return;
        }

        int totalAmount = 0;
        List<String> selectedDigits = new ArrayList<>();
        // Entries holding 0 are skipped, so untouched digits never count toward the total.
        for (Map.Entry<String, Integer> entry : bidAmounts.entrySet()) {
            if (entry.getValue() > 0) {
                totalAmount += entry.getValue();
                selectedDigits.add(entry.getKey() + ":" + entry.getValue());
            }
        }
        if (totalAmount == 0) {
            showError("Please enter bid amount for at least one digit");
            return;
        }
        if(totalAmount < 10){
            showError("Minimum bid amount is ₹10.");
            return;
        }

        if(totalAmount > 100000){
            showError("Maximum total bid amount is ₹1,00,000. Please reduce your bid.");
            return;
        }
        StringBuilder bidDetails = new StringBuilder();
        bidDetails.append("Game: ").append(gameName).append("\n");
        bidDetails.append("Type: Single Digit (OPEN)\n");
        bidDetails.append("Total Amount: ₹").append(totalAmount).append("\n");
        bidDetails.append("Selected Digits: ").append(selectedDigits.size()).append("\n");
        bidDetails.append("Time: ").append(currentIndianTime).append("\n");

        showConfirmationDialog(bidDetails.toString(), totalAmount);
    }

    /**
     * Sends a JSON array holding one object, with digits and points as two parallel arrays. Both
     * arrays are filled in the same pass over the HashMap, so their order is unspecified but index
     * i always pairs a digit with its points. For example, {3=50, 7=0, 8=20} sends digits
     * ["3","8"] and points [50,20] in matching order. The total comes from the caller rather than
     * being recomputed here.
     */
    private void placeBid(int totalAmount) throws JSONException {
        String userId = sessionManager.getUserId();
        if (TextUtils.isEmpty(userId)) {
            Log.e(TAG, "User ID is empty. Cannot place bid.");
            // This method is called from the dialog click on the main thread, so posting to the UI
            // thread simply queues the toast.
            runOnUiThread(() -> showError("User not logged in."));
            return;
        }

        Log.d(TAG, "Bid Amount:"+bidAmounts.toString());
        JSONArray bidsArray = new JSONArray();
        // Top level object
        JSONObject entry = new JSONObject();
        entry.put("userid", userId);
        entry.put("gid", gameId);
        entry.put("bid_type", "single_digit_left");
        entry.put("session", "open");
        entry.put("total", totalAmount);
        String currentDate = todayInIndia();
        entry.put("date", currentDate);
        // Parallel arrays of digits and their points
        JSONArray singleDigitArray = new JSONArray();
        JSONArray singleDigitAmount = new JSONArray();
        for (Map.Entry<String, Integer> mapEntry : bidAmounts.entrySet()) {
            int amount = mapEntry.getValue();
            if (amount > 0) {
                // Add digit to the list
                singleDigitArray.put(mapEntry.getKey());
                // Add amount to the parallel list
                singleDigitAmount.put(amount);
            }
        }
        // Add the arrays to the main entry object
        entry.put("single_digit", singleDigitArray);
        entry.put("single_digit_point", singleDigitAmount);
        bidsArray.put(entry);
        String apiUrl = BASE_URL + "gali-play/";

        Log.d(TAG, "Posting bid to: " + apiUrl);
        Log.d(TAG, "Payload: " + bidsArray.toString());
        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                bidsArray.toString()
        );
        Request request = new Request.Builder()
                .url(apiUrl)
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
                    // This substring check runs before JSON parsing, so the low-balance reply is
                    // caught even when the body is not valid JSON.
                    if (responseBody.contains("Point Balance is Low")) {
                        Log.e(TAG, "❌ LOW BALANCE ERROR: " + responseBody);
                        showError("Insufficient balance. Please add points to place your bid.");
                        return;
                    }
                    try {
                        JSONObject json = new JSONObject(responseBody);
                        String status = json.optString("status");
                        String message = json.optString("message");
                        // Only "error" or "failed" (any case) count as rejection; any other
                        // status, including a missing one, follows the success path.
                        if ("error".equalsIgnoreCase(status) || "failed".equalsIgnoreCase(status)) {
                            showError(message);
                            Log.e(TAG, "Bid error from server: " + message);
                        } else {
                            showError("✅ Bid placed successfully.");
                            Log.i(TAG, "Bid successful: " + message);
                            // After a success, the inputs are cleared and the wallet is
                            // re-fetched, so the next confirmation reads an updated balance.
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
     * Derives the balance from the displayed text, not from a stored number. For example,
     * "₹1250/-" becomes "1250", while a blank or "₹0/-" gives "0". Because the minus sign is
     * stripped, a shown "₹-40/-" reads as 40.
     */
    private String getCurrentBalance() {
        String currentBalance = "0";

        if (balanceText != null) {
            currentBalance = balanceText.getText().toString().replaceAll("[^0-9]", "");
        }

        return currentBalance.isEmpty() ? "0" : currentBalance;
    }

    /**
     * bidAmounts is emptied first, then clearInputFields refills each digit with 0 through the
     * watchers, and finally the total is redrawn.
     */
    private void clearAllBidInputs() {
        bidAmounts.clear();
        clearInputFields();
        updateBidAmountDisplay();
    }

    /**
     * The before and after wallet figures come from getCurrentBalance, so they reflect the last
     * fetched balance. For example, a balance of 100 with a 150 total shows after as ₹0, because
     * negatives are clamped for display. Submit then refuses with an insufficient-balance message
     * instead of posting.
     */
    private void showConfirmationDialog(String bidDetails, int totalAmount) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_bid_confirmation, null);


        TextView dialogGameName = dialogView.findViewById(R.id.dialog_game_name);
        TextView dialogDigitSession = dialogView.findViewById(R.id.dialog_digit_session);
        TextView dialogPoints = dialogView.findViewById(R.id.dialog_points);
        TextView dialogTotalBids = dialogView.findViewById(R.id.dialog_total_bids);
        TextView dialogTotalAmount = dialogView.findViewById(R.id.dialog_total_amount);
        TextView dialogWalletBefore = dialogView.findViewById(R.id.dialog_wallet_before);
        TextView dialogWalletAfter = dialogView.findViewById(R.id.dialog_wallet_after);
        TextView dialogCancelBtn = dialogView.findViewById(R.id.dialog_cancel_btn);
        TextView dialogSubmitBtn = dialogView.findViewById(R.id.dialog_submit_btn);


        // getCurrentBalance returns only digit characters, so this parse cannot see a sign or
        // decimal point; only a number too large for int would throw here.
        int currentBalance = Integer.parseInt(getCurrentBalance());
        int walletAfterBalance = currentBalance - totalAmount;


        dialogGameName.setText(gameName.toUpperCase());
        dialogDigitSession.setText("Single Digit (OPEN)");

        int selectedDigitsCount = 0;
        for (Integer amount : bidAmounts.values()) {
            if (amount > 0) {
                selectedDigitsCount++;
            }
        }

        dialogPoints.setText(totalAmount + " Points");
        dialogTotalBids.setText(String.valueOf(selectedDigitsCount));
        dialogTotalAmount.setText("₹" + totalAmount);
        dialogWalletBefore.setText("₹" + currentBalance);
        dialogWalletAfter.setText("₹" + (walletAfterBalance >= 0 ? walletAfterBalance : 0));


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);


        final AlertDialog dialog = builder.create();
        // Taps outside the dialog do not dismiss it; only the cancel and submit buttons close it.
        dialog.setCanceledOnTouchOutside(false);


        dialogCancelBtn.setOnClickListener(v -> dialog.dismiss());
        dialogSubmitBtn.setOnClickListener(v -> {
            dialog.dismiss();
            try {
                // The balance check uses the figure captured when the dialog opened, not a fresh
                // balance.
                if (walletAfterBalance < 0) {
                    showError("Insufficient balance. Please add points to place your bid.");
                } else {
                    placeBid(totalAmount);
                }
            } catch (JSONException e) {
                showError("Bid failed");
            }
        });


        dialog.show();


        // The transparent window background lets the inflated layout's own background show. Sizing
        // is applied after show(), once the dialog window exists, to make it full width.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
        }
    }

    private void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Rounds to the nearest pixel. For example, 8dp at a density of 2.75 gives 22px.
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

    /**
     * Cancels the Volley requests tagged with TAG and stops the minute clock. The OkHttp calls are
     * not covered by either step.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.cancelAll(TAG);
        }
        if (timeHandler != null && timeRunnable != null) {
            timeHandler.removeCallbacks(timeRunnable);
        }
    }

    /**
     * Models one entry of the digits API; any field missing from the JSON becomes an empty string.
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

        /**
         * A digit needs both an id and digit text to be shown. Blank text, or the literal text
         * null that a JSON null can produce through optString, fails the check.
         */
        public boolean isValid() {
            return !isNullOrEmpty(id) && !isNullOrEmpty(singleDigit);
        }

        private boolean isNullOrEmpty(String value) {
            return value == null || value.trim().isEmpty() || value.equals("null");
        }
    }
}
