/*
 * Drives the app's main-game bet screens end to end under Robolectric. Each test creates a game
 * through the admin endpoint with open and close times relative to India's clock, then opens
 * GamePlayActivity with the extras its tiles need. It clicks a tile and waits until the started
 * screen shows its numbers, balance and clock. Amounts are typed by finding the EditText that sits
 * beside a label showing the number, after forcing RecyclerViews to bind their rows. Submissions
 * go through the confirmation dialog, then the toast, the on-screen balance and the server wallet
 * are checked. Stored bids are read back from the bids endpoint and matched by market, type and
 * session.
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Jobs 13-19: the seven bet screens of a main game, each opened from GamePlayActivity's tile, with
 * the rules they rest on (minimum, balance, cut-offs, Open/Close amounts, the clock shown).
 *
 * Each test makes its own main game with times relative to now in Asia/Kolkata. Times are kept
 * within the day (00:00 to 23:59), so a game can open in the future only until 23:57 and the
 * open-passed case needs a past minute, from 00:01: in the first and last two minutes of the day
 * the cut-off and bet tests can't be set up.
 */
public class MainBetTest extends AppTest {

    /**
     * Every "now" in these tests is read in this zone, so the computed game times and the expected
     * clock text do not depend on the JVM default zone, which two tests change.
     */
    private static final ZoneId IST = ZoneId.of("Asia/Kolkata");
    /**
     * Twelve-hour time with an AM/PM marker, for example 14:05 becomes "02:05 PM". It is used both
     * for the game times sent to the admin call and for comparing the clock the screen shows.
     */
    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("hh:mm a", Locale.US);
    /**
     * The digit and panna screens confirm with a final period, while the sangam screens
     * (SANGAM_PLACED) end with an exclamation mark.
     */
    private static final String PLACED = "\u2705 Bid placed successfully.";
    private static final String SANGAM_PLACED = "\u2705 Bid placed successfully!";

    /** A main game opening in openIn minutes (negative: in the past) and closing in closeIn. */
    private static String game(int openIn, int closeIn) {
        // The suffix comes from nanoTime in base 36, so games made by different tests get
        // different market codes; results, wallet checks and bid rows are all looked up by this
        // code.
        String code = "wbet" + Long.toString(System.nanoTime() % 100000000L, 36);
        // Open is capped at minute 1438 and close at 1439. For example, at 23:40 a call of
        // game(30, 60) opens at 23:58 and closes at 23:59.
        call("admin/game", "type=main&name=Star+Bet&code=" + code + "&open=" + time(openIn, 1438)
                + "&close=" + time(closeIn, 1439));
        return code;
    }

    private static String time(int minutesFromNow, int latest) {
        LocalTime now = LocalTime.now(IST);
        // Minute of the day plus the offset, clamped to 0..latest. For example, at 10:15 an offset
        // of +30 gives 645, which is 10:45, formatted as "10:45 AM" and form-encoded as
        // "10%3A45+AM".
        int minute = Math.max(0, Math.min(latest, now.getHour() * 60 + now.getMinute() + minutesFromNow));
        return URLEncoder.encode(LocalTime.of(minute / 60, minute % 60).format(HM), StandardCharsets.UTF_8);
    }

    /** GamePlayActivity opened as MainGameFragment opens it, once its tiles answer clicks. */
    private static GamePlayActivity menu(String code) throws Exception {
        // Takes the name and the open/close strings from the server's game-info answer
        // (results.game), so the intent carries the times exactly as the server stores them.
        JSONObject info = new JSONObject(call("api/native/game-info/?id=" + code + "&type=main", null))
                .getJSONObject("results").getJSONObject("game");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GamePlayActivity.class)
                .putExtra("game_id", code).putExtra("game_name", info.getString("name"))
                .putExtra("game_type", "main").putExtra("can_play", true)
                .putExtra("both_results_declared", false)
                .putExtra("open_time", info.getString("open")).putExtra("close_time", info.getString("close"));
        GamePlayActivity menu = open(GamePlayActivity.class, intent);
        // Only the full sangam tile is polled. performClick on a view that has no listener yet
        // returns false and starts nothing, so clicking too early would leave next() without a
        // screen.
        waitFor("bet tiles", () -> menu.findViewById(R.id.layout_full_sangam).hasOnClickListeners());
        return menu;
    }

    private static <T extends Activity> T screen(String code, int tile, Class<T> type, int balance) throws Exception {
        return screen(menu(code), tile, type, balance);
    }

    /**
     * Clicks the tile, opens the screen it starts and waits until that shows the numbers, the
     * balance and the time service's clock, which must be the current time.
     */
    private static <T extends Activity> T screen(GamePlayActivity menu, int tile, Class<T> type, int balance) {
        // The time is taken before the click and again after loading. The shown clock may equal
        // either one, which tolerates a minute boundary passed during the waits, for example 10:59
        // AM before and 11:00 AM after.
        String before = LocalTime.now(IST).format(HM);
        menu.findViewById(tile).performClick();
        T screen = next(type);
        waitFor("numbers", () -> hasNumbers(screen.getWindow().getDecorView()));
        // The balance is expected as the rupee sign, the whole amount and "/-", for example
        // "₹1000/-".
        waitFor("balance", () -> ("\u20b9" + balance + "/-").equals(text(screen, R.id.balance_text)));
        // "--:--" stays on screen until the time service answers, so the comparison below only
        // runs on a real clock value.
        waitFor("clock", () -> !"--:--".equals(text(screen, R.id.text_time)));
        String after = LocalTime.now(IST).format(HM);
        String shown = text(screen, R.id.text_time);
        assertTrue("clock shows " + shown + " at " + after, shown.equals(before) || shown.equals(after));
        // Only screens that declare an openTime field of their own, holding a non-null value, are
        // waited on until that value is non-empty.
        if (field(screen, "openTime") != null) {
            waitFor("game times", () -> !((String) field(screen, "openTime")).isEmpty());
        }
        return screen;
    }

    /** Every spinner is filled, and some spinner, list or number grid has numbers. */
    private static boolean hasNumbers(View root) {
        List<View> views = new ArrayList<>();
        all(root, views);
        // spinnersFilled starts true, so a screen without spinners passes on a list or grid alone.
        // filled still needs at least one source of numbers, and a single empty spinner fails the
        // whole check.
        boolean spinnersFilled = true;
        boolean filled = false;
        for (View v : views) {
            if (v instanceof Spinner) {
                boolean full = ((Spinner) v).getAdapter() != null && ((Spinner) v).getAdapter().getCount() > 0;
                spinnersFilled &= full;
                filled |= full;
            } else if (v instanceof RecyclerView) {
                filled |= ((RecyclerView) v).getAdapter() != null && ((RecyclerView) v).getAdapter().getItemCount() > 0;
            } else if (v.getId() == R.id.numbers_container) {
                // The numbers container counts as filled only once it holds more than one child.
                filled |= ((ViewGroup) v).getChildCount() > 1;
            }
        }
        return spinnersFilled && filled;
    }

    /**
     * Depth-first and pre-order, so the root comes first and then every descendant, including
     * non-group leaves.
     */
    private static void all(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    /** A private field of the object, or null if it has none. */
    private static Object field(Object o, String name) {
        try {
            // getDeclaredField sees only the object's own class, so a field inherited from a
            // superclass reads as null here, just like a missing one.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (NoSuchFieldException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            // Any reflection failure other than a missing field ends the test, rather than being
            // treated as an absent field.
            throw new AssertionError(e);
        }
    }

    /** The amount input next to the label showing this number (list items bound first). */
    private static EditText input(Activity screen, String number) {
        View root = screen.getWindow().getDecorView();
        // RecyclerView creates and binds row views only during layout, so each list is laid out
        // before the label search. Otherwise rows with the number could still be missing.
        bindLists(root);
        EditText found = find(root, number);
        assertNotNull("input for " + number, found);
        return found;
    }

    private static void bindLists(View view) {
        if (view instanceof RecyclerView) {
            // The width falls back to the display width for a list that has not been laid out yet.
            // The fixed 4000 px height binds many rows in one pass, but a row placed below that
            // height would not be found.
            int width = view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            view.layout(view.getLeft(), view.getTop(), view.getLeft() + width, view.getTop() + 4000);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                bindLists(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static EditText find(View view, String number) {
        if (!(view instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) view;
        EditText edit = null;
        boolean labelled = false;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // EditText is a subclass of TextView, so it is tested first; an amount typed into an
            // input that equals the number is then never taken for the label. If a group has
            // several EditTexts, the last one wins.
            if (child instanceof EditText) {
                edit = (EditText) child;
            } else if (child instanceof TextView && number.equals(((TextView) child).getText().toString())) {
                labelled = true;
            }
        }
        // A group matches when its own direct children include both the label and an input. The
        // group is checked before its children, so the shallowest match in depth-first order is
        // returned.
        if (labelled && edit != null) {
            return edit;
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            EditText found = find(group.getChildAt(i), number);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Arguments come in pairs of a number string and points. For example, ("3", 20, "7", 30) sets
     * the input for 3 to "20" and the input for 7 to "30". An odd count throws when reading the
     * missing points.
     */
    private static void type(Activity screen, Object... numbersAndPoints) {
        for (int i = 0; i < numbersAndPoints.length; i += 2) {
            input(screen, (String) numbersAndPoints[i]).setText(String.valueOf(numbersAndPoints[i + 1]));
        }
    }

    private static void pick(Activity screen, int spinner, String value) {
        Spinner s = screen.findViewById(spinner);
        @SuppressWarnings("unchecked")
        int position = ((ArrayAdapter<String>) s.getAdapter()).getPosition(value);
        assertTrue(value, position >= 0);
        s.setSelection(position);
    }

    /** Presses SUBMIT on the screen and, after checking the total it shows, in its confirmation dialog. */
    private static void submitAndConfirm(Activity screen, int total) {
        screen.findViewById(R.id.submit_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("confirmation dialog", dialog != null && dialog.isShowing());
        // The dialog shows the total without a space or "/-", for example "₹50", unlike the
        // balance text.
        assertEquals("\u20b9" + total, ((TextView) dialog.findViewById(R.id.dialog_total_amount)).getText().toString());
        // The dialog's own submit button sends the bid. Pressing SUBMIT on the screen only opens
        // this dialog.
        dialog.findViewById(R.id.dialog_submit_btn).performClick();
    }

    private static void assertNoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Passes if no dialog was ever shown or the latest one has been dismissed.
        assertFalse(dialog != null && dialog.isShowing());
    }

    private static String wallet(JSONObject user) throws Exception {
        return new JSONObject(call("api/native/wallet/?id=" + user.getString("userid"), null)).getString("balance");
    }

    private static JSONArray bids(JSONObject user) throws Exception {
        // Posts the user id with game_type main and reads the rows at bids.value.rows.
        return new JSONObject(post("api/native/bids/", new JSONObject().put("userid", user.getString("userid"))
                .put("game_type", "main"))).getJSONObject("bids").getJSONObject("value").getJSONArray("rows");
    }

    /** The stored bid of this game, type and session holds exactly these numbers and points under key. */
    private static void assertBid(JSONObject user, String code, String type, String session, String key,
                                  Object... numbersAndPoints) throws Exception {
        // Only the first row matching market, type and session is checked. Its metadata is a JSON
        // string, parsed here, whose key object maps each number to its points.
        JSONArray rows = bids(user);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getString("market").equals(code) && row.getString("type").equals(type)
                    && row.getString("session").equals(session)) {
                JSONObject numbers = new JSONObject(row.getString("metadata")).getJSONObject(key);
                // The size check refuses extra numbers. For example, ("3", 20, "7", 30) requires
                // exactly two entries, with 3 mapped to 20 and 7 mapped to 30.
                assertEquals(numbers.toString(), numbersAndPoints.length / 2, numbers.length());
                for (int n = 0; n < numbersAndPoints.length; n += 2) {
                    assertEquals(numbersAndPoints[n + 1], numbers.getInt((String) numbersAndPoints[n]));
                }
                return;
            }
        }
        throw new AssertionError("no " + type + " " + session + " bid in " + rows);
    }

    /** The app's confirmation, the balance on screen and the server's wallet, all down by the total. */
    private static void assertPlaced(Activity screen, JSONObject user, String message, int left) throws Exception {
        // The toast, the balance on screen and the server's wallet string are each checked, so a
        // bid shown as placed but not debited on the server fails.
        waitForToast(message);
        waitFor("new balance", () -> ("\u20b9" + left + "/-").equals(text(screen, R.id.balance_text)));
        assertEquals(String.valueOf(left), wallet(user));
    }

    @Test
    public void singleDigitBid() throws Exception {
        JSONObject user = loggedInUser(1000);
        String code = game(30, 60);
        // The game opens in 30 minutes, so the Open session is still selectable and stays chosen
        // by default, as the "open" session in the stored row shows.
        SingleDigitActivity screen = screen(code, R.id.layout_single_digit, SingleDigitActivity.class, 1000);
        type(screen, "3", 20, "7", 30);
        // The running total on screen is 20 + 30 = 50, written with a space and a second line;
        // after submitting, 1000 - 50 leaves 950.
        assertEquals("\u20b9 50\nBid Amount", text(screen, R.id.bid_amount_text));
        submitAndConfirm(screen, 50);
        assertPlaced(screen, user, PLACED, 950);
        assertBid(user, code, "single_digit", "open", "single_digit", "3", 20, "7", 30);
    }

    @Test
    public void jodiBid() throws Exception {
        JSONObject user = loggedInUser(1000);
        String code = game(30, 60);
        JodiDigitActivity screen = screen(code, R.id.layout_jodi_digit, JodiDigitActivity.class, 1000);
        type(screen, "05", 10, "42", 25);
        submitAndConfirm(screen, 35);
        assertPlaced(screen, user, PLACED, 965);
        // Jodi rows are stored with an empty session, unlike the single-digit and panna rows,
        // which carry "open".
        assertBid(user, code, "jodi_digit", "", "jodi_digit", "05", 10, "42", 25);
    }

    @Test
    public void singlePannaBid() throws Exception {
        JSONObject user = loggedInUser(1000);
        String code = game(30, 60);
        SinglePannaActivity screen = screen(code, R.id.layout_single_panna, SinglePannaActivity.class, 1000);
        type(screen, "123", 15, "127", 25);
        submitAndConfirm(screen, 40);
        assertPlaced(screen, user, PLACED, 960);
        assertBid(user, code, "single_pana", "open", "single_pana", "123", 15, "127", 25);
    }

    @Test
    public void doublePannaBid() throws Exception {
        JSONObject user = loggedInUser(1000);
        String code = game(30, 60);
        DoublePannaActivity screen = screen(code, R.id.layout_double_panna, DoublePannaActivity.class, 1000);
        type(screen, "112", 20, "220", 30);
        submitAndConfirm(screen, 50);
        assertPlaced(screen, user, PLACED, 950);
        assertBid(user, code, "double_pana", "open", "double_pana", "112", 20, "220", 30);
    }

    @Test
    public void triplePannaBid() throws Exception {
        JSONObject user = loggedInUser(1000);
        String code = game(30, 60);
        TriplePannaActivity screen = screen(code, R.id.layout_triple_panna, TriplePannaActivity.class, 1000);
        type(screen, "111", 10, "000", 40);
        submitAndConfirm(screen, 50);
        assertPlaced(screen, user, PLACED, 950);
        assertBid(user, code, "tripple_pana", "open", "tripple_pana", "111", 10, "000", 40);
    }

    @Test
    public void halfSangamBid() throws Exception {
        JSONObject user = loggedInUser(1000);
        String code = game(30, 60);
        HalfSangamActivity screen = screen(code, R.id.layout_half_sangam, HalfSangamActivity.class, 1000);
        pick(screen, R.id.spinner_open_digit, "4");
        // The first pair, open digit 4 with close panna 123 at 20 points, is stored under the open
        // session.
        pick(screen, R.id.spinner_close_panna, "123");
        ((EditText) screen.findViewById(R.id.points_input_1)).setText("20");
        pick(screen, R.id.spinner_open_panna, "550");
        // The second pair, open panna 550 with close digit 7 at 30 points, is stored under close;
        // the total is 20 + 30 = 50.
        pick(screen, R.id.spinner_close_digit, "7");
        ((EditText) screen.findViewById(R.id.points_input_2)).setText("30");
        submitAndConfirm(screen, 50);
        assertPlaced(screen, user, SANGAM_PLACED, 950);
        // Each half sangam row keeps both of its halves, under half_s_open and half_s_close, each
        // with that pair's points.
        assertBid(user, code, "half_sangam", "open", "half_s_open", "4", 20);
        assertBid(user, code, "half_sangam", "open", "half_s_close", "123", 20);
        assertBid(user, code, "half_sangam", "close", "half_s_open", "550", 30);
        assertBid(user, code, "half_sangam", "close", "half_s_close", "7", 30);
    }

    @Test
    public void fullSangamBid() throws Exception {
        JSONObject user = loggedInUser(1000);
        String code = game(30, 60);
        FullSangamActivity screen = screen(code, R.id.layout_full_sangam, FullSangamActivity.class, 1000);
        pick(screen, R.id.spinner_open_panna, "123");
        pick(screen, R.id.spinner_close_panna, "456");
        ((EditText) screen.findViewById(R.id.points_input)).setText("40");
        // One points value covers both pannas, so the total is 40 and the balance drops to 960;
        // both pannas sit in a single row with an empty session.
        submitAndConfirm(screen, 40);
        assertPlaced(screen, user, SANGAM_PLACED, 960);
        assertBid(user, code, "full_sangam", "", "full_s_open", "123", 40);
        assertBid(user, code, "full_sangam", "", "full_s_close", "456", 40);
    }

    @Test
    public void totalsBelowTheMinimumAreRefused() throws Exception {
        loggedInUser(1000);
        String code = game(30, 60);
        SingleDigitActivity digits = screen(code, R.id.layout_single_digit, SingleDigitActivity.class, 1000);
        // 4 + 5 = 9 is below the minimum of 10, so a toast appears and no confirmation dialog
        // opens.
        type(digits, "3", 4, "7", 5);
        digits.findViewById(R.id.submit_button).performClick();
        waitForToast("Minimum bid amount is \u20b910.");
        assertNoDialog();

        SinglePannaActivity pannas = screen(code, R.id.layout_single_panna, SinglePannaActivity.class, 1000);
        type(pannas, "123", 9);
        pannas.findViewById(R.id.submit_button).performClick();
        waitForToast("Minimum bid amount is \u20b910.");
        assertNoDialog();

        HalfSangamActivity sangam = screen(code, R.id.layout_half_sangam, HalfSangamActivity.class, 1000);
        ((EditText) sangam.findViewById(R.id.points_input_1)).setText("50");
        ((EditText) sangam.findViewById(R.id.points_input_2)).setText("5");
        sangam.findViewById(R.id.submit_button).performClick();
        waitForToast("Minimum bid amount is \u20b910");
        assertNoDialog();
    }

    @Test
    public void totalsAboveTheBalanceAreRefusedWithoutDebit() throws Exception {
        JSONObject user = loggedInUser(50);
        String code = game(30, 60);
        SingleDigitActivity digits = screen(code, R.id.layout_single_digit, SingleDigitActivity.class, 50);
        type(digits, "3", 60);
        // The dialog still opens for a total of 60 against a balance of 50; the refusal comes only
        // after confirming.
        submitAndConfirm(digits, 60);
        waitForToast("Insufficient balance. Please add points to place your bid.");

        FullSangamActivity sangam = screen(code, R.id.layout_full_sangam, FullSangamActivity.class, 50);
        ((EditText) sangam.findViewById(R.id.points_input)).setText("60");
        submitAndConfirm(sangam, 60);
        waitForToast("Insufficient balance. Please add funds to your wallet.");
        // Both refusals leave the wallet at 50 and store no bid rows at all.
        assertEquals("50", wallet(user));
        assertEquals(0, bids(user).length());
    }

    @Test
    public void betsAfterTheOpenCutOffAreRefused() throws Exception {
        JSONObject user = loggedInUser(1000);
        // This game opened 30 minutes ago, so the Open cut-off has passed while Close is still an
        // hour away.
        GamePlayActivity menu = menu(game(-30, 60));
        menu.findViewById(R.id.layout_jodi_digit).performClick();
        waitForToast("Open time has passed. This section is now closed.");
        // The jodi tile shows only a toast. No activity is started, which also keeps next() in the
        // following screen call pointed at the single-digit screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        SingleDigitActivity late = screen(menu, R.id.layout_single_digit, SingleDigitActivity.class, 1000);
        // The single-digit screen still opens after the cut-off, but with Open hidden and Close
        // preselected.
        assertEquals(View.GONE, late.findViewById(R.id.radio_open).getVisibility());
        assertTrue(((RadioButton) late.findViewById(R.id.radio_close)).isChecked());

        String declared = game(30, 60);
        // The open result is declared on a game whose open time is still ahead, so this refusal
        // comes from the declared result, not from the clock.
        call("admin/result", "game=" + declared + "&session=open&panna=123");
        SingleDigitActivity afterResult = screen(declared, R.id.layout_single_digit, SingleDigitActivity.class, 1000);
        assertEquals("Open (Result Declared)", text(afterResult, R.id.radio_open));
        type(afterResult, "3", 20);
        afterResult.findViewById(R.id.submit_button).performClick();
        waitForToast("Open result is declared. Cannot bet on open.");
        assertNoDialog();
        // Neither refusal debits anything, so the wallet stays at 1000.
        assertEquals("1000", wallet(user));
    }

    /** Types in Open, then in Close, and switches back and forth: each session shows its own amounts. */
    private static void assertSessionsKeepAmounts(Activity screen, String first, String second) {
        // Open is the default session here, so 15 is typed into the Open amounts.
        type(screen, first, 15);
        screen.findViewById(R.id.radio_close).performClick();
        assertEquals("", input(screen, first).getText().toString());
        type(screen, second, 25);
        screen.findViewById(R.id.radio_open).performClick();
        assertEquals("15", input(screen, first).getText().toString());
        assertEquals("", input(screen, second).getText().toString());
        // Switching back shows only Open's 15 in the total. Amounts typed in Close are neither
        // shown nor added while Open is selected.
        assertEquals("\u20b9 15\nBid Amount", text(screen, R.id.bid_amount_text));
        screen.findViewById(R.id.radio_close).performClick();
        assertEquals("", input(screen, first).getText().toString());
        assertEquals("25", input(screen, second).getText().toString());
        assertEquals("\u20b9 25\nBid Amount", text(screen, R.id.bid_amount_text));
    }

    @Test
    public void openAndCloseKeepTheirOwnAmounts() throws Exception {
        JSONObject user = loggedInUser(1000);
        String code = game(30, 60);
        SingleDigitActivity digits = screen(code, R.id.layout_single_digit, SingleDigitActivity.class, 1000);
        assertSessionsKeepAmounts(digits, "3", "7");
        // The screen is left on Close, so only the Close amount 25 is sent; the Open 15 is not
        // charged, and 1000 - 25 leaves 975.
        submitAndConfirm(digits, 25);
        assertPlaced(digits, user, PLACED, 975);
        assertBid(user, code, "single_digit", "close", "single_digit", "7", 25);

        // The later screens open with the 975 left after that bid.
        assertSessionsKeepAmounts(screen(code, R.id.layout_single_panna, SinglePannaActivity.class, 975), "123", "127");
        assertSessionsKeepAmounts(screen(code, R.id.layout_double_panna, DoublePannaActivity.class, 975), "113", "122");
        assertSessionsKeepAmounts(screen(code, R.id.layout_triple_panna, TriplePannaActivity.class, 975), "111", "000");
    }

    /** A device 90 minutes behind India (from 01:00 IST) read the open time as an hour ago and hid Open. */
    @Test
    public void cutOffsAreReadInIndiaTimeOnADeviceInAnotherZone() throws Exception {
        loggedInUser(1000);
        GamePlayActivity menu = menu(game(30, 60));
        // The default zone is saved and restored in finally, so the change cannot reach later
        // tests. Every screen below is opened while Dubai is the default.
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Dubai"));
        try {
            for (Activity screen : List.of(screen(menu, R.id.layout_single_digit, SingleDigitActivity.class, 1000),
                    screen(menu, R.id.layout_single_panna, SinglePannaActivity.class, 1000),
                    screen(menu, R.id.layout_double_panna, DoublePannaActivity.class, 1000),
                    screen(menu, R.id.layout_triple_panna, TriplePannaActivity.class, 1000))) {
                // isShown also checks every parent's visibility, so Open must actually be visible
                // on screen, not only marked visible itself.
                assertTrue(screen.findViewById(R.id.radio_open).isShown());
                assertTrue(((RadioButton) screen.findViewById(R.id.radio_open)).isChecked());
            }
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    /** Leaving the jodi screen before the time service answers cancels the answer: no minute ticker is left running. */
    @Test
    public void jodiScreenLeftBeforeTheTimeAnswerKeepsNoTicker() throws Exception {
        // The activity is only created, never started or resumed, and then destroyed while its
        // time request may still be pending.
        org.robolectric.android.controller.ActivityController<JodiDigitActivity> controller =
                org.robolectric.Robolectric.buildActivity(JodiDigitActivity.class).create();
        JodiDigitActivity screen = controller.get();
        // Reads Volley's private set of in-flight requests from the screen's RequestQueue before
        // destroying it.
        java.util.Set<?> inFlight = (java.util.Set<?>) field(field(screen, "requestQueue"), "mCurrentRequests");
        controller.destroy();
        waitFor("requests answered or cancelled", () -> {
            // Locks the set itself, the same monitor Volley holds while adding and removing
            // requests, so the stream does not run during a change. An empty set also passes.
            synchronized (inFlight) {
                return inFlight.stream().allMatch(r -> ((com.android.volley.Request<?>) r).isCanceled());
            }
        });
        Runnable ticker = (Runnable) field(screen, "timeRunnable");
        // timeRunnable may be null if no ticker was ever made; otherwise its handler must hold no
        // pending post of it.
        assertFalse("ticker still scheduled", ticker != null && ((android.os.Handler) field(screen, "timeHandler")).hasCallbacks(ticker));
    }

    /** A half sangam bid placed on a device whose date differs from India's is sent with India's date. */
    @Test
    public void sangamBidIsDatedInIndia() throws Exception {
        JSONObject user = loggedInUser(1000);
        HalfSangamActivity screen = screen(game(30, 60), R.id.layout_half_sangam, HalfSangamActivity.class, 1000);
        List<String> sent = new ArrayList<>();
        Field client = HalfSangamActivity.class.getDeclaredField("client");
        client.setAccessible(true);
        // Swaps the private OkHttp client for a copy with an interceptor that records the body of
        // every request that has one, before passing the request on unchanged.
        client.set(screen, ((okhttp3.OkHttpClient) client.get(screen)).newBuilder().addInterceptor(chain -> {
            if (chain.request().body() != null) {
                okio.Buffer body = new okio.Buffer();
                chain.request().body().writeTo(body);
                sent.add(body.readUtf8());
            }
            return chain.proceed(chain.request());
        }).build());
        pick(screen, R.id.spinner_open_digit, "4");
        pick(screen, R.id.spinner_close_panna, "123");
        ((EditText) screen.findViewById(R.id.points_input_1)).setText("20");
        String india = java.time.LocalDate.now(IST).toString();
        // Kiritimati is UTC+14, 8.5 hours ahead of India, so its date matches India's only before
        // 15:30 IST. At those hours Etc/GMT+12, which is UTC-12 since Etc names invert the sign,
        // is 17.5 hours behind and already on the previous date.
        String far = java.time.LocalDate.now(ZoneId.of("Pacific/Kiritimati")).toString().equals(india)
                ? "Etc/GMT+12" : "Pacific/Kiritimati";
        java.util.TimeZone device = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(far));
        try {
            // Only the submission runs under the far zone, so the date the screen sends must come
            // from India's clock, not from the device default.
            submitAndConfirm(screen, 20);
        } finally {
            java.util.TimeZone.setDefault(device);
        }
        assertPlaced(screen, user, SANGAM_PLACED, 980);
        // The first recorded body is expected to be the bid: a JSON array whose first object
        // carries the date as yyyy-MM-dd.
        assertEquals(india, new JSONArray(sent.get(0)).getJSONObject(0).getString("date"));
    }
}
