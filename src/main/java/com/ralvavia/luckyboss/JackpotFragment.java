package com.ralvavia.luckyboss;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JackpotFragment extends Fragment {
    
    private static final String TAG = "JackpotFragment";
    private static final String API_BASE_URL = ApiHelper.SERVER + "api/native/";
    
    private ScrollView mainScrollView;
    private LinearLayout bottomActionContainer;
    private LinearLayout gamesContainer;
    private RequestQueue requestQueue;
    private List<GameData> gamesList;
    
    // Auto-refresh functionality
    private Handler refreshHandler;
    private Runnable refreshRunnable;
    private Handler resultRefreshHandler;
    private Runnable resultRefreshRunnable;
    private static final int REFRESH_INTERVAL = 5000; // 5 seconds
    private static final int RESULT_REFRESH_INTERVAL = 2000; // 2 seconds for results
    private boolean isRefreshing = false;
    private SwipeRefreshLayout swipeRefreshLayout;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_jackpot, container, false);
        
        initializeViews(view);
        setupBottomActions(view);
        setupSwipeRefresh();
        
        // Initialize network components
        requestQueue = Volley.newRequestQueue(requireContext());
        gamesList = new ArrayList<>();
        
        // Initialize refresh handlers
        refreshHandler = new Handler();
        // A no-argument Handler binds to the calling thread's looper, which is the main thread
        // here. The runnables and Volley's response callbacks all run on that thread, so gamesList
        // is never touched from two threads at once.
        resultRefreshHandler = new Handler();
        setupAutoRefresh();
        
        // Fetch games from API
        fetchJackpotGames();
        
        // Find scroll view
        ScrollView scrollView = view.findViewById(R.id.main_scroll_view);
        
        // Set up child scroll callback for SwipeRefreshLayout (not found yet when the screen is
        // restored in a new process)
        if (MainActivity.swipeRefreshLayout != null) {
            MainActivity.swipeRefreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
                // Returning true tells the layout that the child can still scroll up. Pull-to-refresh
                // therefore only starts once the scroll view is back at the top. This replaces any
                // callback set earlier on the activity's shared layout.
                @Override
                public boolean canChildScrollUp(@NonNull SwipeRefreshLayout parent, @NonNull View child) {
                    // Return true if ScrollView is scrolled down (scrollY > 0)
                    return scrollView.getScrollY() > 0;
                }
            });
        }
        
        return view;
    }
    
    private void initializeViews(View view) {
        mainScrollView = view.findViewById(R.id.main_scroll_view);
        bottomActionContainer = view.findViewById(R.id.bottom_action_container);
        LinearLayout bottomWallet = view.findViewById(R.id.action_wallet);
        // The wallet row is hidden whenever play is not allowed.
        if (!VisibilityController.isPlayAllowed()) bottomWallet.setVisibility(View.GONE);
        // Get reference to the games container - this is the LinearLayout inside ScrollView
        gamesContainer = view.findViewById(R.id.games_container);
        // If no view has this id, the scroll view's first child is used, but only if it is a
        // LinearLayout. Otherwise gamesContainer stays null, and displayGames and
        // updateGameResultsDisplay do nothing.
        if (gamesContainer == null) {
            // Fallback: get the first child of ScrollView
            ViewGroup scrollContent = (ViewGroup) mainScrollView.getChildAt(0);
            if (scrollContent instanceof LinearLayout) {
                gamesContainer = (LinearLayout) scrollContent;
            }
        }
    }
    
    private void setupSwipeRefresh() {
        // The SwipeRefreshLayout lives in MainActivity, so nothing to set up here
    }
    
    private void refreshAllGames() {
        // isRefreshing is cleared only by finishRefresh. Until then, both auto-refresh runnables
        // stop rescheduling and further refresh calls return here.
        if (isRefreshing) {
            return; // Already refreshing, prevent multiple requests
        }
        
        isRefreshing = true;
        Log.d(TAG, "Swipe refresh triggered - Restarting MainActivity");
        
        // Show refresh indicator
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
        
        // Stop any ongoing auto-refresh operations
        stopAutoRefresh();
        
        // Restart MainActivity with Jackpots section
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Get the activity
                    android.app.Activity activity = getActivity();
                    // The restart runs 300 ms later, so the fragment may be detached by then. A
                    // null or finishing activity is skipped, and isRefreshing then stays set.
                    if (activity != null && !activity.isFinishing()) {
                        // Create intent to restart MainActivity
                        android.content.Intent intent = new android.content.Intent(activity, MainActivity.class);
                        // CLEAR_TASK with NEW_TASK removes the current task's activities before
                        // the new MainActivity starts, so the jackpot screen is rebuilt from
                        // scratch.
                        intent.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK | android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Pass a flag to indicate we want to show Jackpots section
                        intent.putExtra("refrestgametype", "jackpot");
                        
                        // Start the new activity
                        startActivity(intent);
                        
                        // Finish current activity
                        activity.finish();
                        
                        Log.d(TAG, "MainActivity restarted successfully");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error restarting MainActivity: " + e.getMessage());
                    // Fallback - reset refresh state
                    finishRefresh();
                }
            }
        }, 300); // Small delay
    }
    
    private void fetchJackpotGamesForRefresh() {
        String url = API_BASE_URL + "gali-game/";
        
        JsonArrayRequest request = new JsonArrayRequest(
            com.android.volley.Request.Method.GET,
            url,
            null,
            response -> {
                Log.d(TAG, "Manual Refresh API Response: " + response.toString());
                parseAndDisplayGames(response);
                finishRefresh();
            },
            error -> {
                Log.e(TAG, "Manual Refresh API Error: " + error.toString());
                finishRefresh();
                showError("Failed to refresh games. Please try again.");
            }
        );
        
        // Tag so onDestroy can cancel it
        request.setTag(TAG);
        requestQueue.add(request);
    }
    
    /**
     * Also restarts both auto-refresh chains, which refreshAllGames stopped.
     */
    private void finishRefresh() {
        isRefreshing = false;
        
        // Hide refresh indicator
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        
        // Restart auto-refresh after manual refresh completes
        stopAutoRefresh();
        // Stopping first removes any pending posts, so restarting cannot leave two chains of the
        // same runnable running at double the rate.
        startAutoRefresh();
    }
    
    private void setupBottomActions(View view) {
        // Fund button
        view.findViewById(R.id.fund).setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), FundActivity.class));
        });
        
        // Withdraw button
        view.findViewById(R.id.withdraw).setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), WithdrawActivity.class));
        });
        
        // Chat button
        view.findViewById(R.id.chat).setOnClickListener(v -> {
            openWhatsApp();
        });
        
        // Call button
        view.findViewById(R.id.call).setOnClickListener(v -> {
            makePhoneCall();
        });
    }
    
    private void setupAutoRefresh() {
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                // Each run reschedules itself only while this check holds. Once the fragment is
                // removed or isRefreshing is set, the chain ends, and only startAutoRefresh starts
                // it again.
                if (isAdded() && !isDetached() && !isRefreshing) {
                    // Update real-time status without API call
                    updateRealTimeStatus();
                    
                    // Schedule next status update
                    refreshHandler.postDelayed(this, REFRESH_INTERVAL);
                }
            }
        };
        
        resultRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                // This polls the games endpoint every 2 s while the fragment is resumed. The 5 s
                // status runnable makes no network call.
                if (isAdded() && !isDetached() && !isRefreshing) {
                    // Automatically refresh games from API for results
                    fetchJackpotGamesForResults();
                    
                    // Schedule next result refresh
                    resultRefreshHandler.postDelayed(this, RESULT_REFRESH_INTERVAL);
                }
            }
        };
    }
    
    private void updateRealTimeStatus() {
        // Update status for all games based on current time
        boolean statusChanged = false;
        for (GameData game : gamesList) {
            GameData.GameStatus oldStatus = game.gameStatus;
            game.updateRealTimeStatus();
            
            if (oldStatus != game.gameStatus) {
                statusChanged = true;
            }
        }
        
        // If any game status changed, update the display
        if (statusChanged) {
            // OPEN/CLOSED text, its colour, and the PLAY button's alpha are set only when a card
            // is built. A status change therefore rebuilds every card, whereas a result change
            // only rewrites text in place.
            displayGames();
        }
    }
    
    private void startAutoRefresh() {
        if (refreshHandler != null && refreshRunnable != null) {
            refreshHandler.postDelayed(refreshRunnable, REFRESH_INTERVAL);
        }
        if (resultRefreshHandler != null && resultRefreshRunnable != null) {
            resultRefreshHandler.postDelayed(resultRefreshRunnable, RESULT_REFRESH_INTERVAL);
        }
    }
    
    private void stopAutoRefresh() {
        if (refreshHandler != null && refreshRunnable != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
        }
        if (resultRefreshHandler != null && resultRefreshRunnable != null) {
            resultRefreshHandler.removeCallbacks(resultRefreshRunnable);
        }
    }
    
    private void fetchJackpotGames() {
        String url = API_BASE_URL + "gali-game/";
        
        JsonArrayRequest request = new JsonArrayRequest(
            com.android.volley.Request.Method.GET,
            url,
            null,
            response -> {
                Log.d(TAG, "API Response: " + response.toString());
                parseAndDisplayGames(response);
            },
            error -> {
                Log.e(TAG, "API Error: " + error.toString());
                showError("Failed to load games. Please try again.");
            }
        );
        
        // Tag so onDestroy can cancel it
        request.setTag(TAG);
        requestQueue.add(request);
    }
    
    private void fetchJackpotGamesForResults() {
        String url = API_BASE_URL + "gali-game/";
        
        JsonArrayRequest request = new JsonArrayRequest(
            com.android.volley.Request.Method.GET,
            url,
            null,
            response -> {
                Log.d(TAG, "Result Refresh Response: " + response.toString());
                updateGameResults(response);
            },
            error -> {
                Log.e(TAG, "Result Refresh Error: " + error.toString());
                // Don't show error toast for auto-refresh
            }
        );
        
        // Tag so onDestroy can cancel it
        request.setTag(TAG);
        requestQueue.add(request);
    }
    
    private void updateGameResults(JSONArray jsonArray) {
        try {
            boolean resultsChanged = false;
            
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject gameJson = jsonArray.getJSONObject(i);
                // Results are matched to existing games by code. A code not in gamesList is
                // ignored, and no game is added or removed here. Only parseAndDisplayGames changes
                // the list.
                String gameCode = gameJson.optString("code", "");
                String newResult = gameJson.optString("result", "**");
                
                // Find corresponding game in gamesList and update result
                for (GameData game : gamesList) {
                    if (game.code.equals(gameCode)) {
                        if (!game.result.equals(newResult)) {
                            game.result = newResult;
                            game.displayResult = newResult;
                            resultsChanged = true;
                        }
                        // Only the first game with a matching code is updated.
                        break;
                    }
                }
            }
            
            // If any results changed, update the display
            if (resultsChanged) {
                updateGameResultsDisplay();
            }
        } catch (Exception e) {
            // A malformed entry aborts the loop. Games updated before it keep their new result in
            // gamesList, but the screen is redrawn only if a later poll finds a change.
            Log.e(TAG, "Error updating game results: " + e.getMessage());
        }
    }
    
    private void updateGameResultsDisplay() {
        if (gamesContainer == null) return;
        
        // Update result display for each game card
        for (int i = 1; i < gamesContainer.getChildCount(); i++) { // Skip title at index 0
            View child = gamesContainer.getChildAt(i);
            if (child instanceof LinearLayout) {
                // Card i belongs to gamesList entry i-1 only because displayGames adds one card
                // per game in list order after the title. For example, child 3 shows
                // gamesList.get(2).
                updateResultInCard((LinearLayout) child, i - 1); // -1 because title is at index 0
            }
        }
    }
    
    private void updateResultInCard(LinearLayout cardView, int gameIndex) {
        try {
            if (gameIndex >= 0 && gameIndex < gamesList.size()) {
                GameData game = gamesList.get(gameIndex);
                
                // Find the result TextView in the card structure
                LinearLayout mainContainer = (LinearLayout) cardView.getChildAt(0);
                // This walk hard-codes the card tree built by createGameCard: card, then
                // mainContainer at 0, then contentSection at 0, then the centre info column at 1,
                // then the result TextView at 1. The CHART column stays child 0 even when hidden,
                // because a GONE view is still a child. Reordering any addView call in the card
                // builders breaks this lookup. The cast failure is caught and only logged.
                LinearLayout contentSection = (LinearLayout) mainContainer.getChildAt(0);
                LinearLayout gameInfoSection = (LinearLayout) contentSection.getChildAt(1); // Game info section is at index 1
                
                // The result TextView is the second child in gameInfoSection
                if (gameInfoSection.getChildCount() >= 2) {
                    TextView resultTextView = (TextView) gameInfoSection.getChildAt(1);
                    resultTextView.setText(game.displayResult);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error updating result in card: " + e.getMessage());
        }
    }
    
    private void parseAndDisplayGames(JSONArray jsonArray) {
        try {
            // The list is cleared before parsing. A bad entry therefore leaves it holding only the
            // entries before it, and displayGames is not called.
            gamesList.clear();
            
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject gameJson = jsonArray.getJSONObject(i);
                GameData game = new GameData(gameJson);
                gamesList.add(game);
            }
            
            // Display the games
            displayGames();
            
        } catch (JSONException e) {
            Log.e(TAG, "JSON Parsing Error: " + e.getMessage());
            showError("Error parsing game data");
        }
    }
    
    private void displayGames() {
        if (gamesContainer == null) return;
        
        // Remove existing game cards (keep title at index 0)
        removeExistingGameCards();
        
        // Add new game cards
        for (GameData game : gamesList) {
            LinearLayout gameItem = createGameCard(game);
            gamesContainer.addView(gameItem);
        }
    }
    
    private void removeExistingGameCards() {
        // Remove all views except the title (at index 0)
        int childCount = gamesContainer.getChildCount();
        // Removing from the end keeps the remaining indices valid. Stopping at 1 keeps the title
        // at index 0.
        for (int i = childCount - 1; i >= 1; i--) {
            gamesContainer.removeViewAt(i);
        }
    }
    
    private LinearLayout createGameCard(GameData game) {
        // Main container with thick border
        LinearLayout container = new LinearLayout(requireContext());
        container.setOrientation(LinearLayout.VERTICAL);
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(dpToPx(4), dpToPx(2), dpToPx(4), dpToPx(4));
        container.setLayoutParams(params);
        container.setBackgroundResource(R.drawable.game_card_thick_border);
        container.setPadding(0, 0, 0, 0);
        
        // Inner container for content
        LinearLayout mainContainer = new LinearLayout(requireContext());
        mainContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        );
        mainContainer.setLayoutParams(mainParams);
        mainContainer.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        
        // Content section with 3-column layout
        LinearLayout contentSection = createContentSection(game);
        mainContainer.addView(contentSection);
        
        // Divider line
        View divider = createDivider();
        mainContainer.addView(divider);
        
        // Time section
        LinearLayout timeSection = createTimeSection(game);
        mainContainer.addView(timeSection);
        
        // Click listener for the entire card 
        if(VisibilityController.isPlayAllowed())container.setOnClickListener(v -> {
            // Add haptic feedback
            v.performHapticFeedback(android.view.HapticFeedbackConstants.CONTEXT_CLICK);
            
            // Open the game play only while betting is open
            if (game.canPlayGame) {
                // The click listener is attached only when play is allowed. Without it, the card
                // has no tap action.
                openGamePlay(game);
            } else {
                Toast.makeText(getContext(), "Betting is closed", Toast.LENGTH_SHORT).show();
            }
        });
        
        // Visual feedback - container color change on tap
        container.setClickable(true);
        container.setFocusable(true);
        
        // Add touch feedback
        container.setOnTouchListener((v, event) -> {
            // Pressing swaps in a plain grey rounded background. Release or cancel restores the
            // card border drawable.
            switch (event.getAction()) {
                case android.view.MotionEvent.ACTION_DOWN:
                    // Light background on press
                    android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable();
                    drawable.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
                    drawable.setColor(0xFFF0F0F0); // Light grey background
                    drawable.setStroke(dpToPx(1), 0xFFCCCCCC);
                    drawable.setCornerRadius(dpToPx(8));
                    v.setBackground(drawable);
                    break;
                case android.view.MotionEvent.ACTION_UP:
                case android.view.MotionEvent.ACTION_CANCEL:
                    // Return to original
                    v.setBackgroundResource(R.drawable.game_card_thick_border);
                    break;
            }
            // Returning false leaves the event unconsumed, so the click listener still fires after
            // the press feedback.
            return false; // Allow click to proceed
        });
        
        container.addView(mainContainer);
        return container;
    }
    
    private LinearLayout createContentSection(GameData game) {
        LinearLayout contentSection = new LinearLayout(requireContext());
        contentSection.setOrientation(LinearLayout.HORIZONTAL);
        contentSection.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
        contentSection.setGravity(android.view.Gravity.CENTER_VERTICAL);
        // Set minimum height to accommodate text
        contentSection.setMinimumHeight(dpToPx(60));
        // These values are raw pixels, not dp, and replace the 12 dp padding set above. The visual
        // gap therefore varies with screen density.
        if(!VisibilityController.isPlayAllowed()) contentSection.setPadding(10, 10, 130, 10);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        contentSection.setLayoutParams(contentParams);
        contentSection.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        
        // Left - Chart button
        LinearLayout leftSection = createActionSection("CHART", R.drawable.ic_chart, v -> openChart(game));
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        leftParams.setMarginEnd(dpToPx(12));
        leftSection.setLayoutParams(leftParams);
        contentSection.addView(leftSection);
        
        // Center - Game name and result
        LinearLayout centerSection = createGameInfoSection(game);
        LinearLayout.LayoutParams centerParams = new LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1.0f
        );
        centerParams.setMargins(dpToPx(8), 0, dpToPx(8), 0);
        centerSection.setLayoutParams(centerParams);
        // Make center section non-clickable to avoid conflicts
        centerSection.setClickable(false);
        // With this column not clickable, taps on the name or result reach the card's listener.
        centerSection.setFocusable(false);
        contentSection.addView(centerSection);
        
        // Right - Play button
        LinearLayout rightSection = createActionSection("PLAY", R.drawable.ic_play, v -> {
            if (game.canPlayGame) {
                openGamePlay(game);
            } else {
                Toast.makeText(getContext(), "Betting is closed", Toast.LENGTH_SHORT).show();
            }
        });
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        rightParams.setMarginStart(dpToPx(12));
        rightSection.setLayoutParams(rightParams);
        
        // Set opacity for PLAY button if closed
        if (!game.canPlayGame) {
            rightSection.setAlpha(0.5f);
            // setOnClickListener in createActionSection made this view clickable. Clearing it must
            // come after, and it does. A tap on a closed PLAY button then falls through to the
            // card, which shows "Betting is closed".
            rightSection.setClickable(false); // Disable click if closed
        }
        
        contentSection.addView(rightSection);
        
        return contentSection;
    }
    
    private LinearLayout createActionSection(String title, int iconRes, View.OnClickListener clickListener) {
        LinearLayout section = new LinearLayout(requireContext());
        section.setOrientation(LinearLayout.VERTICAL);
        section.setGravity(android.view.Gravity.CENTER);
        section.setBackgroundResource(R.drawable.ripple_light_black);
        section.setOnClickListener(clickListener);
        section.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        // When play is not allowed, every action column is hidden except CHART, which the next
        // line forces visible. In that mode only PLAY is gone.
        if (!VisibilityController.isPlayAllowed()) section.setVisibility(View.GONE);
        if (title.equals("CHART")) section.setVisibility(View.VISIBLE);
        ImageView icon = new ImageView(requireContext());
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
            dpToPx(46), dpToPx(46)
        );
        icon.setLayoutParams(iconParams);
        icon.setBackgroundResource(R.drawable.circle_yellow_bg);
        icon.setImageResource(iconRes);
        icon.setPadding(dpToPx(15), dpToPx(15), dpToPx(15), dpToPx(15));
        section.addView(icon);
        
        // Title below icon (bold)
        TextView titleText = new TextView(requireContext());
        titleText.setText(title);
        titleText.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.black));
        titleText.setTextSize(12);
        titleText.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        titleParams.setMargins(0, dpToPx(4), 0, 0);
        titleText.setLayoutParams(titleParams);
        titleText.setGravity(android.view.Gravity.CENTER);
        section.addView(titleText);
        
        return section;
    }
    
    private LinearLayout createGameInfoSection(GameData game) {
        LinearLayout infoSection = new LinearLayout(requireContext());
        infoSection.setOrientation(LinearLayout.VERTICAL);
        infoSection.setGravity(android.view.Gravity.CENTER);
        
        // Game Name (bold and larger)
        TextView gameName = new TextView(requireContext());
        gameName.setText(game.name);
        gameName.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.black));
        gameName.setTextSize(16);
        gameName.setTypeface(null, Typeface.BOLD);
        gameName.setGravity(android.view.Gravity.CENTER);
        infoSection.addView(gameName);
        
        // Game Result (large and bold)
        TextView gameResult = new TextView(requireContext());
        gameResult.setText(game.displayResult); // Use displayResult instead of result
        gameResult.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.black));
        gameResult.setTextSize(16);
        gameResult.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams resultParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        resultParams.setMargins(0, dpToPx(4), 0, 0);
        gameResult.setLayoutParams(resultParams);
        gameResult.setGravity(android.view.Gravity.CENTER);
        infoSection.addView(gameResult);
        
        // Status text under result (OPEN/CLOSED)
        TextView statusText = new TextView(requireContext());
        String status = game.canPlayGame ? "OPEN" : "CLOSED";
        int bgColor = game.canPlayGame ? ContextCompat.getColor(requireContext(),R.color.green) : ContextCompat.getColor(requireContext(), R.color.red);
        statusText.setText(status);
        statusText.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.white)); // White text for contrast
        statusText.setTextSize(12);
        statusText.setTypeface(null, Typeface.BOLD);
        statusText.setBackgroundColor(bgColor);
        statusText.setPadding(dpToPx(8), dpToPx(2), dpToPx(8), dpToPx(2));
        statusText.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        statusParams.setMargins(0, dpToPx(4), 0, 0);
        statusText.setLayoutParams(statusParams);
        infoSection.addView(statusText);
        
        return infoSection;
    }
    
    private View createDivider() {
        View divider = new View(requireContext());
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dpToPx(1)
        );
        dividerParams.setMargins(dpToPx(12), 0, dpToPx(12), 0);
        divider.setLayoutParams(dividerParams);
        divider.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.yellow_bg));
        divider.setAlpha(0.3f); // Light divider
        return divider;
    }
    
    private LinearLayout createTimeSection(GameData game) {
        LinearLayout timeSection = new LinearLayout(requireContext());
        timeSection.setOrientation(LinearLayout.HORIZONTAL);
        timeSection.setBackgroundColor(Color.TRANSPARENT);
        timeSection.setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8));
        timeSection.setGravity(android.view.Gravity.CENTER); // center content horizontally
        
        LinearLayout.LayoutParams timeSectionParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        timeSection.setLayoutParams(timeSectionParams);
        timeSection.setClickable(false);
        timeSection.setFocusable(false);
        
        // Apply formatting to the open time (converts am/pm to AM/PM)
        String openTime = formatTimeWithUpperCaseAmPm(game.open);
        
        TextView timeTextView = new TextView(requireContext());
        timeTextView.setText("OPEN: " + openTime);
        timeTextView.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.black));
        timeTextView.setTextSize(12);
        timeTextView.setTypeface(null, Typeface.BOLD);
        timeTextView.setGravity(android.view.Gravity.CENTER);
        
        timeSection.addView(timeTextView);
        
        return timeSection;
    }
    
    /**
     * Convert am/pm to AM/PM in time strings
     * @param time Time string to format
     * @return Formatted time string with AM/PM in uppercase
     */
    private String formatTimeWithUpperCaseAmPm(String time) {
        // A null input comes back as null. Every occurrence is uppercased, so "10:00 pm" becomes
        // "10:00 PM".
        if (time != null) {
            return time.replace("am", "AM").replace("pm", "PM");
        }
        return time;
    }
    
    private LinearLayout createTimeItem(String timeText, boolean isStart) {
        LinearLayout timeItem = new LinearLayout(requireContext());
        timeItem.setOrientation(LinearLayout.HORIZONTAL);
        timeItem.setGravity(isStart ? android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL : android.view.Gravity.END | android.view.Gravity.CENTER_VERTICAL);
        TextView timeTextView = new TextView(requireContext());
        timeTextView.setText(timeText);
        timeTextView.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.black));
        timeTextView.setTextSize(12);
        timeTextView.setTypeface(null, Typeface.BOLD);
        timeItem.addView(timeTextView);
        return timeItem;
    }

    
    private void openChart(GameData game) {
        try {
            Intent intent = new Intent(getActivity(), ChartActivity.class);
            intent.putExtra("game_id", game.code);
            intent.putExtra("game_name", game.name);
            intent.putExtra("game_type", "gali");
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getContext(), "Chart feature coming soon", Toast.LENGTH_SHORT).show();
        }
    }
    
    private void openGamePlay(GameData game) {
        if(VisibilityController.isPlayAllowed()) {
        try {
            Intent intent = new Intent(getActivity(), GamePlayGaliActivity.class);
            intent.putExtra("game_id", game.code);
            intent.putExtra("game_name", game.name);
            intent.putExtra("game_type", "gali");
            intent.putExtra("can_play", game.canPlayGame);
            intent.putExtra("open_time", game.open);
            intent.putExtra("close_time", game.close);
            intent.putExtra("result", game.result);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getContext(), "Game play feature coming soon", Toast.LENGTH_SHORT).show();
        }
        }
    }

    private void openWhatsApp() {
        try {
            // Fetch phone number from API settings
            ApiHelper.fetchSettings(new ApiHelper.SettingsCallback() {
                @Override
                public void onPhoneNumberReceived(String phoneNumber) {
                    Log.d(TAG, "Received phone number from API for WhatsApp: " + phoneNumber);

                    // Clean the phone number (remove spaces, dashes, etc.)
                    String cleanNumber = phoneNumber.replaceAll("[^0-9+]", "");
                    // The "+" survives this step and is stripped in formatPhoneNumberForWhatsApp.
                    // A result shorter than 10 digits is rejected below.
                    Log.d(TAG, "Cleaned phone number for WhatsApp: " + cleanNumber);

                    // Format the number for WhatsApp
                    String formattedNumber = formatPhoneNumberForWhatsApp(cleanNumber);
                    Log.d(TAG, "Formatted WhatsApp number: " + formattedNumber);

                    // Check if we have a valid number after formatting
                    if (formattedNumber != null && formattedNumber.length() >= 10) {
                        Log.d(TAG, "Valid phone number detected, opening WhatsApp");
                        openWhatsAppChat(formattedNumber);
                    } else {
                        Log.e(TAG, "Invalid phone number from API: " + cleanNumber);
                        showError("Invalid phone number from API");
                    }
                }

                @Override
                public void onError(String error) {
                    Log.e(TAG, "API Error while fetching number for WhatsApp: " + error);
                    showError("Failed to get phone number: " + error);
                }

                @Override
                public void onSettingsReceived(org.json.JSONObject response) {
                    // Not used for phone fetching
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "Exception in openWhatsApp", e);
            Toast.makeText(getContext(), "Cannot open WhatsApp", Toast.LENGTH_SHORT).show();
        }
    }

    private String formatPhoneNumberForWhatsApp(String phoneNumber) {
        try {
            // Strip the + sign
            phoneNumber = phoneNumber.replace("+", "");

            // If number starts with 91 and has at least 12 digits, keep as is
            if (phoneNumber.startsWith("91") && phoneNumber.length() >= 12) {
                // Country code handling assumes 91. For example, "911234567890" (12 digits, starts
                // with 91) is kept as is.
                return phoneNumber;
            }

            // If number has exactly 10 digits, add 91 prefix
            if (phoneNumber.length() == 10) {
                // For example, "1234567890" becomes "911234567890".
                return "91" + phoneNumber;
            }

            // If number has more than 10 digits, keep the last 10 with 91 prefix
            if (phoneNumber.length() > 10) {
                // For example, "001234567890" is 12 digits but does not start with 91, so it
                // becomes "911234567890".
                String last10Digits = phoneNumber.substring(phoneNumber.length() - 10);
                return "91" + last10Digits;
            }

            // Otherwise return as is
            return phoneNumber;

        } catch (Exception e) {
            Log.e(TAG, "Error formatting phone number for WhatsApp: " + e.getMessage());
            return phoneNumber;
        }
    }

    private void openWhatsAppChat(String phoneNumber) {
        try {
            // Default WhatsApp message template for jackpot games
            String defaultMessage = "Hello, I need help with the game";

            // URL encode the message
            String encodedMessage = Uri.encode(defaultMessage);

            // Create WhatsApp URL in wa.me format
            String whatsappUrl = "https://wa.me/" + phoneNumber + "?text=" + encodedMessage;
            Log.d(TAG, "Opening WhatsApp with URL: " + whatsappUrl);

            // Primary WhatsApp intent
            Intent whatsappIntent = new Intent(Intent.ACTION_VIEW);
            whatsappIntent.setData(Uri.parse(whatsappUrl));
            // The intent is tried with WhatsApp, then WhatsApp Business, then with no package so
            // any handler for the https link can open it.
            whatsappIntent.setPackage("com.whatsapp");

            // Check if WhatsApp is installed
            if (whatsappIntent.resolveActivity(requireContext().getPackageManager()) != null) {
                startActivity(whatsappIntent);
                Log.d(TAG, "WhatsApp opened successfully");
            } else {
                Log.d(TAG, "WhatsApp not found, trying WhatsApp Business");

                // Try WhatsApp Business
                Intent whatsappBusinessIntent = new Intent(Intent.ACTION_VIEW);
                whatsappBusinessIntent.setData(Uri.parse(whatsappUrl));
                whatsappBusinessIntent.setPackage("com.whatsapp.w4b");

                if (whatsappBusinessIntent.resolveActivity(requireContext().getPackageManager()) != null) {
                    startActivity(whatsappBusinessIntent);
                    Log.d(TAG, "WhatsApp Business opened successfully");
                } else {
                    Log.d(TAG, "No WhatsApp app found, opening in browser");

                    // Fallback to browser - use the same WhatsApp URL
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(whatsappUrl));
                    // This fallback is started without a resolve check. If nothing handles it, the
                    // exception is caught below and reported as a toast.
                    startActivity(browserIntent);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to open WhatsApp", e);
            showError("Failed to open WhatsApp");
        }
    }
    
    private void makeCall(String phoneNumber) {
        try {
            // Create the tel: URI with the phone number
            String telUri = "tel:" + phoneNumber;
            Log.d(TAG, "Preparing dial intent with URI: " + telUri);

            // Create dial intent (doesn't need CALL_PHONE permission)
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(telUri));

            // Start the dialer
            startActivity(intent);
            Log.d(TAG, "Dialer intent started successfully");

        } catch (Exception e) {
            Log.e(TAG, "Failed to open dialer", e);
            showError("Failed to open phone dialer");
        }
    }
    
    private void makePhoneCall() {
        try {
            // Fetch phone number from API settings
            ApiHelper.fetchSettings(new ApiHelper.SettingsCallback() {
                @Override
                public void onPhoneNumberReceived(String phoneNumber) {
                    Log.d(TAG, "Received phone number from API: " + phoneNumber);
                    
                    // Clean the phone number (remove spaces, dashes, etc.)
                    String cleanNumber = phoneNumber.replaceAll("[^0-9]", "");
                    // Unlike the WhatsApp path, this keeps digits only, so a leading "+" is
                    // dropped and no 91 prefix is added.
                    Log.d(TAG, "Cleaned phone number: " + cleanNumber);
                    
                    // Validate the number (at least 10 digits)
                    if (cleanNumber.length() >= 10) {
                        Log.d(TAG, "Valid phone number detected, opening dialer");
                        makeCall(cleanNumber);
                    } else {
                        Log.e(TAG, "Invalid phone number from API: " + cleanNumber);
                        showError("Invalid phone number from API");
                    }
                }
                
                @Override
                public void onError(String error) {
                    Log.e(TAG, "API Error: " + error);
                    showError("Failed to get phone number: " + error);
                }

                @Override
                public void onSettingsReceived(JSONObject response) {

                }
            });
            
        } catch (Exception e) {
            Toast.makeText(getContext(), "Cannot make phone call", Toast.LENGTH_SHORT).show();
        }
    }
    
    private void showError(String message) {
        // Also called from OkHttp's thread (the chat and call buttons), so the toast goes to the UI thread.
        android.app.Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
        }
    }
    
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // For example, at density 2.75, 46 dp is 126.5 and rounds to 127 px.
        return Math.round(dp * density);
    }
    
    @Override
    public void onResume() {
        // Paired with stopAutoRefresh in onPause, so polling only runs while the fragment is
        // resumed.
        super.onResume();
        // Start auto-refresh when fragment becomes visible
        startAutoRefresh();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Stop auto-refresh when fragment is not visible
        stopAutoRefresh();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clean up handler
        stopAutoRefresh();
        // Clean up network requests
        if (requestQueue != null) {
            // All three fetch methods tag their requests with TAG, so this cancels any that are
            // still pending.
            requestQueue.cancelAll(TAG);
            requestQueue.stop();
        }
    }
    
    // Data class for game information
    public static class GameData {
        public String game;
        public String name;
        public String code;
        public String open;
        public String close;
        public boolean isopen;
        public boolean isclose;
        public boolean isactive;
        public String result;
        public String displayResult;
        public GameStatus gameStatus;
        public boolean canPlayGame; // Based on time logic, not just API status
        
        public enum GameStatus {
            BID_OPEN,           // Close time not passed
            GAME_CLOSED         // Close time passed
        }
        
        /**
         * Parses one game object. Missing string fields become "", missing flags become false, and
         * a missing result becomes "**". Status is computed once here from the device clock.
         */
        public GameData(JSONObject json) throws JSONException {
            this.game = json.optString("game", "");
            this.name = json.optString("name", "");
            this.code = json.optString("code", "");
            this.open = json.optString("open", "");
            this.close = json.optString("close", "");
            this.isopen = json.optBoolean("isopen", false);
            this.isclose = json.optBoolean("isclose", false);
            this.isactive = json.optBoolean("isactive", false);
            // "**" is the placeholder for a missing result. updateGameResults uses the same
            // default, so a game with no result does not count as changed on every poll.
            this.result = json.optString("result", "**");
            // displayResult starts equal to result. Both are overwritten together by
            // updateGameResults, which is what the cards show.
            this.displayResult = result;
            
            // Use time-based logic instead of API status
            this.gameStatus = determineGameStatus();
            // canPlayGame is derived only from gameStatus. Anything that changes gameStatus must
            // reset it too, as updateRealTimeStatus does.
            this.canPlayGame = (gameStatus == GameStatus.BID_OPEN);
        }
        
        /**
         * Recomputed on each 5 s tick from the device clock. The server's isopen/isclose flags
         * play no part.
         */
        private GameStatus determineGameStatus() {
            try {
                // Get current time (the server writes English AM/PM markers)
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
                Date currentTime = new Date();
                String currentTimeStr = sdf.format(currentTime);
                Date current = sdf.parse(currentTimeStr);
                
                // Parse close time (an unparseable value means closed)
                Date gameClose = sdf.parse(close);
                
                // Check if close time has passed (using cross-day logic)
                if (isCloseTimePassed()) {
                    // Close time passed - game closed
                    return GameStatus.GAME_CLOSED;
                } else {
                    // Not passed close time - bid is open
                    return GameStatus.BID_OPEN;
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Error determining game status: " + e.getMessage());
                return GameStatus.GAME_CLOSED; // Default to closed on error
            }
        }
        
        /**
         * Returns false on any parse failure. determineGameStatus parses close before calling
         * this, so a bad close never gets here. Only an unparseable open lands in this catch, and
         * the game is then reported open.
         */
        public boolean isCloseTimePassed() {
            try {
                // The AM/PM marker is read in English, as the server writes open and close,
                // whatever the device's language.
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
                Date currentTime = new Date();
                // Formatting now as "hh:mm a" and parsing it back drops the date. Both current and
                // the parsed open and close times then fall on the same base day, so only the time
                // of day is compared. At 3:45 PM against a close of "05:00 PM", current is not
                // after close, so the game is still open.
                String currentTimeStr = sdf.format(currentTime);
                Date current = sdf.parse(currentTimeStr);
                
                // Parse close and open times
                Date gameClose = sdf.parse(close);
                Date gameOpen = sdf.parse(open);
                
                // If close time is before open time, it's a cross-day market
                if (gameClose.before(gameOpen)) {
                    // Market opens today and closes tomorrow
                    // Compare against the close time moved one day ahead
                    Calendar cal = Calendar.getInstance();
                    // A cross-day market is one where close is earlier in the day than open. For
                    // example, with open "10:00 PM" and close "02:00 AM", current is compared with
                    // 02:00 AM on the following day. A current time before open is past midnight,
                    // so it moves to the following day too: the game is closed from 02:00 AM until
                    // open.
                    cal.setTime(gameClose);
                    cal.add(Calendar.DAY_OF_YEAR, 1); // Add 1 day to close time
                    Date gameCloseNextDay = cal.getTime();
                    if (current.before(gameOpen)) {
                        cal.setTime(current);
                        cal.add(Calendar.DAY_OF_YEAR, 1);
                        current = cal.getTime();
                    }
                    
                    return current.after(gameCloseNextDay);
                } else {
                    // Normal case - same day market
                    // Close time has passed if current time > close time
                    return current.after(gameClose);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error checking close time: " + e.getMessage());
                return false;
            }
        }
        
        public void updateRealTimeStatus() {
            // Recalculate status based on current time
            // The fragment compares the old and new gameStatus to decide whether to redraw.
            this.gameStatus = determineGameStatus();
            this.canPlayGame = (gameStatus == GameStatus.BID_OPEN);
        }
    }
}
