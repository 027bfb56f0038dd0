/*
 * Lets the session's user ask for a cash withdrawal of at least ₹1000 through one of five payout
 * methods, entering the matching account details. onCreate binds the views and shows a placeholder
 * spinner with the withdraw button disabled. It then loads the saved payout details, first from a
 * per-user SharedPreferences cache and otherwise by a billing POST, while the wallet balance loads
 * asynchronously. Once the details settle, one of two spinner builders stores the method codes as
 * the spinner's tag and re-enables the button, and the spinner listener swaps which input fields
 * are visible. A tap validates the amount and fields, remembers the method for this user, and
 * POSTs the request, closing the screen on success.
 */
package com.ralvavia.luckyboss;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawActivity extends BaseActivity {

    private static final String TAG = "WithdrawActivity";
    /**
     * Root for all three calls in this class. The withdrawal and wallet paths below are appended
     * to it, and fetchPaymentDetails appends the billing path inline.
     */
    private static final String BASE_URL = ApiHelper.SERVER + "api/native/";
    private static final String WITHDRAW_ENDPOINT = "withdrawal-request/";
    private static final String WALLET_ENDPOINT = "wallet/";
    /**
     * One preferences file holds both per-user entries. Each prefix below gets the session user id
     * appended, so several users on one device keep separate values.
     */
    private static final String PREF_NAME = "WithdrawalPrefs";
    private static final String PREF_LAST_WITHDRAWAL_METHOD_PREFIX = "last_withdrawal_method_";
    private static final String PREF_SAVED_DETAILS_PREFIX = "saved_details_";

    private EditText etAmount;
    private Spinner spinnerMethod;
    private Button btnWithdraw;
    private TextView balanceText;
    private SessionManager sessionManager;
    /**
     * One client, with 30-second connect, read and write limits, serves the billing, wallet and
     * withdrawal requests.
     */
    private OkHttpClient client;

    // Dynamic input container and fields
    private CardView dynamicInputContainer;
    /**
     * Each layout is shown or hidden as a whole when the method changes. The bank method uses the
     * last four together, and every other method uses one.
     */
    private TextInputLayout upiInputLayout, gpayInputLayout, paytmInputLayout,
                           phonepeInputLayout, bankNameInputLayout, accountNameInputLayout,
                           accountNumberInputLayout, ifscInputLayout;
    /**
     * Their trimmed text is read both for validation and for the request body. Only the chosen
     * method's fields are sent filled.
     */
    private TextInputEditText upiInputField, gpayInputField, paytmInputField,
                              phonepeInputField, bankNameInputField, accountNameInputField,
                              accountNumberInputField, ifscInputField;

    /**
     * Payout details from the local cache or the billing response. The field is null until one of
     * them arrives and stays null when neither supplies them. It is only used to prefill input
     * fields and is never sent as is.
     */
    private BankActivity.PaymentDetails paymentDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);

        Log.d(TAG, "onCreate: WithdrawActivity started");

        // -------- Initialize session manager --------
        sessionManager = new SessionManager(this);

        // -------- Initialize OkHttp client with 30s timeout --------
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        Log.d(TAG, "onCreate: HTTP client initialized with 30s timeout");

        // -------- Initialize views --------
        balanceText = findViewById(R.id.balance_text);
        etAmount = findViewById(R.id.et_amount);
        spinnerMethod = findViewById(R.id.spinner_method);
        btnWithdraw = findViewById(R.id.btn_withdraw);

        // Dynamic input views
        dynamicInputContainer = findViewById(R.id.dynamic_input_container);

        // UPI and wallet fields
        upiInputLayout = findViewById(R.id.upi_input_layout);
        gpayInputLayout = findViewById(R.id.gpay_input_layout);
        paytmInputLayout = findViewById(R.id.paytm_input_layout);
        phonepeInputLayout = findViewById(R.id.phonepe_input_layout);

        // Bank fields
        bankNameInputLayout = findViewById(R.id.bank_name_input_layout);
        accountNameInputLayout = findViewById(R.id.account_name_input_layout);
        accountNumberInputLayout = findViewById(R.id.account_number_input_layout);
        ifscInputLayout = findViewById(R.id.ifsc_input_layout);

        // Initialize input fields
        upiInputField = findViewById(R.id.upi_input_field);
        gpayInputField = findViewById(R.id.gpay_input_field);
        paytmInputField = findViewById(R.id.paytm_input_field);
        phonepeInputField = findViewById(R.id.phonepe_input_field);
        bankNameInputField = findViewById(R.id.bank_name_input_field);
        accountNameInputField = findViewById(R.id.account_name_input_field);
        accountNumberInputField = findViewById(R.id.account_number_input_field);
        ifscInputField = findViewById(R.id.ifsc_input_field);

        Log.d(TAG, "onCreate: Views initialized");

        // -------- Previous button --------
        ImageView btnPrevious = findViewById(R.id.btn_previous);
        // Goes back by starting MainActivity and finishing this activity, so this screen does not
        // stay behind it.
        btnPrevious.setOnClickListener(v -> {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        });

        // -------- Setup listeners --------
        setupClickListeners();

        // -------- Setup temporary demo spinner --------
        setupDemoSpinner();

        // -------- Fetch real data --------
        fetchPaymentDetails();
        // The balance request runs independently of the details load above. fetchPaymentDetails
        // may already have built the real spinner synchronously from the cache, which is why the
        // placeholder spinner is installed before that call and not after it.
        fetchWalletBalance();

        Log.d(TAG, "onCreate: All initialization completed");
    }

    // Generate user-specific key for last withdrawal method
    private String getLastWithdrawalMethodKey() {
        // Builds a key such as last_withdrawal_method_42 for user id 42. A null id becomes the
        // text null under Java string concatenation.
        return PREF_LAST_WITHDRAWAL_METHOD_PREFIX + sessionManager.getUserId();
    }

    // Generate user-specific key for saved payment details
    private String getSavedDetailsKey() {
        // Same scheme for the cached payout details, e.g. saved_details_42.
        return PREF_SAVED_DETAILS_PREFIX + sessionManager.getUserId();
    }

    // Save the last withdrawal method for this specific user
    private void saveLastWithdrawalMethod(String method) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next read in this process already sees the value.
        prefs.edit().putString(getLastWithdrawalMethodKey(), method).apply();
        Log.d(TAG, "Saved last withdrawal method for user: " + method);
    }

    // Get the last withdrawal method for this specific user
    private String getLastWithdrawalMethod() {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        // An empty string means nothing was stored, and both spinner builders then make no
        // preselection.
        return prefs.getString(getLastWithdrawalMethodKey(), "");
    }

    // Save payment details locally for this specific user
    private void savePaymentDetails(BankActivity.PaymentDetails details) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Serialises the eight details under the same keys that the billing metadata and the
        // withdrawal body use, so getSavedPaymentDetails reads back one shape. Under org.json, put
        // with a null value drops the key, and the reader then gets an empty string for it.
        JSONObject json = new JSONObject();
        try {
            json.put("upiid", details.getUpiId());
            json.put("gpay", details.getGooglePayNumber());
            json.put("paytm", details.getPaytmNumber());
            json.put("phonepe", details.getPhonePeNumber());
            json.put("name", details.getAccountHolderName());
            json.put("bank", details.getBankName());
            json.put("account", details.getAccountNumber());
            json.put("ifsc", details.getIfscCode());

            // Reached only after all eight puts succeed. If one throws, the earlier cached entry
            // is left as it was.
            editor.putString(getSavedDetailsKey(), json.toString());
            editor.apply();
            Log.d(TAG, "Payment details saved for user");
        } catch (JSONException e) {
            Log.e(TAG, "Error saving payment details", e);
        }
    }

    // Get saved payment details locally for this specific user
    private BankActivity.PaymentDetails getSavedPaymentDetails() {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        String jsonString = prefs.getString(getSavedDetailsKey(), "");

        // No entry means no cache, and fetchPaymentDetails then asks the server.
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }

        try {
            // Missing keys come back as empty strings. Text that no longer parses returns null,
            // which makes fetchPaymentDetails fall back to the network just as if nothing were
            // cached.
            JSONObject json = new JSONObject(jsonString);
            BankActivity.PaymentDetails details = new BankActivity.PaymentDetails();
            details.setUpiId(json.optString("upiid", ""));
            details.setGooglePayNumber(json.optString("gpay", ""));
            details.setPaytmNumber(json.optString("paytm", ""));
            details.setPhonePeNumber(json.optString("phonepe", ""));
            details.setAccountHolderName(json.optString("name", ""));
            details.setBankName(json.optString("bank", ""));
            details.setAccountNumber(json.optString("account", ""));
            details.setIfscCode(json.optString("ifsc", ""));

            Log.d(TAG, "Retrieved saved payment details for user");
            return details;
        } catch (JSONException e) {
            Log.e(TAG, "Error retrieving payment details", e);
            return null;
        }
    }

    // TEMPORARY DEMO SPINNER SETUP - Shows while API loads
    private void setupDemoSpinner() {
        Log.d(TAG, "setupDemoSpinner: Setting up temporary demo spinner");

        // Installs a single label and no spinner tag. While the tag is null, the selection
        // listener ignores picks and handleWithdraw stops with a toast, so the placeholder item
        // can never be submitted.
        List<String> demoMethods = new ArrayList<>();
        demoMethods.add("Loading payment methods...");

        ArrayAdapter<String> demoAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, demoMethods);
        demoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMethod.setAdapter(demoAdapter);

        // Disable withdraw button until real data loads
        btnWithdraw.setEnabled(false);

        Log.d(TAG, "setupDemoSpinner: Demo spinner setup complete, withdraw button disabled");
    }

    private void setupClickListeners() {
        Log.d(TAG, "setupClickListeners: Setting up button click listeners");

        // The animation starts and validation runs right away in the same click, so the animation
        // does not delay the request.
        btnWithdraw.setOnClickListener(v -> {
            Log.d(TAG, "btnWithdraw: Withdraw button clicked");
            applyButtonAnimation(btnWithdraw);
            handleWithdraw();
        });

        // Set up spinner listener for dynamic input fields
        spinnerMethod.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // The tag holds the method codes in the same order as the adapter's labels, so a
                // position maps straight to a code. The unchecked cast matches what the two
                // spinner builders in this class store.
                List<String> methodValues = (List<String>) spinnerMethod.getTag();
                // The tag is null during the placeholder phase, and the size check guards an
                // out-of-range position, so nothing is shown until a real list is installed.
                if (methodValues != null && position < methodValues.size()) {
                    String selectedMethod = methodValues.get(position);
                    Log.d(TAG, "Payment method selected: " + selectedMethod);
                    showPaymentMethodInput(selectedMethod);
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
                // Hides the whole container along with every field.
                hideAllPaymentInputs();
            }
        });
    }

    /**
     * Resets the view to a single method. Everything is hidden first so the previous method's
     * fields disappear, then the container and the chosen fields are shown. An unknown code leaves
     * the container visible but empty.
     */
    private void showPaymentMethodInput(String method) {
        Log.d(TAG, "showPaymentMethodInput: Showing inputs for method: " + method);

        // Hide all inputs first
        hideAllPaymentInputs();

        // Show dynamic input container
        dynamicInputContainer.setVisibility(View.VISIBLE);

        // Pre-fill data if available
        if (paymentDetails != null && !paymentDetails.isEmpty()) {
            // Prefill only writes non-empty saved values. Switching away and back therefore keeps
            // text the user typed, unless a saved value exists for that field, in which case the
            // saved value replaces it.
            prefillPaymentData(method);
        }

        // Show specific input field and set placeholder
        switch (method) {
            // These code strings must match the values the spinner builders store in the tag and
            // the cases in validatePaymentMethodInputs and submitWithdrawalRequest. The bank case
            // sets no hints.
            case "upi":
                upiInputLayout.setVisibility(View.VISIBLE);
                upiInputField.setHint("Enter UPI ID (e.g., name@upi)");
                break;
            case "gpay":
                gpayInputLayout.setVisibility(View.VISIBLE);
                gpayInputField.setHint("Enter Google Pay Number");
                break;
            case "paytm":
                paytmInputLayout.setVisibility(View.VISIBLE);
                paytmInputField.setHint("Enter Paytm Number");
                break;
            case "phonepe":
                phonepeInputLayout.setVisibility(View.VISIBLE);
                phonepeInputField.setHint("Enter PhonePe Number");
                break;
            case "bank":
                bankNameInputLayout.setVisibility(View.VISIBLE);
                accountNameInputLayout.setVisibility(View.VISIBLE);
                accountNumberInputLayout.setVisibility(View.VISIBLE);
                ifscInputLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Each field is written only when its saved value is non-empty, so an empty saved value never
     * clears what the user typed. For bank, the four fields are checked separately, so partial
     * saved data fills only the fields it has.
     */
    private void prefillPaymentData(String method) {
        if (paymentDetails == null) return;

        switch (method) {
            case "upi":
                if (!TextUtils.isEmpty(paymentDetails.getUpiId())) {
                    upiInputField.setText(paymentDetails.getUpiId());
                }
                break;
            case "gpay":
                if (!TextUtils.isEmpty(paymentDetails.getGooglePayNumber())) {
                    gpayInputField.setText(paymentDetails.getGooglePayNumber());
                }
                break;
            case "paytm":
                if (!TextUtils.isEmpty(paymentDetails.getPaytmNumber())) {
                    paytmInputField.setText(paymentDetails.getPaytmNumber());
                }
                break;
            case "phonepe":
                if (!TextUtils.isEmpty(paymentDetails.getPhonePeNumber())) {
                    phonepeInputField.setText(paymentDetails.getPhonePeNumber());
                }
                break;
            case "bank":
                if (!TextUtils.isEmpty(paymentDetails.getBankName())) {
                    bankNameInputField.setText(paymentDetails.getBankName());
                }
                if (!TextUtils.isEmpty(paymentDetails.getAccountHolderName())) {
                    accountNameInputField.setText(paymentDetails.getAccountHolderName());
                }
                if (!TextUtils.isEmpty(paymentDetails.getAccountNumber())) {
                    accountNumberInputField.setText(paymentDetails.getAccountNumber());
                }
                if (!TextUtils.isEmpty(paymentDetails.getIfscCode())) {
                    ifscInputField.setText(paymentDetails.getIfscCode());
                }
                break;
        }
    }

    /**
     * Hides the eight layouts and the container. The EditText contents are kept, so they reappear
     * when their method is shown again.
     */
    private void hideAllPaymentInputs() {
        upiInputLayout.setVisibility(View.GONE);
        gpayInputLayout.setVisibility(View.GONE);
        paytmInputLayout.setVisibility(View.GONE);
        phonepeInputLayout.setVisibility(View.GONE);
        bankNameInputLayout.setVisibility(View.GONE);
        accountNameInputLayout.setVisibility(View.GONE);
        accountNumberInputLayout.setVisibility(View.GONE);
        ifscInputLayout.setVisibility(View.GONE);

        dynamicInputContainer.setVisibility(View.GONE);
    }

    /**
     * True when at least one of the eight layouts is visible. The container's own visibility is
     * not part of the test.
     */
    private boolean hasVisibleInputFields() {
        return upiInputLayout.getVisibility() == View.VISIBLE ||
               gpayInputLayout.getVisibility() == View.VISIBLE ||
               paytmInputLayout.getVisibility() == View.VISIBLE ||
               phonepeInputLayout.getVisibility() == View.VISIBLE ||
               bankNameInputLayout.getVisibility() == View.VISIBLE ||
               accountNameInputLayout.getVisibility() == View.VISIBLE ||
               accountNumberInputLayout.getVisibility() == View.VISIBLE ||
               ifscInputLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Checks run in a fixed order and stop at the first failure: a method must be selected, then
     * the amount must be present, numeric and at least 1000, then the method's fields must pass.
     * Only then is the method remembered and the request sent. The method is stored before the
     * server answers, so even a rejected request becomes the next preselection.
     */
    private void handleWithdraw() {
        Log.d(TAG, "handleWithdraw: Starting withdrawal process");

        String amountStr = etAmount.getText().toString().trim();
        int selectedPosition = spinnerMethod.getSelectedItemPosition();

        // Get the current active list of values
        List<String> methodValues = (List<String>) spinnerMethod.getTag();
        // Covers the placeholder phase, where the tag is null, and AdapterView.INVALID_POSITION
        // (-1) when nothing is selected.
        if (methodValues == null || selectedPosition < 0 || selectedPosition >= methodValues.size()) {
            Toast.makeText(this, "Please select a payment method", Toast.LENGTH_SHORT).show();
            return;
        }

        String method = methodValues.get(selectedPosition);

        if (TextUtils.isEmpty(amountStr)) {
            etAmount.setError("Please enter amount");
            return;
        }

        double amount;
        try {
            // Accepts any text Double.parseDouble accepts, such as 1500, 1500.50 or 1.5e3, which
            // is 1500.
            amount = Double.parseDouble(amountStr);
        } catch (NumberFormatException e) {
            etAmount.setError("Invalid amount");
            return;
        }

        // Minimum withdrawal validation
        if (amount < 1000) {
            // The boundary is inclusive: 1000 passes, while 999.99 shows this error on the amount
            // field.
            etAmount.setError("Minimum withdrawal is ₹1000");
            return;
        }

        // Validate payment method inputs
        if (!validatePaymentMethodInputs(method)) {
            return;
        }

        // Save this withdrawal method as the last used by this user
        saveLastWithdrawalMethod(method);

        // Submit withdrawal request
        submitWithdrawalRequest(amount, method);
    }

    /**
     * Validates only the chosen method's fields and puts an error on the first one that fails.
     * Fields of other methods are ignored even if filled, and an unrecognised code falls through
     * the switch and counts as valid.
     */
    private boolean validatePaymentMethodInputs(String method) {
        switch (method) {
            case "upi":
                // The trimmed text is what gets checked, and submitWithdrawalRequest trims again,
                // so leading or trailing spaces never reach the request.
                String upiId = upiInputField.getText().toString().trim();
                if (TextUtils.isEmpty(upiId)) {
                    upiInputField.setError("Please enter UPI ID");
                    return false;
                }
                if (!isValidUpiId(upiId)) {
                    upiInputField.setError("Please enter a valid UPI ID");
                    return false;
                }
                break;
            case "gpay":
                String gpayNumber = gpayInputField.getText().toString().trim();
                if (TextUtils.isEmpty(gpayNumber)) {
                    gpayInputField.setError("Please enter Google Pay number");
                    return false;
                }
                // Requires exactly ten ASCII digits after trimming: 9876543210 passes, while
                // +919876543210 and 98765 43210 fail.
                if (!isValidPhoneNumber(gpayNumber)) {
                    gpayInputField.setError("Please enter a valid 10-digit number");
                    return false;
                }
                break;
            case "paytm":
                String paytmNumber = paytmInputField.getText().toString().trim();
                if (TextUtils.isEmpty(paytmNumber)) {
                    paytmInputField.setError("Please enter Paytm number");
                    return false;
                }
                if (!isValidPhoneNumber(paytmNumber)) {
                    paytmInputField.setError("Please enter a valid 10-digit number");
                    return false;
                }
                break;
            case "phonepe":
                String phonepeNumber = phonepeInputField.getText().toString().trim();
                if (TextUtils.isEmpty(phonepeNumber)) {
                    phonepeInputField.setError("Please enter PhonePe number");
                    return false;
                }
                if (!isValidPhoneNumber(phonepeNumber)) {
                    phonepeInputField.setError("Please enter a valid 10-digit number");
                    return false;
                }
                break;
            case "bank":
                String bankName = bankNameInputField.getText().toString().trim();
                String accountName = accountNameInputField.getText().toString().trim();
                String accountNumber = accountNumberInputField.getText().toString().trim();
                String ifscCode = ifscInputField.getText().toString().trim();

                // Bank fields are checked top to bottom, so when several are empty only the first,
                // bank name, gets an error.
                if (TextUtils.isEmpty(bankName)) {
                    bankNameInputField.setError("Please enter bank name");
                    return false;
                }
                if (TextUtils.isEmpty(accountName)) {
                    accountNameInputField.setError("Please enter account holder name");
                    return false;
                }
                if (TextUtils.isEmpty(accountNumber)) {
                    accountNumberInputField.setError("Please enter account number");
                    return false;
                }
                if (TextUtils.isEmpty(ifscCode)) {
                    ifscInputField.setError("Please enter IFSC code");
                    return false;
                }
                if (!isValidIfscCode(ifscCode)) {
                    ifscInputField.setError("Please enter a valid IFSC code");
                    return false;
                }
                break;
        }
        return true;
    }

    private boolean isValidUpiId(String upiId) {
        return upiId.matches("^[\\w.-]+@[\\w.-]+$");
    }

    /**
     * An anchored match of exactly ten characters from 0 to 9, with no country code, spaces or
     * separators.
     */
    private boolean isValidPhoneNumber(String phoneNumber) {
        return phoneNumber.matches("^[0-9]{10}$");
    }

    private boolean isValidIfscCode(String ifscCode) {
        // The code is upper-cased only for matching: 4 letters, a 0, then 6 letters or digits for
        // the branch, 11 characters in all, so "abcd0123456" passes. The submitted value keeps the
        // case the user typed.
        return ifscCode.toUpperCase().matches("^[A-Z]{4}0[A-Z0-9]{6}$");
    }

    /**
     * Locks the button, builds a JSON body and enqueues the POST. The failure callback, the
     * callback that receives a body, and the JSON-error catch each restore the button's label and
     * enabled state.
     */
    private void submitWithdrawalRequest(double amount, String method) {
        // Disable withdraw button to prevent multiple submissions
        btnWithdraw.setEnabled(false);
        btnWithdraw.setText("Processing...");

        try {
            // Create withdrawal request body
            JSONObject jsonBody = new JSONObject();
            // The common fields come from the session. For the five known codes, all eight detail
            // keys follow. For gpay, for example, gpay holds the typed number, while upiid, paytm,
            // phonepe, name, bank, account and ifsc are empty strings.
            jsonBody.put("userid", sessionManager.getUserId());
            // put with a double throws JSONException for NaN or infinite values, which lands in
            // the catch below and restores the button.
            jsonBody.put("amount", amount);
            jsonBody.put("method", method);
            jsonBody.put("mobile", sessionManager.getUserMobile());
            jsonBody.put("username", sessionManager.getUserName());

            // Add payment method specific fields based on selected method
            switch (method) {
                case "upi":
                    jsonBody.put("upiid", upiInputField.getText().toString().trim());
                    jsonBody.put("gpay", "");
                    jsonBody.put("paytm", "");
                    jsonBody.put("phonepe", "");
                    jsonBody.put("name", "");
                    jsonBody.put("bank", "");
                    jsonBody.put("account", "");
                    jsonBody.put("ifsc", "");
                    break;
                case "gpay":
                    jsonBody.put("gpay", gpayInputField.getText().toString().trim());
                    jsonBody.put("upiid", "");
                    jsonBody.put("paytm", "");
                    jsonBody.put("phonepe", "");
                    jsonBody.put("name", "");
                    jsonBody.put("bank", "");
                    jsonBody.put("account", "");
                    jsonBody.put("ifsc", "");
                    break;
                case "paytm":
                    jsonBody.put("paytm", paytmInputField.getText().toString().trim());
                    jsonBody.put("upiid", "");
                    jsonBody.put("gpay", "");
                    jsonBody.put("phonepe", "");
                    jsonBody.put("name", "");
                    jsonBody.put("bank", "");
                    jsonBody.put("account", "");
                    jsonBody.put("ifsc", "");
                    break;
                case "phonepe":
                    jsonBody.put("phonepe", phonepeInputField.getText().toString().trim());
                    jsonBody.put("upiid", "");
                    jsonBody.put("gpay", "");
                    jsonBody.put("paytm", "");
                    jsonBody.put("name", "");
                    jsonBody.put("bank", "");
                    jsonBody.put("account", "");
                    jsonBody.put("ifsc", "");
                    break;
                case "bank":
                    // The key mapping matches the cache format: the holder name goes under name
                    // and the bank name under bank.
                    jsonBody.put("name", accountNameInputField.getText().toString().trim());
                    jsonBody.put("bank", bankNameInputField.getText().toString().trim());
                    jsonBody.put("account", accountNumberInputField.getText().toString().trim());
                    jsonBody.put("ifsc", ifscInputField.getText().toString().trim());
                    jsonBody.put("upiid", "");
                    jsonBody.put("gpay", "");
                    jsonBody.put("paytm", "");
                    jsonBody.put("phonepe", "");
                    break;
            }

            String requestBodyString = jsonBody.toString();
            Log.d("WITHDRAWAL REQUEST", "submitWithdrawalRequest: JSON request body built for method: " + method);

            // Uses the (MediaType, String) overload. The charset parameter makes OkHttp encode the
            // text as UTF-8.
            RequestBody requestBody = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    requestBodyString
            );

            String fullUrl = BASE_URL + WITHDRAW_ENDPOINT;
            Log.d(TAG, "submitWithdrawalRequest: Making POST request to: " + fullUrl);

            // The Authorization and UUID values come from the session and are sent the same way on
            // all three requests in this class.
            Request request = new Request.Builder()
                    .url(fullUrl)
                    .post(requestBody)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization", sessionManager.getAuthHeader())
                    .addHeader("UUID", sessionManager.getUuidHeader())
                    .build();

            Log.d(TAG, "submitWithdrawalRequest: Request created, executing API call");
            Log.d(TAG, "submitWithdrawalRequest: User Info - ID: " + sessionManager.getUserId());
            // Execute withdrawal request asynchronously
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "submitWithdrawalRequest: API call failed", e);
                    // Restores the button so the user can retry, and shows the exception's message
                    // in a long toast.
                    runOnUiThread(() -> {
                        btnWithdraw.setEnabled(true);
                        btnWithdraw.setText("Withdraw");
                        Toast.makeText(WithdrawActivity.this,
                                "Network error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read here on the callback thread because string() does I/O and
                    // can be consumed only once. The UI thread receives just the resulting text. A
                    // connection lost while reading is reported like any network error.
                    String responseBody = ApiHelper.readBody(call, response, this);
                    if (responseBody == null) return;
                    Log.d(TAG, "submitWithdrawalRequest: API response received");
                    Log.d(TAG, "submitWithdrawalRequest: Response Code: " + response.code());
                    Log.d("WITHDRAWAL RESPONSE", "submitWithdrawalRequest: Response Body: " + responseBody);

                    // The button is restored before the response is handled, so after a failed
                    // request the user can tap again at once. On success the activity finishes
                    // anyway. Handling runs on the UI thread because it shows toasts and may call
                    // finish().
                    runOnUiThread(() -> {
                        btnWithdraw.setEnabled(true);
                        btnWithdraw.setText("Withdraw");
                        handleWithdrawalResponse(responseBody);
                    });
                }
            });

        } catch (JSONException e) {
            Log.e(TAG, "submitWithdrawalRequest: Error creating JSON request body", e);
            btnWithdraw.setEnabled(true);
            btnWithdraw.setText("Withdraw");
            Toast.makeText(this, "Error preparing request", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Success requires the body to parse as a JSON object first. After that, either the raw text
     * contains withdrawal request submitted in any letter case, or status equals success ignoring
     * case, e.g. {"status":"SUCCESS"}.
     */
    private void handleWithdrawalResponse(String responseBody) {
        Log.d(TAG, "handleWithdrawalResponse: Processing response: " + responseBody);

        try {
            // Try to parse as JSON first
            JSONObject jsonResponse = new JSONObject(responseBody);
            Log.d(TAG, "handleWithdrawalResponse: Successfully parsed JSON response");

            // Check if response contains the success message
            if (responseBody.toLowerCase().contains("withdrawal request submitted") ||
                (jsonResponse.has("status") && jsonResponse.getString("status").equalsIgnoreCase("success"))) {

                Log.d(TAG, "handleWithdrawalResponse: Withdrawal request successful");
                Toast.makeText(this, "Withdrawal request submitted successfully!", Toast.LENGTH_LONG).show();
                finish(); // Close activity on success
            } else {
                // The failure text comes from message when present.
                // {"status":"error","message":"Low balance"} shows Low balance, while
                // {"status":"error"} shows the default text.
                String errorMsg = jsonResponse.optString("message", "Failed to submit withdrawal request");
                Log.w(TAG, "handleWithdrawalResponse: Withdrawal request failed with message: " + errorMsg);
                Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
            }

        } catch (JSONException e) {
            // Any body that is not a JSON object lands here, including plain text that contains
            // the success phrase, because the phrase check runs only after parsing.
            Log.e(TAG, "handleWithdrawalResponse: Error parsing JSON response", e);

            // Response is not valid JSON - show it as is
            Toast.makeText(this, "Unexpected response: " + responseBody, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cache first: if details for this user id are stored, the spinner is built synchronously and
     * no billing request is made. Otherwise it POSTs {"userid":...} to billing/ and, when the
     * nested metadata is found, caches the result so later visits skip the network. A network
     * failure, a missing metadata path and parse errors all build the full method list, so a
     * withdrawal remains possible.
     */
    private void fetchPaymentDetails() {
        Log.d(TAG, "fetchPaymentDetails: Starting to fetch payment details");

        // First check if we have locally saved details for this user
        BankActivity.PaymentDetails savedDetails = getSavedPaymentDetails();
        if (savedDetails != null) {
            Log.d(TAG, "fetchPaymentDetails: Found locally saved payment details");
            this.paymentDetails = savedDetails;
            setupPaymentMethodsSpinner();
            return;
        }

        String userId = sessionManager.getUserId();
        Log.d(TAG, "fetchPaymentDetails: User ID: " + userId);

        try {
            // Create the billing request body
            JSONObject jsonBody = new JSONObject();
            // Under org.json, putting a null value removes the key, so a session with no user id
            // sends {}.
            jsonBody.put("userid", userId);

            String requestBodyString = jsonBody.toString();
            Log.d(TAG, "fetchPaymentDetails: Request body: " + requestBodyString);

            RequestBody requestBody = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    requestBodyString
            );

            String billingUrl = BASE_URL + "billing/";
            Log.d(TAG, "fetchPaymentDetails: Making request to: " + billingUrl);

            Request request = new Request.Builder()
                    .url(billingUrl)
                    .post(requestBody)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization", sessionManager.getAuthHeader())
                    .addHeader("UUID", sessionManager.getUuidHeader())
                    .build();

            // Make the request asynchronously
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "fetchPaymentDetails: Failed to fetch payment details", e);
                    // A network failure still installs the full method list, so the user can type
                    // the details by hand.
                    runOnUiThread(() -> {
                        Toast.makeText(WithdrawActivity.this,
                                "Failed to load payment methods. You can still proceed with withdrawal by entering details.",
                                Toast.LENGTH_SHORT).show();
                        // Still setup spinner with all payment methods available
                        setupAllPaymentMethodsSpinner();
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseBody = ApiHelper.readBody(call, response, this);
                    if (responseBody == null) return;
                    Log.d(TAG, "fetchPaymentDetails: Response code: " + response.code());
                    Log.d(TAG, "fetchPaymentDetails: Response body length: " + responseBody.length());

                    try {
                        // Parse nested JSON response structure
                        JSONObject jsonResponse = new JSONObject(responseBody);

                        // Expects {"value":{"row":{"metadata":"<JSON text>"}}}, where metadata is
                        // itself a string holding a second JSON object, which is why it is parsed
                        // again below. A value or row that is present but is not an object throws
                        // here and is handled by the catch.
                        if (jsonResponse.has("value") &&
                            jsonResponse.getJSONObject("value").has("row") &&
                            jsonResponse.getJSONObject("value").getJSONObject("row").has("metadata")) {

                            String metadataString = jsonResponse.getJSONObject("value")
                                                               .getJSONObject("row")
                                                               .getString("metadata");

                            Log.d(TAG, "fetchPaymentDetails: Metadata string found");

                            // Example metadata {"upiid":"name@upi","bank":""} gives a details
                            // object with upiId name@upi and every other field empty, since
                            // missing keys default to empty strings.
                            JSONObject billingData = new JSONObject(metadataString);
                            Log.d(TAG, "fetchPaymentDetails: Parsed billing data");

                            // paymentDetails is assigned and cached on the callback thread. The
                            // spinner is then built on the UI thread, which reads it when
                            // prefilling.
                            paymentDetails = new BankActivity.PaymentDetails();
                            paymentDetails.setUpiId(billingData.optString("upiid", ""));
                            paymentDetails.setGooglePayNumber(billingData.optString("gpay", ""));
                            paymentDetails.setPaytmNumber(billingData.optString("paytm", ""));
                            paymentDetails.setPhonePeNumber(billingData.optString("phonepe", ""));
                            paymentDetails.setAccountHolderName(billingData.optString("name", ""));
                            paymentDetails.setBankName(billingData.optString("bank", ""));
                            paymentDetails.setAccountNumber(billingData.optString("account", ""));
                            paymentDetails.setIfscCode(billingData.optString("ifsc", ""));

                            // Save payment details locally for future use
                            savePaymentDetails(paymentDetails);

                            Log.d(TAG, "fetchPaymentDetails: Payment details populated");
                            runOnUiThread(() -> setupPaymentMethodsSpinner());
                        } else {
                            Log.w(TAG, "fetchPaymentDetails: No payment details found in response structure");
                            // A well-formed reply without the metadata path is treated like a
                            // failure: the full list is installed with nothing to prefill from.
                            runOnUiThread(() -> setupAllPaymentMethodsSpinner());
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "fetchPaymentDetails: Error parsing payment details JSON", e);
                        runOnUiThread(() -> setupAllPaymentMethodsSpinner());
                    }
                }
            });

        } catch (JSONException e) {
            Log.e(TAG, "fetchPaymentDetails: Error creating request body", e);
            // This catch runs on the calling UI thread, so the spinner is built directly without
            // runOnUiThread.
            setupAllPaymentMethodsSpinner();
        }
    }

    // Setup spinner with all payment methods (UPI, Google Pay, Paytm, PhonePe, Bank Transfer)
    private void setupPaymentMethodsSpinner() {
        // Used when payout details exist. Five labels and their codes are added in matching order:
        // the label list feeds the adapter, and the code list becomes the tag that the listener
        // and handleWithdraw index by position. A new method has to be added to both lists here
        // and in setupAllPaymentMethodsSpinner, and to the switches on the code.
        Log.d(TAG, "setupPaymentMethodsSpinner: Setting up payment methods spinner with all options");

        List<String> methods = new ArrayList<>();
        List<String> methodValues = new ArrayList<>();

        // Add all available payment methods regardless of saved details
        methods.add("UPI");
        methodValues.add("upi");

        methods.add("Google Pay");
        methodValues.add("gpay");

        methods.add("Paytm");
        methodValues.add("paytm");

        methods.add("PhonePe");
        methodValues.add("phonepe");

        methods.add("Bank Transfer");
        methodValues.add("bank");

        // Create custom adapter
        ArrayAdapter<String> adapter = createSpinnerAdapter(methods);
        // The tag is written next. The listener and handleWithdraw read it by position, so the
        // adapter and the tag must stay in step.
        spinnerMethod.setAdapter(adapter);

        // Store the actual values for later use
        spinnerMethod.setTag(methodValues);

        // Enable withdraw button after payment details are loaded
        btnWithdraw.setEnabled(true);

        // Auto-select the last used withdrawal method for this user
        String lastMethod = getLastWithdrawalMethod();
        if (!TextUtils.isEmpty(lastMethod)) {
            // indexOf maps the stored code back to a position, e.g. bank gives 4. A code no longer
            // in the list gives -1 and leaves the first item selected.
            int position = methodValues.indexOf(lastMethod);
            if (position >= 0) {
                // The explicit showPaymentMethodInput call displays and prefills the fields now.
                // If the listener also fires for this selection, it repeats the same
                // hide-then-show steps.
                spinnerMethod.setSelection(position);
                // Also show the input fields for the selected method
                showPaymentMethodInput(lastMethod);
            }
        }

        Log.d(TAG, "setupPaymentMethodsSpinner: All payment methods spinner setup complete");
    }

    // Setup spinner with all payment methods when no user details are available
    private void setupAllPaymentMethodsSpinner() {
        // Fallback when no billing details could be obtained. It installs the same five entries as
        // setupPaymentMethodsSpinner but does not call showPaymentMethodInput after preselecting,
        // leaving the fields to the selection listener. With paymentDetails null, they come up
        // empty.
        Log.d(TAG, "setupAllPaymentMethodsSpinner: Setting up all payment methods spinner");

        List<String> methods = new ArrayList<>();
        List<String> methodValues = new ArrayList<>();

        // Add all payment methods for user to choose and enter their details
        methods.add("UPI");
        methodValues.add("upi");

        methods.add("Google Pay");
        methodValues.add("gpay");

        methods.add("Paytm");
        methodValues.add("paytm");

        methods.add("PhonePe");
        methodValues.add("phonepe");

        methods.add("Bank Transfer");
        methodValues.add("bank");

        ArrayAdapter<String> adapter = createSpinnerAdapter(methods);
        spinnerMethod.setAdapter(adapter);

        // Store the actual values for later use
        spinnerMethod.setTag(methodValues);

        // Enable withdraw button
        btnWithdraw.setEnabled(true);

        // Auto-select the last used withdrawal method for this user (if any)
        String lastMethod = getLastWithdrawalMethod();
        if (!TextUtils.isEmpty(lastMethod)) {
            int position = methodValues.indexOf(lastMethod);
            if (position >= 0) {
                spinnerMethod.setSelection(position);
            }
        }

        Log.d(TAG, "setupAllPaymentMethodsSpinner: All methods spinner setup complete");
    }

    // Helper method to create custom adapter for spinner
    private ArrayAdapter<String> createSpinnerAdapter(List<String> items) {
        // The closed spinner uses custom_spinner_selected_item, with its R.id.text view for the
        // label. The drop-down uses custom_spinner_item, with an icon beside the label.
        return new ArrayAdapter<String>(WithdrawActivity.this,
                R.layout.custom_spinner_selected_item,
                R.id.text,
                items) {

            // Custom adapter for selected item display (when spinner is closed)
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if (view != null) {
                    // The styling applies only when the row contains a view with id
                    // android.R.id.text1. Otherwise the view is returned as the base adapter
                    // filled it.
                    TextView textView = view.findViewById(android.R.id.text1);
                    if (textView != null) {
                        // Ensure selected item text is clearly visible
                        textView.setTextColor(Color.parseColor("#333333")); // Dark text
                        // setTextSize(float) takes scaled pixels, so this is 16sp.
                        textView.setTextSize(16);
                        textView.setSingleLine(true);
                        textView.setEllipsize(android.text.TextUtils.TruncateAt.END);
                    }
                }
                return view;
            }

            // Custom layout for dropdown items with icons
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                // Recycles convertView when the spinner hands one back and inflates a new row only
                // when none is given.
                if (view == null) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    view = inflater.inflate(R.layout.custom_spinner_item, parent, false);
                }

                TextView textView = view.findViewById(R.id.text);
                ImageView iconView = view.findViewById(R.id.icon);

                String method = getItem(position);
                textView.setText(method);

                // Set icons based on payment method
                switch (method) {
                    case "UPI":
                        iconView.setImageResource(R.drawable.ic_upi);
                        break;
                    case "Google Pay":
                        iconView.setImageResource(R.drawable.ic_gpay);
                        break;
                    case "Paytm":
                        iconView.setImageResource(R.drawable.ic_paytm);
                        break;
                    case "PhonePe":
                        iconView.setImageResource(R.drawable.ic_phonepe);
                        break;
                    case "Bank Transfer":
                        iconView.setImageResource(R.drawable.ic_bank);
                        break;
                    default:
                        iconView.setImageResource(R.drawable.ic_phonepe);
                        break;
                }

                return view;
            }
        };
    }

    /**
     * GETs wallet/?id=<userId>, e.g. id 42 gives BASE_URL + wallet/?id=42. The body is read on the
     * callback thread and parsed on the UI thread. A network failure, an empty or literal false
     * body, or unparseable JSON each show ₹0/-. With no user id, nothing is requested and
     * balanceText keeps what the layout shows.
     */
    private void fetchWalletBalance() {
        Log.d(TAG, "fetchWalletBalance: Starting wallet balance fetch");

        String userId = sessionManager.getUserId();
        if (TextUtils.isEmpty(userId)) {
            Log.w(TAG, "fetchWalletBalance: User ID not available, skipping balance fetch");
            return;
        }

        // Create request URL with query parameter
        String walletUrl = BASE_URL + WALLET_ENDPOINT + "?id=" + userId;
        Log.d(TAG, "fetchWalletBalance: Fetching from URL: " + walletUrl);

        // Create GET request
        Request request = new Request.Builder()
                .url(walletUrl)
                .get()
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", sessionManager.getAuthHeader())
                .addHeader("UUID", sessionManager.getUuidHeader())
                .build();

        // Execute request asynchronously
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "fetchWalletBalance: Wallet balance request failed", e);
                runOnUiThread(() -> {
                    if (balanceText != null) {
                        balanceText.setText("₹0/-");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A missing body becomes an empty string, which the UI code below treats like
                // false.
                String responseBody = response.body() != null ? response.body().string() : "";
                Log.d(TAG, "fetchWalletBalance: Response code: " + response.code());
                Log.d(TAG, "fetchWalletBalance: Response body: " + responseBody);

                runOnUiThread(() -> {
                    try {
                        // Handle empty or false response
                        if (TextUtils.isEmpty(responseBody) || responseBody.trim().equals("false")) {
                            Log.w(TAG, "fetchWalletBalance: Empty or false response, setting balance to 0");
                            if (balanceText != null) {
                                balanceText.setText("₹0/-");
                            }
                            return;
                        }

                        // Parse JSON response
                        JSONObject jsonResponse = new JSONObject(responseBody);
                        // Reached only when the body parses as a JSON object. A bare number or
                        // array throws in the constructor above, and the catch shows ₹0/-.
                        Log.d(TAG, "fetchWalletBalance: Parsed JSON response: " + jsonResponse.toString());

                        // Handle different possible response structures
                        handleWalletResponse(jsonResponse);

                    } catch (JSONException e) {
                        Log.e(TAG, "fetchWalletBalance: Error parsing wallet response JSON", e);
                        if (balanceText != null) {
                            balanceText.setText("₹0/-");
                        }
                    }
                });
            }
        });
    }

    /**
     * Takes the balance from the first of these top-level keys that exists, in this order:
     * balance, data, wallet, amount, wallet_amount. Because the chain is else-if, a data or wallet
     * key without a nested balance stops the search. For example, {"data":{},"amount":"50"} shows
     * ₹0/-, while {"amount":"50"} shows ₹50/-.
     */
    private void handleWalletResponse(JSONObject jsonResponse) {
        Log.d(TAG, "handleWalletResponse: Processing wallet response");

        String balance = "";
        boolean balanceFound = false;

        try {
            // Try different possible field names and structures
            if (jsonResponse.has("balance")) {
                // optString turns a number into text, so {"balance":1234.5} yields 1234.5 and then
                // ₹1234/-.
                balance = jsonResponse.optString("balance", "");
                balanceFound = true;
                Log.d(TAG, "handleWalletResponse: Found balance in 'balance' field: " + balance);
            }
            else if (jsonResponse.has("data")) {
                JSONObject dataObject = jsonResponse.optJSONObject("data");
                if (dataObject != null && dataObject.has("balance")) {
                    balance = dataObject.optString("balance", "");
                    balanceFound = true;
                    Log.d(TAG, "handleWalletResponse: Found balance in 'data.balance' field: " + balance);
                }
            }
            else if (jsonResponse.has("wallet")) {
                JSONObject walletObject = jsonResponse.optJSONObject("wallet");
                if (walletObject != null && walletObject.has("balance")) {
                    balance = walletObject.optString("balance", "");
                    balanceFound = true;
                    Log.d(TAG, "handleWalletResponse: Found balance in 'wallet.balance' field: " + balance);
                }
            }
            else if (jsonResponse.has("amount")) {
                balance = jsonResponse.optString("amount", "");
                balanceFound = true;
                Log.d(TAG, "handleWalletResponse: Found balance in 'amount' field: " + balance);
            }
            else if (jsonResponse.has("wallet_amount")) {
                balance = jsonResponse.optString("wallet_amount", "");
                balanceFound = true;
                Log.d(TAG, "handleWalletResponse: Found balance in 'wallet_amount' field: " + balance);
            }

            // balanceFound stays false when data or wallet lacked a nested balance, which leads to
            // the ₹0/- branch.
            if (balanceFound && balanceText != null) {
                String formattedBalance = formatBalance(balance);
                Log.d(TAG, "handleWalletResponse: Formatted balance: " + formattedBalance);
                balanceText.setText(formattedBalance);
            } else {
                if (balanceText != null) {
                    Log.w(TAG, "handleWalletResponse: No balance found, setting to ₹0/-");
                    balanceText.setText("₹0/-");
                }
            }

        } catch (Exception e) {
            // Catches any exception from this block, so an unexpected value still ends at ₹0/-.
            Log.e(TAG, "handleWalletResponse: Error processing wallet response", e);
            if (balanceText != null) {
                balanceText.setText("₹0/-");
            }
        }
    }

    /**
     * Keeps only digits, dots and minus signs, parses the result and drops the fraction. ₹1,234.56
     * becomes 1234.56 and then ₹1234/-.
     */
    private String formatBalance(String balance) {
        Log.d(TAG, "formatBalance: Formatting balance: " + balance);

        try {
            // Remove any existing currency symbols and formatting
            String cleanBalance = balance.replaceAll("[^0-9.-]", "");

            // A value with no digits at all, such as N/A, strips to empty and shows ₹0/-.
            if (TextUtils.isEmpty(cleanBalance)) {
                Log.w(TAG, "formatBalance: Clean balance is empty, returning ₹0/-");
                return "₹0/-";
            }

            // Parse as double and format
            double balanceValue = Double.parseDouble(cleanBalance);

            // Drop the decimal part (₹500/- instead of ₹500.00/-)
            int intBalance = (int) balanceValue;
            // The int cast truncates toward zero, so -5.9 gives ₹-5/-, and values beyond int range
            // clamp to 2147483647 or -2147483648.
            String formatted = "₹" + intBalance + "/-";

            Log.d(TAG, "formatBalance: Formatted result: " + formatted);
            return formatted;

        } catch (NumberFormatException e) {
            Log.e(TAG, "formatBalance: Error formatting balance: " + balance, e);
            // Cleaned text that still fails to parse, such as 1.2.3 or a lone minus, is shown as
            // the original string wrapped, so 1.2.3 gives ₹1.2.3/-.
            return "₹" + balance + "/-";
        }
    }

    private void applyButtonAnimation(View view) {
        Log.d(TAG, "applyButtonAnimation: Applying button animation");
        // Scales the view to 95% around its centre over 120 ms, then the single reversed repeat
        // grows it back, 240 ms in all. As a view animation, it changes neither the layout bounds
        // nor the click handling.
        ScaleAnimation anim = new ScaleAnimation(
                1f, 0.95f, 1f, 0.95f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        anim.setDuration(120);
        anim.setRepeatCount(1);
        anim.setRepeatMode(Animation.REVERSE);
        view.startAnimation(anim);
    }
}
