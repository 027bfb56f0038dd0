package com.ralvavia.luckyboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 1-8: register with OTP, log in, reset the password, log out, delete the account, profile
 * and leaving the app, each run through the app's screens against the server replacement.
 */
public class AccountTest extends AppTest {

    private static void type(android.app.Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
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
        String first = call("admin/otp?mobile=" + mobile, null);
        otp.findViewById(R.id.tvResendOtp).performClick();
        waitForToast("OTP resent successfully");
        String second = call("admin/otp?mobile=" + mobile, null);

        type(otp, R.id.etOtp, first.equals(second) ? first : "0000".equals(second) ? "1111" : "0000");
        otp.findViewById(R.id.btnVerify).performClick();
        waitFor("wrong OTP refused", () -> "VERIFY OTP".equals(text(otp, R.id.btnVerify)));
        if (!first.equals(second)) {
            waitForToast("Invalid OTP");
        }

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
        type(register, R.id.etMobile, "12345");
        type(register, R.id.etPassword, "abc");
        register.findViewById(R.id.btnRegister).performClick();
        assertEquals("Enter your name", ((TextInputLayout) register.findViewById(R.id.tilName)).getError());
        assertEquals("Enter a 10-digit mobile number", ((TextInputLayout) register.findViewById(R.id.tilMobile)).getError());
        assertEquals("Password must be at least 6 characters",
                ((TextInputLayout) register.findViewById(R.id.tilPassword)).getError());

        String mobile = newMobile();
        registerOnServer("Ravi", mobile, "secret1");
        type(register, R.id.etName, "Ravi");
        type(register, R.id.etMobile, mobile);
        type(register, R.id.etPassword, "secret1");
        register.findViewById(R.id.btnRegister).performClick();
        waitFor("refusal", () -> "REGISTER".equals(text(register, R.id.btnRegister)));
        assertNull(org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
