package com.ralvavia.luckyboss;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

import java.time.Duration;

/**
 * The start: the launcher's SplashScreen plays its logo animation, then opens RegisterActivity.
 * Saves a picture of each screen under target/screens/.
 */
public class StartAppTest extends AppTest {

    @Test
    public void splashOpensRegistration() throws Exception {
        SplashScreen splash = open(SplashScreen.class, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        screenshot(splash, "1-splash");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(splash.isFinishing());

        RegisterActivity register = next(RegisterActivity.class);
        screenshot(register, "2-register");
    }
}
