/*
 * Covers the history, chart, rate, how-to-play and support screens by placing bids and results
 * straight on the server, then opening each screen from the home drawer, a game card or a home
 * button and reading what the user sees. Views are read by walking the tree: texts collects
 * visible TextView texts in order, smallestWith and findText locate a card by its texts, and
 * clickOnCard climbs to the nearest clickable ancestor. Started intents are taken one at a time
 * from the Robolectric application, so each next or started call consumes the intent it returns.
 * The test that shortens the server's support number restores it in finally, because other tests
 * read that setting.
 */
package com.ralvavia.luckyboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Jobs 28-33: bid history, win history, result chart, game rates, how to play and support, each
 * opened the way the app opens it, against the server replacement. Bids and results are placed on
 * the server for today (Asia/Kolkata); a run that straddles midnight between placing and reading
 * them is the one case not covered.
 */
public class HistoryTest extends AppTest {

    /** A new game of that type that takes bids all day: at minute precision nothing is after 11:59 PM. */
    private static String[] newGame(String type) {
        // Example: type main and random 12345 give base-36 9ix, code hmain9ix and name Hist Main
        // 9ix; the substring drops the h and the type.
        String code = "h" + type + Integer.toString(new Random().nextInt(1 << 30), 36);
        String name = (type.equals("main") ? "Hist Main " : "Hist Gali ") + code.substring(type.length() + 1);
        // Spaces in the name become + for the form body.
        call("admin/game", "code=" + code + "&name=" + name.replace(' ', '+') + "&type=" + type
                + "&open=11:59+PM&close=11:59+PM");
        return new String[]{code, name};
    }

    /** Places a bid straight on the server, in the body the app's bet screens send. */
    private static void bid(JSONObject user, String path, String game, String type, String session,
                            String key, Object[] numbers, Object[] points) throws Exception {
        int total = 0;
        for (Object p : points) {
            // Each points entry must be an Integer, or this cast throws.
            total += (Integer) p;
        }
        // The date is today in the JVM default zone as yyyy-MM-dd; key and key_point hold the
        // numbers and their points as parallel arrays.
        JSONObject entry = new JSONObject().put("userid", user.getString("userid")).put("gid", game)
                .put("bid_type", type).put("session", session).put("total", total)
                .put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()))
                .put(key, new JSONArray(numbers)).put(key + "_point", new JSONArray(points));
        // The server takes an array of bid entries; this sends one.
        String answer = post("api/native/" + path, new JSONArray().put(entry));
        // A status of notice is the reply expected for an accepted bid.
        assertEquals("notice", new JSONObject(answer).getString("status"));
    }

    /** Opens home, waits for its drawer and picks that item, as a user would. */
    private static <T extends Activity> T fromDrawer(int item, Class<T> type) {
        MainActivity main = open(MainActivity.class, null);
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Test User is the name loggedInUser registers, so its appearance in the header shows the
        // drawer has loaded the user's data.
        waitFor("drawer", () -> "Test User".equals(
                ((TextView) nav.getHeaderView(0).findViewById(R.id.registered_name)).getText().toString()));
        assertTrue(nav.getMenu().findItem(item).isVisible());
        // performIdentifierAction runs the item's selection as a tap would.
        nav.getMenu().performIdentifierAction(item, 0);
        return next(type);
    }

    /** The texts the user sees under a view, in order. */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Hidden views and everything under them are left out, whether INVISIBLE or GONE.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            // EditText is a TextView too, so typed values are included.
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** Clicks the button labelled label on the game card that shows name. */
    private static void clickOnCard(View root, String name, String label) {
        // The innermost group that shows both the game name and the label is taken as the card.
        ViewGroup card = smallestWith(root, name, label);
        View view = findText(card, label);
        // Climbs from the label to the nearest ancestor with a click listener, as the label itself
        // need not be the clickable view.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static ViewGroup smallestWith(View view, String a, String b) {
        if (!(view instanceof ViewGroup)) {
            return null;
        }
        // Children are searched first, so the deepest matching group wins; among siblings the
        // first match is returned.
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            ViewGroup inner = smallestWith(((ViewGroup) view).getChildAt(i), a, b);
            if (inner != null) {
                return inner;
            }
        }
        // Both texts must be visible inside this group, because texts skips hidden views.
        List<String> seen = texts(view);
        return seen.contains(a) && seen.contains(b) ? (ViewGroup) view : null;
    }

    private static View findText(View view, String text) {
        // Unlike texts, this search does not skip hidden views.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The next intent the app starts (an activity of its own or another app's). */
    private static Intent started() {
        Intent[] got = new Intent[1];
        // Takes any started intent, with or without a component, and removes it from the queue.
        waitFor("a started intent", () ->
                (got[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return got[0];
    }

    /** The expanded numbers table of the only bid row the open tab shows. */
    private static List<String> onlyBidRow(BidHistoryActivity history) {
        waitFor("one bid row", () -> {
            RecyclerView list = history.findViewById(R.id.recycler_bid_history);
            // The list must be visible with exactly one row before that row is read.
            return list != null && list.getVisibility() == View.VISIBLE && list.getChildCount() == 1;
        });
        RecyclerView list = history.findViewById(R.id.recycler_bid_history);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        // Expanding the row shows its numbers table, and the toggle then reads Less.
        row.findViewById(R.id.tv_toggle).performClick();
        assertEquals("Less", ((TextView) row.findViewById(R.id.tv_toggle)).getText().toString());
        return texts(row);
    }

    @Test
    public void bidHistoryListsTheUsersBidsInEachTab() throws Exception {
        JSONObject user = loggedInUser(1000);
        String[] main = newGame("main"), gali = newGame("gali");
        // A main bid of two numbers: 3 with 50 points and 7 with 20.
        bid(user, "play/", main[0], "single_digit", "open", "single_digit", new Object[]{"3", "7"}, new Object[]{50, 20});
        bid(user, "gali-play/", gali[0], "single_digit_left", "open", "single_digit", new Object[]{"5"}, new Object[]{30});
        // A play/ bid on the gali game with session gali is the one the jackpot tab lists.
        bid(user, "play/", gali[0], "single_digit", "gali", "single_digit", new Object[]{"8"}, new Object[]{40});

        BidHistoryActivity history = fromDrawer(R.id.nav_bidhistory, BidHistoryActivity.class);
        List<String> mainRow = onlyBidRow(history);
        // The row header is the upper-cased game name and the bid type; the last seven texts are
        // the table headings followed by each number and its points.
        assertEquals(main[1].toUpperCase() + " - Single Digit", mainRow.get(0));
        assertEquals(Arrays.asList("Single Digit", "Single Digit", "Points", "3", "50", "7", "20"),
                mainRow.subList(mainRow.size() - 7, mainRow.size()));

        // Each tab swaps the fragment in bid_history_container; the wait checks the new fragment
        // is in place before its row is read.
        history.findViewById(R.id.tab_gali_bids).performClick();
        waitFor("gali tab", () -> history.getSupportFragmentManager()
                .findFragmentById(R.id.bid_history_container) instanceof GaliBidFragment);
        List<String> galiRow = onlyBidRow(history);
        assertEquals(gali[1].toUpperCase() + " - Single Digit Left", galiRow.get(0));
        assertEquals(Arrays.asList("5", "30"), galiRow.subList(galiRow.size() - 2, galiRow.size()));

        history.findViewById(R.id.tab_jackpot_bids).performClick();
        waitFor("jackpot tab", () -> history.getSupportFragmentManager()
                .findFragmentById(R.id.bid_history_container) instanceof JackpotGaliFragment);
        List<String> jackpotRow = onlyBidRow(history);
        assertEquals(gali[1].toUpperCase() + " - Single Digit", jackpotRow.get(0));
        assertEquals(Arrays.asList("8", "40"), jackpotRow.subList(jackpotRow.size() - 2, jackpotRow.size()));
    }

    @Test
    public void winHistoryShowsWinningBidsTotalsAndTheNextPage() throws Exception {
        JSONObject user = loggedInUser(1000);
        String[] game = newGame("main");
        // Twelve bids in all: one of 20 and ten of 10 on 1, then one of 10 on 2.
        bid(user, "play/", game[0], "single_digit", "open", "single_digit", new Object[]{"1"}, new Object[]{20});
        for (int i = 0; i < 10; i++) {
            bid(user, "play/", game[0], "single_digit", "open", "single_digit", new Object[]{"1"}, new Object[]{10});
        }
        bid(user, "play/", game[0], "single_digit", "open", "single_digit", new Object[]{"2"}, new Object[]{10});
        // The chart shows digit 1 for open panna 128; the eleven bids on 1 win and the bid on 2
        // does not.
        call("admin/result", "game=" + game[0] + "&session=open&panna=128");

        WinHistoryActivity wins = fromDrawer(R.id.nav_winhistory, WinHistoryActivity.class);
        ViewGroup list = wins.findViewById(R.id.bid_history_container);
        // The first page holds ten rows.
        waitFor("first page", () -> list.getChildCount() == 10);
        assertEquals("10", text(wins, R.id.total_wins_text));
        // At ₹10 = ₹95, each 10-point win pays 95, so ten of them give 950.
        assertEquals("₹950", text(wins, R.id.total_earnings_text));
        String today = new SimpleDateFormat("dd MMM, yyyy", Locale.getDefault()).format(new Date());
        // The newest bid comes first: game name, payout, session with date, bid type and the raw
        // metadata JSON.
        assertEquals(Arrays.asList(game[1], "₹95", "OPEN • " + today, "Single Digit", "{\"single_digit\":{\"1\":10}}"),
                texts(list.getChildAt(0)));

        assertEquals("VIEW MORE", text(wins, R.id.btn_view_all));
        wins.findViewById(R.id.btn_view_all).performClick();
        waitFor("second page", () -> list.getChildCount() == 11);
        // The 20-point bid, placed first, comes last and pays 190, bringing the totals to 11 wins
        // and 950 + 190 = 1140.
        assertEquals("₹190", texts(list.getChildAt(10)).get(1));
        assertEquals("11", text(wins, R.id.total_wins_text));
        assertEquals("₹1140", text(wins, R.id.total_earnings_text));
    }

    @Test
    public void chartShowsDeclaredResultsByDayForMainAndGaliGames() throws Exception {
        loggedInUser(0);
        String[] main = newGame("main"), gali = newGame("gali");
        call("admin/result", "game=" + main[0] + "&session=open&panna=128");
        call("admin/result", "game=" + main[0] + "&session=close&panna=370");
        call("admin/result", "game=" + gali[0] + "&digit=47");
        // The day cell spans three lines: weekday, then day and month, then year.
        String day = new SimpleDateFormat("EEE\ndd, MMM\nyyyy", Locale.US).format(new Date());

        MainActivity home = open(MainActivity.class, null);
        waitFor("main game card", () -> findText(home.getWindow().getDecorView(), main[1]) != null);
        // Home opens on main games, so this card is found before switching to the jackpot tab.
        clickOnCard(home.getWindow().getDecorView(), main[1], "CHART");
        ChartActivity mainChart = next(ChartActivity.class);
        waitFor("main chart", () -> ((ViewGroup) mainChart.findViewById(R.id.calendarTable)).getChildCount() > 0);
        assertEquals(main[1] + " CHART", text(mainChart, R.id.game_name_text));
        // The row holds the day, the jodi 10 from the last digits of 1+2+8=11 and 3+7+0=10, then
        // the digits of each panna.
        assertEquals(Arrays.asList(day, "10", "1", "2", "8", "3", "7", "0"),
                texts(mainChart.findViewById(R.id.calendarTable)));

        // The jackpot tab lists gali games, whose chart row shows only the day and the two-digit
        // result.
        home.findViewById(R.id.tab_jackpot).performClick();
        waitFor("gali game card", () -> findText(home.getWindow().getDecorView(), gali[1]) != null);
        clickOnCard(home.getWindow().getDecorView(), gali[1], "CHART");
        ChartActivity galiChart = next(ChartActivity.class);
        waitFor("gali chart", () -> ((ViewGroup) galiChart.findViewById(R.id.calendarTable)).getChildCount() > 0);
        assertEquals(Arrays.asList(day, "47"), texts(galiChart.findViewById(R.id.calendarTable)));
    }

    @Test
    public void gameRatesShowSevenMainRatesAndTwoGaliRates() throws Exception {
        loggedInUser(0);
        GameRateActivity rates = fromDrawer(R.id.nav_gamerate, GameRateActivity.class);
        // The rate rows share one parent, reached from the single digit row.
        View table = (View) rates.findViewById(R.id.layout_single_digit).getParent();
        List<String> main = Arrays.asList("Single Digit", "₹10 = ₹95", "Jodi Digit", "₹10 = ₹950",
                "Single Panna", "₹10 = ₹1500", "Double Panna", "₹10 = ₹3000", "Triple Panna", "₹10 = ₹7000",
                "Half Sangam", "₹10 = ₹10000", "Full Sangam", "₹10 = ₹100000");
        assertEquals(main, texts(table));

        rates.findViewById(R.id.tv_gali_game).performClick();
        // The gali tab hides all but the first two rates, which texts skips, leaving single digit
        // and jodi digit.
        assertEquals(main.subList(0, 4), texts(table));

        // Switching back shows all seven rates again.
        rates.findViewById(R.id.tv_main_game).performClick();
        assertEquals(main, texts(table));
    }

    @Test
    public void howToPlayShowsItsPage() throws Exception {
        loggedInUser(0);
        PlayActivity play = fromDrawer(R.id.nav_howtoplay, PlayActivity.class);
        List<String> page = texts(play.getWindow().getDecorView());
        assertTrue(page.containsAll(Arrays.asList("How To Play", "1. Add funds", "2. Choose a game",
                "3. Pick a bid type", "4. Submit your bid", "5. Check results")));

        play.findViewById(R.id.btn_previous).performClick();
        // Previous starts home and finishes the page.
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(play.isFinishing());
    }

    @Test
    public void supportButtonsOpenWhatsAppAndTheDialerWithTheServersNumber() throws Exception {
        loggedInUser(0);
        // The support number sits in metadata, itself a JSON string, at contact.callmobile.
        String number = new JSONObject(new JSONObject(call("api/native/setting/", "t=1")).getJSONObject("value")
                .getJSONObject("row").getString("metadata")).getJSONObject("contact").getString("callmobile");

        MainActivity home = open(MainActivity.class, null);
        waitFor("main tab", () -> home.findViewById(R.id.main_games_container) != null);
        home.findViewById(R.id.chat).performClick();
        // From the main tab the chat button goes through ChatActivity, which starts the WhatsApp
        // link with country prefix 91 and finishes.
        ChatActivity chat = next(ChatActivity.class);
        assertWhatsApp(started(), "https://wa.me/91" + number);
        assertTrue(chat.isFinishing());
        home.findViewById(R.id.call).performClick();
        CallActivity call = next(CallActivity.class);
        assertDialer(started(), number);
        assertTrue(call.isFinishing());

        home.findViewById(R.id.tab_jackpot).performClick();
        waitFor("jackpot tab", () -> home.findViewById(R.id.games_container) != null);
        // From the jackpot tab the buttons start the link and the dialer directly, and the chat
        // link carries a URL-encoded help message.
        home.findViewById(R.id.chat).performClick();
        assertWhatsApp(started(), "https://wa.me/91" + number + "?text=Hello%2C%20I%20need%20help%20with%20the%20game");
        home.findViewById(R.id.call).performClick();
        assertDialer(started(), number);

        // The wallet opens from a button on the home screen.
        home.findViewById(R.id.nav_wallet).performClick();
        WalletActivity wallet = next(WalletActivity.class);
        wallet.findViewById(R.id.chat).performClick();
        // The wallet's chat link carries its own message.
        assertWhatsApp(started(), "https://wa.me/91" + number + "?text=Hello%2C%20I%20need%20help%20with%20my%20wallet");
        wallet.findViewById(R.id.call).performClick();
        assertDialer(started(), number);
    }

    private static void assertWhatsApp(Intent intent, String link) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(link, intent.getDataString());
    }

    private static void assertDialer(Intent intent, String number) {
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:" + number, intent.getDataString());
    }

    @Test
    public void newUserSeesNoBidsAndAGameWithoutResultsAnEmptyChart() throws Exception {
        loggedInUser(0);
        BidHistoryActivity history = fromDrawer(R.id.nav_bidhistory, BidHistoryActivity.class);
        // A new user sees only the empty message in each tab.
        waitFor("no main bids", () -> texts(history.findViewById(R.id.bid_history_container)).equals(
                Arrays.asList("No bids placed yet")));
        history.findViewById(R.id.tab_gali_bids).performClick();
        waitFor("no gali bids", () -> texts(history.findViewById(R.id.bid_history_container)).equals(
                Arrays.asList("No gali bids placed yet")));
        history.findViewById(R.id.tab_jackpot_bids).performClick();
        waitFor("no jackpot bids", () -> texts(history.findViewById(R.id.bid_history_container)).equals(
                Arrays.asList("No jackpot gali bids placed yet")));

        String[] game = newGame("main");
        // The chart is opened directly with game_id, game_name and game_type extras for a game
        // with no results.
        ChartActivity chart = open(ChartActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChartActivity.class)
                .putExtra("game_id", game[0]).putExtra("game_name", game[1]).putExtra("game_type", "main"));
        waitFor("empty chart", () -> chart.findViewById(R.id.empty_state).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("No chart data available"), texts(chart.findViewById(R.id.empty_state)));
        // No rows are drawn in the table.
        assertEquals(0, ((ViewGroup) chart.findViewById(R.id.calendarTable)).getChildCount());
    }

    @Test
    public void tooShortSupportNumberIsReportedOnEverySupportScreen() throws Exception {
        // The current number is read first, with a GET, so it can be put back.
        String number = new JSONObject(new JSONObject(call("api/native/setting/", null)).getJSONObject("value")
                .getJSONObject("row").getString("metadata")).getJSONObject("contact").getString("callmobile");
        // Five digits is too short for a phone number; the setting is shared on the server, so the
        // finally block restores it.
        call("admin/setting", "name=contact.callmobile&value=12345");
        try {
            for (Class<? extends Activity> support : Arrays.asList(ChatActivity.class, CallActivity.class)) {
                Activity activity = open(support, null);
                // Chat and Call each show this toast and finish without starting any intent.
                waitForToast("Invalid phone number from API");
                assertTrue(activity.isFinishing());
                assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
                // Clearing the toast makes the next wait need a freshly shown toast, not the one
                // already seen.
                org.robolectric.shadows.ShadowToast.reset();
            }
            loggedInUser(0);
            // The wallet screen is opened after logging in; its chat button shows the toast
            // instead of starting a link.
            WalletActivity wallet = open(WalletActivity.class, null);
            wallet.findViewById(R.id.chat).performClick();
            waitForToast("Invalid phone number from API");
            assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        } finally {
            call("admin/setting", "name=contact.callmobile&value=" + number);
        }
    }

    @Test
    public void aBidRowReboundToAnotherBidStartsCollapsed() throws Exception {
        JSONObject user = loggedInUser(1000);
        String[] game = newGame("main");
        bid(user, "play/", game[0], "single_digit", "open", "single_digit", new Object[]{"3"}, new Object[]{50});
        bid(user, "play/", game[0], "single_digit", "open", "single_digit", new Object[]{"4"}, new Object[]{20});
        BidHistoryActivity history = fromDrawer(R.id.nav_bidhistory, BidHistoryActivity.class);
        // Both bids appear as two rows in the main tab.
        waitFor("two bid rows", () -> {
            RecyclerView list = history.findViewById(R.id.recycler_bid_history);
            return list != null && list.getChildCount() == 2;
        });
        RecyclerView list = history.findViewById(R.id.recycler_bid_history);
        View row = list.getChildAt(0);
        // Expands the first row so its hidden table is visible.
        row.findViewById(R.id.tv_toggle).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.layout_expandable).getVisibility());

        // The holder is recycled for the other bid, as scrolling does.
        ((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(list.getChildViewHolder(row), 1);
        // Binding the other bid must collapse the row and reset the toggle to More, not keep the
        // first bid's expanded state.
        assertEquals(View.GONE, row.findViewById(R.id.layout_expandable).getVisibility());
        assertEquals("More", ((TextView) row.findViewById(R.id.tv_toggle)).getText().toString());
    }
}
