/*
 * Lets a signed-in user add money to a wallet through a UPI app, and shows the current wallet
 * balance. On create it loads fund settings through ApiHelper. Those settings set the deposit
 * range shown on screen, then trigger an asynchronous wallet balance request. The balance is read
 * from whichever known key the JSON carries and shown as whole rupees. Tapping a payment app
 * button checks the entered amount against that range, fetches the receiving UPI id from the
 * settings endpoint and hands the payment fields to Pay. A result returned with request code
 * UPI_PAYMENT is parsed for its status, and the outcome is posted to a success, cancel or failed
 * endpoint with upiTransactionId and upiAmount.
 */
package com.ralvavia.luckyboss;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FundActivity extends BaseActivity {
    private static final String TAG = "FundActivity";
    /**
     * Wallet requests are built as BASE_URL + WALLET_ENDPOINT + "?id=" + user id, so user id 42
     * gives SERVER + "api/native/wallet/?id=42".
     */
    private static final String BASE_URL = ApiHelper.SERVER + "api/native/";
    private static final String WALLET_ENDPOINT = "wallet/";
    /**
     * onActivityResult ignores every result whose request code is not this value.
     */
    private static final int UPI_PAYMENT = 1; // Request code for UPI payments

    private ImageView btnPrevious;
    private SessionManager sessionManager;

    // UI Elements
    private EditText etAmount;
    private TextView balanceText;
    private TextView tvDepositLimits;
    /**
     * Assigned only once settings arrive; fetchWalletBalance reads the id from the session itself
     * rather than from this field.
     */
    private String userId;
    private Button btnAmount300, btnAmount500, btnAmount1000, btnAmount2000, btnAmount5000, btnAmount10000;
    /**
     * Each payment app button stores its method name here just before calling startUpiPayment,
     * which receives it as the app to open.
     */
    private String selectedPaymentMethod = "";
    /**
     * Client with 30-second timeouts, used only for the wallet request; the settings and
     * payment-update calls build their own default clients.
     */
    private OkHttpClient client;
    private JSONObject settings;
    /**
     * Holds the "value" object decoded from the JSON string at value.row.metadata, which carries
     * min_deposite and max_deposite. It stays null until settings arrive, and for good if they
     * fail.
     */
    private JSONObject fundSetting;
    FirebaseAnalytics mFirebaseAnalytics;
    /**
     * This class only reads these two statics when a UPI result comes back; both start as null.
     */
    public static String upiTransactionId = null;
    public static String upiAmount = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund);

        // Initialize SessionManager and OkHttpClient
        sessionManager = new SessionManager(this);
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        // Initialize UI elements
        initViews();

        btnPrevious = findViewById(R.id.btn_previous);
        // Set click listener for previous button
        btnPrevious.setOnClickListener(v -> {
            onBackPressed();
        });

        // Set up quick select amount buttons
        setupQuickSelectButtons();
        
        // Load fund settings, then initialize analytics and fetch the balance
        ApiHelper.fetchSettings(new ApiHelper.SettingsCallback() {
            @Override
            public void onPhoneNumberReceived(String phoneNumber) {
                // Not used here
            }
            @Override
            public void onSettingsReceived(JSONObject setting) throws JSONException {
                Log.d("Setting Fund Add",setting.toString());
                settings = setting;
                // Decodes in two steps because metadata is stored as a JSON string: it is parsed
                // into its own object before its "value" member is taken. A missing key throws
                // JSONException out of this callback before the label or balance are touched.
                fundSetting = new JSONObject(settings.getJSONObject("value").getJSONObject("row").getString("metadata")).getJSONObject("value");
                Log.d("Setting Fund Add",fundSetting.toString());
                /// Init Firebase
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(FundActivity.this);
                userId = sessionManager.getUserId();
                // Update deposit limits display once we have the data
                updateDepositLimitsDisplay();

                // Fetch wallet balance after settings are available
                fetchWalletBalance();
            }

            @Override
            public void onError(String error) {
                // On this path fundSetting stays null, so the limits label is never filled and
                // startUpiPayment refuses every amount with the not-loaded toast.
                Log.e("FundActivity", "Error fetching settings: " + error);
                // Still try to fetch balance even if settings fail
                fetchWalletBalance();
            }
        });
        
    }

    /**
     * Update the deposit limits display with dynamic values from settings
     */
    private void updateDepositLimitsDisplay() {
        runOnUiThread(() -> {
            try {
                if (fundSetting != null) {
                    // The settings JSON spells these keys min_deposite and max_deposite. Limits of
                    // 100 and 50000 give "Minimum Deposit: ₹100, Maximum Deposit: ₹50000".
                    int minDeposit = fundSetting.getInt("min_deposite");
                    int maxDeposit = fundSetting.getInt("max_deposite");
                    String limitsText = "Minimum Deposit: ₹" + minDeposit + ", Maximum Deposit: ₹" + maxDeposit;
                    tvDepositLimits.setText(limitsText);
                    Log.d("FundActivity", "Deposit limits updated: " + limitsText);
                } else {
                    // Set default values if settings not available
                    tvDepositLimits.setText("Minimum Deposit: ₹0, Maximum Deposit: ₹0");
                    Log.w("FundActivity", "fundSetting is null, cannot update deposit limits");
                }
            } catch (JSONException e) {
                Log.e("FundActivity", "Error parsing deposit limits from fundSetting", e);
                // Set default values on error
                tvDepositLimits.setText("Minimum Deposit: ₹0, Maximum Deposit: ₹0");
            }
        });
    }

    /**
     * Initialize all UI elements
     */
    private void initViews() {
        // Deposit limits and payment app buttons
        tvDepositLimits = findViewById(R.id.tv_deposit_limits);
        // All three app buttons share the same path. A JSONException from a missing limit key is
        // rethrown unchecked, so it propagates out of the click handler.
        findViewById(R.id.googlepay).setOnClickListener(v -> {
            selectedPaymentMethod = "GOOGLE_PAY";
            try {
                startUpiPayment(selectedPaymentMethod);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });
        findViewById(R.id.phonepe).setOnClickListener(v -> {
            selectedPaymentMethod = "PHONE_PE";
            try {
                startUpiPayment(selectedPaymentMethod);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });
        findViewById(R.id.paytm).setOnClickListener(v -> {
            selectedPaymentMethod = "PAYTM";
            try {
                startUpiPayment(selectedPaymentMethod);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });
        etAmount = findViewById(R.id.et_amount);
        balanceText = findViewById(R.id.balance_text);

        // Quick select buttons
        btnAmount300 = findViewById(R.id.btn_amount_300);
        btnAmount500 = findViewById(R.id.btn_amount_500);
        btnAmount1000 = findViewById(R.id.btn_amount_1000);
        btnAmount2000 = findViewById(R.id.btn_amount_2000);
        btnAmount5000 = findViewById(R.id.btn_amount_5000);
        btnAmount10000 = findViewById(R.id.btn_amount_10000);

    }

    /**
     * Checks run in this order: non-empty, parses as int, settings loaded, within the range. Each
     * failed check shows a toast and returns before any network call. Only an accepted amount
     * fetches the receiving UPI id, and the payment then opens on the main thread.
     */
    private void startUpiPayment(String selectedApp) throws JSONException {
        // Validate amount input
        String amount = etAmount.getText().toString().trim();
        if (TextUtils.isEmpty(amount)) {
            Toast.makeText(this, "Please enter amount first", Toast.LENGTH_SHORT).show();
            return;
        }
        int amountInt;
        try {
            // Decimal or oversized input such as "99.5" or "3000000000" fails parsing here and
            // gets the invalid-amount toast.
            amountInt = Integer.parseInt(amount);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Please enter a valid amount", Toast.LENGTH_SHORT).show();
            return;
        }

        // Validate fundSetting exists and has required fields
        if (fundSetting == null) {
            Toast.makeText(this, "Payment settings not loaded yet. Please wait.", Toast.LENGTH_SHORT).show();
            return;
        }

        int minDeposite = fundSetting.getInt("min_deposite");
        int maxDeposite = fundSetting.getInt("max_deposite");

        // Both bounds are inclusive: with min 100 and max 50000, the values 100 and 50000 pass
        // while 99 shows the range toast.
        if (amountInt >= minDeposite && amountInt <= maxDeposite) {
            // Fetch the UPI id to pay to, then open the selected app
            OkHttpClient client = new OkHttpClient();

            // Settings are fetched again at tap time so the UPI id comes from the server's current
            // metadata, not from the copy loaded in onCreate.
            Request request = new Request.Builder()
                    .url(ApiHelper.SERVER + "api/native/setting/")
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("API_CALL", "Payment update failed", e);
                    runOnUiThread(() ->
                            Toast.makeText(FundActivity.this, "Failed to fetch payment details", Toast.LENGTH_SHORT).show()
                    );
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // A missing body becomes "", which makes the JSONObject constructor throw
                        // and ends in the processing-error toast.
                        String responseBody = response.body() != null ? response.body().string() : "";
                        JSONObject setting = new JSONObject(responseBody);
                        // The receiving UPI id sits at bank.upi in the same metadata JSON that
                        // supplies the deposit limits.
                        String upi = new JSONObject(setting.getJSONObject("value").getJSONObject("row").getString("metadata")).getJSONObject("bank").getString("upi");
                        // OkHttp calls onResponse on a worker thread, so opening the payment app
                        // is posted back to the UI thread.
                        runOnUiThread(() -> openUpiApp(selectedApp,upi));
                    } catch (JSONException e) {
                        Log.e("SETTING", "Error parsing response", e);
                        runOnUiThread(() ->
                                Toast.makeText(FundActivity.this, "Error processing payment", Toast.LENGTH_SHORT).show()
                        );
                    }
                }
            });
        } else {
            Toast.makeText(this, "Amount must be between ₹" + minDeposite + " and ₹" + maxDeposite, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The amount is read again from the text field, not taken from the validated value, so it is
     * whatever the field holds when the UPI id arrives.
     */
    private void openUpiApp(String selectedApp ,String pa) {
        try {
            String amount = etAmount.getText().toString().trim();
            
            // Create UPI payment parameters
            JSONObject queryData = new JSONObject();
            queryData.put("pa", pa);                    // UPI ID
            queryData.put("pn", "Test Merchant");    // Merchant name
            // Each attempt gets "TXN" followed by the current millisecond count as its transaction
            // id.
            queryData.put("tid", "TXN" + System.currentTimeMillis()); // Transaction ID
            queryData.put("tn", " ");    // Transaction note
            queryData.put("am", amount);                          // Amount
            queryData.put("app", selectedApp);                   // Specific UPI app
  
            
            // Start the UPI payment
            new Pay(this, queryData,sessionManager);

        } catch (Exception e) {
            // Any exception thrown while building the JSON or constructing Pay lands here and
            // shows a toast instead of leaving the screen.
            e.printStackTrace();
            Toast.makeText(this, "Error preparing UPI payment", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Set up click listeners for quick select amount buttons
     */
    private void setupQuickSelectButtons() {
        // Each quick button writes a fixed amount and moves the cursor to the end. The buttons
        // bound to btn_amount_300, 500, 1000 and 2000 write 500, 1000, 2000 and 3000; the last two
        // write the amount in their ids.
        btnAmount300.setOnClickListener(v -> {
            etAmount.setText("500");
            etAmount.setSelection(etAmount.getText().length());
        });

        btnAmount500.setOnClickListener(v -> {
            etAmount.setText("1000");
            etAmount.setSelection(etAmount.getText().length());
        });

        btnAmount1000.setOnClickListener(v -> {
            etAmount.setText("2000");
            etAmount.setSelection(etAmount.getText().length());
        });

        btnAmount2000.setOnClickListener(v -> {
            etAmount.setText("3000");
            etAmount.setSelection(etAmount.getText().length());
        });

        btnAmount5000.setOnClickListener(v -> {
            etAmount.setText("5000");
            etAmount.setSelection(etAmount.getText().length());
        });

        btnAmount10000.setOnClickListener(v -> {
            etAmount.setText("10000");
            etAmount.setSelection(etAmount.getText().length());
        });
    }

    /**
     * Fetch wallet balance from server
     */
    private void fetchWalletBalance() {
        // The id is read from the session on every call. An empty or null id shows ₹0/- and makes
        // no request.
        String userId = sessionManager.getUserId();
        if (TextUtils.isEmpty(userId)) {
            Log.d(TAG, "User ID not available, skipping balance fetch");
            // The label change is posted because this method can run from the settings callback on
            // a non-UI thread.
            runOnUiThread(() -> {
                if (balanceText != null) {
                    balanceText.setText("₹0/-");
                }
            });
            return;
        }

        // The user id is appended to the query string as it is, without encoding.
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
                        balanceText.setText("₹0/-");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on OkHttp's thread, and the resulting string is captured
                // for the UI lambda.
                String responseBody = response.body() != null ? response.body().string() : "";
                Log.d(TAG, "Wallet balance response: " + responseBody);

                runOnUiThread(() -> {
                    try {
                        // Handle case when response is empty or "false"
                        if (TextUtils.isEmpty(responseBody) || responseBody.trim().equals("false")) {
                            if (balanceText != null) {
                                balanceText.setText("₹0/-");
                            }
                            return;
                        }

                        // A body that is not a JSON object throws here and falls through to ₹0/-.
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
     * Handle wallet balance response and update UI
     */

    private void handleWalletResponse(JSONObject jsonResponse) {
        // Keys are checked in a fixed order, and only the first one present is used: balance,
        // data, wallet, amount, wallet_amount. If data exists without a balance inside, the later
        // keys are never examined and ₹0/- is shown. This runs on the UI thread because it sets
        // the label.
        Log.d(TAG, "handleWalletResponse: Processing wallet response");

        String balance = "";
        boolean balanceFound = false;

        // Try to extract balance from different possible locations in the response
        try {
            // Location 1: Direct balance field
            if (jsonResponse.has("balance")) {
                // optString turns a numeric value into text, so 250.5 becomes "250.5" before
                // formatting.
                balance = jsonResponse.optString("balance", "");
                balanceFound = true;
                Log.d(TAG, "handleWalletResponse: Found balance in 'balance' field: " + balance);
            }
            // Location 2: Inside 'data' object
            else if (jsonResponse.has("data")) {
                JSONObject dataObject = jsonResponse.optJSONObject("data");
                if (dataObject != null && dataObject.has("balance")) {
                    balance = dataObject.optString("balance", "");
                    balanceFound = true;
                    Log.d(TAG, "handleWalletResponse: Found balance in 'data.balance' field: " + balance);
                }
            }
            // Location 3: Inside 'wallet' object
            else if (jsonResponse.has("wallet")) {
                JSONObject walletObject = jsonResponse.optJSONObject("wallet");
                if (walletObject != null && walletObject.has("balance")) {
                    balance = walletObject.optString("balance", "");
                    balanceFound = true;
                    Log.d(TAG, "handleWalletResponse: Found balance in 'wallet.balance' field: " + balance);
                }
            }
            // Location 4: Direct amount field
            else if (jsonResponse.has("amount")) {
                balance = jsonResponse.optString("amount", "");
                balanceFound = true;
                Log.d(TAG, "handleWalletResponse: Found balance in 'amount' field: " + balance);
            }
            // Location 5: Inside 'wallet_amount'
            else if (jsonResponse.has("wallet_amount")) {
                balance = jsonResponse.optString("wallet_amount", "");
                balanceFound = true;
                Log.d(TAG, "handleWalletResponse: Found balance in 'wallet_amount' field: " + balance);
            }

            // A key that is found but holds an empty string still reaches formatBalance, which
            // returns ₹0/- for it.
            if (balanceFound && balanceText != null) {
                // Format balance for display
                String formattedBalance = formatBalance(balance);
                Log.d(TAG, "handleWalletResponse: Formatted balance: " + formattedBalance);
                balanceText.setText(formattedBalance);
            } else if (balanceText != null) {
                Log.w(TAG, "handleWalletResponse: No balance found, setting to ₹0/-");
                balanceText.setText("₹0/-");
            }

        } catch (Exception e) {
            Log.e(TAG, "handleWalletResponse: Error processing wallet response", e);
            if (balanceText != null) {
                balanceText.setText("₹0/-");
            }
        }
    }

    /**
     * Format balance amount for display
     */
    private String formatBalance(String balance) {
        Log.d(TAG, "formatBalance: Formatting balance: " + balance);

        try {
            // Remove any existing currency symbols and whitespace
            String cleanBalance = balance.replaceAll("[^0-9.-]", "");

            if (TextUtils.isEmpty(cleanBalance)) {
                Log.w(TAG, "formatBalance: Clean balance is empty, returning ₹0/-");
                return "₹0/-";
            }

            double balanceValue = Double.parseDouble(cleanBalance);

            // Format without decimal places
            int intBalance = (int) balanceValue;

            String formatted = "₹" + intBalance + "/-";
            Log.d(TAG, "formatBalance: Formatted result: " + formatted);

            return formatted;
        } catch (NumberFormatException e) {
            Log.e(TAG, "formatBalance: Error formatting balance: " + balance, e);
            // If parsing fails, return original with ₹ prefix
            return "₹" + balance + "/-";
        }
    }

    /**
     * Handle UPI payment response
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("UPI", "Payment Response Started " + resultCode);
        if (requestCode == UPI_PAYMENT) {
            // Result code 11 is handled the same as RESULT_OK; every other code goes to the else
            // branch below.
            if (RESULT_OK == resultCode || (resultCode == 11)) {
                Log.d("UPI", "Payment Response Entered");
                // The list always gets exactly one entry, either the response string or "nothing",
                // so upiPaymentDataOperation can safely read index 0.
                ArrayList<String> dataList = new ArrayList<>();
                if (data != null) {
                    String upiResponse = data.getStringExtra("response");
                    Log.d("UPI", "onActivityResult: " + upiResponse);
                    if (upiResponse != null) {
                        dataList.add(upiResponse);
                    } else {
                        dataList.add("nothing");
                    }
                } else {
                    Log.d("UPI", "onActivityResult: " + "Return data is null");
                    dataList.add("nothing");
                }
                upiPaymentDataOperation(dataList, resultCode);
            } else {
                //when user simply back without payment
                Log.d("UPI", "onActivityResult: " + "Return data is null");
                ArrayList<String> dataList = new ArrayList<>();
                // "nothing" has no "=" in it, so the parser below reports this case as cancelled.
                dataList.add("nothing");
                upiPaymentDataOperation(dataList, resultCode);
            }
        }
    }

    /**
     * Returns true only when an active network exists and reports itself connected and available.
     * A missing ConnectivityManager counts as offline.
     */
    private boolean isConnectionAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            return (netInfo != null && netInfo.isConnected()
                    && netInfo.isConnectedOrConnecting()
                    && netInfo.isAvailable());
        }
        return false;
    }

    /**
     * Posts the outcome as form fields to SERVER + "api/native/" + endpoint, with tranxRefId sent
     * as both id and tranxRefId. A failed request is only logged, and the reply never changes the
     * screen.
     */
    private void callUpdatePaymentAPI(String status, String tranxRefId, String approvalRef, String resCode, String amount, String endpoint) {
        OkHttpClient client = new OkHttpClient();

        RequestBody formBody = new FormBody.Builder()
                .add("userid", sessionManager.getUserId())
                .add("id", tranxRefId)
                .add("resCode", resCode)
                .add("approvalRef", approvalRef)
                .add("status", status)
                .add("tranxRefId", tranxRefId)
                .add("amount", amount)
                .build();

        Request request = new Request.Builder()
                .url(ApiHelper.SERVER + "api/native/" + endpoint)
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("API_CALL", "Payment update failed", e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d("PAYMENT", response.body().string());
                // The analytics event is logged for a success status whenever any HTTP response
                // arrives, before the response code is checked.
                if(status.equals("success")) {
                    // Prepare log event parameters
                    Bundle playBundle = new Bundle();
                    playBundle.putString("mode", "real_time");
                    FirebaseAnalytics.getInstance(FundActivity.this).logEvent("result_viewed", playBundle);
                }
                if (response.isSuccessful()) {
                    Log.d("API_CALL", "Payment info updated successfully");
                } else {
                    Log.e("API_CALL", "Server error: " + response.code());
                }
            }
        });
    }

    /**
     * Splits the first list entry into key=value pairs, finds the status and the approval
     * reference, and reports one of three outcomes to the server with a toast. When offline
     * nothing is sent, and only a toast is shown.
     */
    private void upiPaymentDataOperation(ArrayList<String> data, int responseCode) {
        Log.d("UPI", "Payment Response");

        // Use saved transaction details
        String s = upiTransactionId;
        String amount = upiAmount;


        if (isConnectionAvailable(FundActivity.this)) {
            String str = data.get(0);
            Log.d("UPIPAY", "upiPaymentDataOperation: " + str);
            if (str == null) str = "discard";

            String paymentCancel = "";
            String status = "";
            String approvalRefNo = "";

            // "txnId=1&Status=SUCCESS&ApprovalRefNo=ABC" yields status "success" and approvalRefNo
            // "ABC".
            String[] response = str.split("&");
            for (String s1 : response) {
                String[] equalStr = s1.split("=");
                // A segment with no value marks the payment cancelled. This covers "nothing" and
                // also "txnRef=", since split drops the trailing empty piece. Even so,
                // "Status=SUCCESS&txnRef=" still counts as success because the success check comes
                // first.
                if (equalStr.length >= 2) {
                    if (equalStr[0].equalsIgnoreCase("Status")) {
                        status = equalStr[1].toLowerCase();
                    } else if (equalStr[0].equalsIgnoreCase("ApprovalRefNo") || equalStr[0].equalsIgnoreCase("txnRef")) {
                        approvalRefNo = equalStr[1];
                    }
                } else {
                    paymentCancel = "Payment cancelled by user.";
                }
            }

            // Determine API endpoint based on status
            if (status.equals("success")) {
                //Code to handle successful transaction here.
                String resCode = String.valueOf(responseCode);
                // The transaction id and amount sent come from the static upiTransactionId and
                // upiAmount, not from the parsed response.
                callUpdatePaymentAPI("success", upiTransactionId, approvalRefNo, resCode, amount, "success-payment/");
                Toast.makeText(FundActivity.this, "Transaction successful.", Toast.LENGTH_SHORT).show();
                Log.d("UPI", "responseStr: " + approvalRefNo);
            } else if ("Payment cancelled by user.".equals(paymentCancel)) {
                callUpdatePaymentAPI("cancelled", upiTransactionId, "", "Cancelled", amount, "cancel-payment/");
                Toast.makeText(FundActivity.this, "Payment cancelled by user.", Toast.LENGTH_SHORT).show();
                Log.d("UPI", "Cancelled");
            } else {
                // Any other status, such as "failure", posts as failed. So does an empty one from
                // a response whose pairs are all well formed but carry no Status key.
                callUpdatePaymentAPI("failed", upiTransactionId, "", "Failed", amount, "failed-payment/");
                Toast.makeText(FundActivity.this, "Transaction failed. Please try again", Toast.LENGTH_SHORT).show();
                Log.d("UPI", "Failed");
            }

        } else {
            Toast.makeText(FundActivity.this, "Internet connection is not available. Please check and try again", Toast.LENGTH_SHORT).show();
            Log.d("UPI", "No Internet");
        }
    }



}
