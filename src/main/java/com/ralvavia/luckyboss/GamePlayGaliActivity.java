/*
 * Shows the three gali bet options (left single digit, right single digit and jodi) and decides
 * whether tapping them opens the betting screens or only shows a closed message. The game id,
 * name, play flag and close time arrive in the launching intent. When play is allowed, a game-info
 * request first refreshes the close time and result state, and only then are the tap handlers
 * attached. Both onCreate and onResume re-run the close-time check and then either fetch or attach
 * handlers, so the dimming and handlers follow the latest isCloseTimePassed. Requests are tagged
 * with the activity so that onDestroy can cancel them.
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
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GamePlayGaliActivity extends BaseActivity {

    private LinearLayout layoutSingleDigitLeft;
    private LinearLayout layoutSingleDigitRight;
    private LinearLayout layoutGaliJodiDigit;
    private TextView titleText;

    private String gameId, gameName;
    /**
     * Fixed type sent both as the game-info query parameter and as the game_type extra to every
     * betting screen.
     */
    private String gameType = "gali";
    private RequestQueue requestQueue;
    /**
     * Starts from the can_play extra and is recomputed by parseGameStatus; it only decides whether
     * onResume fetches status again, while the tap handlers depend on isCloseTimePassed alone.
     */
    private boolean canPlayGame;
    /**
     * Set from the game-info result but read only for logging.
     */
    private boolean hasGaliResult = false;
    /**
     * Stays at its previous value when no close time is known, because checkTimePassed returns
     * before touching it.
     */
    private boolean isCloseTimePassed = false;
    private String closeTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_gali_play);

        requestQueue = Volley.newRequestQueue(this);

        extractIntentData();
        initializeViews();
        setupBackButton();

        if (gameName != null) titleText.setText(gameName);

        // Get close time from intent
        closeTime = getIntent().getStringExtra("close_time");

        // Check time passed
        checkTimePassed();

        // Fetch game status first if the game can be played; listeners are set up after the response
        if (canPlayGame) {
            // setupClickListeners runs inside the response or error callback, so this activity
            // attaches no handlers until the request finishes.
            fetchGameStatus();
        } else {
            setupClickListeners();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also follows onCreate on first start and runs again when returning from a
        // betting screen, so the close time is re-checked each time the screen is shown.
        checkTimePassed();

        // Re-fetch game status only if conditions allow
        if (canPlayGame && gameId != null) {
            fetchGameStatus();
        } else {
            setupClickListeners();
        }
    }

    private void extractIntentData() {
        Intent intent = getIntent();
        gameId = intent.getStringExtra("game_id");
        gameName = intent.getStringExtra("game_name");
        canPlayGame = intent.getBooleanExtra("can_play", false);
    }

    private void initializeViews() {
        layoutSingleDigitLeft = findViewById(R.id.layout_single_digit_left);
        layoutSingleDigitRight = findViewById(R.id.layout_single_digit_right);
        layoutGaliJodiDigit = findViewById(R.id.layout_gali_jodi_digit);
        titleText = findViewById(R.id.titleText);
    }

    private void setupBackButton() {
        ImageView btnPrevious = findViewById(R.id.btn_previous);
        btnPrevious.setOnClickListener(v -> finish());
    }

    /**
     * Compares only the time of day: the current time is formatted to hh:mm a and parsed back, so
     * it lands on the same default day as the parsed close time, and the seconds are dropped.
     */
    private void checkTimePassed() {
        try {
            if (closeTime == null || closeTime.isEmpty()) {
                Log.d("GaliGamePlay", "Close time info not available");
                return;
            }

            // The server writes English AM/PM markers, whatever the device's language.
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
            Date currentTime = new Date();
            String currentTimeStr = sdf.format(currentTime);
            Date current = sdf.parse(currentTimeStr);
            Date gameClose = sdf.parse(closeTime);

            // With a close time of 03:30 PM and a clock of 4:05 PM, 04:05 PM is after 03:30 PM and
            // the flag becomes true; at exactly 03:30 PM after() is false, so the game stays open
            // through the closing minute.
            isCloseTimePassed = current.after(gameClose);

            Log.d("GaliGamePlay", "Close time: " + closeTime);
            Log.d("GaliGamePlay", "Current time: " + currentTimeStr);
            Log.d("GaliGamePlay", "isCloseTimePassed: " + isCloseTimePassed);
        } catch (Exception e) {
            // An unparseable close time is treated as not passed, which leaves the options
            // enabled.
            Log.e("GaliGamePlay", "Error checking time: " + e.getMessage());
            isCloseTimePassed = false;
        }
    }

    /**
     * Counts a result as today's when the string contains today's date in yyyy-MM-dd form, so a
     * full timestamp with a time after the date still matches; empty text or the literal null
     * counts as not today.
     */
    private boolean isResultForToday(String resultDate) {
        try {
            if (resultDate == null || resultDate.isEmpty() || resultDate.equals("null")) return false;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            return resultDate.contains(sdf.format(new Date()));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Without an id there is nothing to query, so the handlers are attached from the state already
     * known.
     */
    private void fetchGameStatus() {
        if (gameId == null) {
            setupClickListeners();
            return;
        }

        String url = ApiHelper.SERVER + "api/native/game-info/?id=" + gameId + "&type=" + gameType;

        // Both callbacks end in setupClickListeners; on a network error, the state from the intent
        // and the local time check is used unchanged.
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET, url, null,
                response -> {
                    parseGameStatus(response);
                    setupClickListeners();
                },
                error -> setupClickListeners()
        );

        // The tag lets onDestroy cancel this request, so its callbacks are not delivered after the
        // activity is gone.
        request.setTag(this);
        requestQueue.add(request);
    }

    /**
     * A response whose status is not success leaves all state untouched; a JSONException part-way
     * through keeps whatever fields were already updated before it.
     */
    private void parseGameStatus(JSONObject response) {
        try {
            if (!"success".equals(response.optString("status", ""))) return;

            JSONObject results = response.getJSONObject("results");
            JSONObject gameInfo = results.getJSONObject("game");

            // Update close time if not set
            if (closeTime == null || closeTime.isEmpty()) {
                // A close time from the intent wins; the server value is only a fallback.
                closeTime = gameInfo.optString("close", "");
            }

            // Recheck time passed after updating closeTime
            checkTimePassed();

            // The result arrives as a JSON string inside the game object, so it is parsed a second
            // time; a missing field becomes an empty object.
            JSONObject result = new JSONObject(gameInfo.optString("result", "{}"));
            // Looks for digit, then result, then number, and falls back to the star placeholder
            // that isValidResult rejects.
            String digit = result.optString("digit", result.optString("result", result.optString("number", "*")));
            // A result with digit 7 and a time carrying today's date counts; the same digit with
            // another day's date, or a digit of **, does not.
            hasGaliResult = isValidResult(digit) && isResultForToday(result.optString("time", ""));

            // Update canPlayGame considering result and time
            canPlayGame = !hasGaliResult && !isCloseTimePassed && !results.optBoolean("bidclosed", false);

            Log.d("GaliGamePlay", "hasGaliResult=" + hasGaliResult);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blank text, the one- and two-star placeholders and the text null all mean no result has been
     * declared.
     */
    private boolean isValidResult(String digit) {
        return digit != null && !digit.trim().isEmpty() && !digit.equals("*") && !digit.equals("**") && !digit.equals("null");
    }

    /**
     * Replaces the handlers on all three layouts on every call, so the latest call decides both
     * the visual state and what a tap does.
     */
    private void setupClickListeners() {
        Log.d("GaliGamePlay", "Setting up click listeners");
        Log.d("GaliGamePlay", "Close time passed: " + isCloseTimePassed);

        if (isCloseTimePassed) {
            // Time over - Blur + Disabled
            applyBlurToAllLayouts(0.8f);
            setDisabledClickListeners();
        } else {
            removeBlurEffect();
            setNormalClickListeners();
        }
    }

    private void applyBlurToAllLayouts(float alpha) {
        ColorFilter filter = getBlurFilter();
        applyBlurToLayout(layoutSingleDigitLeft, filter, alpha);
        applyBlurToLayout(layoutSingleDigitRight, filter, alpha);
        applyBlurToLayout(layoutGaliJodiDigit, filter, alpha);
    }

    /**
     * Not a real blur: it cuts saturation to 30% and then halves the red, green and blue channels,
     * keeping alpha. A grey of 200 stays grey under desaturation and comes out at 100.
     */
    private ColorFilter getBlurFilter() {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0.3f);
        ColorMatrix darkMatrix = new ColorMatrix();
        darkMatrix.setScale(0.5f, 0.5f, 0.5f, 1f);
        matrix.postConcat(darkMatrix);
        return new ColorMatrixColorFilter(matrix);
    }

    /**
     * Only direct ImageView children get the filter; text and nested views are dimmed only through
     * the layout's alpha.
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
        removeBlurFromLayout(layoutSingleDigitLeft);
        removeBlurFromLayout(layoutSingleDigitRight);
        removeBlurFromLayout(layoutGaliJodiDigit);
    }

    /**
     * Reverses applyBlurToLayout step by step, so switching from closed back to open restores full
     * colour and opacity.
     */
    private void removeBlurFromLayout(LinearLayout layout) {
        if (layout != null) {
            for (int i = 0; i < layout.getChildCount(); i++) {
                View child = layout.getChildAt(i);
                if (child instanceof ImageView) {
                    ((ImageView) child).clearColorFilter();
                }
            }
            layout.setAlpha(1f);
        }
    }

    private void setNormalClickListeners() {
        layoutSingleDigitLeft.setOnClickListener(v -> startGameActivity(SingleDigitLeftActivity.class));
        layoutSingleDigitRight.setOnClickListener(v -> startGameActivity(SingleDigitRightActivity.class));
        layoutGaliJodiDigit.setOnClickListener(v -> startGameActivity(GaliJodiDigitActivity.class));
    }

    private void setDisabledClickListeners() {
        // One shared listener serves all three options.
        View.OnClickListener disabledAll = v -> Toast.makeText(this, "Game closed. Betting time has ended.", Toast.LENGTH_LONG).show();
        layoutSingleDigitLeft.setOnClickListener(disabledAll);
        layoutSingleDigitRight.setOnClickListener(disabledAll);
        layoutGaliJodiDigit.setOnClickListener(disabledAll);
    }

    /**
     * Every betting screen receives the same id, name and type, plus the close flag as computed
     * here.
     */
    private void startGameActivity(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        intent.putExtra("game_id", gameId);
        intent.putExtra("game_name", gameName);
        intent.putExtra("game_type", gameType);
        intent.putExtra("isCloseTimePassed", isCloseTimePassed);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (requestQueue != null) {
            // Cancels only the requests tagged with this activity, then stops this activity's own
            // queue.
            requestQueue.cancelAll(this);
            requestQueue.stop();
        }
    }

}
