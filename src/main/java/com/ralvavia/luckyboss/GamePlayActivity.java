/*
 * Shows the seven bid-type tiles for one game and decides which of them open their game screens.
 * The game id, name, type, playability and open and close times arrive in the launching Intent,
 * and a missing type is guessed from the name. checkTimePassed turns the times into two flags.
 * When the game is playable, a game-info request can refresh the times, results and canPlayGame
 * before setupClickListeners dims tiles and sets listeners from those flags. The flags and
 * canPlayGame are shared fields that setupClickListeners reads and that are passed on to each game
 * screen, so they must be set before it runs.
 */
package com.ralvavia.luckyboss;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GamePlayActivity extends BaseActivity {

    private LinearLayout layoutSingleDigit;
    private LinearLayout layoutJodiDigit;
    private LinearLayout layoutSinglePanna;
    private LinearLayout layoutDoublePanna;
    private LinearLayout layoutTriplePanna;
    private LinearLayout layoutHalfSangam;
    private LinearLayout layoutFullSangam;
    private RequestQueue requestQueue;
    private TextView titleText;
    private String gameId;
    private String gameName;
    private String gameType; // "main" or "gali"
    /**
     * Starts from the Intent's can_play extra, false if absent, and is overwritten by the
     * game-info reply; once it is false, onResume stops fetching status.
     */
    private boolean canPlayGame;
    private boolean bothResultsDeclared;

    // Results tracking
    private boolean hasOpenResult = false;
    private boolean hasCloseResult = false;
    private boolean hasGaliResult = false;

    // Time tracking
    private String openTime;
    /**
     * Both times are read as "hh:mm a" text, such as 09:30 PM, from the Intent or from the
     * game-info reply.
     */
    private String closeTime;
    /**
     * Written only by checkTimePassed, which resets both to false when the times cannot be parsed.
     */
    private boolean isOpenTimePassed = false;
    private boolean isCloseTimePassed = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_play);

        // Created first, because a status fetch may start before onCreate returns.
        requestQueue = Volley.newRequestQueue(this);

        // Get data from intent
        extractIntentData();

        // Detect game type if not provided
        if (gameType == null || gameType.isEmpty()) {
            // The type picks the status parser and the tile rules, so it must be known before the
            // first fetch or listener setup.
            gameType = detectGameType();
        }

        initializeViews();
        setupBackButton();

        if (gameName != null) {
            titleText.setText(gameName);
        }

        // Get time info from intent
        openTime = getIntent().getStringExtra("open_time");
        // Read after the views are bound but before checkTimePassed, which needs them; if they are
        // absent, the game-info reply can fill them later.
        closeTime = getIntent().getStringExtra("close_time");

        // Check time status
        checkTimePassed();

        // Fetch game info if needed
        if (canPlayGame) {
            // On this path the listeners are set only inside the request callbacks.
            fetchGameStatus();
        } else {
            // Not playable, so every tile is dimmed and shows the closed message.
            setupClickListeners();
        }
    }

    /**
     * Android calls this after onCreate and on each return to the screen, so the time flags and
     * tiles are recomputed from the current clock every time the activity comes to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();

        checkTimePassed();

        // Status is fetched again only while the game is still playable; once a reply sets
        // canPlayGame to false, later resumes stay on the local path.
        if (canPlayGame && gameId != null) {
            fetchGameStatus();
        } else {
            setupClickListeners();
        }
    }

    /**
     * Missing string extras come back null, and missing booleans take the false defaults.
     */
    private void extractIntentData() {
        Intent intent = getIntent();
        gameId = intent.getStringExtra("game_id");
        gameName = intent.getStringExtra("game_name");
        gameType = intent.getStringExtra("game_type"); // Get game type from intent
        canPlayGame = intent.getBooleanExtra("can_play", false);
        bothResultsDeclared = intent.getBooleanExtra("both_results_declared", false);
    }

    /**
     * Returns "gali" when the lower-cased name contains any of the four listed words, else "main";
     * a null name gives "main".
     */
    private String detectGameType() {
        // Detect from game name
        if (gameName != null && (gameName.toLowerCase().contains("gali") ||
                gameName.toLowerCase().contains("desawar") ||
                gameName.toLowerCase().contains("faridabad") ||
                gameName.toLowerCase().contains("gaziyabad"))) {
            return "gali";
        }
        return "main";
    }

    private void initializeViews() {
        layoutSingleDigit = findViewById(R.id.layout_single_digit);
        layoutJodiDigit = findViewById(R.id.layout_jodi_digit);
        layoutSinglePanna = findViewById(R.id.layout_single_panna);
        layoutDoublePanna = findViewById(R.id.layout_double_panna);
        layoutTriplePanna = findViewById(R.id.layout_triple_panna);
        layoutHalfSangam = findViewById(R.id.layout_half_sangam);
        layoutFullSangam = findViewById(R.id.layout_full_sangam);
        titleText = findViewById(R.id.titleText);
    }

    private void setupBackButton() {
        ImageView btnPrevious = findViewById(R.id.btn_previous);
        btnPrevious.setOnClickListener(v -> finish());
    }

    /**
     * Compares times of day only. Missing or empty times leave both flags at their previous
     * values, while a parse failure resets both to false, which on its own closes no tile.
     */
    private void checkTimePassed() {
        try {
            // Check if we have time data
            if (openTime == null || closeTime == null || openTime.isEmpty() || closeTime.isEmpty()) {
                Log.d("GamePlay", "Time info not available");
                return;
            }

            // The current time is formatted and parsed back with the same pattern, so all three
            // Dates share one base day and compare by time of day alone. Open and close strings
            // use the server's English AM/PM markers, whatever the device's language.
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
            Date currentTime = new Date();
            String currentTimeStr = sdf.format(currentTime);

            Date current = sdf.parse(currentTimeStr);
            Date gameOpen = sdf.parse(openTime);
            Date gameClose = sdf.parse(closeTime);

            // Handle midnight crossing
            if (gameClose.before(gameOpen)) {
                // Here the window wraps past midnight, for example open 10:00 PM and close 01:00
                // AM, so close is moved one day later to fall after open. A time of day before
                // open is past midnight, so it moves to that next day too: before close it is in
                // the window, after close the game is closed.
                Calendar cal = Calendar.getInstance();
                cal.setTime(gameClose);
                cal.add(Calendar.DAY_OF_YEAR, 1);
                Date gameCloseNextDay = cal.getTime();
                if (current.before(gameOpen)) {
                    cal.setTime(current);
                    cal.add(Calendar.DAY_OF_YEAR, 1);
                    current = cal.getTime();
                }

                // With open 10:00 PM, close 01:00 AM and the time now 12:30 AM, current moves to
                // the next day: it is after open and before the moved close, so open has passed
                // and close has not. At 02:00 AM both have passed.
                isOpenTimePassed = current.after(gameOpen);
                isCloseTimePassed = current.after(gameCloseNextDay);
            } else {
                // For example, with open 10:00 AM, close 05:00 PM and the time now 12:30 PM, open
                // has passed and close has not. after() is strict, so at exactly the open minute
                // isOpenTimePassed is still false.
                isOpenTimePassed = current.after(gameOpen);
                isCloseTimePassed = current.after(gameClose);
            }

            Log.d("GamePlay", "Open time: " + openTime + ", Close time: " + closeTime);
            Log.d("GamePlay", "Current time: " + currentTimeStr);
            Log.d("GamePlay", "isOpenTimePassed: " + isOpenTimePassed + ", isCloseTimePassed: " + isCloseTimePassed);

        } catch (Exception e) {
            Log.e("GamePlay", "Error checking time: " + e.getMessage());
            isOpenTimePassed = false;
            isCloseTimePassed = false;
        }
    }

    /**
     * True when the text contains today's device date as yyyy-MM-dd, so a full timestamp with
     * today's date counts. Null, empty and the text "null" count as not today.
     */
    private boolean isResultForToday(String resultDate) {
        try {
            if (resultDate == null || resultDate.isEmpty() || resultDate.equals("null")) {
                return false;
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String currentDate = sdf.format(new Date());

            return resultDate.contains(currentDate);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Both a reply and a failure end in setupClickListeners, so the tiles always get listeners. On
     * failure, the flags from checkTimePassed and the Intent's canPlayGame stand.
     */
    private void fetchGameStatus() {
        if (gameId == null) {
            setupClickListeners();
            return;
        }

        // For example, id 7 and type gali give game-info/?id=7&type=gali after the server prefix.
        String url = ApiHelper.SERVER + "api/native/game-info/?id=" + gameId + "&type=" + gameType;

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    parseGameStatus(response);
                    setupClickListeners();
                },
                error -> {
                    setupClickListeners();
                });

        request.setTag(this);
        requestQueue.add(request);
    }

    /**
     * Acts only on status "success". A missing results or game object throws, is caught here and
     * leaves every flag as it was; the caller still sets the listeners afterwards.
     */
    private void parseGameStatus(JSONObject response) {
        try {
            if ("success".equals(response.optString("status", ""))) {
                JSONObject results = response.getJSONObject("results");
                JSONObject gameInfo = results.getJSONObject("game");

                // Update time info if not already available
                if (openTime == null || openTime.isEmpty()) {
                    // Times from the Intent take priority; the server's times only fill gaps.
                    openTime = gameInfo.optString("open", "");
                }
                if (closeTime == null || closeTime.isEmpty()) {
                    closeTime = gameInfo.optString("close", "");
                }

                // Re-check time status with fresh data
                checkTimePassed();

                // The result is read as text and parsed; a missing key gives "{}", so every digit
                // lookup below falls back to its default.
                JSONObject result = new JSONObject(gameInfo.optString("result", "{}"));

                // Any type other than gali follows the main rules.
                if ("gali".equals(gameType)) {
                    parseGaliGameStatus(result, results);
                } else {
                    parseMainGameStatus(result, results);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the digit from the first present key of digit, result or number, else "*". A result
     * counts only if it is a real value dated today, so an older result does not close today's
     * game. A declared result, a passed close time or bidclosed true each make the game
     * unplayable.
     */
    private void parseGaliGameStatus(JSONObject result, JSONObject results) throws JSONException {
        String digit = result.optString("digit",
                result.optString("result",
                        result.optString("number", "*")));

        hasGaliResult = isValidResult(digit) && isResultForToday(result.optString("time", ""));

        // For gali games, disable if result is declared, close time passed or bidding is closed
        canPlayGame = !hasGaliResult && !isCloseTimePassed && !results.optBoolean("bidclosed", false);
        bothResultsDeclared = hasGaliResult;
    }

    /**
     * Tracks separate open and close results, each valid only if dated today; for example, open
     * digit 5 dated today with close digit "*" gives hasOpenResult true and hasCloseResult false.
     * Unlike gali, a declared result does not block play here.
     */
    private void parseMainGameStatus(JSONObject result, JSONObject results) throws JSONException {
        // Check open result
        String openDigit = result.optString("open_digit", "*");
        hasOpenResult = isValidResult(openDigit) && isResultForToday(result.optString("open_time", ""));

        // Check close result
        String closeDigit = result.optString("close_digit", "*");
        hasCloseResult = isValidResult(closeDigit) && isResultForToday(result.optString("close_time", ""));

        // For main games, disable only if close time passed or bidding is closed
        canPlayGame = !isCloseTimePassed && !results.optBoolean("bidclosed", false);
        bothResultsDeclared = hasOpenResult && hasCloseResult;

        Log.d("GamePlay", "hasOpenResult=" + hasOpenResult +
                ", hasCloseResult=" + hasCloseResult );
    }

    /**
     * Rejects null, blank, "*", "**" and the text "null"; anything else, such as "5" or "123",
     * counts as a declared result.
     */
    private boolean isValidResult(String digit) {
        return digit != null && !digit.trim().isEmpty() &&
                !digit.equals("*") && !digit.equals("**") && !digit.equals("null");
    }

    /**
     * Gali games ignore the open time. Main games close Jodi and both Sangam tiles once open time
     * passes, and every tile after close time. Every tile is closed too once canPlayGame is false.
     */
    private void setupClickListeners() {
        Log.d("GamePlay", "Setting up click listeners - Game Type: " + gameType);
        Log.d("GamePlay", "Open time passed: " + isOpenTimePassed + ", Close time passed: " + isCloseTimePassed);

        // Every branch restyles and re-registers all seven tiles, and setOnClickListener replaces
        // any earlier listener, so moving between states on resume needs no cleanup.
        if ("gali".equals(gameType)) {
            // Gali games: Only disable after close time or when the game is not playable
            if (isCloseTimePassed || !canPlayGame) {
                applyBlurToAllLayouts(0.8f);
                setDisabledClickListeners();
            } else {
                removeBlurEffect();
                setNormalClickListeners();
            }

        } else {
            // Main games: Check different scenarios
            if (isCloseTimePassed || !canPlayGame) {
                // After close time or when the game is not playable - disable everything
                applyBlurToAllLayouts(0.8f);
                setDisabledClickListeners();

            } else if (isOpenTimePassed) {
                // After open time but before close time - disable only time-restricted games
                applyPartialBlurForOpenTimePassed();
                setPartialClickListeners();

            } else {
                // Before open time - all games work normally
                removeBlurEffect();
                setNormalClickListeners();
            }
        }
    }

    /**
     * Fades each tile to the given alpha, 0.8 at every call site, and tints its direct ImageView
     * children with one shared filter.
     */
    private void applyBlurToAllLayouts(float alpha) {
        ColorFilter blurFilter = getBlurFilter();

        applyBlurToLayout(layoutSingleDigit, blurFilter, alpha);
        applyBlurToLayout(layoutJodiDigit, blurFilter, alpha);
        applyBlurToLayout(layoutSinglePanna, blurFilter, alpha);
        applyBlurToLayout(layoutDoublePanna, blurFilter, alpha);
        applyBlurToLayout(layoutTriplePanna, blurFilter, alpha);
        applyBlurToLayout(layoutHalfSangam, blurFilter, alpha);
        applyBlurToLayout(layoutFullSangam, blurFilter, alpha);
    }

    /**
     * Also clears any earlier dimming from the other four tiles, so they look fully open in this
     * state.
     */
    private void applyPartialBlurForOpenTimePassed() {
        ColorFilter blurFilter = getBlurFilter();

        // Blur only time-restricted games (Jodi and Sangam)
        applyBlurToLayout(layoutJodiDigit, blurFilter, 0.8f);
        applyBlurToLayout(layoutHalfSangam, blurFilter, 0.8f);
        applyBlurToLayout(layoutFullSangam, blurFilter, 0.8f);

        // Keep other games normal
        removeBlurFromLayout(layoutSingleDigit);
        removeBlurFromLayout(layoutSinglePanna);
        removeBlurFromLayout(layoutDoublePanna);
        removeBlurFromLayout(layoutTriplePanna);
    }

    /**
     * Desaturates to 0.3 and then halves red, green and blue while leaving alpha untouched; a gray
     * channel of 200 ends at 100.
     */
    private ColorFilter getBlurFilter() {
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0.3f);

        ColorMatrix darkMatrix = new ColorMatrix();
        darkMatrix.setScale(0.5f, 0.5f, 0.5f, 1f);
        // postConcat applies the darkening after the desaturation.
        colorMatrix.postConcat(darkMatrix);

        return new ColorMatrixColorFilter(colorMatrix);
    }

    /**
     * Only direct ImageView children are tinted; nested images and text are faded only by the
     * layout's alpha. A null layout is skipped.
     */
    private void applyBlurToLayout(LinearLayout layout, ColorFilter filter, float alpha) {
        if (layout != null) {
            for (int i = 0; i < layout.getChildCount(); i++) {
                View child = layout.getChildAt(i);
                if (child instanceof ImageView) {
                    ((ImageView) child).setColorFilter(filter);
                }
            }
            layout.setAlpha(alpha);
        }
    }

    private void removeBlurEffect() {
        removeBlurFromLayout(layoutSingleDigit);
        removeBlurFromLayout(layoutJodiDigit);
        removeBlurFromLayout(layoutSinglePanna);
        removeBlurFromLayout(layoutDoublePanna);
        removeBlurFromLayout(layoutTriplePanna);
        removeBlurFromLayout(layoutHalfSangam);
        removeBlurFromLayout(layoutFullSangam);
    }

    /**
     * Undoes applyBlurToLayout by clearing the tint on the same children and restoring full
     * opacity.
     */
    private void removeBlurFromLayout(LinearLayout layout) {
        if (layout != null) {
            for (int i = 0; i < layout.getChildCount(); i++) {
                View child = layout.getChildAt(i);
                if (child instanceof ImageView) {
                    ((ImageView) child).clearColorFilter();
                }
            }
            layout.setAlpha(1.0f);
        }
    }

    /**
     * Every tile opens its own game screen.
     */
    private void setNormalClickListeners() {
        layoutSingleDigit.setOnClickListener(v -> startGameActivity(SingleDigitActivity.class));
        layoutJodiDigit.setOnClickListener(v -> startGameActivity(JodiDigitActivity.class));
        layoutSinglePanna.setOnClickListener(v -> startGameActivity(SinglePannaActivity.class));
        layoutDoublePanna.setOnClickListener(v -> startGameActivity(DoublePannaActivity.class));
        layoutTriplePanna.setOnClickListener(v -> startGameActivity(TriplePannaActivity.class));
        layoutHalfSangam.setOnClickListener(v -> startGameActivity(HalfSangamActivity.class));
        layoutFullSangam.setOnClickListener(v -> startGameActivity(FullSangamActivity.class));
    }

    private void setPartialClickListeners() {
        // Games still open after open time work
        layoutSingleDigit.setOnClickListener(v -> startGameActivity(SingleDigitActivity.class));
        layoutSinglePanna.setOnClickListener(v -> startGameActivity(SinglePannaActivity.class));
        layoutDoublePanna.setOnClickListener(v -> startGameActivity(DoublePannaActivity.class));
        layoutTriplePanna.setOnClickListener(v -> startGameActivity(TriplePannaActivity.class));

        // Time-passed-restricted games show message
        View.OnClickListener timePassed = v -> {
            Toast.makeText(this, "Open time has passed. This section is now closed.", Toast.LENGTH_SHORT).show();
        };

        layoutJodiDigit.setOnClickListener(timePassed);
        layoutHalfSangam.setOnClickListener(timePassed);
        layoutFullSangam.setOnClickListener(timePassed);
    }

    /**
     * One shared listener shows the closed message for every tile.
     */
    private void setDisabledClickListeners() {
        View.OnClickListener disabledClick = v -> {
            Toast.makeText(this, "Game closed. Betting time has ended.", Toast.LENGTH_LONG).show();
        };

        layoutSingleDigit.setOnClickListener(disabledClick);
        layoutJodiDigit.setOnClickListener(disabledClick);
        layoutSinglePanna.setOnClickListener(disabledClick);
        layoutDoublePanna.setOnClickListener(disabledClick);
        layoutTriplePanna.setOnClickListener(disabledClick);
        layoutHalfSangam.setOnClickListener(disabledClick);
        layoutFullSangam.setOnClickListener(disabledClick);
    }

    /**
     * The game screen receives the game identity and both time flags as they stand at the tap;
     * canPlayGame and the result flags are not passed.
     */
    private void startGameActivity(Class<?> activityClass) {
        Intent intent = new Intent(GamePlayActivity.this, activityClass);
        intent.putExtra("game_id", gameId);
        intent.putExtra("game_name", gameName);
        intent.putExtra("game_type", gameType);
        intent.putExtra("isOpenTimePassed", isOpenTimePassed);
        intent.putExtra("isCloseTimePassed", isCloseTimePassed);
        startActivity(intent);
    }

    /**
     * Cancels this activity's tagged requests and stops the queue, so a late game-info reply is
     * not delivered after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            requestQueue.cancelAll(this);
            requestQueue.stop();
        }
    }
}
