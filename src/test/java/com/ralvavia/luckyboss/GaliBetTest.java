/*
 * Drives the three gali bet screens under Robolectric against the server replacement. Each test
 * makes a fresh gali game through the admin endpoints, opens the gali menu with an intent built
 * from that game's server row, taps a tile and types points against numbers on the screen it
 * starts. Checks read the confirmation dialog, toasts and balance text on the device, then the
 * wallet and gali bid list on the server. tap has to run after menu and before bet, because it
 * waits until the screen's first requests and balance have arrived.
 */
package com.ralvavia.luckyboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Jobs 21-23: left digit, right digit and gali jodi bids on a gali game, each bet screen opened
 * from the GamePlayGaliActivity menu as JackpotFragment opens it; then the rules they rest on.
 * Each test makes its own gali game with open = close (the left and right screens stop bets at the
 * open time). An open game gets now + 30 min, clamped to 11:59 PM, so a run in the minute 23:59 IST
 * cannot bet; a closed one gets now - 30 min, clamped to 12:00 AM, so the minute 00:00 IST is not
 * covered by the closed case.
 */
public class GaliBetTest extends AppTest {

    /**
     * Game times are made and compared in India time, whatever the JVM's default zone is.
     */
    private static final ZoneId IST = ZoneId.of("Asia/Kolkata");
    /**
     * 12-hour time with AM/PM in the US locale, such as 02:05 PM; the same text goes to the server
     * and is compared with the screen's time.
     */
    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("hh:mm a", Locale.US);
    /**
     * Toast shown when a submitted bid is refused for lack of balance.
     */
    private static final String LOW_BALANCE = "Insufficient balance. Please add points to place your bid.";

    private static void setTimes(String code, LocalTime at) {
        // The time holds a colon and a space, so it is form-encoded: 02:05 PM becomes 02%3A05+PM.
        String t = URLEncoder.encode(at.format(HM), StandardCharsets.UTF_8);
        // Open and close get the same time, and the + in the name decodes to a space.
        call("admin/game", "code=" + code + "&name=Gali+" + code + "&type=gali&open=" + t + "&close=" + t);
    }

    private static LocalTime future() {
        LocalTime now = LocalTime.now(IST), at = now.plusMinutes(30);
        // plusMinutes wraps past midnight: at 23:45 it gives 00:15, which is before now, so the
        // clamp gives 23:59.
        return at.isBefore(now) ? LocalTime.of(23, 59) : at;
    }

    private static LocalTime past() {
        LocalTime now = LocalTime.now(IST), at = now.minusMinutes(30);
        // minusMinutes wraps the other way: at 00:10 it gives 23:40, which is after now, so the
        // clamp gives midnight.
        return at.isAfter(now) ? LocalTime.MIDNIGHT : at;
    }

    private static String game(LocalTime at) {
        // Eight hex digits of a random UUID keep each test's game apart on the shared server.
        String code = "wg" + UUID.randomUUID().toString().substring(0, 8);
        setTimes(code, at);
        return code;
    }

    /** The gali menu with the intent that JackpotFragment.openGamePlay builds from the game's row. */
    private static GamePlayGaliActivity menu(String code) throws Exception {
        // The whole gali list is fetched and the row with this code is picked out.
        JSONArray rows = new JSONArray(call("api/native/gali-game/", null));
        for (int i = 0; i < rows.length(); i++) {
            if (!code.equals(rows.getJSONObject(i).getString("code"))) continue;
            JackpotFragment.GameData game = new JackpotFragment.GameData(rows.getJSONObject(i));
            return open(GamePlayGaliActivity.class, new Intent(RuntimeEnvironment.getApplication(), GamePlayGaliActivity.class)
                    .putExtra("game_id", game.code).putExtra("game_name", game.name).putExtra("game_type", "gali")
                    .putExtra("can_play", game.canPlayGame).putExtra("open_time", game.open)
                    .putExtra("close_time", game.close).putExtra("result", game.result));
        }
        throw new AssertionError("no gali game " + code);
    }

    /** Taps a tile of the menu and opens the screen it starts, once its requests have answered. */
    private static <T extends Activity> T tap(GamePlayGaliActivity menu, int tile, Class<T> type) throws Exception {
        View layout = menu.findViewById(tile);
        // A click before the tile has a listener would do nothing, so the tap waits for it.
        waitFor("menu listeners", layout::hasOnClickListeners);
        // Clearing toasts first means any toast read after this tap was shown by it or later.
        ShadowToast.reset();
        layout.performClick();
        T screen = next(type);
        // Waits until the screen's Volley requests (numbers, game status, time) have been delivered.
        Field field = null;
        // The loop keeps the last RequestQueue field the screen class declares; inherited fields
        // are not searched, so the class must declare one itself.
        for (Field f : type.getDeclaredFields()) if (f.getType() == RequestQueue.class) field = f;
        field.setAccessible(true);
        // mCurrentRequests is Volley's private set of requests added and not yet finished, read by
        // reflection.
        Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
        current.setAccessible(true);
        Set<?> inFlight = (Set<?>) current.get(field.get(screen));
        waitFor(type.getSimpleName() + " requests", () -> {
            // Volley changes this set from its own threads while holding the set's lock, so the
            // check takes the same lock.
            synchronized (inFlight) {
                return inFlight.isEmpty();
            }
        });
        // The balance text ends in /- once the wallet answer is shown, as in ₹1000/-.
        waitFor("balance", () -> text(screen, R.id.balance_text).endsWith("/-"));
        return screen;
    }

    private static EditText field(View view, String number) {
        // Depth-first search for the input that sits beside a label showing exactly number.
        if (!(view instanceof ViewGroup group)) return null;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // A plain TextView, not an EditText, whose text equals the number marks the row; the
            // first EditText among the same parent's children is its input.
            if (child instanceof TextView t && !(child instanceof EditText) && number.contentEquals(t.getText())) {
                for (int j = 0; j < group.getChildCount(); j++) {
                    if (group.getChildAt(j) instanceof EditText e) return e;
                }
            }
            // A label with no sibling input, or no label at this level, falls through to searching
            // the child's own subtree.
            EditText found = field(child, number);
            if (found != null) return found;
        }
        return null;
    }

    /** Types points against numbers (number, points, number, points ...) and presses SUBMIT. */
    private static void bet(Activity screen, Object... numberPoints) {
        ShadowToast.reset();
        // Arguments come in pairs, so an odd count throws on the missing points.
        for (int i = 0; i < numberPoints.length; i += 2) {
            String number = (String) numberPoints[i];
            EditText[] input = new EditText[1];
            // Each number is waited for, in case the grid fills after the screen opens; the lambda
            // stores the input it found in the one-slot array.
            waitFor("number " + number, () -> (input[0] = field(screen.getWindow().getDecorView(), number)) != null);
            input[0].setText(String.valueOf(numberPoints[i + 1]));
        }
        // SUBMIT is pressed once after all amounts are typed; callers then read the dialog or
        // toast it causes.
        screen.findViewById(R.id.submit_button).performClick();
    }

    private static Dialog confirmation() {
        // Only the most recent dialog is checked, so callers must not open another in between.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String balance(JSONObject user) throws Exception {
        // The balance is read from the server, not the screen, as a string such as 950.
        return new JSONObject(call("api/native/wallet/?id=" + user.getString("userid"), null)).getString("balance");
    }

    private static JSONArray galiBids(JSONObject user) throws Exception {
        // The reply nests the rows under bids.value.rows; game_type gali asks for gali bids only.
        return new JSONObject(post("api/native/bids/", new JSONObject().put("userid", user.getString("userid"))
                .put("game_type", "gali"))).getJSONObject("bids").getJSONObject("value").getJSONArray("rows");
    }

    /** One bet of 20 + 30 points from a user with 1000 on a fresh game, checked on screen and server. */
    private static void placesBid(int tile, Class<? extends Activity> type, String bidType, String key,
                                  String first, String second) throws Exception {
        JSONObject user = loggedInUser(1000);
        // The screen takes its time between these two readings, so either is accepted in case a
        // minute boundary passes while it opens.
        String before = LocalTime.now(IST).format(HM);
        Activity screen = tap(menu(game(future())), tile, type);
        String after = LocalTime.now(IST).format(HM);
        // The user was credited 1000, so the fresh screen shows it.
        assertEquals("₹1000/-", text(screen, R.id.balance_text));
        String time = text(screen, R.id.text_time);
        assertTrue(time, time.equals(before) || time.equals(after));

        // 20 + 30 gives the 50 shown as bid amount and in the dialog, taking the wallet from 1000
        // to 950.
        bet(screen, first, 20, second, 30);
        assertEquals("₹ 50\nBid Amount", text(screen, R.id.bid_amount_text));
        Dialog dialog = confirmation();
        assertEquals("2", dialogText(dialog, R.id.dialog_total_bids));
        assertEquals("₹50", dialogText(dialog, R.id.dialog_total_amount));
        assertEquals("₹1000", dialogText(dialog, R.id.dialog_wallet_before));
        assertEquals("₹950", dialogText(dialog, R.id.dialog_wallet_after));
        dialog.findViewById(R.id.dialog_submit_btn).performClick();
        waitForToast("✅ Bid placed successfully.");
        // After the success toast the screen refreshes its balance and clears the entered amounts
        // back to 0.
        waitFor("new balance", () -> "₹950/-".equals(text(screen, R.id.balance_text)));
        assertEquals("₹ 0\nBid Amount", text(screen, R.id.bid_amount_text));

        assertEquals("950", balance(user));
        JSONArray bids = galiBids(user);
        assertEquals(1, bids.length());
        JSONObject bid = bids.getJSONObject(0);
        assertEquals(bidType, bid.getString("type"));
        assertEquals("50", bid.getString("points"));
        // metadata is itself a JSON string and is parsed again; under key it maps each number to
        // its points, two entries here.
        JSONObject numbers = new JSONObject(bid.getString("metadata")).getJSONObject(key);
        assertEquals(2, numbers.length());
        assertEquals(20, numbers.getInt(first));
        assertEquals(30, numbers.getInt(second));
    }

    @Test
    public void placesLeftDigitBid() throws Exception {
        // Left and right digit bids both keep their numbers under single_digit; only the type
        // tells them apart.
        placesBid(R.id.layout_single_digit_left, SingleDigitLeftActivity.class, "single_digit_left", "single_digit", "3", "7");
    }

    @Test
    public void placesRightDigitBid() throws Exception {
        placesBid(R.id.layout_single_digit_right, SingleDigitRightActivity.class, "single_digit_right", "single_digit", "4", "9");
    }

    @Test
    public void placesGaliJodiBid() throws Exception {
        // Jodi numbers are two digits with a leading zero, kept under jodi_digit.
        placesBid(R.id.layout_gali_jodi_digit, GaliJodiDigitActivity.class, "jodi_digit", "jodi_digit", "02", "05");
    }

    @Test
    public void totalBelowTenAndAboveBalanceAreRefused() throws Exception {
        // 100 points covers one 60 bid but neither a 150 bid nor a second 50 after the 60.
        JSONObject user = loggedInUser(100);
        GamePlayGaliActivity menu = menu(game(future()));
        Activity left = tap(menu, R.id.layout_single_digit_left, SingleDigitLeftActivity.class);
        Activity right = tap(menu, R.id.layout_single_digit_right, SingleDigitRightActivity.class);
        Activity jodi = tap(menu, R.id.layout_gali_jodi_digit, GaliJodiDigitActivity.class);
        for (Activity screen : List.of(left, right, jodi)) {
            // 9 points is under the 10 minimum on every screen, and the refusal is a toast before
            // any dialog.
            bet(screen, screen == jodi ? "01" : "1", 9);
            waitForToast("Minimum bid amount is ₹10.");
        }
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // 150 exceeds the 100 balance; the dialog shows ₹0 after rather than a negative amount,
        // and the refusal comes only after submitting.
        bet(right, "1", 150);
        assertEquals("₹0", dialogText(confirmation(), R.id.dialog_wallet_after));
        confirmation().findViewById(R.id.dialog_submit_btn).performClick();
        waitForToast(LOW_BALANCE);

        // The jodi screen still shows 100 after a left bid spends 60; the server refuses the rest.
        bet(left, "1", 60);
        confirmation().findViewById(R.id.dialog_submit_btn).performClick();
        waitForToast("✅ Bid placed successfully.");
        assertEquals("₹100/-", text(jodi, R.id.balance_text));
        // The jodi screen works out 100 - 50 = 50 from the balance it loaded earlier; the server,
        // holding 40, refuses.
        bet(jodi, "01", 50);
        assertEquals("₹50", dialogText(confirmation(), R.id.dialog_wallet_after));
        confirmation().findViewById(R.id.dialog_submit_btn).performClick();
        waitForToast(LOW_BALANCE);
        // Only the 60 bid went through: 100 - 60 = 40, and one bid is on record.
        assertEquals("40", balance(user));
        assertEquals(1, galiBids(user).length());
    }

    @Test
    public void declaredResultClosesBetting() throws Exception {
        JSONObject user = loggedInUser(1000);
        String code = game(future());
        GamePlayGaliActivity menu = menu(code);
        // The result is declared after the menu was built, so the tiles still open their screens.
        call("admin/result", "game=" + code + "&digit=38");

        // The left screen refuses only when SUBMIT is pressed.
        bet(tap(menu, R.id.layout_single_digit_left, SingleDigitLeftActivity.class), "3", 20);
        waitForToast("Open result is declared. Betting is closed.");
        SingleDigitRightActivity right = tap(menu, R.id.layout_single_digit_right, SingleDigitRightActivity.class);
        // The right screen refuses as soon as its requests answer and disables SUBMIT.
        waitForToast("Result is already declared. Bidding is closed.");
        assertFalse(right.findViewById(R.id.submit_button).isEnabled());
        // The jodi screen also refuses on submit, before any dialog.
        bet(tap(menu, R.id.layout_gali_jodi_digit, GaliJodiDigitActivity.class), "05", 20);
        waitForToast("Result is declared for this game. Betting is closed.");

        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // None of the three refusals charged or recorded anything.
        assertEquals("1000", balance(user));
        assertEquals(0, galiBids(user).length());
    }

    @Test
    public void passedCloseTimeClosesBetting() throws Exception {
        JSONObject user = loggedInUser(1000);
        // For a game already past its time, the menu dims each tile to 0.8 alpha and a tap only
        // shows a toast.
        GamePlayGaliActivity closed = menu(game(past()));
        for (int tile : new int[]{R.id.layout_single_digit_left, R.id.layout_single_digit_right, R.id.layout_gali_jodi_digit}) {
            View layout = closed.findViewById(tile);
            assertEquals(0.8f, layout.getAlpha(), 0.001f);
            ShadowToast.reset();
            layout.performClick();
            waitForToast("Game closed. Betting time has ended.");
        }
        // None of the taps started an activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The time passes while the menu is open: each screen (or the server) still refuses.
        String code = game(future());
        GamePlayGaliActivity menu = menu(code);
        // The menu finishes setting up while the server still has the game open, before its times
        // are moved into the past.
        waitFor("menu listeners", menu.findViewById(R.id.layout_gali_jodi_digit)::hasOnClickListeners);
        setTimes(code, past());
        // Left refuses on submit, right refuses on opening, and jodi shows its confirmation and is
        // refused by the server's answer.
        bet(tap(menu, R.id.layout_single_digit_left, SingleDigitLeftActivity.class), "3", 20);
        waitForToast("Open time is over. Cannot place bid.");
        SingleDigitRightActivity right = tap(menu, R.id.layout_single_digit_right, SingleDigitRightActivity.class);
        waitForToast("Bidding time is over.");
        assertFalse(right.findViewById(R.id.submit_button).isEnabled());
        bet(tap(menu, R.id.layout_gali_jodi_digit, GaliJodiDigitActivity.class), "05", 20);
        confirmation().findViewById(R.id.dialog_submit_btn).performClick();
        waitForToast("Betting is closed for this game.");

        assertEquals("1000", balance(user));
        assertEquals(0, galiBids(user).length());
    }

    /** A device 90 minutes behind India (from 01:00 IST) read the open time as an hour ago and refused bets. */
    @Test
    public void rightDigitCutOffIsReadInIndiaTimeOnADeviceInAnotherZone() throws Exception {
        loggedInUser(1000);
        GamePlayGaliActivity menu = menu(game(future()));
        waitFor("menu listeners", menu.findViewById(R.id.layout_single_digit_right)::hasOnClickListeners);
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // TimeZone's default is JVM-wide; it is switched only around the tap, so the right screen
        // reads its cut-off under the Dubai default, and finally restores it even if the assertion
        // fails.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Dubai"));
        try {
            SingleDigitRightActivity right = tap(menu, R.id.layout_single_digit_right, SingleDigitRightActivity.class);
            // The open time is 30 minutes ahead in India time, so SUBMIT must stay enabled.
            assertTrue(right.findViewById(R.id.submit_button).isEnabled());
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }
}
