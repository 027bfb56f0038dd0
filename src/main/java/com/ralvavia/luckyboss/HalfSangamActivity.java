/*
 * Runs a betting screen where the user fills in up to two combinations, an open digit with a close
 * panna and an open panna with a close digit, each with its own points, and sends them to the
 * server as a single bid. onCreate wires the views and starts three independent loads: the option
 * lists and the clock through Volley, and the wallet balance through OkHttp. The responses fill
 * shared lists that back four spinners. Text watchers keep a running total on screen. Submitting
 * goes through validation, then a confirmation dialog, then placeBid, whose success path clears
 * the inputs and reloads the balance. onDestroy cancels the tagged Volley requests and the minute
 * timer.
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
import java.util.Date;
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

/**
 * Volley delivers its responses on the main thread, and OkHttp results are passed through
 * runOnUiThread, so every field below is read and written on the main thread.
 */
public class HalfSangamActivity extends BaseActivity {

    /**
     * Serves as both the log tag and the Volley request tag, which lets onDestroy drop every
     * pending list and time request with a single cancelAll(TAG).
     */
    private static final String TAG = "HalfSangamActivity";

    private TextView titleText, balanceText, bidAmountText, textTime;
    private Spinner spinnerOpenDigit, spinnerClosePanna, spinnerOpenPanna, spinnerCloseDigit;
    private EditText pointsInput1, pointsInput2;
    private Button submitButton;
    private ImageView btnPrevious;
    /**
     * These lists back the spinner adapters directly. They are cleared and refilled in place by
     * the fetch callbacks, and a fresh adapter is set after each refill.
     */
    private List<String> openDigitsList = new ArrayList<>();
    private List<String> closePannaList = new ArrayList<>();

    private SessionManager sessionManager;

    /**
     * gameId is sent as "gid" in the bid. gameName appears in the title, the summary and the
     * dialog. All three stay null when the intent carries no extras.
     */
    private String gameId, gameName, gameType;
    /**
     * The sum of both point inputs, recomputed on every keystroke and used only for the on-screen
     * label. submitBids works out its own total from the validated values.
     */
    private int totalBidAmount;

    private RequestQueue requestQueue;
    private Handler timeHandler;
    private Runnable timeRunnable;
    /**
     * A formatted "hh:mm a" string that stays empty until the time fetch or its fallback runs.
     * updateTimeDisplay ignores it while empty, but the summary includes it as it stands.
     */
    private String currentIndianTime = "";
    /**
     * Carries the wallet and bid requests, each limited to 30 seconds for connect, read and write.
     */
    private OkHttpClient client;

    // API URLs
    private static final String BASE_URL = ApiHelper.SERVER + "api/native/";
    /**
     * The digit and panna requests both go to this same URL. The digit request reads "half_s_open"
     * from each element, and the panna request reads "half_s_close".
     */
    private static final String OPEN_DIGIT_API_URL = BASE_URL + "numbers/";
    private static final String CLOSE_PANA_API_URL = BASE_URL + "numbers/";
    /**
     * Both endpoints are relative to BASE_URL. The wallet endpoint takes the user ID as a query
     * parameter, and the bid endpoint takes a POSTed JSON array.
     */
    private static final String WALLET_ENDPOINT = "wallet/";
    private static final String BID_ENDPOINT = "play/";
    /**
     * Asks the app's own server for the current time in the Asia/Kolkata zone. fetchIndianTime
     * expects a "datetime" field in the response.
     */
    private static final String TIME_API_URL = ApiHelper.SERVER + "api/timezone/Asia/Kolkata";

    /**
     * These mirror closePannaList and openDigitsList. Each panna or digit response fills both
     * members of its pair with the same values.
     */
    private List<String> openPannaList = new ArrayList<>();
    private List<String> closeDigitsList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be inflated first, otherwise the findViewById calls in initializeViews
        // would return null.
        setContentView(R.layout.activity_half_sangam);

        // initializeViews also runs calculateTotalBidAmount once, so the label reads "₹ 0" before
        // any data has arrived.
        initializeViews();

        // Get intent data
        Intent intent = getIntent();
        // When the intent is null the game fields stay null, and the title update below is
        // skipped.
        if (intent != null) {
            gameId = intent.getStringExtra("game_id");
            gameName = intent.getStringExtra("game_name");
            gameType = intent.getStringExtra("game_type");
        }

        // Initialize session
        sessionManager = new SessionManager(this);

        // Initialize Volley request queue
        requestQueue = Volley.newRequestQueue(this);

        // Initialize OkHttp client
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        // Set game title
        if (titleText != null && gameName != null) {
            titleText.setText(gameName.toUpperCase() + " - HALF SANGAM");
        }

        // Initialize time handler
        timeHandler = new Handler();
        // These three requests run concurrently and can finish in any order. Each one writes only
        // its own fields and views.
        fetchIndianTime();
        fetchHalfSangamData();
        fetchWalletBalance();
    }

    /**
     * Binds the views, attaches listeners that recompute the total as the user types, and routes
     * the two buttons to finish and submitBids.
     */
    private void initializeViews() {
        titleText = findViewById(R.id.titleText);
        balanceText = findViewById(R.id.balance_text);
        bidAmountText = findViewById(R.id.bid_amount_text);
        textTime = findViewById(R.id.text_time);
        spinnerOpenDigit = findViewById(R.id.spinner_open_digit);
        spinnerClosePanna = findViewById(R.id.spinner_close_panna);
        spinnerOpenPanna = findViewById(R.id.spinner_open_panna);
        spinnerCloseDigit = findViewById(R.id.spinner_close_digit);
        pointsInput1 = findViewById(R.id.points_input_1);
        pointsInput2 = findViewById(R.id.points_input_2);
        submitButton = findViewById(R.id.submit_button);
        btnPrevious = findViewById(R.id.btn_previous);

        // Add text change listeners for auto-calculation
        pointsInput1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                calculateTotalBidAmount();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        pointsInput2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                calculateTotalBidAmount();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Initial calculation
        calculateTotalBidAmount();

        // Set click listeners
        btnPrevious.setOnClickListener(v -> finish());

        submitButton.setOnClickListener(v -> submitBids());
    }

    /**
     * A field that is empty, non-numeric or outside int range counts as 0. For example "25" and
     * "abc" give a total of 25, and "9999999999" throws NumberFormatException and counts as 0.
     */
    private void calculateTotalBidAmount() {
        String input1Text = pointsInput1.getText().toString().trim();
        String input2Text = pointsInput2.getText().toString().trim();

        int amount1 = 0;
        int amount2 = 0;

        try {
            if (!TextUtils.isEmpty(input1Text)) {
                amount1 = Integer.parseInt(input1Text);
            }
        } catch (NumberFormatException e) {
            amount1 = 0;
        }

        try {
            if (!TextUtils.isEmpty(input2Text)) {
                amount2 = Integer.parseInt(input2Text);
            }
        } catch (NumberFormatException e) {
            amount2 = 0;
        }

        totalBidAmount = amount1 + amount2;
        updateBidAmountDisplay();
    }

    private void updateBidAmountDisplay() {
        if (bidAmountText != null) {
            // For inputs of 10 and 25 the label reads "₹ 35" with "Bid Amount" on the next line.
            bidAmountText.setText("₹ " + totalBidAmount + "\nBid Amount");
        }
    }

    /**
     * Sends two GET requests for the option lists. Each response fills a pair of lists and
     * rebuilds the two spinners that depend on them.
     */
    private void fetchHalfSangamData() {
        // Fetch open digits
        JsonArrayRequest openDigitRequest = new JsonArrayRequest(com.android.volley.Request.Method.GET,
                OPEN_DIGIT_API_URL,
                null,
                response -> {
                    try {
                        // Clearing first makes each successful response the only content of both
                        // lists.
                        openDigitsList.clear();
                        closeDigitsList.clear();
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject obj = response.getJSONObject(i);
                            String digit = obj.optString("half_s_open", "");
                            // Elements with the field missing, or whose value renders as the text
                            // "null" (as optString gives for JSON null), are left out, so they
                            // never appear as choices.
                            if (!TextUtils.isEmpty(digit) && !digit.equalsIgnoreCase("null")) {
                                openDigitsList.add(digit);
                                // The same digits fill the close digit list
                                closeDigitsList.add(digit);
                            }
                        }
                        // The spinners get adapters only once their lists are filled. If a request
                        // fails, those spinners have no adapter and getSelectedItem returns null.
                        setupOpenDigitSpinner();
                        setupCloseDigitSpinner();
                    } catch (JSONException e) {
                        Log.e(TAG, "Error parsing open digits: " + e.getMessage());
                        // A parse failure here leaves the lists partly filled and the spinners
                        // with their previous adapters.
                        showError("Failed to load digits");
                    }
                },
                error -> {
                    Log.e(TAG, "Open digit API error: " + error.getMessage());
                    showError("Failed to load digits");
                });

        // Fetch panna numbers
        JsonArrayRequest pannaRequest = new JsonArrayRequest(com.android.volley.Request.Method.GET,
                CLOSE_PANA_API_URL,
                null,
                response -> {
                    try {
                        closePannaList.clear();
                        openPannaList.clear();
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject obj = response.getJSONObject(i);
                            String panna = obj.optString("half_s_close", "");
                            if (!TextUtils.isEmpty(panna) && !panna.equalsIgnoreCase("null")) {
                                closePannaList.add(panna);
                                openPannaList.add(panna);
                            }
                        }
                        setupClosePannaSpinner();
                        setupOpenPannaSpinner();
                    } catch (JSONException e) {
                        Log.e(TAG, "Error parsing panna numbers: " + e.getMessage());
                        showError("Failed to load panna numbers");
                    }
                },
                error -> {
                    Log.e(TAG, "Panna API error: " + error.getMessage());
                    showError("Failed to load panna numbers");
                });

        // The tags make both requests cancellable through onDestroy's cancelAll(TAG).
        openDigitRequest.setTag(TAG);
        pannaRequest.setTag(TAG);
        requestQueue.add(openDigitRequest);
        requestQueue.add(pannaRequest);
    }

    /**
     * Each of the four setup methods wraps its shared list in a new ArrayAdapter. The closed
     * spinner uses the app's item layout and the open list uses the platform dropdown layout. A
     * non-empty adapter leaves the first entry selected.
     */
    private void setupOpenPannaSpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.spinner_item_layout, openPannaList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerOpenPanna.setAdapter(adapter);
    }

    private void setupCloseDigitSpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.spinner_item_layout, closeDigitsList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCloseDigit.setAdapter(adapter);
    }

    private void setupOpenDigitSpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.spinner_item_layout, openDigitsList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerOpenDigit.setAdapter(adapter);
    }

    private void setupClosePannaSpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.spinner_item_layout, closePannaList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerClosePanna.setAdapter(adapter);
    }

    /**
     * Loads the balance for the session user and shows it as "₹<balance>/-". The dialog later
     * parses the balance back out of that text.
     */
    private void fetchWalletBalance() {
        String userId = sessionManager.getUserId();
        // With no logged-in user no request is sent, and balanceText keeps whatever text it
        // already has.
        if (TextUtils.isEmpty(userId)) {
            Log.d(TAG, "User ID not available");
            return;
        }

        // For user ID 42 this becomes BASE_URL + "wallet/?id=42".
        String url = BASE_URL + WALLET_ENDPOINT + "?id=" + userId;

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        // enqueue runs the call on OkHttp's worker threads, so both callbacks pass their view
        // updates to the main thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Wallet balance request failed", e);
                runOnUiThread(() -> {
                    // A network failure shows a zero balance. That zero then feeds the
                    // wallet-before figure in the confirmation dialog.
                    balanceText.setText("₹0/-");
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the worker thread because string() does blocking I/O and the
                // body can be consumed only once. Only the resulting String is handed to the UI
                // lambda.
                String responseBody = response.body() != null ? response.body().string() : "";
                runOnUiThread(() -> {
                    try {
                        JSONObject jsonResponse = new JSONObject(responseBody);
                        // A missing "balance" field becomes "0". For example {"balance":"1500"} is
                        // shown as "₹1500/-".
                        String balance = jsonResponse.optString("balance", "0");
                        balanceText.setText("₹" + balance + "/-");
                    } catch (JSONException e) {
                        Log.e(TAG, "Error parsing wallet response", e);
                        balanceText.setText("₹0/-");
                    }
                });
            }
        });
    }

    /**
     * Seeds the clock from the server's time and falls back to the device clock when the request
     * or the parsing fails. Both paths then start the minute timer.
     */
    private void fetchIndianTime() {
        JsonObjectRequest request = new JsonObjectRequest(
                com.android.volley.Request.Method.GET,
                TIME_API_URL,
                null,
                response -> {
                    try {
                        // SimpleDateFormat's "ss" cannot take fractional seconds, so they are
                        // removed first. For example "12:30:45.123456+05:30" becomes
                        // "12:30:45+05:30", and "XXX" then parses the offset.
                        String datetime = response.getString("datetime").replaceFirst("\\.\\d+", "");
                        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
                        SimpleDateFormat outputFormat = new SimpleDateFormat("hh:mm a", Locale.US);
                        // The input offset fixes the instant. Formatting in the Kolkata zone gives
                        // the same wall-clock time whatever the device's own zone is.
                        outputFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
                        Date date = inputFormat.parse(datetime);
                        currentIndianTime = outputFormat.format(date);
                        updateTimeDisplay();
                        // The server time is used only for this first display. Each later tick
                        // reads the device clock.
                        startTimeUpdater();
                    } catch (Exception e) {
                        Log.e(TAG, "Error parsing time: " + e.getMessage());
                        fallbackToLocalTime();
                    }
                },
                error -> {
                    Log.e(TAG, "Time API error: " + error.toString());
                    fallbackToLocalTime();
                });
        request.setTag(TAG);
        requestQueue.add(request);
    }

    /**
     * The Calendar's zone has no effect on getTime(), which is an absolute instant. The
     * formatter's zone is what turns the device clock into Kolkata time.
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
     * Removing the previous runnable first keeps repeated calls from running two chains of ticks
     * side by side.
     */
    private void startTimeUpdater() {
        if (timeRunnable != null) {
            timeHandler.removeCallbacks(timeRunnable);
        }

        // The first tick comes 60 seconds after this call and is not aligned to a minute boundary,
        // so the shown time can lag the real minute by up to a minute.
        timeRunnable = new Runnable() {
            @Override
            public void run() {
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
                SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
                timeFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
                currentIndianTime = timeFormat.format(calendar.getTime());
                updateTimeDisplay();
                // Update every minute
                timeHandler.postDelayed(this, 60000);
            }
        };
        timeHandler.postDelayed(timeRunnable, 60000);
    }

    /**
     * Reads both combinations, validates each filled one, and opens the confirmation dialog with
     * the validated values. The first failure shows a toast and stops the submission.
     */
    private void submitBids() {
        // Get selected values
        String openDigit = spinnerOpenDigit.getSelectedItem() != null ?
                spinnerOpenDigit.getSelectedItem().toString() : "";
        String closePanna = spinnerClosePanna.getSelectedItem() != null ?
                spinnerClosePanna.getSelectedItem().toString() : "";
        String points1 = pointsInput1.getText().toString().trim();

        String openPanna = spinnerOpenPanna.getSelectedItem() != null ?
                spinnerOpenPanna.getSelectedItem().toString() : "";
        String closeDigit = spinnerCloseDigit.getSelectedItem() != null ?
                spinnerCloseDigit.getSelectedItem().toString() : "";
        String points2 = pointsInput2.getText().toString().trim();

        // Recalculate total bid amount
        calculateTotalBidAmount();

        // Validate inputs
        if (TextUtils.isEmpty(points1) && TextUtils.isEmpty(points2)) {
            showError("Please enter points for at least one combination");
            return;
        }

        int pointsValue1 = 0;
        int pointsValue2 = 0;

        // A filled combination must parse as an int between 10 and 100000 inclusive and have both
        // of its selections. For example "5" fails the minimum, "abc" fails parsing, and "150000"
        // fails the maximum.
        if (!TextUtils.isEmpty(points1)) {
            try {
                pointsValue1 = Integer.parseInt(points1);
                if (pointsValue1 < 10) {
                    showError("Minimum bid amount is ₹10");
                    return;
                }
                if (pointsValue1 > 100000) {
                    showError("Maximum bid amount is ₹1,00,000");
                    return;
                }
                if (TextUtils.isEmpty(openDigit) || TextUtils.isEmpty(closePanna)) {
                    showError("Please select both Open Digit and Close Panna for the first combination");
                    return;
                }
            } catch (NumberFormatException e) {
                showError("Please enter valid points for first combination");
                return;
            }
        }

        // The second combination is checked only after the first one passes, so the user sees one
        // error at a time.
        if (!TextUtils.isEmpty(points2)) {
            try {
                pointsValue2 = Integer.parseInt(points2);
                if (pointsValue2 < 10) {
                    showError("Minimum bid amount is ₹10");
                    return;
                }
                if (pointsValue2 > 100000) {
                    showError("Maximum bid amount is ₹1,00,000");
                    return;
                }
                if (TextUtils.isEmpty(openPanna) || TextUtils.isEmpty(closeDigit)) {
                    showError("Please select both Open Panna and Close Digit for the second combination");
                    return;
                }
            } catch (NumberFormatException e) {
                showError("Please enter valid points for second combination");
                return;
            }
        }

        int totalAmount = pointsValue1 + pointsValue2;
        if (totalAmount == 0) {
            showError("Please enter bid amount for at least one combination");
            return;
        }

        // Create bid summary
        String summary = createBidSummary(totalAmount, openDigit, closePanna, pointsValue1, openPanna, closeDigit, pointsValue2);
        showCustomConfirmationDialog(summary, totalAmount, openDigit, closePanna, pointsValue1, openPanna, closeDigit, pointsValue2);
    }

    /**
     * Builds a multi-line text summary of the bid. For points1=50 and points2=0 it lists the game,
     * "Total Amount: ₹50", the open digit, the close panna, "Points: ₹50" and the time.
     */
    private String createBidSummary(int totalAmount, String openDigit, String closePanna, int points1,
                                    String openPanna, String closeDigit, int points2) {
        StringBuilder summary = new StringBuilder();
        summary.append("Game: ").append(gameName).append(" - HALF SANGAM\n");
        summary.append("Total Amount: ₹").append(totalAmount).append("\n");

        if (points1 > 0) {
            summary.append("Open Digit: ").append(openDigit).append("\n");
            summary.append("Close Panna: ").append(closePanna).append("\n");
            summary.append("Points: ₹").append(points1).append("\n");
        }

        if (points2 > 0) {
            summary.append("Open Panna: ").append(openPanna).append("\n");
            summary.append("Close Digit: ").append(closeDigit).append("\n");
            summary.append("Points: ₹").append(points2).append("\n");
        }

        summary.append("Time: ").append(currentIndianTime).append("\n");
        return summary.toString();
    }

    /**
     * Sends a one-element JSON array holding a single bid object for the whole total, then
     * interprets the server's reply on the main thread.
     */
    private void placeBid(int totalAmount, String openDigit, String closePanna, int points1,
                          String openPanna, String closeDigit, int points2) throws JSONException {
        String userId = sessionManager.getUserId();
        // Without a user ID nothing is sent. This path only shows a toast.
        if (TextUtils.isEmpty(userId)) {
            Log.e(TAG, "User ID is empty. Cannot place bid.");
            runOnUiThread(() -> showError("User not logged in."));
            return;
        }

        // Create ONE bid object for the total amount with appropriate fields
        JSONArray bidsArray = new JSONArray();

        JSONObject bidObject = new JSONObject();
        bidObject.put("userid", userId);
        bidObject.put("gid", gameId);
        bidObject.put("bid_type", "half_sangam");
        // For points1=50 and points2=20 the total is 70, and the object carries the field set of
        // both combinations.
        bidObject.put("total", totalAmount);
        bidObject.put("date", todayInIndia());

        // Add digits and points as single values
        if (points1 > 0) {
            JSONArray openDigitsArray = new JSONArray();
            openDigitsArray.put(openDigit);
            bidObject.put("open_digit", openDigit);

            JSONArray closePannaArray = new JSONArray();
            closePannaArray.put(closePanna);
            bidObject.put("close_panna", closePanna);

            JSONArray pointsArray1 = new JSONArray();
            pointsArray1.put(points1);
            bidObject.put("half_sangam_open_point", points1);
        }

        if (points2 > 0) {
            JSONArray openPannaArray = new JSONArray();
            openPannaArray.put(openPanna);
            bidObject.put("open_panna", openPanna);

            JSONArray closeDigitsArray = new JSONArray();
            closeDigitsArray.put(closeDigit);
            bidObject.put("close_digit", closeDigit);

            JSONArray pointsArray2 = new JSONArray();
            pointsArray2.put(points2);
            bidObject.put("half_sangam_close_point", points2);
        }

        bidsArray.put(bidObject);

        String bidUrl = BASE_URL + BID_ENDPOINT;
        Log.d(TAG, "Posting bid to: " + bidUrl);
        Log.d(TAG, "Payload: " + bidsArray.toString());

        // This is OkHttp 3's create(MediaType, String) overload, which encodes the JSON text as
        // the UTF-8 request body.
        RequestBody requestBody = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                bidsArray.toString()
        );

        Request request = new Request.Builder()
                .url(bidUrl)
                .post(requestBody)
                .build();

        // As with the wallet call, the callbacks run on an OkHttp worker thread and pass all UI
        // work through runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Bid submission failed", e);
                runOnUiThread(() -> {
                    showError("Network error. Please check your connection and try again.");
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once on the worker thread and logged before it is handed to the
                // UI.
                String responseBody = response.body() != null ? response.body().string() : "";
                Log.d(TAG, "Bid API Response: " + responseBody);

                runOnUiThread(() -> {
                    try {
                        if (TextUtils.isEmpty(responseBody)) {
                            showError("Empty response from server");
                            return;
                        }

                        // These substring checks run before JSON parsing, so the balance messages
                        // are caught even when the body is not JSON.
                        if (responseBody.contains("Point Balance is Low") || responseBody.contains("Insufficient balance")) {
                            showError("Insufficient balance. Please add funds to your wallet.");
                            return;
                        }

                        try {
                            JSONObject jsonResponse = new JSONObject(responseBody);
                            // Status is compared in lower case, and "notice" is the only value
                            // treated as success. Any other value, or a missing one, is shown as
                            // an error.
                            String status = jsonResponse.optString("status", "").toLowerCase();
                            String message = jsonResponse.optString("message", "");

                            if (status.equals("notice")) {
                                // Success also goes through the toast helper. The balance is then
                                // reloaded so the header reflects the deduction.
                                showError("✅ Bid placed successfully!");
                                clearBidInputs();
                                fetchWalletBalance(); // Refresh balance
                            } else {
                                // The error text is taken from "message" first, then from "error",
                                // and falls back to a generic line when both are empty.
                                String errorMessage = message;
                                if (TextUtils.isEmpty(errorMessage)) {
                                    errorMessage = jsonResponse.optString("error", "");
                                }
                                if (TextUtils.isEmpty(errorMessage)) {
                                    errorMessage = "Bid failed. Please try again.";
                                }
                                showError(errorMessage);
                            }
                        } catch (JSONException e) {
                            // A body that is not JSON and matches neither balance phrase is shown
                            // raw to the user.
                            showError("Server response: " + responseBody);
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
     * Clears only the point fields. The spinner selections are kept for the next bid.
     */
    private void clearBidInputs() {
        pointsInput1.setText("");
        pointsInput2.setText("");
        calculateTotalBidAmount();
    }

    /**
     * Shows the wallet effect of the bid and queues placeBid only when the user taps submit.
     */
    private void showCustomConfirmationDialog(String summary, int totalAmount, String openDigit, String closePanna,
                                              int points1, String openPanna, String closeDigit, int points2) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_bid_confirmation);
        // Back presses and outside touches do not dismiss the dialog, so only the two buttons
        // close it.
        dialog.setCancelable(false);

        // Calculate wallet values
        String balanceStr = balanceText.getText().toString().replaceAll("[^0-9.]", "");
        int currentBalance = TextUtils.isEmpty(balanceStr) ? 0 : (int) Double.parseDouble(balanceStr);
        int newBalance = currentBalance - totalAmount;

        TextView gameNameView = dialog.findViewById(R.id.dialog_game_name);
        TextView totalBidsView = dialog.findViewById(R.id.dialog_total_bids);
        TextView totalAmountView = dialog.findViewById(R.id.dialog_total_amount);
        TextView walletBeforeView = dialog.findViewById(R.id.dialog_wallet_before);
        TextView walletAfterView = dialog.findViewById(R.id.dialog_wallet_after);
        TextView cancelBtn = dialog.findViewById(R.id.dialog_cancel_btn);
        TextView submitBtn = dialog.findViewById(R.id.dialog_submit_btn);

        gameNameView.setText(gameName.toUpperCase() + " - HALF SANGAM");
        // Both combinations travel in the single payload object, which is why the count is fixed
        // at one.
        totalBidsView.setText("1"); // Both combinations go in a single bid
        totalAmountView.setText("₹" + totalAmount);
        walletBeforeView.setText("₹" + currentBalance);
        // Only the displayed figure is clamped to zero. With a balance of 40 and a bid of 70 it
        // shows ₹0, the bid can still be sent, and the server's reply decides the outcome.
        walletAfterView.setText("₹" + (newBalance >= 0 ? newBalance : 0));

        cancelBtn.setOnClickListener(v -> dialog.dismiss());

        submitBtn.setOnClickListener(v -> {
            // The dialog closes before the request is queued. The result arrives later as a toast.
            dialog.dismiss();
            try {
                placeBid(totalAmount, openDigit, closePanna, points1, openPanna, closeDigit, points2);
            } catch (JSONException e) {
                showError("Error placing bid: " + e.getMessage());
            }
        });

        dialog.show();

        // The layout is set after show(), when the window exists. The dialog then spans the screen
        // width while its height follows the content.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Every user-facing message goes through this long toast, including the success message.
     */
    private void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Cancelling the tagged requests stops late callbacks from touching a finished screen, and
     * removing the runnable ends the self-rescheduling clock.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.cancelAll(TAG);
            requestQueue.stop();
        }
        if (timeHandler != null && timeRunnable != null) {
            timeHandler.removeCallbacks(timeRunnable);
        }
    }
}
