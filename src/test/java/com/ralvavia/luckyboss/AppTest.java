/*
 * Shared base for the app's Robolectric tests: a static block starts the server replacement unless
 * the luckyboss.server property is already set, and every helper sends its requests to that
 * address. Helpers create, credit and log in users straight on the server. Other helpers drive
 * activities by idling the main looper until a condition holds, following the intents the app
 * starts, reading view texts and drawing screenshots. The mobile counter and the process-wide
 * system property are the state these helpers share.
 */
package com.ralvavia.luckyboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stub.StubServer;

/**
 * Runs the app under Robolectric against the server replacement in stubs/server, started once per
 * test run on a free port that the app's server setting points at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Base URL ending in a slash; call and post append paths that have no leading slash.
     */
    static final String SERVER;
    /**
     * Counter behind newMobile, seeded from the clock's last five digits so runs started at
     * different times begin at different counters.
     */
    private static final AtomicInteger MOBILES = new AtomicInteger((int) (System.currentTimeMillis() % 100000));

    static {
        // A server given as -Dluckyboss.server is used as it is; only without one is a local
        // replacement started, on port 0 so the system picks a free port.
        if (System.getProperty("luckyboss.server") == null) {
            try {
                System.setProperty("luckyboss.server", "http://localhost:" + StubServer.start(0).port() + "/");
            } catch (java.io.IOException e) {
                // A failed start makes loading this class fail, and with it every test class that
                // extends it.
                throw new ExceptionInInitializerError(e);
            }
        }
        SERVER = System.getProperty("luckyboss.server");
    }

    /** A GET (form null) or form POST to the server replacement; returns the body. */
    static String call(String path, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Error statuses are read from the error stream, so a 4xx or 5xx body comes back as
            // text instead of throwing; a null stream gives an empty string.
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any I/O failure becomes a test failure that names the path.
            throw new AssertionError(path, e);
        }
    }

    /** A new ten-digit mobile number for each call. */
    static String newMobile() {
        // Example: counter 5 gives 5 * 7919 = 39595, padded to 000039595, so 9000039595; since
        // 7919 shares no factor with 10^9, distinct counter values give distinct numbers within a
        // run.
        return "9" + String.format("%09d", MOBILES.incrementAndGet() * 7919L % 1000000000L);
    }

    /** Registers a user straight on the server; returns its session object. */
    static JSONObject registerOnServer(String name, String mobile, String password) throws Exception {
        // The body send-otp returns is passed back unchanged as data to verify-otp, along with the
        // code read from the server's admin/otp endpoint and trimmed.
        String sent = post("api/native/send-otp/", new JSONObject().put("name", name).put("mobile", mobile)
                .put("pass", password).put("terms", "1"));
        String otp = call("admin/otp?mobile=" + mobile, null).trim();
        return new JSONObject(post("api/native/verify-otp/", new JSONObject().put("code", otp).put("data", sent)))
                .getJSONObject("session");
    }

    /** A registered user with a saved session on this device and the given wallet balance. */
    static JSONObject loggedInUser(int balance) throws Exception {
        String mobile = newMobile();
        JSONObject session = registerOnServer("Test User", mobile, "secret1");
        // Stores the server's userid, token and name with the new mobile in the app's session
        // store, so activities opened afterwards find a saved session.
        new SessionManager(RuntimeEnvironment.getApplication()).saveCompleteSession(
                session.getString("userid"), mobile, session.getString("token"), session.getString("name"), "1");
        // A balance of zero or less makes no credit call.
        if (balance > 0) {
            call("admin/credit", "mobile=" + mobile + "&amount=" + balance);
        }
        // put returns the same object, so the caller gets the session with the mobile added.
        return session.put("mobile", mobile);
    }

    static String post(String path, Object json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Unlike call, a status of 400 or more makes getInputStream throw, so any error reply
            // fails the test here.
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(path, e);
        }
    }

    /** Idles the main looper, as the device would run it, until the condition holds (10 s at most). */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs the callbacks posted to the main thread before the condition is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that holds on the last
            // pass still succeeds; fail throws and ends the loop.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a toast with exactly this text. */
    static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits until the app starts an activity of this type, then opens it with the app's intent. */
    static <T extends Activity> T next(Class<T> type) {
        // One-slot array lets the lambda keep the intent it took across passes.
        Intent[] started = new Intent[1];
        waitFor(type.getSimpleName(), () -> {
            // getNextStartedActivity removes the intent it returns, so intents without a component
            // are dropped here and a matching one is taken only once.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication())
                    .getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) {
                started[0] = intent;
            }
            return started[0] != null;
        });
        // The first explicit intent must name the expected class; any other activity fails the
        // test.
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        // setup takes the new activity through create, start and resume with the extras the app
        // put in the intent.
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        // The view must be a TextView, or the cast throws.
        return ((android.widget.TextView) view).getText().toString();
    }

    /** Draws the activity's window to target/screens/NAME.png. */
    static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        // Measuring and laying out at the exact display size gives the view tree a size before it
        // is drawn into a bitmap of the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // Creates target/screens when absent; an existing directory is fine.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
