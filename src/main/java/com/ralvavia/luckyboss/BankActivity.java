/*
 * Lets a signed-in user enter UPI, wallet-number and bank-account payment details, checks them on
 * the device, posts them as JSON to a save endpoint and then reloads what the server holds.
 * onCreate builds one OkHttp client and a session manager, binds the views, wires the buttons and
 * starts a fetch, so the form is filled from the server as soon as the screen opens. A save runs
 * validateInputs, then collectPaymentDetails into a PaymentDetails holder, then
 * sendPaymentDetailsToApi, whose callback passes the reply to handleApiResponse on the main
 * thread. Each successful save calls fetchSavedPaymentDetails again, which parses the stored
 * metadata, refills the fields and rebuilds the saved-details card.
 */
package com.ralvavia.luckyboss;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;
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

/**
 * Network callbacks arrive on OkHttp worker threads, so every view update in this class is posted
 * through runOnUiThread before it touches a widget.
 */
public class BankActivity extends BaseActivity {

    private static final String TAG = "BankActivity";
    // API configuration
    private static final String BASE_URL = ApiHelper.SERVER + "api/native/";
    /**
     * Relative path appended to BASE_URL for saves; the fetch uses a separate billing/ path built
     * inline in fetchSavedPaymentDetails.
     */
    private static final String API_ENDPOINT = "save-payment-detail/";
    /**
     * A single client serves both the save and the fetch calls, so they share its connection pool
     * and its 30-second connect, read and write timeouts.
     */
    private OkHttpClient client;
    /**
     * Supplies the user id placed in both request bodies and the Authorization and UUID header
     * values sent with them.
     */
    private SessionManager sessionManager;

    // UI Components
    private ImageView btnPrevious;
    /**
     * Optional fields: each may be left empty, but a filled wallet number must be exactly 10
     * digits and a filled UPI ID must pass isValidUpiId.
     */
    private TextInputEditText etUpiId, etGooglePay, etPaytm, etPhonePe;
    /**
     * Bank fields are all-or-nothing: non-blank text in any one of them makes all four required by
     * validateBankDetails.
     */
    private TextInputEditText etAccountName, etBankName, etAccountNumber, etIfsc;
    private MaterialButton btnSave;
    /**
     * Hidden at start and shown only after a fetch has parsed stored details.
     */
    private CardView savedDetailsCard;
    /**
     * Cleared and rebuilt on every display, with a row added only for each non-empty value.
     */
    private LinearLayout savedDetailsContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank);

        // Initialize OkHttp client
        client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).build();

        // Must exist before the fetch below, which reads the user id and header values from it.
        sessionManager = new SessionManager(this);
        initializeViews();
        setupClickListeners();
        // The fetch runs asynchronously; when it succeeds, parsePaymentDetails sets every field,
        // replacing whatever the user has typed by then.
        fetchSavedPaymentDetails();
    }

    /**
     * Looks up all views from activity_bank; only the two card views are null-checked, here and in
     * displaySavedDetails, while the button and field views are used unchecked.
     */
    private void initializeViews() {
        btnPrevious = findViewById(R.id.btn_previous);

        // UPI fields
        etUpiId = findViewById(R.id.et_upi_id);
        etGooglePay = findViewById(R.id.et_google_pay);
        etPaytm = findViewById(R.id.et_paytm);
        etPhonePe = findViewById(R.id.et_phonepe);

        // Bank fields
        etAccountName = findViewById(R.id.et_account_name);
        etBankName = findViewById(R.id.et_bank_name);
        etAccountNumber = findViewById(R.id.et_account_number);
        etIfsc = findViewById(R.id.et_ifsc);

        btnSave = findViewById(R.id.btn_save);

        // Saved details views
        savedDetailsCard = findViewById(R.id.saved_details_card);
        savedDetailsContainer = findViewById(R.id.saved_details_container);

        // Initially hide saved details card
        if (savedDetailsCard != null) {
            savedDetailsCard.setVisibility(View.GONE);
        }
    }

    private void setupClickListeners() {
        // Routes through this class's onBackPressed, which only forwards to the superclass.
        btnPrevious.setOnClickListener(v -> {
            onBackPressed();
        });

        // The press animation starts and the save begins at once; the save does not wait for the
        // animation to finish.
        btnSave.setOnClickListener(v -> {
            applyButtonAnimation(btnSave);
            // If validation fails the animation still plays but no request is sent.
            savePaymentDetails();
        });
    }

    private void applyButtonAnimation(View view) {
        // Shrinks to 95% on both axes around the view's centre, using pivots of 0.5 of its own
        // width and height.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0.95f, 1f, 0.95f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(100);
        // One reverse repeat plays the shrink back out, so the view returns to full size after 2 ×
        // 100 ms = 200 ms.
        scaleAnimation.setRepeatCount(1);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(scaleAnimation);
    }

    /**
     * Invalid input stops here with error marks already set on the bad fields and the button left
     * enabled; only valid input disables the button until a callback or the JSON error path
     * re-enables it.
     */
    private void savePaymentDetails() {
        Log.d(TAG, "savePaymentDetails: Starting to save payment details");

        // Validate inputs
        if (!validateInputs()) {
            Log.w(TAG, "savePaymentDetails: Validation failed");
            return;
        }

        // Disable save button and show loading
        btnSave.setEnabled(false);
        btnSave.setText("Saving...");

        // Collect data from all input fields
        PaymentDetails paymentDetails = collectPaymentDetails();

        // Call the API
        sendPaymentDetailsToApi(paymentDetails);
    }

    /**
     * Called from the click listener on the main thread, so the JSONException branch below can
     * touch views directly, while the reply is handled asynchronously in the callback.
     */
    private void sendPaymentDetailsToApi(PaymentDetails paymentDetails) {
        try {
            String userId = sessionManager.getUserId();
            // Create JSON object
            JSONObject jsonBody = new JSONObject();
            // Empty fields are sent as empty strings, because the collected values are trimmed
            // text and the getters turn null into an empty string.
            jsonBody.put("upiid", paymentDetails.getUpiId());
            jsonBody.put("gpay", paymentDetails.getGooglePayNumber());
            jsonBody.put("paytm", paymentDetails.getPaytmNumber());
            jsonBody.put("phonepe", paymentDetails.getPhonePeNumber());
            jsonBody.put("name", paymentDetails.getAccountHolderName());
            jsonBody.put("bank", paymentDetails.getBankName());
            jsonBody.put("account", paymentDetails.getAccountNumber());
            jsonBody.put("ifsc", paymentDetails.getIfscCode());
            jsonBody.put("userid", userId);

            // The media type carries the UTF-8 charset used to encode the JSON text of the body.
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonBody.toString());

            // Posts to BASE_URL plus API_ENDPOINT with the same Authorization and UUID headers as
            // the fetch.
            Request request = new Request.Builder().url(BASE_URL + API_ENDPOINT)
                    .post(requestBody).addHeader("Content-Type", "application/json").addHeader("Authorization", sessionManager.getAuthHeader()).addHeader("UUID", sessionManager.getUuidHeader()).build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    // The IOException arrives on a worker thread, so logging, the button reset and
                    // the toast are all posted to the UI thread together.
                    runOnUiThread(() -> {
                        Log.e(TAG, "API Error: " + e.getMessage());
                        resetSaveButton();
                        Toast.makeText(BankActivity.this, "Network error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    });
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    // A null result from ApiHelper.readBody ends this callback here with no
                    // further UI update.
                    String responseBody = ApiHelper.readBody(call, response, this);
                    if (responseBody == null) return;

                    Log.d(TAG, "API Response received, code: " + response.code());

                    // Restore the save button and report the result on the main thread
                    String body = responseBody;
                    // The button is reset before the reply is handled, so it is re-enabled whether
                    // handleApiResponse reports success, a server error or an unreadable body.
                    runOnUiThread(() -> {
                        resetSaveButton();
                        handleApiResponse(response.code(), body, paymentDetails);
                    });
                }
            });

        } catch (JSONException e) {
            // Only the put calls above can throw here; the user sees a short toast and the button
            // returns to its idle state.
            Log.e(TAG, "Error creating JSON body", e);
            resetSaveButton();
            Toast.makeText(this, "Error preparing data", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A save counts as successful on a 2xx status plus any one of these: status equals "success"
     * (ignoring case), message contains "success", the body mentions "payment details added", or
     * the echoed JSON contains the account number, when one was entered.
     */
    private void handleApiResponse(int statusCode, String responseBody, PaymentDetails paymentDetails) {
        try {
            // Non-2xx codes skip parsing and show the raw body after the code, so a 500 reply
            // gives "Server error: 500 - " followed by the body text.
            if (statusCode >= 200 && statusCode < 300) {
                // Try to parse JSON response
                JSONObject response = new JSONObject(responseBody);

                boolean isSuccess = false;

                // Try different success indicators
                if (response.has("status") && response.getString("status").equalsIgnoreCase("success")) {
                    isSuccess = true;
                } else if (response.has("message") && response.getString("message").toLowerCase().contains("success")) {
                    isSuccess = true;
                } else if (responseBody.toLowerCase().contains("payment details added") || (!paymentDetails.getAccountNumber().isEmpty() && response.toString().contains(paymentDetails.getAccountNumber()))) {
                    isSuccess = true;
                }

                if (isSuccess) {
                    Toast.makeText(BankActivity.this, "Payment details saved successfully!", Toast.LENGTH_LONG).show();

                    // Refresh the saved details display
                    fetchSavedPaymentDetails();

                } else {
                    // Show error message from API if available
                    String errorMsg = response.optString("message", "Failed to save payment details");
                    // optString uses the default text when the reply has no message key.
                    Toast.makeText(BankActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                }

            } else {
                // The full reply text goes into a long toast, so a large body shows as a long
                // message.
                Toast.makeText(BankActivity.this, "Server error: " + statusCode + " - " + responseBody, Toast.LENGTH_LONG).show();
            }

        } catch (JSONException e) {
            // Reached when a 2xx body cannot be read as the expected JSON; success is then judged
            // from the raw text containing the entered account number or UPI ID. The isEmpty
            // guards matter because contains("") is true for any string, so an empty field would
            // otherwise always count as a match.
            Log.e(TAG, "Error parsing response", e);

            // Check if response indicates success based on content
            if ((!paymentDetails.getAccountNumber().isEmpty() && responseBody.contains(paymentDetails.getAccountNumber()))
                    || (!paymentDetails.getUpiId().isEmpty() && responseBody.contains(paymentDetails.getUpiId()))) {
                Toast.makeText(BankActivity.this, "Payment details saved successfully!", Toast.LENGTH_LONG).show();
                // Refresh the saved details display
                fetchSavedPaymentDetails();

            } else {
                Toast.makeText(BankActivity.this, "Unexpected response: " + responseBody, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Called on every outcome of a save that gets a reply or fails to send, so the button text and
     * enabled state return to their idle values.
     */
    private void resetSaveButton() {
        btnSave.setEnabled(true);
        btnSave.setText("Save Payment Details");
    }

    /**
     * Touches views, so it must run on the main thread; it is reached only through runOnUiThread
     * from the fetch callback.
     */
    private void displaySavedDetails(PaymentDetails paymentDetails) {
        Log.d(TAG, "displaySavedDetails: Displaying saved payment details");

        // Clearing before adding keeps the fetches that follow each save from stacking duplicate
        // rows in the card.
        if (savedDetailsCard != null && savedDetailsContainer != null) {
            // Clear previous details
            savedDetailsContainer.removeAllViews();

            // Add each saved detail as a row
            addDetailRow("UPI ID", paymentDetails.getUpiId());
            addDetailRow("Google Pay", paymentDetails.getGooglePayNumber());
            addDetailRow("Paytm", paymentDetails.getPaytmNumber());
            addDetailRow("PhonePe", paymentDetails.getPhonePeNumber());
            addDetailRow("Account Holder Name", paymentDetails.getAccountHolderName());
            addDetailRow("Bank Name", paymentDetails.getBankName());
            addDetailRow("Account Number", paymentDetails.getAccountNumber());
            addDetailRow("IFSC Code", paymentDetails.getIfscCode());

            // Show the saved details card
            savedDetailsCard.setVisibility(View.VISIBLE);
        } else {
            Log.w(TAG, "displaySavedDetails: Saved details views not found");
        }
    }

    /**
     * Width is split by weight over a zero base width: label 1.0 and value 1.5, so the label gets
     * 1/2.5 = 40% of the row and the value gets 60%.
     */
    private void addDetailRow(String label, String value) {
        if (TextUtils.isEmpty(value)) return; // Don't show empty values

        LinearLayout rowLayout = new LinearLayout(this);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        // setPadding takes raw pixels, not density-independent units, so the 8 px vertical gap
        // shrinks visually on dense screens.
        rowLayout.setPadding(0, 8, 0, 8);

        TextView labelView = new TextView(this);
        labelView.setText(label + ":");
        // The one-argument setTextSize is in scaled pixels, so the text follows the user's
        // font-size setting.
        labelView.setTextSize(14);
        labelView.setTextColor(getResources().getColor(android.R.color.black));
        labelView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        TextView valueView = new TextView(this);
        valueView.setText(value);
        valueView.setTextSize(14);
        valueView.setTextColor(getResources().getColor(android.R.color.darker_gray));
        valueView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.5f));

        rowLayout.addView(labelView);
        rowLayout.addView(valueView);

        savedDetailsContainer.addView(rowLayout);
    }

    /**
     * Posts only the user id to billing/ and expects the saved details as a JSON string nested at
     * value.row.metadata. Every failure leaves the card and the form untouched, and only network
     * and JSON failures are logged.
     */
    private void fetchSavedPaymentDetails() {
        // Get user ID from session manager
        String userId = sessionManager.getUserId();

        // Create JSON body
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("userid", userId);

            // Create the request body with the JSON
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonBody.toString());

            // Build the POST request
            Request request = new Request.Builder().url(BASE_URL + "billing/")
                    .post(requestBody)
                    .addHeader("Content-Type", "application/json").addHeader("Authorization", sessionManager.getAuthHeader()).addHeader("UUID", sessionManager.getUuidHeader()).build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    // No UI feedback for fetch failures
                    Log.e(TAG, "Failed to fetch payment details: " + e.getMessage());
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    // Non-2xx replies are closed without reading the body, so they change nothing
                    // on screen.
                    if (response.isSuccessful()) {
                        String responseBody = response.body().string();
                        Log.d("PAYMENT DETAIL", "Billing response received");
                        try {
                            JSONObject jsonResponse = new JSONObject(responseBody);
                            // The billing data is a JSON string stored in value.row.metadata
                            JSONObject billingdata = new JSONObject(jsonResponse.getJSONObject("value").getJSONObject("row").getString("metadata"));
                            // Parsing stays on the worker thread; only parsePaymentDetails and
                            // displaySavedDetails, which touch views, are posted to the main
                            // thread.
                            runOnUiThread(() -> {
                                displaySavedDetails(parsePaymentDetails(billingdata));
                            });
                        } catch (JSONException e) {
                            Log.e(TAG, "Error parsing payment details", e);
                        }
                    } else {
                        response.close();
                    }
                }
            });

        } catch (JSONException e) {
            Log.e(TAG, "Error creating request body", e);
        }
    }

    /**
     * Besides building a PaymentDetails, this writes every value back into the form fields, so it
     * must run on the main thread. Missing keys become empty strings, which clears any field the
     * server has no value for.
     */
    private PaymentDetails parsePaymentDetails(JSONObject jsonResponse) {
        PaymentDetails details = new PaymentDetails();

        try {
            details.setUpiId(jsonResponse.optString("upiid", ""));
            details.setGooglePayNumber(jsonResponse.optString("gpay", ""));
            details.setPaytmNumber(jsonResponse.optString("paytm", ""));
            details.setPhonePeNumber(jsonResponse.optString("phonepe", ""));
            details.setAccountHolderName(jsonResponse.optString("name", ""));
            details.setBankName(jsonResponse.optString("bank", ""));
            details.setAccountNumber(jsonResponse.optString("account", ""));
            details.setIfscCode(jsonResponse.optString("ifsc", ""));
            etUpiId.setText(jsonResponse.optString("upiid", ""));

            etGooglePay.setText(jsonResponse.optString("gpay", ""));
            etPaytm.setText(jsonResponse.optString("paytm", ""));
            etPhonePe.setText(jsonResponse.optString("phonepe", ""));
            etAccountName.setText(jsonResponse.optString("name", ""));
            etBankName.setText(jsonResponse.optString("bank", ""));
            etAccountNumber.setText(jsonResponse.optString("account", ""));
            etIfsc.setText(jsonResponse.optString("ifsc", ""));


        } catch (Exception e) {
            // On any exception the partly filled holder is still returned and displayed, with
            // unset fields shown as empty.
            Log.e(TAG, "Error parsing payment details", e);
        }

        return details;
    }

    /**
     * Runs every check instead of stopping at the first failure, so all bad fields show their
     * error marks in one pass.
     */
    private boolean validateInputs() {
        boolean isValid = true;

        // Validate UPI ID
        String upiId = etUpiId.getText().toString().trim();
        // The UPI ID is optional; only a non-empty trimmed value is checked against isValidUpiId.
        if (!TextUtils.isEmpty(upiId) && !isValidUpiId(upiId)) {
            etUpiId.setError("Please enter a valid UPI ID");
            isValid = false;
        }

        // Validate phone numbers (if provided)
        if (!validatePhoneNumber(etGooglePay, "Google Pay")) isValid = false;
        if (!validatePhoneNumber(etPaytm, "Paytm")) isValid = false;
        if (!validatePhoneNumber(etPhonePe, "PhonePe")) isValid = false;

        // If any bank field is filled, validate all bank fields
        if (isBankDetailsPartiallyFilled()) {
            // validateBankDetails runs only when at least one of the four bank fields has
            // non-blank text.
            if (!validateBankDetails()) isValid = false;
        }

        return isValid;
    }

    /**
     * The trimmed value must be empty or exactly ten characters that are all digits; for example
     * "98765 43210" fails because the inner space is not a digit, and "987654321" fails on its
     * length of 9.
     */
    private boolean validatePhoneNumber(TextInputEditText editText, String fieldName) {
        String phoneNumber = editText.getText().toString().trim();
        if (!TextUtils.isEmpty(phoneNumber) && (phoneNumber.length() != 10 || !phoneNumber.matches("\\d+"))) {
            editText.setError(fieldName + " number must be 10 digits");
            return false;
        }
        return true;
    }

    private boolean validateBankDetails() {
        boolean isValid = true;

        String accountName = etAccountName.getText().toString().trim();
        if (TextUtils.isEmpty(accountName)) {
            etAccountName.setError("Account holder name is required");
            isValid = false;
        }

        String bankName = etBankName.getText().toString().trim();
        if (TextUtils.isEmpty(bankName)) {
            etBankName.setError("Bank name is required");
            isValid = false;
        }

        // Length is checked on the trimmed text: 8 digits fails, 9 to 18 pass and 19 fails, and
        // any non-digit character fails regardless of length.
        String accountNumber = etAccountNumber.getText().toString().trim();
        if (TextUtils.isEmpty(accountNumber)) {
            etAccountNumber.setError("Account number is required");
            isValid = false;
        } else if (accountNumber.length() < 9 || accountNumber.length() > 18 || !accountNumber.matches("\\d+")) {
            etAccountNumber.setError("Account number must be 9-18 digits");
            isValid = false;
        }

        // Uppercased before matching, so a lower-case entry such as abcd0123456 passes as
        // ABCD0123456; collectPaymentDetails uppercases the same way, so the value sent is the one
        // that was checked.
        String ifsc = etIfsc.getText().toString().trim().toUpperCase();
        if (TextUtils.isEmpty(ifsc)) {
            etIfsc.setError("IFSC code is required");
            isValid = false;
        } else if (!isValidIfsc(ifsc)) {
            etIfsc.setError("Please enter a valid IFSC code");
            isValid = false;
        }

        return isValid;
    }

    /**
     * Whitespace-only text counts as empty because each value is trimmed before the check.
     */
    private boolean isBankDetailsPartiallyFilled() {
        return !TextUtils.isEmpty(etAccountName.getText().toString().trim()) || !TextUtils.isEmpty(etBankName.getText().toString().trim()) || !TextUtils.isEmpty(etAccountNumber.getText().toString().trim()) || !TextUtils.isEmpty(etIfsc.getText().toString().trim());
    }

    private boolean isValidUpiId(String upiId) {
        // Requires exactly one @ with at least one letter, digit, underscore, dot or hyphen on
        // each side; name.1@bank passes, while a@b@c and name@ fail.
        return upiId.matches("^[\\w.-]+@[\\w.-]+$");
    }

    private boolean isValidIfsc(String ifsc) {
        // Exactly 11 characters: four uppercase letters, a 0, then six uppercase letters or digits.
        return ifsc.matches("^[A-Z]{4}0[A-Z0-9]{6}$");
    }

    /**
     * Values are trimmed so surrounding spaces never reach the request, and empty fields stay as
     * empty strings rather than null.
     */
    private PaymentDetails collectPaymentDetails() {
        PaymentDetails details = new PaymentDetails();

        // Collect UPI details
        details.setUpiId(etUpiId.getText().toString().trim());
        details.setGooglePayNumber(etGooglePay.getText().toString().trim());
        details.setPaytmNumber(etPaytm.getText().toString().trim());
        details.setPhonePeNumber(etPhonePe.getText().toString().trim());

        // Collect Bank details
        details.setAccountHolderName(etAccountName.getText().toString().trim());
        details.setBankName(etBankName.getText().toString().trim());
        details.setAccountNumber(etAccountNumber.getText().toString().trim());
        details.setIfscCode(etIfsc.getText().toString().trim().toUpperCase());

        return details;
    }

    /**
     * Only forwards to the superclass; the back arrow's click listener routes through here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Inner class to hold payment details
    public static class PaymentDetails {
        /**
         * Fields may hold null until set; each getter turns null into an empty string, so callers
         * can use isEmpty and contains on the results without null checks.
         */
        private String upiId;
        private String googlePayNumber;
        private String paytmNumber;
        private String phonePeNumber;
        private String accountHolderName;
        private String bankName;
        private String accountNumber;
        private String ifscCode;

        // Getters and Setters
        public String getUpiId() {
            return upiId != null ? upiId : "";
        }

        public void setUpiId(String upiId) {
            this.upiId = upiId;
        }

        public String getGooglePayNumber() {
            return googlePayNumber != null ? googlePayNumber : "";
        }

        public void setGooglePayNumber(String googlePayNumber) {
            this.googlePayNumber = googlePayNumber;
        }

        public String getPaytmNumber() {
            return paytmNumber != null ? paytmNumber : "";
        }

        public void setPaytmNumber(String paytmNumber) {
            this.paytmNumber = paytmNumber;
        }

        public String getPhonePeNumber() {
            return phonePeNumber != null ? phonePeNumber : "";
        }

        public void setPhonePeNumber(String phonePeNumber) {
            this.phonePeNumber = phonePeNumber;
        }

        public String getAccountHolderName() {
            return accountHolderName != null ? accountHolderName : "";
        }

        public void setAccountHolderName(String accountHolderName) {
            this.accountHolderName = accountHolderName;
        }

        public String getBankName() {
            return bankName != null ? bankName : "";
        }

        public void setBankName(String bankName) {
            this.bankName = bankName;
        }

        public String getAccountNumber() {
            return accountNumber != null ? accountNumber : "";
        }

        public void setAccountNumber(String accountNumber) {
            this.accountNumber = accountNumber;
        }

        public String getIfscCode() {
            return ifscCode != null ? ifscCode : "";
        }

        public void setIfscCode(String ifscCode) {
            this.ifscCode = ifscCode;
        }

        // Returns true when no field is filled
        public boolean isEmpty() {
            // Reads the raw fields instead of the getters; TextUtils.isEmpty treats null and an
            // empty string alike, so a never-set field and an empty one both count as unfilled.
            return TextUtils.isEmpty(upiId) && TextUtils.isEmpty(googlePayNumber) && TextUtils.isEmpty(paytmNumber) && TextUtils.isEmpty(phonePeNumber) && TextUtils.isEmpty(accountHolderName) && TextUtils.isEmpty(bankName) && TextUtils.isEmpty(accountNumber) && TextUtils.isEmpty(ifscCode);
        }
    }
}
