/*
 * Shows the logged-in user's wallet balance and transaction list, fetched from two server
 * endpoints, and offers fund, withdraw, chat and call actions. onCreate closes the screen if the
 * session check fails. Otherwise it builds the shared OkHttp client, binds the views, draws
 * placeholders and queues both requests, and onResume queues them again each time the activity
 * resumes. Each callback reads the body on OkHttp's background thread and then moves to the UI
 * thread. There the balance passes through handleWalletResponse and formatBalance into
 * setBalanceText, and the rows pass through renderTransactions and addTransactionItem into
 * transactionsContainer. The chat and call actions first get a support number from
 * ApiHelper.fetchSettings, then open a WhatsApp link or the dialer.
 */
package com.ralvavia.luckyboss;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletActivity extends BaseActivity {
    private static final String TAG = "WalletActivity";
    /**
     * Wallet and transaction code log under their own tags, while logResponseAnalysis and
     * logJsonStructure share API_TAG, so each request's trail can be filtered separately in
     * logcat.
     */
    private static final String TRANSACTION_TAG = "TRANSACTION_API";
    private static final String WALLET_TAG = "WALLET_API";
    private static final String API_TAG = "API_RESPONSE";

    /**
     * Both views get the same string from setBalanceText; either may be missing from the layout,
     * which setBalanceText tolerates through null checks.
     */
    private TextView balanceText, balanceAmount;
    private ImageView btnPrevious;
    private LinearLayout fundLayout, withdrawLayout, chatLayout, callLayout;
    /**
     * Shared by the transaction rows and the empty-list message, so each redraw clears what the
     * previous one appended before adding its own views.
     */
    private LinearLayout transactionsContainer;
    private SessionManager sessionManager;
    private OkHttpClient client;
    private String currentBalance = "";
    /**
     * Holds the last non-empty rows array accepted by fetchTransactions; it starts as an empty
     * array so logCurrentState can read its length before any response arrives.
     */
    private JSONArray currentTransactions = new JSONArray();
    /**
     * Reset to false by both the success and failure callbacks of both requests.
     */
    private boolean isRefreshing = false;

    /**
     * The wallet request is a GET to BASE_URL + wallet/?id=<userId>, and the transaction request
     * is a POST to BASE_URL + transaction/ with a JSON body.
     */
    private static final String BASE_URL = ApiHelper.SERVER + "api/native/";
    private static final String WALLET_ENDPOINT = "wallet/";
    private static final String TRANSACTION_ENDPOINT = "transaction/";

    /**
     * Both session checks must pass. Otherwise the activity finishes before the HTTP client or
     * views are set up, which is why onDestroy null-checks client.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: Starting WalletActivity");

        setContentView(R.layout.activity_wallet);

        sessionManager = new SessionManager(this);
        Log.d(TAG, "onCreate: SessionManager initialized");

        if (!sessionManager.isLoggedIn() || !sessionManager.isSessionComplete()) {
            Log.w(TAG, "onCreate: User not logged in or session incomplete");
            Log.d(TAG, "onCreate: isLoggedIn=" + sessionManager.isLoggedIn() + ", isSessionComplete=" + sessionManager.isSessionComplete());
            Toast.makeText(this, "Please login first", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        String userId = sessionManager.getUserId();
        Log.d(TAG, "onCreate: Current user ID: " + userId);

        // Order matters here: the fetches below use client and the view fields, and
        // setupClickListeners dereferences the layouts found by initViews, so these two calls come
        // first.
        setupHttpClient();
        initViews();
        Log.d(TAG, "onCreate: Views initialized");

        setupClickListeners();
        Log.d(TAG, "onCreate: Click listeners setup complete");

        Log.d(TAG, "onCreate: Starting to fetch wallet balance and transactions");
        // A zero balance and the empty-list message are drawn before the requests so the screen
        // has content while they run; fetchWalletBalance then overwrites the balance with
        // Loading... through showLoading.
        setBalanceText("₹0/-");
        showNoTransactionsView();
        // Both requests are enqueued asynchronously and may run concurrently, so either can finish
        // first; they update separate views and share only isRefreshing.
        fetchWalletBalance();
        fetchTransactions();

    }

    /**
     * Builds the single OkHttpClient used by both fetches and cancelled in onDestroy. BODY level
     * makes the interceptor log the headers and full bodies of every request and response through
     * Log.d under HTTP_LOG, on top of the per-method logging.
     */
    private void setupHttpClient() {
        Log.d(TAG, "setupHttpClient: Configuring HTTP client with logging");
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                Log.d("HTTP_LOG", message);
            }
        });

        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Connect, read and write each get 30 seconds; a request that exceeds any of them ends in
        // the callback's onFailure with an IOException.
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(loggingInterceptor)
                .build();

        Log.d(TAG, "setupHttpClient: HTTP client configured with 30s timeouts and logging");
    }

    /**
     * findViewById returns null for an id that activity_wallet lacks, so the status log reports
     * each view. setupClickListeners would throw on a null layout, while setBalanceText checks its
     * two views first.
     */
    private void initViews() {
        Log.d(TAG, "initViews: Initializing UI components");
        balanceText = findViewById(R.id.balance_text);
        balanceAmount = findViewById(R.id.balance_amount);
        btnPrevious = findViewById(R.id.btn_previous);
        fundLayout = findViewById(R.id.fund);
        withdrawLayout = findViewById(R.id.withdraw);
        chatLayout = findViewById(R.id.chat);
        callLayout = findViewById(R.id.call);
        transactionsContainer = findViewById(R.id.transactions_container);

        Log.d(TAG, "initViews: Views status - balanceText: " + (balanceText != null ? "OK" : "NULL") +
                ", balanceAmount: " + (balanceAmount != null ? "OK" : "NULL") +
                ", btnPrevious: " + (btnPrevious != null ? "OK" : "NULL") +
                ", transactionsContainer: " + (transactionsContainer == null ? "NULL" : "OK"));
    }

    /**
     * Fund and withdraw open their own activities, and returning from them triggers onResume,
     * which fetches balance and transactions again. Chat and call each start a settings lookup, so
     * nothing opens until that lookup reports back.
     */
    private void setupClickListeners() {
        Log.d(TAG, "setupClickListeners: Setting up click listeners");
        // Routes through onBackPressed so the slide transition applies just as it does for the
        // system back key.
        btnPrevious.setOnClickListener(v -> {
            Log.d(TAG, "btnPrevious: Back button clicked");
            onBackPressed();
        });
        fundLayout.setOnClickListener(v -> {
            Log.d(TAG, "fundLayout: Fund button clicked");
            Intent intent = new Intent(WalletActivity.this, FundActivity.class);
            startActivity(intent);
        });
        withdrawLayout.setOnClickListener(v -> {
            Log.d(TAG, "withdrawLayout: Withdraw button clicked");
            Intent intent = new Intent(WalletActivity.this, WithdrawActivity.class);
            startActivity(intent);
        });
        chatLayout.setOnClickListener(v -> {
            Log.d(TAG, "chatLayout: WhatsApp button clicked");
            openWhatsApp();
        });
        callLayout.setOnClickListener(v -> {
            Log.d(TAG, "callLayout: Call button clicked");
            makePhoneCall();
        });
        Log.d(TAG, "setupClickListeners: All click listeners configured");
    }

    /**
     * GETs the balance for the session's user id. Every callback path ends by writing text to the
     * balance views: the parsed balance, or ₹0/- on network failure, HTTP error, an empty or false
     * body, or bad JSON. An empty id finishes the activity instead of sending a request.
     */
    private void fetchWalletBalance() {
        String userId = sessionManager.getUserId();
        Log.d(WALLET_TAG, "fetchWalletBalance: Starting wallet balance fetch for user: " + userId);

        if (TextUtils.isEmpty(userId)) {
            Log.e(WALLET_TAG, "fetchWalletBalance: User ID is empty or null");
            Toast.makeText(this, "User ID missing. Please login again.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Puts Loading... into the balance views until a callback replaces it; showLoading(false)
        // later only logs, so the replacement text comes from the setBalanceText calls in the
        // callbacks.
        showLoading(true);
        Log.d(WALLET_TAG, "fetchWalletBalance: Loading indicator shown");

        // The id is appended to the query string as given; for example, id 42 gives BASE_URL +
        // wallet/?id=42.
        String walletUrl = BASE_URL + WALLET_ENDPOINT + "?id=" + userId;
        Log.d(WALLET_TAG, "fetchWalletBalance: API URL constructed: " + walletUrl);

        Request request = new Request.Builder()
                .url(walletUrl)
                .get()
                .addHeader("Content-Type", "application/json")
                .addHeader("User-Agent", "WalletApp/1.0")
                .build();

        Log.d(WALLET_TAG, "fetchWalletBalance: Request built - Method: GET, Headers: " + request.headers().toString());

        // enqueue returns at once, and OkHttp calls onFailure or onResponse on a background
        // thread, so all view and Toast work below is posted with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(WALLET_TAG, "fetchWalletBalance: Network request failed", e);
                Log.e(WALLET_TAG, "fetchWalletBalance: Error details - Message: " + e.getMessage() +
                        ", Cause: " + (e.getCause() != null ? e.getCause().toString() : "None"));

                // On network failure the Loading... text is replaced by ₹0/- and a long Toast is
                // shown.
                runOnUiThread(() -> {
                    showLoading(false);
                    setBalanceText("₹0/-");
                    Toast.makeText(WalletActivity.this, "Network error. Please try again.", Toast.LENGTH_LONG).show();
                    isRefreshing = false;
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                Log.d(WALLET_TAG, "fetchWalletBalance: Response received");
                Log.d(WALLET_TAG, "fetchWalletBalance: Response code: " + response.code());
                Log.d(WALLET_TAG, "fetchWalletBalance: Response message: " + response.message());
                Log.d(WALLET_TAG, "fetchWalletBalance: Response headers: " + response.headers().toString());

                // The body is read here on the background thread because string() does blocking
                // I/O and consumes the stream. It can be read only once, so the same string is
                // reused for logging and parsing.
                ResponseBody body = response.body();
                final String responseBody;
                if (body != null) {
                    responseBody = body.string();
                    Log.d(WALLET_TAG, "fetchWalletBalance: Response body length: " + responseBody.length());
                    Log.d(WALLET_TAG, "fetchWalletBalance: Raw response body: " + responseBody);
                } else {
                    responseBody = "";
                    Log.w(WALLET_TAG, "fetchWalletBalance: Response body is null");
                }

                logResponseAnalysis("WALLET", responseBody, response.code());

                runOnUiThread(() -> {
                    showLoading(false);
                    isRefreshing = false;

                    Log.d(WALLET_TAG, "fetchWalletBalance: Processing response on UI thread");

                    // isSuccessful is true only for codes 200 to 299; for any other code the body
                    // is ignored and the code appears in the Toast, for example Server error: 500.
                    if (!response.isSuccessful()) {
                        Log.e(WALLET_TAG, "fetchWalletBalance: Response not successful - Code: " + response.code());
                        setBalanceText("₹0/-");
                        Toast.makeText(WalletActivity.this, "Server error: " + response.code(), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A blank body, or the literal false after trimming (so " false\n" also
                    // counts), means no data. Anything else must parse as a JSON object; an array
                    // or plain text throws JSONException and shows ₹0/-.
                    if (!TextUtils.isEmpty(responseBody) && !responseBody.trim().equals("false")) {
                        try {
                            Log.d(WALLET_TAG, "fetchWalletBalance: Attempting to parse JSON response");
                            JSONObject jsonResponse = new JSONObject(responseBody);
                            Log.d(WALLET_TAG, "fetchWalletBalance: JSON parsing successful");

                            logJsonStructure("WALLET_RESPONSE", jsonResponse);
                            handleWalletResponse(jsonResponse);

                        } catch (JSONException e) {
                            Log.e(WALLET_TAG, "fetchWalletBalance: JSON parsing failed", e);
                            Log.e(WALLET_TAG, "fetchWalletBalance: Failed JSON content: " + responseBody);
                            setBalanceText("₹0/-");
                            Toast.makeText(WalletActivity.this, "Invalid response format.", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Log.w(WALLET_TAG, "fetchWalletBalance: Empty or false response");
                        setBalanceText("₹0/-");
                        Toast.makeText(WalletActivity.this, "No balance data available.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * POSTs {"userid": id} and expects {"value":{"rows":[...]}} back. Every outcome without rows
     * ends in showNoTransactionsView, while a non-empty rows array is stored in
     * currentTransactions and drawn by renderTransactions. Unlike the wallet fetch, an empty user
     * id just returns without closing the screen.
     */
    private void fetchTransactions() {
        String userId = sessionManager.getUserId();
        Log.d(TRANSACTION_TAG, "fetchTransactions: Starting transaction fetch for user: " + userId);

        if (TextUtils.isEmpty(userId)) {
            Log.e(TRANSACTION_TAG, "fetchTransactions: User ID is empty, cannot fetch transactions");
            return;
        }

        String transactionUrl = BASE_URL + TRANSACTION_ENDPOINT;
        Log.d(TRANSACTION_TAG, "fetchTransactions: API URL: " + transactionUrl);

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("userid", userId);
            Log.d(TRANSACTION_TAG, "fetchTransactions: Request JSON body created: " + jsonBody.toString());
        } catch (JSONException e) {
            Log.e(TRANSACTION_TAG, "fetchTransactions: Error creating JSON body", e);
            return;
        }

        RequestBody body = RequestBody.create(jsonBody.toString(), MediaType.parse("application/json"));
        Request request = new Request.Builder()
                .url(transactionUrl)
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("User-Agent", "WalletApp/1.0")
                .build();

        Log.d(TRANSACTION_TAG, "fetchTransactions: Request built - Method: POST");
        Log.d(TRANSACTION_TAG, "fetchTransactions: Request headers: " + request.headers().toString());
        Log.d(TRANSACTION_TAG, "fetchTransactions: Request body: " + jsonBody.toString());

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(TRANSACTION_TAG, "fetchTransactions: Network request failed", e);
                Log.e(TRANSACTION_TAG, "fetchTransactions: Error details - Message: " + e.getMessage() +
                        ", Cause: " + (e.getCause() != null ? e.getCause().toString() : "None"));

                // A failed transaction request only swaps in the empty-list message; unlike the
                // wallet failure path it shows no Toast.
                runOnUiThread(() -> {
                    showNoTransactionsView();
                    isRefreshing = false;
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                Log.d(TRANSACTION_TAG, "fetchTransactions: Response received");
                Log.d(TRANSACTION_TAG, "fetchTransactions: Response code: " + response.code());
                Log.d(TRANSACTION_TAG, "fetchTransactions: Response message: " + response.message());
                Log.d(TRANSACTION_TAG, "fetchTransactions: Response headers: " + response.headers().toString());

                ResponseBody responseBodyObj = response.body();
                final String responseBody;
                if (responseBodyObj != null) {
                    responseBody = responseBodyObj.string();
                    Log.d(TRANSACTION_TAG, "fetchTransactions: Response body length: " + responseBody.length());
                    Log.d(TRANSACTION_TAG, "fetchTransactions: Raw response body: " + responseBody);
                } else {
                    responseBody = "";
                    Log.w(TRANSACTION_TAG, "fetchTransactions: Response body is null");
                }

                logResponseAnalysis("TRANSACTION", responseBody, response.code());

                runOnUiThread(() -> {
                    isRefreshing = false;

                    Log.d(TRANSACTION_TAG, "fetchTransactions: Processing response on UI thread");

                    // The try covers the whole parse chain. A body that is not a JSON object, or a
                    // missing value or rows key, throws JSONException, and the catch shows the
                    // empty-list message.
                    try {
                        if (!response.isSuccessful()) {
                            Log.e(TRANSACTION_TAG, "fetchTransactions: Response not successful - Code: " + response.code());
                            showNoTransactionsView();
                            return;
                        }

                        if (TextUtils.isEmpty(responseBody) || responseBody.trim().equals("false")) {
                            Log.w(TRANSACTION_TAG, "fetchTransactions: Empty or false response - showing no transactions");
                            showNoTransactionsView();
                            return;
                        }

                        Log.d(TRANSACTION_TAG, "fetchTransactions: Attempting to parse JSON array");
                        // getJSONObject and getJSONArray throw rather than return null for an
                        // absent or mistyped key; for example, {"value":{"rows":[{},{}]}} yields a
                        // two-element array.
                        JSONArray transactionsArray = new JSONObject(responseBody).getJSONObject("value").getJSONArray("rows");
                        Log.d(TRANSACTION_TAG, "fetchTransactions: JSON array parsing successful");
                        Log.d(TRANSACTION_TAG, "fetchTransactions: Number of transactions: " + transactionsArray.length());

                        logTransactionArray(transactionsArray);

                        // A present but empty rows array leaves currentTransactions unchanged and
                        // shows the empty-list message.
                        if (transactionsArray.length() == 0) {
                            Log.d(TRANSACTION_TAG, "fetchTransactions: No transactions in array");
                            showNoTransactionsView();
                            return;
                        }

                        currentTransactions = transactionsArray;
                        renderTransactions(transactionsArray);
                        Log.d(TRANSACTION_TAG, "fetchTransactions: Transactions rendered successfully");

                    } catch (JSONException e) {
                        Log.e(TRANSACTION_TAG, "fetchTransactions: JSON parsing failed", e);
                        Log.e(TRANSACTION_TAG, "fetchTransactions: Failed JSON content: " + responseBody);
                        showNoTransactionsView();
                    }
                });
            }
        });
    }

    /**
     * Logging only. It classifies the body by its first non-blank character (object, array,
     * boolean string or plain text) and previews at most 100 characters, so a 250-character body
     * logs its first 100.
     */
    private void logResponseAnalysis(String apiType, String responseBody, int statusCode) {
        Log.d(API_TAG, "=== " + apiType + " API RESPONSE ANALYSIS ===");
        Log.d(API_TAG, "Status Code: " + statusCode);
        Log.d(API_TAG, "Response Length: " + (responseBody != null ? responseBody.length() : 0));
        Log.d(API_TAG, "Response Empty: " + TextUtils.isEmpty(responseBody));
        Log.d(API_TAG, "Response is 'false': " + "false".equals(responseBody));

        if (!TextUtils.isEmpty(responseBody)) {
            // Math.min keeps substring within bounds for bodies shorter than 100 characters.
            Log.d(API_TAG, "First 100 chars: " + responseBody.substring(0, Math.min(100, responseBody.length())));

            String trimmed = responseBody.trim();
            if (trimmed.startsWith("{")) {
                Log.d(API_TAG, "Response Type: JSON Object");
            } else if (trimmed.startsWith("[")) {
                Log.d(API_TAG, "Response Type: JSON Array");
            } else if (trimmed.equals("false") || trimmed.equals("true")) {
                Log.d(API_TAG, "Response Type: Boolean String");
            } else {
                Log.d(API_TAG, "Response Type: Plain String");
            }
        }
        Log.d(API_TAG, "=== END " + apiType + " ANALYSIS ===");
    }

    /**
     * Logs each top-level key with its runtime class and a preview capped at 50 characters: a
     * 60-character value becomes its first 47 characters plus ..., exactly 50. names() returns
     * null for an empty object, which the check handles.
     */
    private void logJsonStructure(String prefix, JSONObject json) {
        Log.d(API_TAG, prefix + " - JSON Structure Analysis:");
        Log.d(API_TAG, prefix + " - Keys: " + json.names());
        Log.d(API_TAG, prefix + " - Length: " + json.length());

        JSONArray names = json.names();
        if (names != null) {
            for (int i = 0; i < names.length(); i++) {
                try {
                    String key = names.getString(i);
                    Object value = json.get(key);
                    String valueType = value != null ? value.getClass().getSimpleName() : "null";
                    String valuePreview = value != null ? value.toString() : "null";
                    if (valuePreview.length() > 50) {
                        valuePreview = valuePreview.substring(0, 47) + "...";
                    }
                    Log.d(API_TAG, prefix + " - " + key + " (" + valueType + "): " + valuePreview);
                } catch (JSONException e) {
                    Log.e(API_TAG, prefix + " - Error reading key at index " + i, e);
                }
            }
        }
    }

    /**
     * Logs at most the first five rows, then counts the rest: an eight-row array logs rows 0 to 4
     * and then "... and 3 more transactions". optString supplies N/A for missing keys, and a row
     * that is not an object is logged as an error and skipped.
     */
    private void logTransactionArray(JSONArray transactions) {
        Log.d(TRANSACTION_TAG, "=== TRANSACTION ARRAY ANALYSIS ===");
        Log.d(TRANSACTION_TAG, "Array length: " + transactions.length());

        for (int i = 0; i < Math.min(5, transactions.length()); i++) {
            try {
                JSONObject transaction = transactions.getJSONObject(i);
                Log.d(TRANSACTION_TAG, "Transaction " + i + ":");
                Log.d(TRANSACTION_TAG, "  - Keys: " + transaction.names());
                Log.d(TRANSACTION_TAG, "  - Amount: " + transaction.optString("amount", "N/A"));
                Log.d(TRANSACTION_TAG, "  - Type: " + transaction.optString("type", "N/A"));
                Log.d(TRANSACTION_TAG, "  - Date: " + transaction.optString("date", "N/A"));
                Log.d(TRANSACTION_TAG, "  - Status: " + transaction.optString("status", "N/A"));
                Log.d(TRANSACTION_TAG, "  - Remark: " + transaction.optString("remark", "N/A"));
                Log.d(TRANSACTION_TAG, "  - ID: " + transaction.optString("id", "N/A"));
            } catch (JSONException e) {
                Log.e(TRANSACTION_TAG, "Error parsing transaction " + i, e);
            }
        }

        if (transactions.length() > 5) {
            Log.d(TRANSACTION_TAG, "... and " + (transactions.length() - 5) + " more transactions");
        }
        Log.d(TRANSACTION_TAG, "=== END TRANSACTION ANALYSIS ===");
    }

    /**
     * Uses the first of these top-level keys that exists, in this order: balance, data, wallet,
     * amount, wallet_amount. The chain is else-if, so once data or wallet is present no later key
     * is tried, even when that object lacks balance. For example, {"data":{},"amount":"50"} finds
     * nothing and shows ₹0/-. Found values go through formatBalance.
     */
    private void handleWalletResponse(JSONObject jsonResponse) {
        Log.d(WALLET_TAG, "handleWalletResponse: Processing wallet response");

        String balance = "";
        boolean balanceFound = false;
        String balanceSource = "";

        try {
            Map<String, String> balanceFields = new HashMap<>();
            balanceFields.put("balance", "Direct balance field");
            balanceFields.put("data.balance", "Balance in data object");
            balanceFields.put("wallet.balance", "Balance in wallet object");
            balanceFields.put("amount", "Amount field");
            balanceFields.put("wallet_amount", "Wallet amount field");

            if (jsonResponse.has("balance")) {
                // optString converts numbers as well as strings, so {"balance":250.5} yields
                // "250.5", which formatBalance turns into ₹250/-.
                balance = jsonResponse.optString("balance", "");
                balanceFound = true;
                balanceSource = "balance";
                Log.d(WALLET_TAG, "handleWalletResponse: Balance found in 'balance' field: " + balance);
            } else if (jsonResponse.has("data")) {
                JSONObject dataObject = jsonResponse.optJSONObject("data");
                if (dataObject != null && dataObject.has("balance")) {
                    balance = dataObject.optString("balance", "");
                    balanceFound = true;
                    balanceSource = "data.balance";
                    Log.d(WALLET_TAG, "handleWalletResponse: Balance found in 'data.balance': " + balance);
                }
            } else if (jsonResponse.has("wallet")) {
                JSONObject walletObject = jsonResponse.optJSONObject("wallet");
                if (walletObject != null && walletObject.has("balance")) {
                    balance = walletObject.optString("balance", "");
                    balanceFound = true;
                    Log.d(WALLET_TAG, "handleWalletResponse: Balance found in 'wallet.balance': " + balance);
                    balanceSource = "wallet.balance";
                }
            } else if (jsonResponse.has("amount")) {
                balance = jsonResponse.optString("amount", "");
                balanceFound = true;
                balanceSource = "amount";
                Log.d(WALLET_TAG, "handleWalletResponse: Balance found in 'amount' field: " + balance);
            } else if (jsonResponse.has("wallet_amount")) {
                balance = jsonResponse.optString("wallet_amount", "");
                balanceFound = true;
                balanceSource = "wallet_amount";
                Log.d(WALLET_TAG, "handleWalletResponse: Balance found in 'wallet_amount': " + balance);
            }

            Log.d(WALLET_TAG, "handleWalletResponse: Balance search result - Found: " + balanceFound +
                    ", Source: " + balanceSource + ", Raw Value: '" + balance + "'");

            String formatted = formatBalance(balance);
            Log.d(WALLET_TAG, "handleWalletResponse: Formatted balance: " + formatted);

            // A found key with an empty value still takes this branch, and formatBalance returns
            // ₹0/- for it, so both branches can show the same text.
            if (balanceFound) {
                setBalanceText(formatted);
                Log.d(WALLET_TAG, "handleWalletResponse: Balance set successfully");
            } else {
                setBalanceText("₹0/-");
                Log.w(WALLET_TAG, "handleWalletResponse: No balance found, set to default ₹0/-");
                Log.d(WALLET_TAG, "handleWalletResponse: Available response keys: " + jsonResponse.names());
            }

        } catch (Exception e) {
            // The broad catch means any runtime error during the lookup or formatting still leaves
            // ₹0/- in the balance views instead of Loading....
            Log.e(WALLET_TAG, "handleWalletResponse: Error processing wallet response", e);
            setBalanceText("₹0/-");
        }
    }

    /**
     * Clears the previous rows or the empty-list message, then appends one inflated item per row.
     * Rows that cannot be read as objects are logged and skipped, so fewer items than the array
     * length can appear. The zero-length case draws the empty-list message again.
     */
    private void renderTransactions(JSONArray transactionsArray) throws JSONException {
        Log.d(TRANSACTION_TAG, "renderTransactions: Starting to render " + transactionsArray.length() + " transactions");

        // The first child of the container is kept; everything after it is a transaction row
        int childCount = transactionsContainer.getChildCount();
        Log.d(TRANSACTION_TAG, "renderTransactions: Clearing " + (childCount - 1) + " existing transaction views");
        // Removal runs from the last index down to 1 so the remaining indices stay valid while
        // views are removed; with one child or none the loop body never runs.
        for (int i = childCount - 1; i >= 1; i--) {
            transactionsContainer.removeViewAt(i);
        }

        if (transactionsArray.length() == 0) {
            Log.d(TRANSACTION_TAG, "renderTransactions: No transactions to render");
            showNoTransactionsView();
            return;
        }

        for (int i = 0; i < transactionsArray.length(); i++) {
            try {
                JSONObject transaction = transactionsArray.getJSONObject(i);
                Log.d(TRANSACTION_TAG, "renderTransactions: Adding transaction " + (i + 1) + "/" + transactionsArray.length());
                addTransactionItem(transaction, i);
            } catch (JSONException e) {
                Log.e(TRANSACTION_TAG, "renderTransactions: Error processing transaction " + i, e);
            }
        }

        Log.d(TRANSACTION_TAG, "renderTransactions: All transactions rendered successfully");
    }

    /**
     * Fills an inflated item_transaction from the row's keys, with optString defaults, and appends
     * it to transactionsContainer. The amount line joins formatAmount and the method: amount 150
     * with method Bank gives ₹150.00 | Bank, and the method Admin is shown as Added By Admin.
     */
    private void addTransactionItem(JSONObject transaction, int index) throws JSONException {
        Log.d(TRANSACTION_TAG, "addTransactionItem: Creating transaction item " + index);

        // With a null parent, the root element's layout_ attributes are ignored, and addView
        // attaches the item with the container's default layout parameters.
        View transactionView = LayoutInflater.from(this).inflate(R.layout.item_transaction, null);

        TextView amountText = transactionView.findViewById(R.id.transaction_amount);
        TextView typeText = transactionView.findViewById(R.id.transaction_type);
        TextView dateText = transactionView.findViewById(R.id.transaction_date);
        TextView statusText = transactionView.findViewById(R.id.transaction_status);
        TextView remarkText = transactionView.findViewById(R.id.transaction_remark);
        CardView cardView = transactionView.findViewById(R.id.transaction_card);

        String amount = transaction.optString("amount", "0");
        String type = transaction.optString("type", "");
        String method = transaction.optString("method", "");
        // The date comes from created_date; a missing key gives an empty string, which formatDate
        // cannot parse and so returns unchanged.
        String date = transaction.optString("created_date", "");
        String status = transaction.optString("status", "");
        String remark = transaction.optString("remark", "");
        String transactionId = transaction.optString("id", "");
        if (method.equals("Admin"))
            method = "Added By Admin";

        Log.d(TRANSACTION_TAG, "addTransactionItem: Transaction " + index + " data - ID: " + transactionId +
                ", Amount: " + amount + ", Type: " + type + ", Date: " + date +
                ", Status: " + status + ", Remark: " + remark);

        dateText.setText(date);

        String formattedAmount = formatAmount(amount);
        amountText.setText(formattedAmount + " | " + method);
        Log.d(TRANSACTION_TAG, "addTransactionItem: Amount formatted from '" + amount + "' to '" + formattedAmount + "'");

        String displayType = capitalizeFirstLetter(type);
        typeText.setText(displayType);

        // Only a type equal to credit, ignoring case, gets the first color; debit and every other
        // type, including empty, get the second.
        if (type.equalsIgnoreCase("credit")) {
            amountText.setTextColor(Color.parseColor("#4CAF50"));
            Log.d(TRANSACTION_TAG, "addTransactionItem: Set credit color (green)");
        } else {
            amountText.setTextColor(Color.parseColor("#F44336"));
            Log.d(TRANSACTION_TAG, "addTransactionItem: Set debit color (red)");
        }

        String formattedDate = formatDate(date);
        dateText.setText(formattedDate);
        Log.d(TRANSACTION_TAG, "addTransactionItem: Date formatted from '" + date + "' to '" + formattedDate + "'");

        String displayStatus = capitalizeFirstLetter(status);
        statusText.setText(displayStatus);

        // success and pending are compared case-insensitively and each get their own color; any
        // other status, including empty, gets the same color as a non-credit amount.
        if (status.equalsIgnoreCase("success")) {
            statusText.setTextColor(Color.parseColor("#4CAF50"));
            Log.d(TRANSACTION_TAG, "addTransactionItem: Set success status color (green)");
        } else if (status.equalsIgnoreCase("pending")) {
            statusText.setTextColor(Color.parseColor("#FFC107"));
            Log.d(TRANSACTION_TAG, "addTransactionItem: Set pending status color (yellow)");
        } else {
            statusText.setTextColor(Color.parseColor("#F44336"));
            Log.d(TRANSACTION_TAG, "addTransactionItem: Set failed status color (red)");
        }

        // GONE rather than INVISIBLE, so an item without a remark takes no space for it.
        if (!TextUtils.isEmpty(remark)) {
            remarkText.setText(remark);
            remarkText.setVisibility(View.VISIBLE);
            Log.d(TRANSACTION_TAG, "addTransactionItem: Remark set and visible: " + remark);
        } else {
            remarkText.setVisibility(View.GONE);
            Log.d(TRANSACTION_TAG, "addTransactionItem: No remark, hiding remark view");
        }

        // Shading depends on the container's child count before this add, not on the row index.
        // With the leading child in place, the first item is added at count 1 and takes the else
        // branch, the second at count 2 takes the first branch, and the two alternate from there.
        int containerChildCount = transactionsContainer.getChildCount();
        if (containerChildCount % 2 == 0) {
            cardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
            Log.d(TRANSACTION_TAG, "addTransactionItem: Set white background (even row)");
        } else {
            cardView.setCardBackgroundColor(Color.parseColor("#F5F5F5"));
            Log.d(TRANSACTION_TAG, "addTransactionItem: Set light gray background (odd row)");
        }

        transactionsContainer.addView(transactionView);
        Log.d(TRANSACTION_TAG, "addTransactionItem: Transaction item added to container");
    }

    /**
     * Clears every child after the first and appends a new centered message, so repeated calls
     * never stack messages. runOnUiThread runs the block at once on the main thread, as from
     * onCreate, and posts it otherwise, so callers on either thread are fine.
     */
    private void showNoTransactionsView() {
        Log.d(TRANSACTION_TAG, "showNoTransactionsView: Showing no transactions message");
        runOnUiThread(() -> {
            int childCount = transactionsContainer.getChildCount();
            Log.d(TRANSACTION_TAG, "showNoTransactionsView: Clearing " + (childCount - 1) + " existing views");
            for (int i = childCount - 1; i >= 1; i--) {
                transactionsContainer.removeViewAt(i);
            }

            TextView noTransactions = new TextView(this);
            noTransactions.setText("No transactions found");
            noTransactions.setTextColor(Color.GRAY);
            noTransactions.setTextSize(14);
            // setPadding takes pixels while setTextSize(14) takes sp, so the text scales with the
            // font setting and the padding does not.
            noTransactions.setPadding(0, 16, 0, 16);
            noTransactions.setGravity(android.view.Gravity.CENTER);
            transactionsContainer.addView(noTransactions);
            Log.d(TRANSACTION_TAG, "showNoTransactionsView: No transactions message added");
        });
    }

    /**
     * Formats to two decimals with a rupee sign: 150 gives ₹150.00, and 99.999 rounds to ₹100.00.
     * Locale.ENGLISH keeps the decimal point a dot on any device locale. An unparsable string such
     * as 1,500 is shown raw as ₹1,500.
     */
    private String formatAmount(String amount) {
        Log.d(TAG, "formatAmount: Formatting amount: '" + amount + "'");
        try {
            double amt = Double.parseDouble(amount);
            String formatted = String.format(Locale.ENGLISH, "₹%.2f", amt);
            Log.d(TAG, "formatAmount: Successfully formatted to: " + formatted);
            return formatted;
        } catch (NumberFormatException e) {
            Log.e(TAG, "formatAmount: Error parsing amount '" + amount + "', using fallback", e);
            String fallback = "₹" + amount;
            Log.d(TAG, "formatAmount: Fallback format: " + fallback);
            return fallback;
        }
    }

    /**
     * Reads yyyy-MM-dd HH:mm:ss and writes day, short month name, year and 12-hour time, so a time
     * of 14:07:00 becomes 02:07 PM. parse ignores trailing text such as .0 after the seconds.
     * Anything that fails to parse, including an empty or null string, is returned unchanged.
     */
    private String formatDate(String dateString) {
        Log.d(TAG, "formatDate: Formatting date: '" + dateString + "'");
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH);
            Date date = inputFormat.parse(dateString);
            String formatted = outputFormat.format(date);
            Log.d(TAG, "formatDate: Successfully formatted to: " + formatted);
            return formatted;
        } catch (Exception e) {
            Log.e(TAG, "formatDate: Error parsing date '" + dateString + "', using original", e);
            return dateString;
        }
    }

    /**
     * SUCCESS and success both become Success, and an empty input gives an empty string. Both case
     * conversions use the device's default locale.
     */
    private String capitalizeFirstLetter(String str) {
        if (TextUtils.isEmpty(str)) {
            Log.d(TAG, "capitalizeFirstLetter: Empty string, returning empty");
            return "";
        }
        String result = str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase();
        Log.d(TAG, "capitalizeFirstLetter: '" + str + "' -> '" + result + "'");
        return result;
    }

    /**
     * Strips everything except digits, dots and minus signs, then truncates toward zero: ₹1,234.99
     * becomes 1234.99 and then ₹1234/-, and -5.9 gives ₹-5/-. The int cast clamps values above
     * 2147483647 to that number. If nothing is left, the result is ₹0/-; leftovers that still do
     * not parse, such as 1.2.3, fall back to ₹1.2.3/-.
     */
    private String formatBalance(String balance) {
        Log.d(WALLET_TAG, "formatBalance: Formatting balance: '" + balance + "'");
        try {
            String cleanBalance = balance.replaceAll("[^0-9.-]", "");
            Log.d(WALLET_TAG, "formatBalance: Cleaned balance: '" + cleanBalance + "'");
            if (TextUtils.isEmpty(cleanBalance)) {
                Log.w(WALLET_TAG, "formatBalance: Balance is empty after cleaning, using default");
                return "₹0/-";
            }
            double balanceValue = Double.parseDouble(cleanBalance);
            int intBalance = (int) balanceValue;
            String formatted = "₹" + intBalance + "/-";
            Log.d(WALLET_TAG, "formatBalance: Final formatted balance: " + formatted);
            return formatted;
        } catch (NumberFormatException e) {
            Log.e(WALLET_TAG, "formatBalance: Error formatting balance '" + balance + "'", e);
            String fallback = "₹" + balance + "/-";
            Log.d(WALLET_TAG, "formatBalance: Using fallback: " + fallback);
            return fallback;
        }
    }

    /**
     * Every balance outcome in this class goes through here, writing the same text into both views
     * and skipping either one initViews could not find.
     */
    private void setBalanceText(String text) {
        Log.d(WALLET_TAG, "setBalanceText: Setting balance text to: " + text);
        if (balanceText != null) {
            balanceText.setText(text);
            Log.d(WALLET_TAG, "setBalanceText: balanceText updated");
        } else {
            Log.w(WALLET_TAG, "setBalanceText: balanceText is null");
        }

        if (balanceAmount != null) {
            balanceAmount.setText(text);
            Log.d(WALLET_TAG, "setBalanceText: balanceAmount updated");
        } else {
            Log.w(WALLET_TAG, "setBalanceText: balanceAmount is null");
        }
    }

    /**
     * Only showing changes the screen; hiding relies on the caller writing the final balance right
     * afterwards.
     */
    private void showLoading(boolean show) {
        Log.d(TAG, "showLoading: " + (show ? "Showing" : "Hiding") + " loading indicator");
        if (show) {
            setBalanceText("Loading...");
        }
    }

    /**
     * Gets the support number through ApiHelper.fetchSettings and builds the chat link only when
     * it arrives. The number keeps digits and plus signs, is normalized by
     * formatPhoneNumberForWhatsApp, and must be at least 10 characters long; a shorter result
     * shows an error Toast. onSettingsReceived only logs.
     */
    private void openWhatsApp() {
        Log.d(TAG, "openWhatsApp: Starting WhatsApp functionality");
        try {
            ApiHelper.fetchSettings(new ApiHelper.SettingsCallback() {
                @Override
                public void onPhoneNumberReceived(String phoneNumber) {
                    Log.d(TAG, "openWhatsApp: Received phone number from API: " + phoneNumber);

                    String cleanNumber = phoneNumber.replaceAll("[^0-9+]", "");
                    Log.d(TAG, "openWhatsApp: Cleaned phone number: " + cleanNumber);

                    String whatsappNumber = formatPhoneNumberForWhatsApp(cleanNumber);
                    Log.d(TAG, "openWhatsApp: Formatted WhatsApp number: " + whatsappNumber);

                    if (whatsappNumber != null && whatsappNumber.length() >= 10) {
                        Log.d(TAG, "openWhatsApp: Valid phone number detected, opening WhatsApp");
                        openWhatsAppChat(whatsappNumber);
                    } else {
                        Log.e(TAG, "openWhatsApp: Invalid phone number: " + cleanNumber);
                        showError("Invalid phone number from API");
                    }
                }

                @Override
                public void onSettingsReceived(JSONObject setting) {
                    Log.d(TAG, "openWhatsApp: Settings received: " + setting.toString());
                }

                @Override
                public void onError(String error) {
                    Log.e(TAG, "openWhatsApp: API Error: " + error);
                    showError("Failed to get phone number: " + error);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "openWhatsApp: Exception occurred", e);
            Toast.makeText(this, "Cannot open WhatsApp", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Normalizes to digits with a leading 91. A number of 12 or more digits that starts with 91 is
     * kept as is, a 10-digit number gets 91 prepended to make 12 digits, and any other number
     * longer than 10 keeps its last 10 digits behind 91. A number shorter than 10 digits comes
     * back unchanged, and the caller then rejects it.
     */
    private String formatPhoneNumberForWhatsApp(String phoneNumber) {
        Log.d(TAG, "formatPhoneNumberForWhatsApp: Input number: " + phoneNumber);
        try {
            phoneNumber = phoneNumber.replace("+", "");
            Log.d(TAG, "formatPhoneNumberForWhatsApp: After removing +: " + phoneNumber);

            // A 10-digit number that starts with 91 fails the length test here and falls to the
            // next branch, where 91 is prepended.
            if (phoneNumber.startsWith("91") && phoneNumber.length() >= 12) {
                Log.d(TAG, "formatPhoneNumberForWhatsApp: Already has India code, using: " + phoneNumber);
                return phoneNumber;
            } else if (phoneNumber.length() == 10) {
                String result = "91" + phoneNumber;
                Log.d(TAG, "formatPhoneNumberForWhatsApp: Added India code: " + result);
                return result;
            } else if (phoneNumber.length() > 10) {
                String last10Digits = phoneNumber.substring(phoneNumber.length() - 10);
                String result = "91" + last10Digits;
                Log.d(TAG, "formatPhoneNumberForWhatsApp: Extracted last 10 digits and added India code: " + result);
                return result;
            }

            Log.d(TAG, "formatPhoneNumberForWhatsApp: No formatting applied, returning: " + phoneNumber);
            return phoneNumber;
        } catch (Exception e) {
            Log.e(TAG, "formatPhoneNumberForWhatsApp: Error formatting number", e);
            return phoneNumber;
        }
    }

    /**
     * Opens a wa.me link with a prefilled message. It tries the regular app package first, then
     * the business package, then any app that handles the link. Uri.encode turns the message's
     * spaces into %20. If the last startActivity finds no handler it throws, and the catch shows
     * an error Toast.
     */
    private void openWhatsAppChat(String phoneNumber) {
        Log.d(TAG, "openWhatsAppChat: Opening WhatsApp for number: " + phoneNumber);
        try {
            String message = "Hello, I need help with my wallet";
            String encodedMessage = Uri.encode(message);
            Log.d(TAG, "openWhatsAppChat: Message encoded: " + encodedMessage);

            String whatsappUrl = "https://wa.me/" + phoneNumber + "?text=" + encodedMessage;
            Log.d(TAG, "openWhatsAppChat: WhatsApp URL: " + whatsappUrl);

            Intent whatsappIntent = new Intent(Intent.ACTION_VIEW);
            whatsappIntent.setData(Uri.parse(whatsappUrl));
            whatsappIntent.setPackage("com.whatsapp");

            if (whatsappIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(whatsappIntent);
                Log.d(TAG, "openWhatsAppChat: WhatsApp opened successfully");
            } else {
                Log.d(TAG, "openWhatsAppChat: WhatsApp not found, trying WhatsApp Business");

                Intent whatsappBusinessIntent = new Intent(Intent.ACTION_VIEW);
                whatsappBusinessIntent.setData(Uri.parse(whatsappUrl));
                whatsappBusinessIntent.setPackage("com.whatsapp.w4b");

                if (whatsappBusinessIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(whatsappBusinessIntent);
                    Log.d(TAG, "openWhatsAppChat: WhatsApp Business opened successfully");
                } else {
                    Log.d(TAG, "openWhatsAppChat: No WhatsApp app found, opening in browser");
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(whatsappUrl));
                    startActivity(browserIntent);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "openWhatsAppChat: Failed to open WhatsApp", e);
            showError("Failed to open WhatsApp");
        }
    }

    /**
     * Unlike the chat path, this keeps digits only, dropping any plus sign, and adds no country
     * code; fewer than 10 digits shows an error instead of opening the dialer.
     */
    private void makePhoneCall() {
        Log.d(TAG, "makePhoneCall: Starting phone call functionality");
        try {
            ApiHelper.fetchSettings(new ApiHelper.SettingsCallback() {
                @Override
                public void onPhoneNumberReceived(String phoneNumber) {
                    Log.d(TAG, "makePhoneCall: Received phone number from API: " + phoneNumber);

                    String cleanNumber = phoneNumber.replaceAll("[^0-9]", "");
                    Log.d(TAG, "makePhoneCall: Cleaned phone number: " + cleanNumber);

                    if (cleanNumber.length() >= 10) {
                        Log.d(TAG, "makePhoneCall: Valid phone number detected, opening dialer");
                        makeCall(cleanNumber);
                    } else {
                        Log.e(TAG, "makePhoneCall: Invalid phone number: " + cleanNumber);
                        showError("Invalid phone number from API");
                    }
                }

                @Override
                public void onSettingsReceived(JSONObject setting) {
                    Log.d(TAG, "makePhoneCall: Settings received: " + setting.toString());
                }

                @Override
                public void onError(String error) {
                    Log.e(TAG, "makePhoneCall: API Error: " + error);
                    showError("Failed to get phone number: " + error);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "makePhoneCall: Exception occurred", e);
            Toast.makeText(this, "Cannot make phone call", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to the
     * user, so no call permission is needed; a missing dialer throws ActivityNotFoundException,
     * which the catch handles.
     */
    private void makeCall(String phoneNumber) {
        Log.d(TAG, "makeCall: Preparing to call number: " + phoneNumber);
        try {
            String telUri = "tel:" + phoneNumber;
            Log.d(TAG, "makeCall: Dial URI: " + telUri);

            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(telUri));
            startActivity(intent);
            Log.d(TAG, "makeCall: Dialer intent started successfully");
        } catch (Exception e) {
            Log.e(TAG, "makeCall: Failed to open dialer", e);
            showError("Failed to open phone dialer");
        }
    }

    /**
     * Posts the Toast through runOnUiThread, so the settings callbacks can call it whatever thread
     * they arrive on.
     */
    private void showError(String message) {
        Log.e(TAG, "showError: " + message);
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, so true
     * means the regular or the business package was found.
     */
    private boolean isWhatsAppInstalled() {
        Log.d(TAG, "isWhatsAppInstalled: Checking WhatsApp installation");
        try {
            getPackageManager().getPackageInfo("com.whatsapp", 0);
            Log.d(TAG, "isWhatsAppInstalled: WhatsApp is installed");
            return true;
        } catch (Exception e) {
            Log.d(TAG, "isWhatsAppInstalled: WhatsApp not found, checking WhatsApp Business");
            try {
                getPackageManager().getPackageInfo("com.whatsapp.w4b", 0);
                Log.d(TAG, "isWhatsAppInstalled: WhatsApp Business is installed");
                return true;
            } catch (Exception e2) {
                Log.d(TAG, "isWhatsAppInstalled: Neither WhatsApp nor WhatsApp Business installed");
                return false;
            }
        }
    }
    /**
     * Runs after onCreate and again each time the screen comes back to the foreground, for example
     * when FundActivity or WithdrawActivity closes, so the balance and list are fetched fresh. An
     * invalid session is only logged here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: Activity resumed");
        if (sessionManager.isLoggedIn() && sessionManager.isSessionComplete()) {
            Log.d(TAG, "onResume: User session valid, refreshing data");
            fetchWalletBalance();
            fetchTransactions();
        } else {
            Log.w(TAG, "onResume: Invalid session, user needs to login");
        }
    }

    /**
     * The transition is set after super so it applies to this activity's closing animation.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed: Back button pressed");
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * cancelAll stops this client's queued and running calls. client is null when onCreate
     * returned early on a failed session check, before setupHttpClient ran.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: WalletActivity destroyed");
        if (client != null) {
            client.dispatcher().cancelAll();
            Log.d(TAG, "onDestroy: All network requests cancelled");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: Activity paused");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop: Activity stopped");
    }

    /**
     * Dumps the session, the cached transaction count, the refresh flag and the container's child
     * count as one logcat block; it dereferences sessionManager, so it needs onCreate to have run.
     */
    private void logCurrentState() {
        Log.d(TAG, "=== CURRENT WALLET ACTIVITY STATE ===");
        Log.d(TAG, "User ID: " + sessionManager.getUserId());
        Log.d(TAG, "Is Logged In: " + sessionManager.isLoggedIn());
        Log.d(TAG, "Session Complete: " + sessionManager.isSessionComplete());
        Log.d(TAG, "Current Balance: " + currentBalance);
        Log.d(TAG, "Current Transactions Count: " + currentTransactions.length());
        Log.d(TAG, "Is Refreshing: " + isRefreshing);
        Log.d(TAG, "Transaction Container Children: " + (transactionsContainer != null ? transactionsContainer.getChildCount() : "null"));
        Log.d(TAG, "=== END STATE LOG ===");
    }
}
