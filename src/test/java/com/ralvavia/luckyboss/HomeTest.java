/*
 * Tests the home screen, its game lists and the main and gali bet menus under Robolectric, against
 * a server that each test seeds through admin calls. Each test creates games with random codes and
 * times set relative to the current time. It then opens activities, clicks views, and checks the
 * displayed text, the toasts and the intents of started activities. The helpers poll for views,
 * read started intents from the application shadow's queue, and rebuild the intents the list
 * fragments send, so the bet menus can be opened directly. Some tests swap the JVM-wide
 * ProxySelector to simulate a missing or slow network, and restore DIRECT in a finally block.
 */
package com.ralvavia.luckyboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Jobs 9-12 and 20: home with its play flag, the main and jackpot game lists, and the main and gali
 * bet menus with their cut-offs. Each test makes its own games with times half an hour around now
 * (Asia/Kolkata), clamped to the same day. The tests with a past time therefore cannot hold in the
 * minute 00:00, and the result test (whose bet screen compares seconds) not in 23:59.
 */
public class HomeTest extends AppTest {

    /**
     * Twelve-hour time with AM/PM in the US locale, so 14:05 always formats as "02:05 PM" whatever
     * the default locale is. The same string is sent to the server and compared with the text
     * shown on the cards.
     */
    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("hh:mm a", Locale.US);
    /**
     * Unseeded, so each run makes new game codes. Nothing checks whether a code already exists.
     */
    private static final Random RANDOM = new Random();

    /** The drawer items that the play flag controls: item, the screen it opens, its refusal. */
    private static final Object[][] PLAY_ITEMS = {
            {R.id.nav_wallet, WalletActivity.class, "Wallet feature is currently unavailable"},
            {R.id.nav_addfund, FundActivity.class, "Add fund feature is currently unavailable"},
            {R.id.nav_withdrawal, WithdrawActivity.class, "Withdrawal feature is currently unavailable"},
            {R.id.nav_bankdetial, BankActivity.class, "Bank details feature is currently unavailable"},
            {R.id.nav_bidhistory, BidHistoryActivity.class, "Bid history feature is currently unavailable"},
            {R.id.nav_winhistory, WinHistoryActivity.class, "Win history feature is currently unavailable"},
            {R.id.nav_gamerate, GameRateActivity.class, "Game rate feature is currently unavailable"},
            {R.id.nav_howtoplay, PlayActivity.class, "How to play feature is currently unavailable"},
    };

    /**
     * Reads the clock in this fixed zone rather than the JVM default, so the game times sent to
     * the server are the same whatever zone the build machine uses.
     */
    private static LocalTime now() {
        return LocalTime.now(ZoneId.of("Asia/Kolkata"));
    }

    /** Half an hour ago, or 12:00 AM when that falls on the day before. */
    private static String past() {
        // minusMinutes wraps around midnight. At 00:10 the result is 23:40, which is after now, so
        // midnight is used instead and the game stays on the same day.
        LocalTime t = now().minusMinutes(30);
        return HM.format(t.isAfter(now()) ? LocalTime.MIDNIGHT : t);
    }

    /** In half an hour, or 11:59 PM when that falls on the next day. */
    private static String future() {
        // plusMinutes also wraps. At 23:45 the result is 00:15, which is before now, so 23:59 is
        // used instead.
        LocalTime t = now().plusMinutes(30);
        return HM.format(t.isBefore(now()) ? LocalTime.of(23, 59) : t);
    }

    private static String enc(String s) {
        // Form-encodes a value, because the formatted times and the game names contain spaces and
        // a colon. For example, "02:05 PM" is sent as "02%3A05+PM".
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** A new game on the server; answers its code. Its name is {@link #name}(code). */
    private static String game(String type, String open, String close) {
        // The code is "h" followed by a non-negative int in base 36, in lower case. For example,
        // nextInt returning 35 gives "hz", and name() then shows it as "Home HZ".
        String code = "h" + Integer.toString(RANDOM.nextInt(Integer.MAX_VALUE), 36);
        String reply = call("admin/game", "code=" + code + "&type=" + type + "&name=" + enc(name(code))
                + "&open=" + enc(open) + "&close=" + enc(close));
        // Passes the reply as the assertion message, so a refused game shows the server's answer.
        // Only the quoted word success is looked for, not a parsed field.
        assertTrue(reply, reply.contains("\"success\""));
        return code;
    }

    private static String name(String code) {
        // Derives the card name from the code, so tests can find a game's card without keeping its
        // name.
        return "Home " + code.toUpperCase(Locale.ROOT);
    }

    /** GamePlayActivity's intent as MainGameFragment builds it. */
    private static Intent mainMenuIntent(String code, String open, String close, boolean canPlay) {
        // Tests open the menu directly with this intent instead of clicking through home, so its
        // extras must match the fragment's. The main-games test asserts the same extra values on
        // the intent the card actually sends.
        return new Intent(RuntimeEnvironment.getApplication(), GamePlayActivity.class)
                .putExtra("game_id", code).putExtra("game_name", name(code)).putExtra("game_type", "main")
                .putExtra("can_play", canPlay).putExtra("both_results_declared", false)
                .putExtra("open_time", open).putExtra("close_time", close);
    }

    /** GamePlayGaliActivity's intent as JackpotFragment builds it. */
    private static Intent galiMenuIntent(String code, String time, boolean canPlay) {
        // A gali game has a single time, so it is passed as both open_time and close_time. The
        // result extra is the undeclared placeholder.
        return new Intent(RuntimeEnvironment.getApplication(), GamePlayGaliActivity.class)
                .putExtra("game_id", code).putExtra("game_name", name(code)).putExtra("game_type", "gali")
                .putExtra("can_play", canPlay).putExtra("open_time", time).putExtra("close_time", time)
                .putExtra("result", "**");
    }

    /** Home for a user with a saved session, once the play flag has come back and the wallet shows. */
    private static MainActivity home(String balance) {
        // The null check comes first, so text() is never asked for a view that is not yet
        // inflated. The poll ends only when the balance shows exactly the expected string, for
        // example "₹250".
        MainActivity home = open(MainActivity.class, null);
        waitFor("balance " + balance, () -> home.findViewById(R.id.balance_amount) != null
                && balance.equals(text(home, R.id.balance_amount)));
        return home;
    }

    /** The next activity the app starts, not opened. */
    private static Intent started() {
        // The one-element array lets the lambda hand back the intent it found.
        // getNextStartedActivity removes the intent from the queue, so each call consumes exactly
        // one start, and later checks see only later starts.
        Intent[] intent = new Intent[1];
        waitFor("an activity start", () -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null);
        return intent[0];
    }

    private static void assertStarted(Class<?> type) {
        // Compares class names, because the started intent carries its component by name.
        assertEquals(type.getName(), started().getComponent().getClassName());
    }

    /** Clicks a view and expects this toast and no new screen. */
    private static void assertRefused(Runnable click, String toast) {
        // The reset keeps a toast from an earlier step from satisfying this check. Idling the main
        // looper runs whatever the click posted. The final null check needs every earlier start to
        // have been consumed already, and it consumes nothing when it passes.
        ShadowToast.reset();
        click.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static Fragment shownFragment(FragmentActivity activity) {
        // Idles first, so pending fragment transactions commit before the lookup. Otherwise a tab
        // click would still show the previous fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The child of a list whose tree shows this text. */
    private static View card(Activity activity, int listId, String text) {
        View[] found = new View[1];
        // Rescans the list's direct children on every poll, so cards added after a network reply
        // are found. If several cards match, the last one wins.
        waitFor("card " + text, () -> {
            ViewGroup list = activity.findViewById(listId);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                if (shows(list.getChildAt(i), text)) {
                    found[0] = list.getChildAt(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Searches depth-first. A TextView must match the whole text exactly, and any other non-group
     * view counts as no match.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** A jackpot card's content row: CHART, then name / result / status, then PLAY. */
    private static ViewGroup jackpotRow(View card) {
        // Depends on the card layout nesting its content row two levels down. A change there makes
        // these casts fail with ClassCastException, not an assertion.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) card).getChildAt(0)).getChildAt(0);
    }

    private static String jackpotText(View card, int index) {
        // The index counts within the middle column of the row, which is child 1. Child 0 is the
        // chart button and child 2 is the play button, as the clicks below use them.
        return ((TextView) ((ViewGroup) jackpotRow(card).getChildAt(1)).getChildAt(index)).getText().toString();
    }

    @Test
    public void homeShowsBalanceTabsAndTheDrawerOfAPlayingUser() throws Exception {
        // The number sets the user's balance, which the wallet then shows with the rupee sign.
        loggedInUser(250);
        MainActivity home = home("₹250");
        assertEquals(View.VISIBLE, home.findViewById(R.id.wallet_container).getVisibility());
        assertEquals("Test User", ((TextView) ((NavigationView) home.findViewById(R.id.nav_view))
                .getHeaderView(0).findViewById(R.id.registered_name)).getText().toString());

        assertTrue(shownFragment(home) instanceof MainGameFragment);
        home.findViewById(R.id.tab_jackpot).performClick();
        assertTrue(shownFragment(home) instanceof JackpotFragment);
        // Waits for this header text as a sign that the jackpot fragment has drawn its list.
        card(home, R.id.games_container, "JACKPOT GAMES");
        home.findViewById(R.id.tab_main).performClick();
        assertTrue(shownFragment(home) instanceof MainGameFragment);

        // The wallet entry clicked here is a view inside home, separate from the drawer menu item
        // of the same id checked in the loop.
        home.findViewById(R.id.nav_wallet).performClick();
        assertStarted(WalletActivity.class);
        Menu menu = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        // Each drawer item must be visible and must start its own screen. Each start is consumed
        // before the next item, so a wrong screen shows up at the item that caused it.
        for (Object[] item : PLAY_ITEMS) {
            assertTrue(menu.findItem((int) item[0]).isVisible());
            menu.performIdentifierAction((int) item[0], 0);
            assertStarted((Class<?>) item[1]);
        }
    }

    @Test
    public void playFlagOffHidesWalletAndRefusesItsFeatures() throws Exception {
        JSONObject user = loggedInUser(250);
        // Turns the user's play flag off on the server before home opens, so the first status
        // fetch already sees it off.
        call("admin/play", "mobile=" + user.getString("mobile") + "&play=false");
        MainActivity home = home("₹250");
        assertEquals(View.GONE, home.findViewById(R.id.wallet_container).getVisibility());
        // The wallet action lives in the main games list, so this waits for that list before
        // checking that the action is hidden.
        waitFor("main games", () -> home.findViewById(R.id.action_wallet) != null);
        assertEquals(View.GONE, home.findViewById(R.id.action_wallet).getVisibility());

        assertRefused(() -> home.findViewById(R.id.nav_wallet).performClick(), "Wallet feature is currently unavailable");
        Menu menu = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        for (Object[] item : PLAY_ITEMS) {
            assertFalse(menu.findItem((int) item[0]).isVisible());
            // performIdentifierAction still reaches hidden items. This checks that the click
            // handler itself refuses with each item's own message, not only that the item is
            // hidden.
            assertRefused(() -> menu.performIdentifierAction((int) item[0], 0), (String) item[2]);
        }
        // Profile and logout are not controlled by the play flag, so they stay visible.
        assertTrue(menu.findItem(R.id.nav_myprofile).isVisible());
        assertTrue(menu.findItem(R.id.nav_logout).isVisible());
    }

    @Test
    public void mainGamesListShowsTimesResultsAndStatusAndOpensPlayAndChart() throws Exception {
        String openAt = future();
        String open = game("main", openAt, openAt);
        String past = past();
        String closed = game("main", past, past);
        // Declares the open session with panna 123. Its digit is (1+2+3) mod 10 = 6, so the card
        // shows "123-6*-***", with the close half still unknown.
        call("admin/result", "game=" + open + "&session=open&panna=123");
        loggedInUser(0);
        MainActivity home = home("₹0");

        View card = card(home, R.id.main_games_container, name(open));
        assertEquals("123-6*-***", ((TextView) card.findViewById(R.id.main_game_result)).getText().toString());
        assertEquals("Betting Open", ((TextView) card.findViewById(R.id.main_game_status)).getText().toString());
        assertEquals("OPEN: " + openAt, ((TextView) card.findViewById(R.id.main_game_open)).getText().toString());
        assertEquals("CLOSE: " + openAt, ((TextView) card.findViewById(R.id.main_game_close)).getText().toString());
        View closedCard = card(home, R.id.main_games_container, name(closed));
        // No result has been declared for the closed game, so its whole result is masked.
        assertEquals("***-**-***", ((TextView) closedCard.findViewById(R.id.main_game_result)).getText().toString());
        assertEquals("Betting Closed", ((TextView) closedCard.findViewById(R.id.main_game_status)).getText().toString());
        // Betting on a game whose close time has passed is refused with a toast instead of opening
        // the menu.
        assertRefused(() -> closedCard.findViewById(R.id.main_game_play).performClick(), "Betting is closed");
        screenshot(home, "home-main-games");

        // The chart intent is only inspected, never opened. It carries the game code and its type.
        card.findViewById(R.id.main_game_chart).performClick();
        Intent chart = started();
        assertEquals(ChartActivity.class.getName(), chart.getComponent().getClassName());
        assertEquals(open, chart.getStringExtra("game_id"));
        assertEquals("main", chart.getStringExtra("game_type"));

        card.findViewById(R.id.main_game_play).performClick();
        GamePlayActivity menu = next(GamePlayActivity.class);
        assertEquals(name(open), text(menu, R.id.titleText));
        Intent intent = menu.getIntent();
        assertEquals(open, intent.getStringExtra("game_id"));
        assertEquals("main", intent.getStringExtra("game_type"));
        // The defaults passed to these getters are the opposite of the expected values, so a
        // missing extra fails the test instead of passing by default.
        assertTrue(intent.getBooleanExtra("can_play", false));
        assertFalse(intent.getBooleanExtra("both_results_declared", true));
        assertEquals(openAt, intent.getStringExtra("open_time"));
        assertEquals(openAt, intent.getStringExtra("close_time"));
    }

    @Test
    public void jackpotListShowsLiveResultsAndOpensPlayChartFundWithdrawChatAndCall() throws Exception {
        String at = future();
        String code = game("gali", at, at);
        loggedInUser(0);
        MainActivity home = home("₹0");
        home.findViewById(R.id.tab_jackpot).performClick();

        View card = card(home, R.id.games_container, name(code));
        assertEquals("**", jackpotText(card, 1));
        assertEquals("OPEN", jackpotText(card, 2));
        // Posts the result after the card has been drawn, so the card must pick it up without
        // being rebuilt.
        call("admin/result", "game=" + code + "&digit=47");
        // Advances the main looper's clock by two seconds, so tasks delayed up to then run. The
        // poll then waits for the reply to reach the same card view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor("live result", () -> "47".equals(jackpotText(card, 1)));

        // Child 0 of the content row is the chart button and child 2 is the play button.
        jackpotRow(card).getChildAt(0).performClick();
        Intent chart = started();
        assertEquals(ChartActivity.class.getName(), chart.getComponent().getClassName());
        assertEquals(code, chart.getStringExtra("game_id"));
        assertEquals("gali", chart.getStringExtra("game_type"));

        jackpotRow(card).getChildAt(2).performClick();
        GamePlayGaliActivity menu = next(GamePlayGaliActivity.class);
        assertEquals(name(code), text(menu, R.id.titleText));
        assertEquals(code, menu.getIntent().getStringExtra("game_id"));
        assertTrue(menu.getIntent().getBooleanExtra("can_play", false));
        assertEquals(at, menu.getIntent().getStringExtra("close_time"));

        home.findViewById(R.id.fund).performClick();
        assertStarted(FundActivity.class);
        home.findViewById(R.id.withdraw).performClick();
        assertStarted(WithdrawActivity.class);
        // The settings reply nests a JSON string: value.row.metadata is text that is parsed again
        // before contact.callmobile is read. The chat and call targets must both use that number.
        String number = new JSONObject(new JSONObject(call("api/native/setting/", null)).getJSONObject("value")
                .getJSONObject("row").getString("metadata")).getJSONObject("contact").getString("callmobile");
        home.findViewById(R.id.chat).performClick();
        Intent chat = started();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        // Only the prefix is checked, because the message text after it is not fixed here.
        assertTrue(chat.getDataString(), chat.getDataString().startsWith("https://wa.me/91" + number + "?text="));
        home.findViewById(R.id.call).performClick();
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + number, dial.getDataString());
    }

    @Test
    public void mainBetMenuOpensTheSevenBetScreens() throws Exception {
        String at = future();
        String code = game("main", at, at);
        loggedInUser(100);
        GamePlayActivity menu = open(GamePlayActivity.class, mainMenuIntent(code, at, at, true));
        waitFor("bet types", () -> menu.findViewById(R.id.layout_full_sangam).hasOnClickListeners());
        // Each row pairs a menu entry with the screen it must start. Every click is followed by
        // next(), so the screens are taken in this order.
        Object[][] types = {
                {R.id.layout_single_digit, SingleDigitActivity.class},
                {R.id.layout_jodi_digit, JodiDigitActivity.class},
                {R.id.layout_single_panna, SinglePannaActivity.class},
                {R.id.layout_double_panna, DoublePannaActivity.class},
                {R.id.layout_triple_panna, TriplePannaActivity.class},
                {R.id.layout_half_sangam, HalfSangamActivity.class},
                {R.id.layout_full_sangam, FullSangamActivity.class},
        };
        for (Object[] type : types) {
            menu.findViewById((int) type[0]).performClick();
            @SuppressWarnings("unchecked")
            Activity screen = next((Class<? extends Activity>) type[1]);
            Intent intent = screen.getIntent();
            assertEquals(code, intent.getStringExtra("game_id"));
            assertEquals(name(code), intent.getStringExtra("game_name"));
            assertEquals("main", intent.getStringExtra("game_type"));
            // Both game times are in the future, so neither time-passed extra is set. The default
            // of true makes a missing extra fail.
            assertFalse(intent.getBooleanExtra("isOpenTimePassed", true));
            assertFalse(intent.getBooleanExtra("isCloseTimePassed", true));
        }
    }

    @Test
    public void betMenusCloseOpenOnlyTypesAfterOpenTimeAndAllAfterCloseTime() throws Exception {
        String past = past(), future = future();
        // The open time has passed and the close time has not. This is the window where only
        // open-session bet types close.
        String code = game("main", past, future);
        GamePlayActivity menu = open(GamePlayActivity.class, mainMenuIntent(code, past, future, true));
        waitFor("bet types", () -> menu.findViewById(R.id.layout_full_sangam).hasOnClickListeners());
        // Jodi and the two sangam types need the open session, so they are refused once the open
        // time has passed.
        for (int id : new int[] {R.id.layout_jodi_digit, R.id.layout_half_sangam, R.id.layout_full_sangam}) {
            assertRefused(() -> menu.findViewById(id).performClick(), "Open time has passed. This section is now closed.");
        }
        // Single digit and panna bets can still go on the close session. They open with
        // isOpenTimePassed true and isCloseTimePassed false.
        for (int id : new int[] {R.id.layout_single_digit, R.id.layout_single_panna, R.id.layout_double_panna,
                R.id.layout_triple_panna}) {
            menu.findViewById(id).performClick();
            Intent intent = started();
            assertTrue(intent.getBooleanExtra("isOpenTimePassed", false));
            assertFalse(intent.getBooleanExtra("isCloseTimePassed", true));
        }

        String ended = game("main", past, past);
        // Both times have passed and can_play is false, so every one of the seven types gives the
        // ended message.
        GamePlayActivity endedMenu = open(GamePlayActivity.class, mainMenuIntent(ended, past, past, false));
        for (int id : new int[] {R.id.layout_single_digit, R.id.layout_jodi_digit, R.id.layout_single_panna,
                R.id.layout_double_panna, R.id.layout_triple_panna, R.id.layout_half_sangam, R.id.layout_full_sangam}) {
            assertRefused(() -> endedMenu.findViewById(id).performClick(), "Game closed. Betting time has ended.");
        }

        String gali = game("gali", past, past);
        // The gali menu has three entries, all refused once its single time has passed.
        GamePlayGaliActivity galiMenu = open(GamePlayGaliActivity.class, galiMenuIntent(gali, past, false));
        for (int id : new int[] {R.id.layout_single_digit_left, R.id.layout_single_digit_right, R.id.layout_gali_jodi_digit}) {
            assertRefused(() -> galiMenu.findViewById(id).performClick(), "Game closed. Betting time has ended.");
        }
    }

    @Test
    public void declaredResultsCloseTheirSessions() throws Exception {
        String at = future();
        String code = game("main", at, at);
        loggedInUser(100);
        // Only the open session is declared, so the single digit screen must keep the close
        // session available.
        call("admin/result", "game=" + code + "&session=open&panna=123");
        GamePlayActivity menu = open(GamePlayActivity.class, mainMenuIntent(code, at, at, true));
        waitFor("bet types", () -> menu.findViewById(R.id.layout_single_digit).hasOnClickListeners());

        menu.findViewById(R.id.layout_single_digit).performClick();
        SingleDigitActivity bets = next(SingleDigitActivity.class);
        RadioButton openSession = bets.findViewById(R.id.radio_open);
        RadioButton closeSession = bets.findViewById(R.id.radio_close);
        // The radio label changes after the screen loads the result, so this polls for it before
        // checking which sessions are enabled.
        waitFor("open result", () -> "Open (Result Declared)".equals(openSession.getText().toString()));
        assertFalse(openSession.isEnabled());
        assertTrue(closeSession.isEnabled());

        // Once the close result is declared too, the same menu opens a screen that toasts and
        // hides both session choices.
        call("admin/result", "game=" + code + "&session=close&panna=456");
        menu.findViewById(R.id.layout_single_digit).performClick();
        SingleDigitActivity closed = next(SingleDigitActivity.class);
        waitForToast("Betting is closed for this game.");
        assertEquals(View.GONE, closed.findViewById(R.id.radio_group).getVisibility());
    }

    @Test
    public void galiBetMenuOpensTheThreeBetScreens() throws Exception {
        String at = future();
        String code = game("gali", at, at);
        loggedInUser(100);
        GamePlayGaliActivity menu = open(GamePlayGaliActivity.class, galiMenuIntent(code, at, true));
        // Waits for the last entry's listener, as a sign that the menu has finished binding its
        // click handlers.
        waitFor("bet types", () -> menu.findViewById(R.id.layout_gali_jodi_digit).hasOnClickListeners());
        Object[][] types = {
                {R.id.layout_single_digit_left, SingleDigitLeftActivity.class},
                {R.id.layout_single_digit_right, SingleDigitRightActivity.class},
                {R.id.layout_gali_jodi_digit, GaliJodiDigitActivity.class},
        };
        for (Object[] type : types) {
            menu.findViewById((int) type[0]).performClick();
            @SuppressWarnings("unchecked")
            Activity screen = next((Class<? extends Activity>) type[1]);
            assertEquals(code, screen.getIntent().getStringExtra("game_id"));
            assertEquals(name(code), screen.getIntent().getStringExtra("game_name"));
            assertEquals("gali", screen.getIntent().getStringExtra("game_type"));
            // Gali screens get only the close flag checked, because a gali game has a single time.
            assertFalse(screen.getIntent().getBooleanExtra("isCloseTimePassed", true));
        }
    }

    @Test
    public void mainBetMenuClosesOnceTheServerClosesBidding() throws Exception {
        String at = future();
        String main = game("main", at, at);
        // Declares the close result while both times are still in the future. The menu must refuse
        // on the server's closed state alone.
        call("admin/result", "game=" + main + "&session=close&panna=456");
        GamePlayActivity menu = open(GamePlayActivity.class, mainMenuIntent(main, at, at, true));
        waitFor("bet types", () -> menu.findViewById(R.id.layout_single_digit).hasOnClickListeners());
        assertRefused(() -> menu.findViewById(R.id.layout_single_digit).performClick(), "Game closed. Betting time has ended.");
    }

    @Test
    public void overnightGamesAreClosedFromTheirCloseUntilTheirOpenTime() throws Exception {
        // The open time is later than the close time, so the betting window runs overnight. For
        // example, at 14:00 with open 14:30 and close 13:30, the current time falls between close
        // and open, so the game is closed.
        String open = future(), close = past();
        String main = game("main", open, close), gali = game("gali", open, close);
        loggedInUser(0);
        MainActivity home = home("₹0");
        assertEquals("Betting Closed", ((TextView) card(home, R.id.main_games_container, name(main))
                .findViewById(R.id.main_game_status)).getText().toString());
        home.findViewById(R.id.tab_jackpot).performClick();
        // Jackpot cards show their status as capitalised words at index 2 of the middle column.
        assertEquals("CLOSED", jackpotText(card(home, R.id.games_container, name(gali)), 2));

        GamePlayActivity menu = open(GamePlayActivity.class, mainMenuIntent(main, open, close, true));
        waitFor("bet types", () -> menu.findViewById(R.id.layout_single_digit).hasOnClickListeners());
        assertRefused(() -> menu.findViewById(R.id.layout_single_digit).performClick(), "Game closed. Betting time has ended.");
    }

    /**
     * Captured once when the class loads, so every test that swaps the selector can put this one
     * back.
     */
    private static final ProxySelector DIRECT = ProxySelector.getDefault();

    /** Sends the app's connections through the proxies this answers, until DIRECT is set back. */
    private static void route(Function<URI, List<Proxy>> proxies) {
        // ProxySelector.setDefault is JVM-wide, so it affects the test's own server calls as well
        // as the app's until it is restored. connectFailed does nothing, so failed connections are
        // not reported back to the selector.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return proxies.apply(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /** A device without network: every connection goes to a closed port. */
    private static void offline() {
        // Sends every URI through an HTTP proxy on loopback port 1, so connections fail instead of
        // reaching the server.
        route(uri -> List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1))));
    }

    @Test
    public void listsAndBetMenusReadServerTimesInAnyDeviceLanguage() throws Exception {
        String past = past(), future = future();
        String main = game("main", past, future), gali = game("gali", future, future), ended = game("gali", past, past);
        loggedInUser(0);
        Locale device = Locale.getDefault();
        // The default locale is changed before home opens, so times written with English AM/PM
        // must still be parsed under a Korean default.
        Locale.setDefault(Locale.KOREA);
        try {
            MainActivity home = home("₹0");
            assertEquals("Betting Open", ((TextView) card(home, R.id.main_games_container, name(main))
                    .findViewById(R.id.main_game_status)).getText().toString());
            home.findViewById(R.id.tab_jackpot).performClick();
            assertEquals("OPEN", jackpotText(card(home, R.id.games_container, name(gali)), 2));

            offline(); // the menus then go by their times alone
            // With the network blocked, the menu can only decide from the times in its intent. The
            // open time has passed, so jodi is refused.
            GamePlayActivity menu = open(GamePlayActivity.class, mainMenuIntent(main, past, future, true));
            waitFor("bet types", () -> menu.findViewById(R.id.layout_jodi_digit).hasOnClickListeners());
            assertRefused(() -> menu.findViewById(R.id.layout_jodi_digit).performClick(),
                    "Open time has passed. This section is now closed.");
            GamePlayGaliActivity galiMenu = open(GamePlayGaliActivity.class, galiMenuIntent(ended, past, true));
            waitFor("gali bet types", () -> galiMenu.findViewById(R.id.layout_single_digit_left).hasOnClickListeners());
            assertRefused(() -> galiMenu.findViewById(R.id.layout_single_digit_left).performClick(),
                    "Game closed. Betting time has ended.");
        } finally {
            // Restores both JVM-wide settings even when an assertion fails, so later tests run
            // with the real locale and network.
            Locale.setDefault(device);
            ProxySelector.setDefault(DIRECT);
        }
    }

    @Test
    public void homeOpensWithoutNetworkAndEndsItsRefresh() throws Exception {
        loggedInUser(0);
        // Blocks the network before home opens, so its first loads fail.
        offline();
        try {
            MainActivity home = open(MainActivity.class, null);
            waitFor("main tab", () -> shownFragment(home) instanceof MainGameFragment);
            SwipeRefreshLayout swipe = home.findViewById(R.id.swipe_refresh_layout1);
            // SwipeRefreshLayout keeps its listener in a private field with no public way to fire
            // it, so reflection calls it directly. A rename of that field in the library breaks
            // this test.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
            // Calling the listener does not set the spinner by itself, so this shows the app's
            // refresh handler turns it on. The poll then shows the failed load turns it off.
            assertTrue(swipe.isRefreshing());
            waitFor("refresh ended", () -> !swipe.isRefreshing());
        } finally {
            ProxySelector.setDefault(DIRECT);
        }
    }

    @Test
    public void homeKeepsItsTabWhenRecreatedOrRestoredInANewProcess() throws Exception {
        loggedInUser(0);
        // setup() runs the activity through create, start and resume. recreate() then rebuilds it
        // the way a configuration change would.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("tabs", () -> home.get().findViewById(R.id.tab_main).hasOnClickListeners());
        home.recreate();
        waitFor("tabs again", () -> home.get().findViewById(R.id.tab_main).hasOnClickListeners());
        assertTrue(shownFragment(home.get()) instanceof MainGameFragment);

        ActivityController<MainActivity> jackpot = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("refrestgametype", "jackpot")).setup();
        waitFor("jackpot tab", () -> shownFragment(jackpot.get()) instanceof JackpotFragment);
        // Clears this static field, because a new process starts with its statics unset, and the
        // rebuild must not rely on the old value.
        MainActivity.swipeRefreshLayout = null; // as in a new process
        jackpot.recreate();
        waitFor("tabs again", () -> jackpot.get().findViewById(R.id.tab_main).hasOnClickListeners());
        assertTrue(shownFragment(jackpot.get()) instanceof JackpotFragment);
    }

    @Test
    public void homeWaitingForItsPlayStatusAsksBeforeLeavingAndSurvivesAStop() throws Exception {
        loggedInUser(0);
        CountDownLatch answer = new CountDownLatch(1);
        // Every proxy lookup waits on the latch for up to ten seconds, which holds each request on
        // its worker thread. Home therefore stays waiting for its play status until the latch is
        // released.
        route(uri -> {
            try {
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return List.of(Proxy.NO_PROXY);
        });
        try {
            ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
            // A back press while the status is still pending must ask for confirmation rather than
            // close the screen.
            home.get().onBackPressed();
            assertEquals("Are you sure you want to exit the app?", ((TextView) ShadowDialog.getLatestDialog()
                    .findViewById(android.R.id.message)).getText().toString());
            ShadowDialog.getLatestDialog().dismiss();
            // Stops the activity before releasing the replies, so the status arrives while it is
            // stopped. The tabs must still be set up then, and the fragment must still be shown
            // after it resumes.
            home.pause().stop();
            answer.countDown();
            waitFor("tabs while stopped", () -> home.get().findViewById(R.id.tab_main).hasOnClickListeners());
            home.start().resume();
            assertTrue(shownFragment(home.get()) instanceof MainGameFragment);
        } finally {
            ProxySelector.setDefault(DIRECT);
        }
    }

    /** Live threads of the app's request queues. */
    private static long requestThreads() {
        // Counts every live thread in the JVM whose class belongs to the Volley library, so
        // threads left by other screens also count.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().startsWith("com.android.volley.")).count();
    }

    /** The bid history tabs (the history screens' own tests are elsewhere) release their request queues. */
    @Test
    public void bidHistoryTabsStopTheirRequestThreads() throws Exception {
        loggedInUser(0);
        // The count is taken after login and before the screen opens, so only threads started by
        // the history screen and its tabs should go away.
        long before = requestThreads();
        ActivityController<BidHistoryActivity> history = Robolectric.buildActivity(BidHistoryActivity.class).setup();
        history.get().findViewById(R.id.tab_gali_bids).performClick();
        // Each tab is opened so that its fragment creates its own request queue before the
        // activity is destroyed.
        waitFor("gali tab", () -> history.get().getSupportFragmentManager()
                .findFragmentById(R.id.bid_history_container) instanceof GaliBidFragment);
        history.get().findViewById(R.id.tab_jackpot_bids).performClick();
        waitFor("jackpot tab", () -> history.get().getSupportFragmentManager()
                .findFragmentById(R.id.bid_history_container) instanceof JackpotGaliFragment);
        history.pause().stop().destroy();
        // After destroy, the count must drop back to at most the starting count, which shows the
        // tabs stopped their queues.
        waitFor("request threads stopped", () -> requestThreads() <= before);
    }
}
