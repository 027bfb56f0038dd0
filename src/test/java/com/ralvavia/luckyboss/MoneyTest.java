package com.ralvavia.luckyboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 24-27: the wallet, adding funds by UPI, withdrawing and the payout details, run through the
 * app's screens against the server replacement, with the deposit limits and withdrawal rules.
 */
public class MoneyTest extends AppTest {

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static double balance(JSONObject user) {
        try {
            return Double.parseDouble(new JSONObject(call("api/native/wallet/?id=" + user.getString("userid"), null))
                    .getString("balance"));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The user's transactions on the server, newest first. */
    private static JSONArray transactions(JSONObject user) {
        try {
            return new JSONObject(post("api/native/transaction/", new JSONObject().put("userid", user.getString("userid"))))
                    .getJSONObject("value").getJSONArray("rows");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static JSONObject transaction(JSONObject user, String id) throws JSONException {
        JSONArray rows = transactions(user);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("id").equals(id)) {
                return rows.getJSONObject(i);
            }
        }
        throw new AssertionError("no transaction " + id);
    }

    /** For each child of the container that holds any of these views, their texts joined with " / ". */
    private static List<String> rows(Activity activity, int container, int... ids) {
        ViewGroup group = activity.findViewById(container);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View row = group.getChildAt(i);
            List<String> texts = new ArrayList<>();
            for (int id : ids) {
                TextView view = row.findViewById(id);
                if (view != null) {
                    texts.add(view.getText().toString());
                }
            }
            if (!texts.isEmpty()) {
                rows.add(String.join(" / ", texts));
            }
        }
        return rows;
    }

    /** Waits for the UPI app that Pay starts for a result. */
    private static ShadowActivity.IntentForResult upiRequest(Activity activity) {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitFor("UPI intent", () -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return started[0];
    }

    private static JSONObject settings() throws JSONException {
        return new JSONObject(new JSONObject(call("api/native/setting/", null))
                .getJSONObject("value").getJSONObject("row").getString("metadata"));
    }

    @Test
    public void walletShowsBalanceAndTransactions() throws Exception {
        JSONObject user = loggedInUser(2000);
        String uid = user.getString("userid");
        // A close before the open closes after midnight: the game takes bets at any time of day.
        String game = "wallet" + System.nanoTime() % 100000;
        call("admin/game", "code=" + game + "&type=gali&open=11:59+PM&close=11:58+PM");
        post("api/native/gali-play/", new JSONArray().put(new JSONObject().put("userid", uid).put("gid", game)
                .put("bid_type", "jodi_digit").put("total", "100")
                .put("jodi_digit", new JSONArray().put("42")).put("jodi_digit_point", new JSONArray().put("100"))));
        post("api/native/withdrawal-request/", new JSONObject().put("userid", uid).put("amount", 1000)
                .put("method", "upi").put("upiid", "asha@upi"));

        WalletActivity wallet = open(WalletActivity.class, null);
        waitFor("balance", () -> "₹900/-".equals(text(wallet, R.id.balance_amount)));
        waitFor("transactions", () -> rows(wallet, R.id.transactions_container, R.id.transaction_amount).size() == 3);
        assertEquals(List.of("₹1000.00 | upi / Debit / Pending", "₹100.00 | Bid / Debit / Success",
                        "₹2000.00 | Added By Admin / Credit / Success"),
                rows(wallet, R.id.transactions_container,
                        R.id.transaction_amount, R.id.transaction_type, R.id.transaction_status));
    }

    @Test
    public void addFundsByUpiCreatesPendingCreditSettledBySuccess() throws Exception {
        JSONObject user = loggedInUser(0);
        JSONObject settings = settings();
        JSONObject limits = settings.getJSONObject("value");
        FundActivity fund = open(FundActivity.class, null);
        String shownLimits = "Minimum Deposit: ₹" + limits.getInt("min_deposite")
                + ", Maximum Deposit: ₹" + limits.getInt("max_deposite");
        waitFor("deposit limits", () -> shownLimits.equals(text(fund, R.id.tv_deposit_limits)));

        fund.findViewById(R.id.btn_amount_300).performClick();
        assertEquals(text(fund, R.id.btn_amount_300), text(fund, R.id.et_amount));
        fund.findViewById(R.id.googlepay).performClick();

        ShadowActivity.IntentForResult upi = upiRequest(fund);
        Uri uri = upi.intent.getData();
        assertEquals(Intent.ACTION_VIEW, upi.intent.getAction());
        assertEquals("com.google.android.apps.nbu.paisa.user", upi.intent.getPackage());
        assertEquals("upi://pay", uri.getScheme() + "://" + uri.getAuthority());
        assertEquals(settings.getJSONObject("bank").getString("upi"), uri.getQueryParameter("pa"));
        assertEquals(text(fund, R.id.et_amount), uri.getQueryParameter("am"));
        String txnId = uri.getQueryParameter("tr");
        JSONObject pending = transaction(user, txnId);
        assertEquals("credit pending " + uri.getQueryParameter("am"),
                pending.getString("type") + " " + pending.getString("status") + " " + pending.getString("amount"));

        shadowOf(fund).receiveResult(upi.intent, Activity.RESULT_OK, new Intent().putExtra("response",
                "txnId=AXI123&responseCode=00&Status=SUCCESS&txnRef=" + txnId));
        waitForToast("Transaction successful.");
        waitFor("wallet credited", () -> balance(user) == Double.parseDouble(uri.getQueryParameter("am")));
        assertEquals("success", transaction(user, txnId).getString("status"));
    }

    @Test
    public void cancelledOrFailedUpiPaymentLeavesBalance() throws Exception {
        JSONObject user = loggedInUser(300);
        FundActivity fund = open(FundActivity.class, null);
        waitFor("settings", () -> !text(fund, R.id.tv_deposit_limits).endsWith("₹0"));
        type(fund, R.id.et_amount, "700");

        fund.findViewById(R.id.phonepe).performClick();
        ShadowActivity.IntentForResult cancelled = upiRequest(fund);
        shadowOf(fund).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
        waitForToast("Payment cancelled by user.");
        String cancelledId = cancelled.intent.getData().getQueryParameter("tr");
        waitFor("cancel-payment/", () -> !"pending".equals(transactions(user).optJSONObject(0).optString("status")));
        assertEquals("failed Payment cancelled by user", transaction(user, cancelledId).getString("status")
                + " " + transaction(user, cancelledId).getString("remark"));

        fund.findViewById(R.id.paytm).performClick();
        ShadowActivity.IntentForResult failed = upiRequest(fund);
        String failedId = failed.intent.getData().getQueryParameter("tr");
        shadowOf(fund).receiveResult(failed.intent, Activity.RESULT_OK, new Intent().putExtra("response",
                "txnId=AXI124&responseCode=ZM&Status=FAILURE&txnRef=" + failedId));
        waitForToast("Transaction failed. Please try again");
        waitFor("failed-payment/", () -> !"pending".equals(transactions(user).optJSONObject(0).optString("status")));
        assertEquals("failed Payment failed", transaction(user, failedId).getString("status")
                + " " + transaction(user, failedId).getString("remark"));
        assertEquals(300, balance(user), 0);
    }

    @Test
    public void depositOutsideTheLimitsIsRefusedWithoutRequest() throws Exception {
        JSONObject user = loggedInUser(0);
        JSONObject limits = settings().getJSONObject("value");
        int min = limits.getInt("min_deposite");
        int max = limits.getInt("max_deposite");
        FundActivity fund = open(FundActivity.class, null);
        waitFor("settings", () -> !text(fund, R.id.tv_deposit_limits).endsWith("₹0"));

        for (int amount : new int[] {min - 1, max + 1}) {
            type(fund, R.id.et_amount, String.valueOf(amount));
            fund.findViewById(R.id.googlepay).performClick();
            waitForToast("Amount must be between ₹" + min + " and ₹" + max);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(fund).getNextStartedActivityForResult());
        }
        assertEquals(0, transactions(user).length());

        type(fund, R.id.et_amount, String.valueOf(min));
        fund.findViewById(R.id.googlepay).performClick();
        upiRequest(fund);
        assertEquals(1, transactions(user).length());
    }

    @Test
    public void withdrawSubmitsRequestForChosenMethod() throws Exception {
        JSONObject user = loggedInUser(2500);
        WithdrawActivity withdraw = open(WithdrawActivity.class, null);
        waitFor("methods", () -> withdraw.findViewById(R.id.btn_withdraw).isEnabled());
        waitFor("balance", () -> "₹2500/-".equals(text(withdraw, R.id.balance_text)));

        Spinner methods = withdraw.findViewById(R.id.spinner_method);
        assertEquals("Bank Transfer", methods.getItemAtPosition(4));
        methods.setSelection(4);
        waitFor("bank fields", () -> shown(withdraw, R.id.ifsc_input_layout));
        assertFalse(shown(withdraw, R.id.upi_input_layout));
        type(withdraw, R.id.et_amount, "1000");
        type(withdraw, R.id.bank_name_input_field, "State Bank");
        type(withdraw, R.id.account_name_input_field, "Asha Rao");
        type(withdraw, R.id.account_number_input_field, "30012345678");
        type(withdraw, R.id.ifsc_input_field, "SBIN0001234");
        withdraw.findViewById(R.id.btn_withdraw).performClick();

        waitForToast("Withdrawal request submitted successfully!");
        assertTrue(withdraw.isFinishing());
        assertEquals(1500, balance(user), 0);
        JSONObject request = transactions(user).getJSONObject(0);
        assertEquals("debit 1000 bank pending", request.getString("type") + " " + request.getString("amount")
                + " " + request.getString("method") + " " + request.getString("status"));
        assertTrue(request.getString("remark"), request.getString("remark").contains("30012345678 SBIN0001234"));
        assertNotLogged("30012345678", "Asha Rao");
    }

    /** Bank, UPI and personal details never reach the system log. */
    private static void assertNotLogged(String... secrets) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            for (String secret : secrets) {
                assertFalse(item.tag + ": " + item.msg, String.valueOf(item.msg).contains(secret));
            }
        }
    }

    @Test
    public void withdrawalRulesRefuseBadRequests() throws Exception {
        JSONObject user = loggedInUser(2500);
        WithdrawActivity withdraw = open(WithdrawActivity.class, null);
        waitFor("methods", () -> withdraw.findViewById(R.id.btn_withdraw).isEnabled());
        Spinner methods = withdraw.findViewById(R.id.spinner_method);
        View button = withdraw.findViewById(R.id.btn_withdraw);

        methods.setSelection(0);
        waitFor("UPI field", () -> shown(withdraw, R.id.upi_input_layout));
        type(withdraw, R.id.et_amount, "999");
        type(withdraw, R.id.upi_input_field, "asha@upi");
        button.performClick();
        assertEquals("Minimum withdrawal is ₹1000", error(withdraw, R.id.et_amount));

        type(withdraw, R.id.et_amount, "1000");
        type(withdraw, R.id.upi_input_field, "asha.upi");
        button.performClick();
        assertEquals("Please enter a valid UPI ID", error(withdraw, R.id.upi_input_field));

        methods.setSelection(1);
        waitFor("Google Pay field", () -> shown(withdraw, R.id.gpay_input_layout));
        type(withdraw, R.id.gpay_input_field, "98765");
        button.performClick();
        assertEquals("Please enter a valid 10-digit number", error(withdraw, R.id.gpay_input_field));

        methods.setSelection(4);
        waitFor("bank fields", () -> shown(withdraw, R.id.ifsc_input_layout));
        type(withdraw, R.id.bank_name_input_field, "State Bank");
        type(withdraw, R.id.account_name_input_field, "Asha Rao");
        type(withdraw, R.id.account_number_input_field, "30012345678");
        type(withdraw, R.id.ifsc_input_field, "SBI0001234");
        button.performClick();
        assertEquals("Please enter a valid IFSC code", error(withdraw, R.id.ifsc_input_field));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, transactions(user).length());

        type(withdraw, R.id.et_amount, "3000");
        type(withdraw, R.id.ifsc_input_field, "SBIN0001234");
        button.performClick();
        waitForToast("Insufficient balance for this withdrawal");
        assertFalse(withdraw.isFinishing());
        assertEquals(2500, balance(user), 0);
        assertEquals(1, transactions(user).length());

        // Branch codes may hold letters.
        type(withdraw, R.id.et_amount, "1000");
        type(withdraw, R.id.ifsc_input_field, "HDFC0CAG123");
        button.performClick();
        waitForToast("Withdrawal request submitted successfully!");
        assertEquals(1500, balance(user), 0);
    }

    @Test
    public void payoutDetailsAreSavedShownAndReloaded() throws Exception {
        JSONObject user = loggedInUser(0);
        BankActivity bank = open(BankActivity.class, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown(bank, R.id.saved_details_card));

        type(bank, R.id.et_upi_id, "asha@okaxis");
        type(bank, R.id.et_google_pay, "9876501234");
        type(bank, R.id.et_account_name, "Asha Rao");
        type(bank, R.id.et_bank_name, "HDFC Bank");
        type(bank, R.id.et_account_number, "50100123456789");
        type(bank, R.id.et_ifsc, "hdfc0001234");
        bank.findViewById(R.id.btn_save).performClick();
        waitForToast("Payment details saved successfully!");

        List<String> expected = List.of("UPI ID: / asha@okaxis", "Google Pay: / 9876501234",
                "Account Holder Name: / Asha Rao", "Bank Name: / HDFC Bank", "Account Number: / 50100123456789",
                "IFSC Code: / HDFC0001234");
        waitFor("saved details", () -> shown(bank, R.id.saved_details_card));
        assertEquals(expected, savedRows(bank));
        JSONObject saved = new JSONObject(new JSONObject(post("api/native/billing/",
                new JSONObject().put("userid", user.getString("userid"))))
                .getJSONObject("value").getJSONObject("row").getString("metadata"));
        assertEquals("asha@okaxis 50100123456789 HDFC0001234",
                saved.getString("upiid") + " " + saved.getString("account") + " " + saved.getString("ifsc"));

        BankActivity again = open(BankActivity.class, null);
        waitFor("reloaded details", () -> shown(again, R.id.saved_details_card));
        assertEquals(expected, savedRows(again));
        assertEquals("asha@okaxis", text(again, R.id.et_upi_id));
        assertEquals("HDFC0001234", text(again, R.id.et_ifsc));

        WithdrawActivity withdraw = open(WithdrawActivity.class, null);
        waitFor("methods", () -> withdraw.findViewById(R.id.btn_withdraw).isEnabled());
        assertNotLogged("asha@okaxis", "9876501234", "50100123456789");
    }

    private static List<String> savedRows(BankActivity bank) {
        ViewGroup container = bank.findViewById(R.id.saved_details_container);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) container.getChildAt(i);
            rows.add(((TextView) row.getChildAt(0)).getText() + " / " + ((TextView) row.getChildAt(1)).getText());
        }
        return rows;
    }

    @Test
    public void upiResultReachingARecreatedFundScreenSettlesThePayment() throws Exception {
        JSONObject user = loggedInUser(0);
        FundActivity fund = open(FundActivity.class, null);
        waitFor("settings", () -> !text(fund, R.id.tv_deposit_limits).endsWith("₹0"));
        type(fund, R.id.et_amount, "500");
        fund.findViewById(R.id.googlepay).performClick();
        String txnId = upiRequest(fund).intent.getData().getQueryParameter("tr");

        // The system recreated the screen while the UPI app was open, and the result comes before
        // its settings: here the settings request fails (the server can't read its limits).
        int min = settings().getJSONObject("value").getInt("min_deposite");
        call("admin/setting", "name=deposit.min&value=none");
        try {
            FundActivity recreated = Robolectric.buildActivity(FundActivity.class).create().get();
            recreated.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("response",
                    "txnId=AXI125&responseCode=00&Status=SUCCESS&txnRef=" + txnId));
            waitForToast("Transaction successful.");
            waitFor("wallet credited", () -> balance(user) == 500);
        } finally {
            call("admin/setting", "name=deposit.min&value=" + min);
        }
    }

    @Test
    public void missingUpiAppIsReported() throws Exception {
        loggedInUser(0);
        FundActivity fund = open(FundActivity.class, null);
        waitFor("settings", () -> !text(fund, R.id.tv_deposit_limits).endsWith("₹0"));
        type(fund, R.id.et_amount, "500");
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        fund.findViewById(R.id.paytm).performClick();
        waitForToast("Selected UPI app is not installed.");
        assertFalse(fund.isFinishing());
    }
}
