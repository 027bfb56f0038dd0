/*
 * Runs the account flows through the real screens under Robolectric. Each test types into the
 * views and clicks, then waits for the asynchronous answer by watching a button label, a toast, a
 * dialog or the next started activity. Outcomes are checked on SessionManager and, through call
 * and post, on the server. logIn, home, choose and drawUntil wrap steps that several tests share,
 * and noActivityStarted asserts that a refusal kept the user on the same screen.
 */
package com.ralvavia.luckyboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Jobs 1-8: register with OTP, log in, reset the password, log out, delete the account, profile
 * and leaving the app, each run through the app's screens against the server replacement.
 */
public class AccountTest extends AppTest {

    /**
     * Sets the text directly; the screen's checks run only when the test clicks its button.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static SessionManager session() {
        return new SessionManager(RuntimeEnvironment.getApplication());
    }

    /**
     * Passes only when the application has no started intent left waiting in its queue.
     */
    private static void noActivityStarted() {
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * Returns the shown error as a String, or null when the field shows none.
     */
    private static String error(Activity activity, int layout) {
        CharSequence error = ((TextInputLayout) activity.findViewById(layout)).getError();
        return error == null ? null : error.toString();
    }

    /** Types mobile and password into LoginActivity, taps LOGIN and waits for the answer's toast. */
    private static void logIn(LoginActivity login, String mobile, String password, String toast) {
        type(login, R.id.etMobile, mobile);
        type(login, R.id.etPassword, password);
        login.findViewById(R.id.btnLogin).performClick();
        // LOGIN comes back only through done, so its return shows that the answer has arrived and
        // that the latest toast is its message.
        waitFor("login answer", () -> "LOGIN".equals(text(login, R.id.btnLogin)));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /** MainActivity of the saved session, once the isplay/ answer has built its screen and drawer. */
    private static MainActivity home() {
        MainActivity main = open(MainActivity.class, null);
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The null check comes first, so the name lookup runs only once a header exists.
        waitFor("drawer", () -> nav.getHeaderView(0) != null && session().getUserName()
                .equals(((TextView) nav.getHeaderView(0).findViewById(R.id.registered_name)).getText().toString()));
        return main;
    }

    private static void drawerItem(MainActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    /**
     * Draws the window frame by frame on the device's clock, as the screen would, until the
     * condition holds: the host draws no frames itself, and the drawer slides only while drawn.
     */
    private static void drawUntil(Activity activity, String what, BooleanSupplier condition) {
        View root = activity.getWindow().getDecorView();
        // Sized to the laid-out decor view; Bitmap.createBitmap throws if either side is zero.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Each frame draws, then advances the main looper by 16 ms, about sixty frames a second;
        // the 100-frame cap comes to roughly 1.6 seconds.
        for (int frame = 0; !condition.getAsBoolean(); frame++) {
            assertTrue("timed out drawing until " + what, frame < 100);
            root.draw(canvas);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Taps a button of the showing AlertDialog and waits until the dialog has handled it. */
    private static void choose(int button) {
        // The dialog may come up after the click returns, so the test first waits for a showing
        // AlertDialog.
        waitFor("dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        // Waiting for the dialog to close lets the button's handler finish before the test checks
        // its effects.
        waitFor("dialog closed", () -> !dialog.isShowing());
    }

    @Test
    public void registerWithResentOtpSavesSessionAndOpensHome() {
        String mobile = newMobile();
        RegisterActivity register = open(RegisterActivity.class, null);
        type(register, R.id.etName, "Asha");
        type(register, R.id.etMobile, mobile);
        type(register, R.id.etPassword, "secret1");
        register.findViewById(R.id.btnRegister).performClick();

        OtpVerificationActivity otp = next(OtpVerificationActivity.class);
        // The code issued at registration, read from the server before the resend.
        String first = call("admin/otp?mobile=" + mobile, null);
        otp.findViewById(R.id.tvResendOtp).performClick();
        waitForToast("OTP resent successfully");
        String second = call("admin/otp?mobile=" + mobile, null);

        // If the resent code equals the first, it is typed. Otherwise a code other than the resent
        // one is typed: "0000", unless that is the resent code, in which case "1111".
        type(otp, R.id.etOtp, first.equals(second) ? first : "0000".equals(second) ? "1111" : "0000");
        otp.findViewById(R.id.btnVerify).performClick();
        // VERIFY OTP coming back on the button marks that the answer has been handled.
        waitFor("wrong OTP refused", () -> "VERIFY OTP".equals(text(otp, R.id.btnVerify)));
        // The refusal toast is awaited only when the typed code differed from the current one.
        if (!first.equals(second)) {
            waitForToast("Invalid OTP");
        }

        // The latest code is typed, and MainActivity must then be started.
        type(otp, R.id.etOtp, second);
        otp.findViewById(R.id.btnVerify).performClick();
        next(MainActivity.class);
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        assertTrue(session.isLoggedIn());
        assertEquals(mobile, session.getUsername());
        assertEquals("Asha", session.getUserName());
        assertFalse(session.getUserId().isEmpty());
    }

    @Test
    public void registerRefusesEmptyAndShortFieldsAndRegisteredMobile() throws Exception {
        RegisterActivity register = open(RegisterActivity.class, null);
        // An empty name, a five-digit mobile and a three-character password give all three errors
        // from one click, before any request is sent.
        type(register, R.id.etMobile, "12345");
        type(register, R.id.etPassword, "abc");
        register.findViewById(R.id.btnRegister).performClick();
        assertEquals("Enter your name", ((TextInputLayout) register.findViewById(R.id.tilName)).getError());
        assertEquals("Enter a 10-digit mobile number", ((TextInputLayout) register.findViewById(R.id.tilMobile)).getError());
        assertEquals("Password must be at least 6 characters",
                ((TextInputLayout) register.findViewById(R.id.tilPassword)).getError());

        String mobile = newMobile();
        // Registered on the server beforehand, so send-otp/ refuses it: REGISTER returns and no
        // OtpVerificationActivity starts.
        registerOnServer("Ravi", mobile, "secret1");
        type(register, R.id.etName, "Ravi");
        type(register, R.id.etMobile, mobile);
        type(register, R.id.etPassword, "secret1");
        register.findViewById(R.id.btnRegister).performClick();
        waitFor("refusal", () -> "REGISTER".equals(text(register, R.id.btnRegister)));
        assertNull(org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void loginSavesSessionAndOpensHome() throws Exception {
        String mobile = newMobile();
        JSONObject user = registerOnServer("Meera", mobile, "secret1");
        LoginActivity login = open(LoginActivity.class, null);
        // The started intent from the Register link is taken here, so the next check sees the
        // intent from logging in.
        login.findViewById(R.id.tvRegister).performClick();
        next(RegisterActivity.class);

        logIn(login, mobile, "secret1", "Login successful");
        next(MainActivity.class);
        // LoginActivity finishes itself after starting MainActivity.
        assertTrue(login.isFinishing());
        assertTrue(session().isLoggedIn());
        assertEquals(user.getString("userid"), session().getUserId());
        assertEquals(mobile, session().getUsername());
        assertEquals("Meera", session().getUserName());
        assertFalse(session().getAuthToken().isEmpty());
    }

    @Test
    public void loginRefusesEmptyFieldsWrongPasswordAndUnknownMobile() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        // With both fields empty, both errors show and no request is sent.
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("Enter a 10-digit mobile number", error(login, R.id.tilMobile));
        assertEquals("Enter your password", error(login, R.id.tilPassword));

        String mobile = newMobile();
        registerOnServer("Meera", mobile, "secret1");
        logIn(login, mobile, "secret2", "Invalid mobile number or password");
        // The mobile error from the empty attempt clears once a valid ten-digit mobile is typed.
        assertNull(error(login, R.id.tilMobile));
        // An unknown mobile gets the same message as a wrong password.
        logIn(login, newMobile(), "secret1", "Invalid mobile number or password");
        noActivityStarted();
        assertFalse(session().isLoggedIn());
    }

    @Test
    public void forgotPasswordWithOtpSetsNewPasswordForLogin() throws Exception {
        String mobile = newMobile();
        registerOnServer("Kiran", mobile, "secret1");
        LoginActivity login = open(LoginActivity.class, null);
        login.findViewById(R.id.tvForgotPassword).performClick();

        ForgotPasswordActivity forgot = next(ForgotPasswordActivity.class);
        type(forgot, R.id.etMobileNumber, mobile);
        forgot.findViewById(R.id.btnGetOTP).performClick();
        VerifyOTPActivityPassword verify = next(VerifyOTPActivityPassword.class);
        // The code is read from the server and trimmed before it is typed.
        type(verify, R.id.etOTP, call("admin/otp?mobile=" + mobile, null).trim());
        verify.findViewById(R.id.btnVerifyOTP).performClick();

        ResetPasswordActivity reset = next(ResetPasswordActivity.class);
        type(reset, R.id.etNewPassword, "newpass9");
        type(reset, R.id.etConfirmPassword, "newpass9");
        reset.findViewById(R.id.btnResetPassword).performClick();
        waitForToast("Password changed. Please log in.");

        LoginActivity again = next(LoginActivity.class);
        // The old password is refused after the reset, and the new one then works.
        logIn(again, mobile, "secret1", "Invalid mobile number or password");
        noActivityStarted();
        logIn(again, mobile, "newpass9", "Login successful");
        next(MainActivity.class);
        assertEquals(mobile, session().getUsername());
    }

    @Test
    public void forgotPasswordRefusesUnknownMobileWrongOtpAndMismatchedPasswords() throws Exception {
        ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class, null);
        type(forgot, R.id.etMobileNumber, "98765");
        forgot.findViewById(R.id.btnGetOTP).performClick();
        // The TextInputLayout is the edit text's grandparent, since it wraps its edit text in an
        // inner frame.
        assertEquals("Please enter a valid mobile number",
                ((TextInputLayout) forgot.findViewById(R.id.etMobileNumber).getParent().getParent()).getError().toString());

        type(forgot, R.id.etMobileNumber, newMobile());
        // A mobile of the right length with no account is refused by the server.
        forgot.findViewById(R.id.btnGetOTP).performClick();
        waitForToast("No account found for this mobile number");
        noActivityStarted();

        String mobile = newMobile();
        registerOnServer("Kiran", mobile, "secret1");
        type(forgot, R.id.etMobileNumber, mobile);
        forgot.findViewById(R.id.btnGetOTP).performClick();
        VerifyOTPActivityPassword verify = next(VerifyOTPActivityPassword.class);
        // An empty code is refused on the device first.
        verify.findViewById(R.id.btnVerifyOTP).performClick();
        waitForToast("Please enter OTP");
        String otp = call("admin/otp?mobile=" + mobile, null).trim();
        // Types a code that is sure to differ from the real one.
        type(verify, R.id.etOTP, "1234".equals(otp) ? "4321" : "1234");
        verify.findViewById(R.id.btnVerifyOTP).performClick();
        waitForToast("Invalid OTP");
        noActivityStarted();

        // Started directly with a mobile but no token; the local checks stop it before any
        // request.
        ResetPasswordActivity reset = open(ResetPasswordActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), ResetPasswordActivity.class).putExtra("mobile", mobile));
        type(reset, R.id.etNewPassword, "abc");
        type(reset, R.id.etConfirmPassword, "abd");
        reset.findViewById(R.id.btnResetPassword).performClick();
        assertEquals("Password must be at least 6 characters", error(reset, R.id.tilNewPassword));
        assertEquals("Passwords do not match", error(reset, R.id.tilConfirmPassword));
        // The original password still logs in, so nothing was reset.
        assertTrue(new JSONObject(post("api/native/login/", new JSONObject().put("mobile", mobile).put("pass", "secret1")))
                .getBoolean("success"));
    }

    @Test
    public void logoutFromDrawerAsksThenClearsSessionAndOpensLogin() throws Exception {
        loggedInUser(0);
        MainActivity main = home();
        drawerItem(main, R.id.nav_logout);
        // Cancelling keeps the session and starts nothing.
        choose(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(session().isLoggedIn());
        noActivityStarted();

        drawerItem(main, R.id.nav_logout);
        choose(DialogInterface.BUTTON_POSITIVE);
        waitForToast("Logged out successfully");
        next(LoginActivity.class);
        assertTrue(main.isFinishing());
        assertFalse(session().isLoggedIn());
        // Logout leaves an empty user id, not the old one.
        assertEquals("", session().getUserId());
    }

    @Test
    public void deleteAccountFromDrawerRemovesUserAndClearsSession() throws Exception {
        JSONObject user = loggedInUser(50);
        drawerItem(home(), R.id.nav_deleteaccount);
        DeleteAccountActivity delete = next(DeleteAccountActivity.class);
        delete.findViewById(R.id.btnDeleteAccount).performClick();
        choose(DialogInterface.BUTTON_POSITIVE);
        waitForToast("Account deleted");
        next(LoginActivity.class);
        assertFalse(session().isLoggedIn());

        // Afterwards the server refuses this user's login, and the wallet endpoint answers "false"
        // for the removed id.
        assertFalse(new JSONObject(post("api/native/login/", new JSONObject().put("mobile", user.getString("mobile"))
                .put("pass", "secret1"))).getBoolean("success"));
        assertEquals("false", call("api/native/wallet/?id=" + user.getString("userid"), null).trim());
    }

    @Test
    public void profileFromDrawerShowsSessionNameAndMobile() throws Exception {
        String mobile = loggedInUser(0).getString("mobile");
        drawerItem(home(), R.id.nav_myprofile);
        MyProfileActivity profile = next(MyProfileActivity.class);
        assertEquals("Test User", text(profile, R.id.registered_name));
        // The mobile is shown as "+91 ", then five digits, a space and five more, so 9876543210
        // gives "+91 98765 43210".
        assertEquals("+91 " + mobile.substring(0, 5) + " " + mobile.substring(5), text(profile, R.id.registered_mobile));
    }

    @Test
    public void backOnHomeClosesOpenDrawerElseAsksBeforeLeaving() throws Exception {
        loggedInUser(0);
        MainActivity main = home();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        main.findViewById(R.id.menu_icon).performClick();
        drawUntil(main, "drawer open", () -> drawer.isDrawerOpen(GravityCompat.END));
        // With the drawer open, back only closes it: no dialog shows and the activity keeps
        // running.
        main.onBackPressed();
        drawUntil(main, "drawer closed", () -> !drawer.isDrawerVisible(GravityCompat.END));
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(main.isFinishing());

        // With the drawer closed, back shows the exit question instead.
        main.onBackPressed();
        assertEquals("Are you sure you want to exit the app?", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
        choose(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        choose(DialogInterface.BUTTON_POSITIVE);
        // Yes calls finishAffinity, which finishes this activity.
        assertTrue(main.isFinishing());
    }
}
