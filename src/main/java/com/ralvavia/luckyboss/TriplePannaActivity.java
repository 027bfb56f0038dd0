/*
 * Shows a betting screen where the user enters points against each triple panna number for the
 * open or close session of one game, then submits them as one bid. onCreate starts four
 * independent network loads: game timing and results and the panna list through Volley, the
 * current India time through Volley, and the wallet balance through OkHttp. Each amount box writes
 * into bidAmounts under whichever session selectedBidType names at that moment. The total label,
 * session switching, confirmation dialog and final payload all read back from that shared map.
 * Submission runs submitBids, then the confirmation dialog, then placeBid. Cut-off and
 * declared-result checks run before the dialog, and a balance check runs inside it.
 */
package com.ralvavia.luckyboss;

import android.annotation.SuppressLint;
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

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
import java.util.Objects;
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

public class TriplePannaActivity extends BaseActivity {
    /**
     * Returns a JSON array whose objects carry id, tripple_pana and value, which TriplePannaData
     * reads.
     */
    private static final String API_URL = ApiHelper.SERVER + "api/native/numbers/";
    private static final String BASE_URL = ApiHelper.SERVER + "api/native/";
    /**
     * Only fetchIndianTime reads this; later ticks of the minute timer use the device clock in the
     * Asia/Kolkata zone instead of asking the server again.
     */
    private static final String TIME_API_URL = ApiHelper.SERVER + "api/timezone/Asia/Kolkata";
    private static final String WALLET_ENDPOINT = "wallet/";
    /**
     * Also used as the Volley request tag, so onDestroy can cancel every Volley request this
     * screen queued; the OkHttp calls carry no tag.
     */
    private static final String TAG = "TriplePannaActivity";

    private TextView titleText, bidAmountText, textTime, balanceText;
    private RadioGroup radioGroup;
    private RadioButton radioOpen, radioClose;
    private LinearLayout numbersContainer;
    private Button submitButton;

    private RequestQueue requestQueue;
    private OkHttpClient client;
    private List<TriplePannaData> triplePannasList;
    /**
     * Outer keys are exactly "open" and "close", created in onCreate. Inner maps go from panna
     * text to entered points, with 0 meaning no bid. Both inner maps must exist before any amount
     * box or total label runs, because those lookups go through requireNonNull.
     */
    private Map<String, Map<String, Integer>> bidAmounts;
    private SessionManager sessionManager;

    private String gameName, gameId, gameType;
    /**
     * Decides which inner map of bidAmounts every keystroke, total and submission uses. It changes
     * only in the radio group listener and in updateRadioButtonVisibility.
     */
    private String selectedBidType = "open";
    private String currentIndianTime = "";

    private Handler timeHandler;
    private Runnable timeRunnable;
    /**
     * Cut-off times from the game-info response. They stay empty when that call fails or is
     * skipped, and canPlaceBidForSession treats an empty time as still open.
     */
    private String openTime = "", closeTime = "";
    private boolean isOpenTimePassed, isCloseTimePassed;
    /**
     * True only when the game's result object is dated today in India and holds a real digit for
     * that session.
     */
    private boolean hasOpenResult = false, hasCloseResult = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_triple_panna);

        Intent intent = getIntent();
        if (intent != null) {
            isOpenTimePassed = intent.getBooleanExtra("isOpenTimePassed", false);
            isCloseTimePassed = intent.getBooleanExtra("isCloseTimePassed", false);
            gameType = intent.getStringExtra("game_type");
            gameId = intent.getStringExtra("game_id");
            gameName = intent.getStringExtra("game_name");
        }

        sessionManager = new SessionManager(this);
        // Used for the wallet and bid calls. Its callbacks run on a background thread, so each one
        // switches back with runOnUiThread before touching views.
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        // Views and their listeners must exist before the fetches below, because those responses
        // write into them.
        initializeViews();
        requestQueue = Volley.newRequestQueue(this);
        triplePannasList = new ArrayList<>();
        bidAmounts = new HashMap<>();
        // Both session maps are created before any fetch is queued, so the radio listener and
        // amount watchers always find them.
        bidAmounts.put("open", new HashMap<>());
        bidAmounts.put("close", new HashMap<>());

        if (titleText != null && gameName != null) {
            titleText.setText(gameName.toUpperCase() + " - TRIPLE PANNA");
        }

        // Created on the main thread here, so posted runnables also run on the main thread and may
        // update textTime directly.
        timeHandler = new Handler();
        // The four requests run independently and can finish in any order; none waits for another.
        fetchGameStatus();
        fetchIndianTime();
        fetchTriplePannas();
        fetchWalletBalance();
    }

    private void initializeViews() {
        ImageView btnPrevious = findViewById(R.id.btn_previous);
        titleText = findViewById(R.id.titleText);
        radioGroup = findViewById(R.id.radio_group);
        radioOpen = findViewById(R.id.radio_open);
        radioClose = findViewById(R.id.radio_close);
        numbersContainer = findViewById(R.id.numbers_container);
        bidAmountText = findViewById(R.id.bid_amount_text);
        balanceText = findViewById(R.id.balance_text);
        textTime = findViewById(R.id.text_time);
        submitButton = findViewById(R.id.submit_button);

        btnPrevious.setOnClickListener(v -> {
            finish();
        });

        // selectedBidType is set before the reload, so the watcher writes fired by the reload go
        // into the newly chosen session's map. This listener also runs when
        // updateRadioButtonVisibility changes the checked button in code.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.radio_open) {
                selectedBidType = "open";
                loadBidAmountsForSession("open");
            } else if (checkedId == R.id.radio_close) {
                selectedBidType = "close";
                loadBidAmountsForSession("close");
            }
            updateBidAmountDisplay();
        });

        submitButton.setOnClickListener(v -> submitBids());
    }

    @SuppressLint("SetTextI18n")
    private void loadBidAmountsForSession(String session) {
        // Snapshot first: clearing the inputs writes zeros into the selected session's map
        Map<String, Integer> sessionAmounts = new HashMap<>(bidAmounts.get(session));

        clearInputFields();

        if (numbersContainer != null) {
            for (int i = 0; i < numbersContainer.getChildCount(); i++) {
                View view = numbersContainer.getChildAt(i);

                // Rows are the LinearLayouts built by displayTriplePannas. This check skips the
                // single TextView shown when there is no data.
                if (view instanceof LinearLayout) {
                    LinearLayout numberRow = (LinearLayout) view;

                    for (int j = 0; j < numberRow.getChildCount(); j++) {
                        View child = numberRow.getChildAt(j);

                        if (child instanceof LinearLayout) {
                            LinearLayout numberLayout = (LinearLayout) child;
                            // Relies on createPannaLayout's child order: index 0 is the panna
                            // label and index 1 is its amount box.
                            TextView digitTextView = (TextView) numberLayout.getChildAt(0);
                            EditText amountEditText = (EditText) numberLayout.getChildAt(1);
                            String number = digitTextView.getText().toString();

                            // After the clear, the live map for this session holds 0 for every
                            // shown panna. Writing each box back from the snapshot restores it
                            // through the watcher. Example: open had 123→20, the clear set 123→0,
                            // and setText("20") puts 20 back.
                            Integer amount = sessionAmounts.get(number);
                            if (amount != null && amount > 0) {
                                amountEditText.setText(String.valueOf(amount));
                            } else {
                                amountEditText.setText("");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Empties every amount box. Each setText fires that box's watcher, which stores 0 for its
     * panna in the currently selected session's map, so keys are reset to zero rather than
     * removed.
     */
    private void clearInputFields() {
        if (numbersContainer != null) {
            for (int i = 0; i < numbersContainer.getChildCount(); i++) {
                View view = numbersContainer.getChildAt(i);
                if (view instanceof LinearLayout) {
                    LinearLayout numberRow = (LinearLayout) view;
                    for (int j = 0; j < numberRow.getChildCount(); j++) {
                        View child = numberRow.getChildAt(j);
                        if (child instanceof LinearLayout) {
                            LinearLayout numberLayout = (LinearLayout) child;
                            EditText amountEditText = (EditText) numberLayout.getChildAt(1);
                            amountEditText.setText("");
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds one cell: a fixed 45x35 dp label showing the panna, and an amount box that takes the
     * remaining width through weight 1.
     */
    private LinearLayout createPannaLayout(TriplePannaData panna) {
        LinearLayout numberLayout = new LinearLayout(this);
        numberLayout.setOrientation(LinearLayout.HORIZONTAL);
        numberLayout.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = dpToPx(3);
        layoutParams.setMargins(margin, margin, margin, margin);
        numberLayout.setLayoutParams(layoutParams);
        numberLayout.setPadding(dpToPx(6), dpToPx(6), dpToPx(6), dpToPx(6));
        numberLayout.setBackgroundResource(R.drawable.rounded_background);

        TextView digitTextView = new TextView(this);
        digitTextView.setId(R.id.digitTextView);
        digitTextView.setText(panna.triplePanna);
        digitTextView.setTextColor(ContextCompat.getColor(this, android.R.color.black));
        digitTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        digitTextView.setTypeface(null, Typeface.BOLD);
        digitTextView.setGravity(Gravity.CENTER);
        digitTextView.setBackgroundResource(R.drawable.yellow_digit_background);

        LinearLayout.LayoutParams digitLayoutParams = new LinearLayout.LayoutParams(dpToPx(45), dpToPx(35));
        digitLayoutParams.setMarginEnd(dpToPx(2));
        digitTextView.setLayoutParams(digitLayoutParams);

        EditText amountEditText = new EditText(this);
        amountEditText.setId(R.id.amountEditText);
        amountEditText.setHint("Enter Points");
        amountEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        amountEditText.setBackgroundResource(R.drawable.digit_row_background);
        amountEditText.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        amountEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        amountEditText.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        amountEditText.setHintTextColor(ContextCompat.getColor(this, android.R.color.white));

        LinearLayout.LayoutParams amountLayoutParams = new LinearLayout.LayoutParams(
                0,
                dpToPx(43),
                1.0f
        );
        amountEditText.setLayoutParams(amountLayoutParams);

        amountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change, including setText calls from the reload and clear helpers.
                // The panna key is fixed per cell, but the session is read at each call, so the
                // same box feeds whichever session is selected. Empty text stores 0. Text too
                // large for an int, such as 9999999999, throws NumberFormatException and also
                // stores 0.
                try {
                    int amount = s.toString().isEmpty() ? 0 : Integer.parseInt(s.toString());
                    Objects.requireNonNull(bidAmounts.get(selectedBidType)).put(panna.triplePanna, amount);
                    updateBidAmountDisplay();
                } catch (NumberFormatException e) {
                    Objects.requireNonNull(bidAmounts.get(selectedBidType)).put(panna.triplePanna, 0);
                    updateBidAmountDisplay();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        numberLayout.addView(digitTextView);
        numberLayout.addView(amountEditText);

        return numberLayout;
    }

    /**
     * Sets the clock label once from the server, then hands over to the minute timer. Any request
     * or parse failure takes the local-clock path, so the timer starts either way.
     */
    private void fetchIndianTime() {
        JsonObjectRequest timeRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET, TIME_API_URL, null,
                response -> {
                    try {
                        // Drops the fractional seconds so the text fits the pattern below: a time
                        // part such as HH:mm:ss.123456+05:30 becomes HH:mm:ss+05:30. The XXX
                        // pattern accepts an offset such as +05:30 or a Z.
                        String datetime = response.getString("datetime").replaceFirst("\\.\\d+", "");
                        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
                        // Formatting is pinned to Asia/Kolkata so the shown time does not depend
                        // on the device zone; 14:05 is shown as 02:05 PM.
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
                });

        timeRequest.setTag(TAG);
        requestQueue.add(timeRequest);
    }

    /**
     * Uses the device clock but still formats in Asia/Kolkata, so a wrong device zone does not
     * change the shown time, though a wrong device clock does.
     */
    private void fallbackToLocalTime() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
        timeFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        currentIndianTime = timeFormat.format(calendar.getTime());
        updateTimeDisplay();
        startTimeUpdater();
    }

    /**
     * Removing the earlier runnable first keeps repeated calls from stacking several timers.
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
                // Reposts itself, so updates continue every 60 seconds until onDestroy removes it.
                timeHandler.postDelayed(this, 60000);
            }
        };
        // The first tick comes a full minute after this call, and ticks are not aligned to minute
        // boundaries, so the label can trail the real minute by up to a minute.
        timeHandler.postDelayed(timeRunnable, 60000);
    }

    private void updateTimeDisplay() {
        // An empty time is ignored, so the label keeps its layout text until the first value
        // arrives.
        if (textTime != null && !currentIndianTime.isEmpty()) {
            textTime.setText(currentIndianTime);
        }
    }

    /**
     * Replaces the list but not the amount maps. Each valid panna gets a 0 entry in both sessions,
     * which overwrites any earlier amount for that panna. Entries missing an id or panna text are
     * dropped from both the grid and the maps.
     */
    private void parseTriplePannas(JSONArray response) {
        try {
            triplePannasList.clear();

            for (int i = 0; i < response.length(); i++) {
                JSONObject jsonObject = response.getJSONObject(i);
                TriplePannaData triplePanna = new TriplePannaData(jsonObject);

                if (triplePanna.isValid()) {
                    triplePannasList.add(triplePanna);
                    bidAmounts.get("open").put(triplePanna.triplePanna, 0);
                    bidAmounts.get("close").put(triplePanna.triplePanna, 0);
                }
            }

        } catch (JSONException e) {
            // A JSON error part-way through keeps the entries parsed so far, and the success
            // callback still goes on to display them.
            Log.e(TAG, "JSON Parsing Error: " + e.getMessage());
            showError("Error parsing triple pannas data");
        }
    }

    private void fetchTriplePannas() {
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(
                com.android.volley.Request.Method.GET,
                API_URL,
                null,
                response -> {
                    // Parsing must finish before display, since displayTriplePannas reads the list
                    // it fills.
                    parseTriplePannas(response);
                    displayTriplePannas();
                },
                error -> {
                    Log.e(TAG, "API Error: " + error.toString());
                    showError("Failed to load triple pannas. Please try again.");
                }
        );
        jsonArrayRequest.setTag(TAG);
        requestQueue.add(jsonArrayRequest);
    }

    @SuppressLint("SetTextI18n")
    private void displayTriplePannas() {
        if (numbersContainer == null) {
            return;
        }

        // Removing the old views also drops their watchers, so a reload cannot leave stale boxes
        // writing into the maps.
        numbersContainer.removeAllViews();

        if (triplePannasList.isEmpty()) {
            TextView noDataText = new TextView(this);
            noDataText.setText("No triple pannas available");
            noDataText.setTextColor(getResources().getColor(android.R.color.black));
            noDataText.setTextSize(16);
            noDataText.setGravity(Gravity.CENTER);
            noDataText.setPadding(20, 20, 20, 20);
            numbersContainer.addView(noDataText);
            return;
        }

        // Lays the list out two per row in list order. With five pannas the rows are (0,1), (2,3)
        // and (4, filler).
        for (int i = 0; i < triplePannasList.size(); i += 2) {
            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            rowParams.setMargins(0, dpToPx(5), 0, dpToPx(5));
            rowLayout.setLayoutParams(rowParams);

            TriplePannaData panna1 = triplePannasList.get(i);
            LinearLayout pannaLayout1 = createPannaLayout(panna1);
            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1.0f
            );
            layoutParams1.setMarginEnd(dpToPx(5));
            pannaLayout1.setLayoutParams(layoutParams1);
            rowLayout.addView(pannaLayout1);

            if (i + 1 < triplePannasList.size()) {
                TriplePannaData panna2 = triplePannasList.get(i + 1);
                LinearLayout pannaLayout2 = createPannaLayout(panna2);
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1.0f
                );
                layoutParams2.setMarginStart(dpToPx(5));
                pannaLayout2.setLayoutParams(layoutParams2);
                rowLayout.addView(pannaLayout2);
            } else {
                // The filler takes the second half-width slot, so a lone last cell stays the same
                // width as the cells above it.
                View emptyView = new View(this);
                LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1.0f
                );
                emptyParams.setMarginStart(dpToPx(5));
                emptyView.setLayoutParams(emptyParams);
                rowLayout.addView(emptyView);
            }

            numbersContainer.addView(rowLayout);
        }

        // Refreshes the total label for the current session once the grid exists.
        updateBidAmountDisplay();
    }

    private void fetchGameStatus() {
        // Without an id, no times or results are known. The radio buttons stay as the layout
        // defines them, and canPlaceBidForSession allows both sessions.
        if (gameId == null || gameId.isEmpty()) {
            Log.d(TAG, "No game ID provided, skipping game status fetch");
            return;
        }

        String statusUrl = ApiHelper.SERVER + "api/native/game-info/?id=" + gameId + "&type=" + gameType;

        Log.d(TAG, "Fetching game status from: " + statusUrl);

        JsonObjectRequest statusRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET, statusUrl, null,
                response -> {
                    Log.d(TAG, "Game status response: " + response.toString());
                    parseGameStatus(response);
                    updateRadioButtonVisibility();
                },
                error -> {
                    Log.e(TAG, "Game status API error: " + error.toString());
                    // On failure the times are still empty, so both sessions come out as open.
                    updateRadioButtonVisibility();
                });

        statusRequest.setTag(TAG);
        requestQueue.add(statusRequest);
    }

    /**
     * Decides which session buttons are usable from the cut-off times and declared results, then
     * selects the first usable one, open before close.
     */
    private void updateRadioButtonVisibility() {
        if (radioOpen == null || radioClose == null || radioGroup == null) return;

        radioGroup.setVisibility(View.VISIBLE);

        // When both cut-offs have passed, the group is hidden and the method stops, leaving
        // selectedBidType as it was; submitBids still rejects that session by time.
        boolean canBidOpen = canPlaceBidForSession("open");
        boolean canBidClose = canPlaceBidForSession("close");

        if (!canBidOpen && !canBidClose) {
            radioGroup.setVisibility(View.GONE);
            Toast.makeText(this, "Bidding time is over for both Open and Close.", Toast.LENGTH_LONG).show();
            return;
        }

        radioOpen.setVisibility(canBidOpen ? View.VISIBLE : View.GONE);
        radioClose.setVisibility(canBidClose ? View.VISIBLE : View.GONE);

        radioOpen.setText(canBidOpen ? "Open" : "Open (Time Over)");
        radioClose.setText(canBidClose ? "Close" : "Close (Time Over)");

        radioOpen.setEnabled(canBidOpen);
        radioClose.setEnabled(canBidClose);

        if (canBidOpen) {
            // Checking a button here fires the radio listener when the checked button changes,
            // which reloads that session's boxes and the total.
            radioOpen.setChecked(true);
            selectedBidType = "open";
        } else if (canBidClose) {
            radioClose.setChecked(true);
            selectedBidType = "close";
        }

        // These result checks run after the selection above, so open may be selected and then
        // disabled here; submitBids repeats the result check for that case.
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

        // Example: an open cut-off that has passed plus a declared close result leaves both
        // buttons disabled, so the group is hidden.
        if (!radioOpen.isEnabled() && !radioClose.isEnabled()) {
            radioGroup.setVisibility(View.GONE);
            showError("Betting is closed for this game.");
        }
    }

    // A session is open while the current IST time is before its cut-off; unknown times allow bidding
    private boolean canPlaceBidForSession(String session) {
        try {
            String timeToCheck = "";

            if ("open".equals(session)) {
                timeToCheck = openTime;
            } else if ("close".equals(session)) {
                timeToCheck = closeTime;
            }

            // Any session name other than open or close also arrives here with an empty time and
            // is allowed.
            if (TextUtils.isEmpty(timeToCheck)) {
                return true;
            }

            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
            // todayInIndiaAt places the cut-off on today's date. now.before is strict, so a bid at
            // exactly the cut-off instant is refused.
            Calendar sessionCal = todayInIndiaAt(timeToCheck);

            return now.before(sessionCal);

        } catch (Exception e) {
            // Any exception while building or comparing the cut-off also allows bidding.
            Log.e(TAG, "Error checking time for session: " + session, e);
            return true;
        }
    }

    /**
     * Only a response whose status is success changes state; otherwise the times and result flags
     * keep their earlier values.
     */
    private void parseGameStatus(JSONObject statusResponse) {
        try {
            String status = statusResponse.optString("status", "");

            if ("success".equals(status)) {
                JSONObject resultsObj = statusResponse.getJSONObject("results");
                JSONObject gameObj = resultsObj.getJSONObject("game");

                // Each time falls back to a second key name when the first key is missing or
                // empty.
                openTime = gameObj.optString("open_time", "");
                if (TextUtils.isEmpty(openTime)) {
                    openTime = gameObj.optString("open", "");
                }

                closeTime = gameObj.optString("close_time", "");
                if (TextUtils.isEmpty(closeTime)) {
                    closeTime = gameObj.optString("close", "");
                }

                // optString returns the text of either an embedded JSON string or a nested object,
                // so both forms parse on the next line. A result that is not JSON text, such as an
                // empty string, throws and is caught below, after the times have already been
                // stored.
                String resultJson = gameObj.optString("result", "{}");
                JSONObject resultObj = new JSONObject(resultJson);

                String openDigit = resultObj.optString("open_digit", "*");
                String closeDigit = resultObj.optString("close_digit", "*");
                String resultDate = resultObj.optString("date", "");

                String todayDate = todayInIndia();

                // Results dated any other day are ignored, so an earlier day's digits do not block
                // today's bidding.
                if (!TextUtils.isEmpty(resultDate) && resultDate.equals(todayDate)) {
                    hasOpenResult = isValidResult(openDigit);
                    hasCloseResult = isValidResult(closeDigit);
                } else {
                    hasOpenResult = false;
                    hasCloseResult = false;
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "Error parsing game status JSON", e);
        }
    }

    /**
     * Treats placeholders as no result. Null, empty or blank text, "*", "**" and the literal word
     * null all return false.
     */
    private boolean isValidResult(String digit) {
        return digit != null && !digit.equals("*") && !digit.isEmpty() &&
                !digit.equals("null") && !digit.equals("**") &&
                digit.trim().length() > 0;
    }

    @SuppressLint("SetTextI18n")
    private void updateBidAmountDisplay() {
        // Sums only the selected session's map, so amounts in the other session do not count.
        // Example: 123→20, 777→50 and the rest 0 shows ₹ 70 above Bid Amount.
        int totalAmount = 0;
        Map<String, Integer> amounts = bidAmounts.get(selectedBidType);

        for (Integer amount : Objects.requireNonNull(amounts).values()) {
            totalAmount += amount;
        }

        if (bidAmountText != null) {
            bidAmountText.setText("₹ " + totalAmount + "\nBid Amount");
        }
    }

    /**
     * Checks run in a fixed order: declared results first, then the cut-off, then the amount
     * limits. The first failure shows a toast and stops.
     */
    private void submitBids() {
        if (hasCloseResult && "close".equals(selectedBidType)) {
            showError("Close result is declared. Betting is closed.");
            return;
        }

        if (hasOpenResult && "open".equals(selectedBidType)) {
            showError("Open result is declared. Cannot bet on open.");
            return;
        }

        if (!canPlaceBidForSession(selectedBidType)) {
            String message = "open".equals(selectedBidType) ?
                    "Open time is over. Cannot place bid for open." :
                    "Close time is over. Cannot place bid for close.";
            showError(message);
            return;
        }

        int totalBidAmount = 0;
        List<String> selectedTriplePannas = new ArrayList<>();
        Map<String, Integer> amounts = bidAmounts.get(selectedBidType);

        // Zero entries, which every panna starts with, are skipped so only filled boxes count.
        for (Map.Entry<String, Integer> entry : Objects.requireNonNull(amounts).entrySet()) {
            if (entry.getValue() > 0) {
                totalBidAmount += entry.getValue();
                selectedTriplePannas.add(entry.getKey() + ":" + entry.getValue());
            }
        }

        if (totalBidAmount == 0) {
            showError("Please enter bid amount for at least one triple panna");
            return;
        }

        // Limits apply to the total, not to each panna. 5 on one panna and 3 on another totals 8
        // and is refused, while 5 and 5 totals 10 and passes.
        if (totalBidAmount < 10) {
            showError("Minimum bid amount is ₹10.");
            return;
        }

        if (totalBidAmount > 100000) {
            showError("Maximum total bid amount is ₹1,00,000. Please reduce your bid.");
            return;
        }

        StringBuilder message = new StringBuilder();
        message.append("Game: ").append(gameName).append("\n");
        message.append("Type: Triple Panna (").append(selectedBidType.toUpperCase()).append(")\n");

        message.append("Total Amount: ₹").append(totalBidAmount).append("\n");
        message.append("Selected Pannas: ").append(selectedTriplePannas.size()).append("\n");
        message.append("Time: ").append(currentIndianTime).append("\n");

        showConfirmationDialog(message.toString(), totalBidAmount);
    }

    /**
     * A game type of gali overrides the session name in the dialog heading.
     */
    private String getBidTypeDisplayName() {
        if ("gali".equals(gameType)) {
            return "Gali";
        } else {
            return selectedBidType.equalsIgnoreCase("open") ? "Open" : "Close";
        }
    }

    /**
     * Skipped when no user id is stored, which leaves the balance label as it was.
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
                // The body is read on the OkHttp thread before switching to the UI thread. Any
                // HTTP status goes through the same parsing below.
                final String responseBody = response.body() != null ? response.body().string() : "";

                Log.d(TAG, "Wallet balance response: " + responseBody);

                runOnUiThread(() -> {
                    try {
                        // A plain false or an empty body is shown as a zero balance.
                        if (TextUtils.isEmpty(responseBody) || responseBody.trim().equals("false")) {
                            if (balanceText != null) {
                                balanceText.setText("₹0/-");
                            }
                            return;
                        }

                        // Body text that is not a JSON object throws here and also shows zero.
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

    @SuppressLint("SetTextI18n")
    private void handleWalletResponse(JSONObject jsonResponse) {
        // Looks for the balance under the first present key in this order: balance, data.balance,
        // wallet.balance, amount, wallet_amount. Only the first present top-level key is tried, so
        // a data object without balance shows zero even when wallet_amount also exists.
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
            } else {
                if (balanceText != null) {
                    balanceText.setText("₹0/-");
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Error processing wallet response", e);
            if (balanceText != null) {
                balanceText.setText("₹0/-");
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private String formatBalance(String balance) {
        try {
            // Keeps digits, dots and minus signs, then truncates the fraction: "1,234.75" becomes
            // 1234.75 and then ₹1234/-. Text that still is not a number, such as "-" or "1.2.3",
            // falls back to the raw text inside the same ₹ and /- wrapper.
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

    @SuppressLint("SetTextI18n")
    private void showConfirmationDialog(String message, int totalBidAmount) {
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

        // The balance is read back from the label text rather than from the server, so ₹1234/-
        // gives 1234.
        int currentBalance = Integer.parseInt(getCurrentBalance());
        // Example: balance 500 and bid 800 give -300. The dialog shows ₹0 as the balance after,
        // and pressing submit shows the insufficient balance toast instead of posting.
        int walletAfter = currentBalance - totalBidAmount;

        gameNameText.setText(gameName.toUpperCase());
        digitSessionText.setText("Triple Panna" + " (" + getBidTypeDisplayName().toUpperCase() + ")");

        Map<String, Integer> amounts = bidAmounts.get(selectedBidType);
        int selectedCount = 0;
        // Counts pannas with points above zero, the same set that submitBids summed.
        for (Integer amount : Objects.requireNonNull(amounts).values()) {
            if (amount > 0) selectedCount++;
        }
        pointsText.setText(totalBidAmount + " Points");
        totalBidsText.setText(String.valueOf(selectedCount));

        totalAmountText.setText("₹" + totalBidAmount);
        walletBeforeText.setText("₹" + currentBalance);
        walletAfterText.setText("₹" + (walletAfter >= 0 ? walletAfter : 0));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        AlertDialog dialog = builder.create();

        // Only the two buttons close the dialog; touches outside it are ignored.
        dialog.setCanceledOnTouchOutside(false);

        cancelBtn.setOnClickListener(v -> dialog.dismiss());

        submitBtn.setOnClickListener(v -> {
            dialog.dismiss();
            try {
                if (walletAfter < 0) {
                    showError("Insufficient balance. Please add points to place your bid.");
                } else {
                    placeBid(totalBidAmount);
                }
            } catch (JSONException e) {
                showError("Bid failed");
            }
        });

        dialog.show();

        // Window settings are applied after show(). The transparent background lets the inflated
        // layout's own background show, and the width fills the screen.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Strips everything but digits from the label, so ₹1234/- yields 1234 and a blank label yields
     * 0.
     */
    private String getCurrentBalance() {
        if (balanceText != null) {
            String balanceStr = balanceText.getText().toString().replaceAll("[^0-9]", "");
            return balanceStr.isEmpty() ? "0" : balanceStr;
        }
        return "0";
    }

    @SuppressLint("SetTextI18n")
    private void placeBid(int totalBidAmount) throws JSONException {
        // Posts one JSON array holding a single bid object for the selected session, then reports
        // the server's answer as a toast.
        String userId = sessionManager.getUserId();

        if (TextUtils.isEmpty(userId)) {
            Log.e(TAG, "User ID is empty. Cannot place bid.");
            runOnUiThread(() -> showError("User not logged in."));
            return;
        }

        Log.d(TAG,"Bid Amount:"+bidAmounts.toString());
        JSONArray bidsArray = new JSONArray();
        JSONObject bidObject = new JSONObject();

        bidObject.put("userid", userId);
        bidObject.put("gid", gameId);
        bidObject.put("bid_type","tripple_pana");
        bidObject.put("session", selectedBidType);
        // total is the sum already validated by submitBids; it is not recomputed here.
        bidObject.put("total", totalBidAmount);

        String today = todayInIndia();
        bidObject.put("date", today);

        JSONArray triplePannaArray = new JSONArray();
        JSONArray triplePannaAmountArray = new JSONArray();

        // Both arrays are filled in the same loop, so index i of tripple_pana_point holds the
        // points for index i of tripple_pana. Example: 123→20, 555→0, 777→50 gives two pannas and
        // two amounts, in the map's iteration order.
        Map<String, Integer> amounts = bidAmounts.get(selectedBidType);
        for (Map.Entry<String, Integer> entry : Objects.requireNonNull(amounts).entrySet()) {
            int amount = entry.getValue();
            if (amount > 0) {
                triplePannaArray.put(entry.getKey());
                triplePannaAmountArray.put(amount);
            }
        }

        bidObject.put("tripple_pana", triplePannaArray);
        bidObject.put("tripple_pana_point", triplePannaAmountArray);
        bidsArray.put(bidObject);

        String bidSubmitUrl = ApiHelper.SERVER + "api/native/play/";
        Log.d(TAG, "Posting bid to: " + bidSubmitUrl);
        Log.d(TAG, "Payload: " + bidsArray.toString());

        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                bidsArray.toString()
        );

        Request request = new Request.Builder()
                .url(bidSubmitUrl)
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
                // Read on the OkHttp thread, as in the wallet call; any HTTP status reaches the
                // checks below.
                String responseBody = response.body() != null ? response.body().string() : "";
                Log.d(TAG, "Bid API Response: " + responseBody);

                runOnUiThread(() -> {
                    // This text is matched before JSON parsing, so it is recognised whether or not
                    // the body is a JSON object.
                    if (responseBody.contains("Point Balance is Low")) {
                        Log.e(TAG, "❌ LOW BALANCE ERROR: " + responseBody);
                        showError("Insufficient balance. Please add points to place your bid.");
                    } else {
                        try {
                            JSONObject jsonResponse = new JSONObject(responseBody);
                            String status = jsonResponse.optString("status");
                            String msg = jsonResponse.optString("message");

                            // Any other status, including a missing one, counts as success.
                            if ("error".equalsIgnoreCase(status) || "failed".equalsIgnoreCase(status)) {
                                showError(msg);
                                Log.e(TAG, "Bid error from server: " + msg);
                            } else {
                                showError("✅ Bid placed successfully.");
                                Log.i(TAG, "Bid successful: " + msg);
                                // Success resets only the submitted session's amounts, then
                                // reloads the balance label.
                                clearAllBidInputs();
                                fetchWalletBalance();
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Error parsing bid response", e);
                            showError("Unexpected server response.");
                        }
                    }
                });
            }
        });
    }

    @SuppressLint("SetTextI18n")
    private void clearAllBidInputs() {
        // Clearing the map removes every key. clearInputFields then fires each box's watcher and
        // puts 0 back for each shown panna, so the map ends with the same keys, all at zero.
        Map<String, Integer> amounts = bidAmounts.get(selectedBidType);
        Objects.requireNonNull(amounts).clear();

        clearInputFields();
        updateBidAmountDisplay();
    }

    private void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Rounds to the nearest pixel: 3 dp at density 2.75 is 8.25, which becomes 8.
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
        // Cancels queued Volley requests and stops the clock timer, so neither touches views after
        // the screen is gone.
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.cancelAll(TAG);
        }
        if (timeHandler != null && timeRunnable != null) {
            timeHandler.removeCallbacks(timeRunnable);
        }
    }

    /**
     * One entry from the numbers endpoint; triplePanna is both the label text and the key into the
     * amount maps.
     */
    public static class TriplePannaData {
        public String id;
        public String triplePanna;
        public String value;

        public TriplePannaData(JSONObject jsonObject) throws JSONException {
            // Missing keys become empty strings, and a JSON null comes back from optString as the
            // text null, which isNullOrEmpty rejects.
            this.id = jsonObject.optString("id", "");
            this.triplePanna = jsonObject.optString("tripple_pana", "");
            this.value = jsonObject.optString("value", "");
        }

        /**
         * Requires a non-blank id and panna text; value may be empty.
         */
        public boolean isValid() {
            return !isNullOrEmpty(id) && !isNullOrEmpty(triplePanna);
        }

        private boolean isNullOrEmpty(String str) {
            return str == null || str.trim().isEmpty() || str.equals("null");
        }
    }
}
