/*
 * Loads the main games with a Volley GET on every resume and rebuilds the card list from each
 * answer. The request queue and the view fields belong to the current view: they are set in
 * onViewCreated, and the queue is cancelled and stopped in onDestroyView, so the response
 * callbacks check that the fragment still has a view before touching it.
 * VisibilityController.isPlayAllowed gates the wallet row, each PLAY button and the opening of
 * GamePlayActivity, while a closed game keeps a dimmed PLAY that checks its status again when
 * tapped.
 */
package com.ralvavia.luckyboss;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main-games tab: one card per game from main-game/, each with CHART and PLAY, and a bottom
 * row of chat, add fund, withdraw and call. The rows are parsed with JackpotFragment.GameData,
 * which computes canPlayGame from the device clock. MainActivity's swipe-to-refresh re-creates
 * this fragment, and the list is also reloaded on every resume.
 */
public class MainGameFragment extends Fragment {

    /**
     * Also serves as the Volley request tag, so onDestroyView cancels only this fragment's
     * requests.
     */
    private static final String TAG = "MainGameFragment";
    private static final String API_BASE_URL = ApiHelper.SERVER + "api/native/";

    private LinearLayout gamesContainer;
    private TextView messageText;
    /**
     * Made afresh for each view and stopped along with it.
     */
    private RequestQueue requestQueue;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_game, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        gamesContainer = view.findViewById(R.id.main_games_container);
        messageText = view.findViewById(R.id.main_games_message);
        requestQueue = Volley.newRequestQueue(requireContext());

        // The wallet actions are hidden whenever play is not allowed, as on the jackpot tab.
        if (!VisibilityController.isPlayAllowed()) {
            view.findViewById(R.id.action_wallet).setVisibility(View.GONE);
        }
        view.findViewById(R.id.fund).setOnClickListener(v -> open(FundActivity.class));
        view.findViewById(R.id.withdraw).setOnClickListener(v -> open(WithdrawActivity.class));
        view.findViewById(R.id.chat).setOnClickListener(v -> open(ChatActivity.class));
        view.findViewById(R.id.call).setOnClickListener(v -> open(CallActivity.class));

        // Pull-to-refresh on MainActivity's layout may start only once the list is at the top.
        ScrollView scrollView = view.findViewById(R.id.main_scroll_view);
        // The static field may be null, and then no callback is set. A scroll offset above zero
        // tells SwipeRefreshLayout that the child can still scroll up, so the pull scrolls the
        // list instead.
        if (MainActivity.swipeRefreshLayout != null) {
            MainActivity.swipeRefreshLayout.setOnChildScrollUpCallback(
                    (parent, child) -> scrollView.getScrollY() > 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also reloads on return from GamePlayActivity, so results and open/closed are current.
        fetchMainGames();
    }

    private void fetchMainGames() {
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET,
                API_BASE_URL + "main-game/", null,
                response -> {
                    Log.d(TAG, "API Response: " + response.toString());
                    displayGames(response);
                },
                error -> {
                    Log.e(TAG, "API Error: " + error.toString());
                    // The error can arrive after the view is gone, when messageText would belong
                    // to a discarded layout.
                    if (!isAdded() || getView() == null) return;
                    messageText.setText("Failed to load games");
                    messageText.setVisibility(View.VISIBLE);
                    showError("Failed to load games. Please try again.");
                });
        request.setTag(TAG);
        requestQueue.add(request);
    }

    private void displayGames(JSONArray games) {
        // The same guard for a success answer that arrives late.
        if (!isAdded() || getView() == null || getActivity() == null) return;
        // Cleared first so a reload replaces the cards instead of adding to them.
        gamesContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < games.length(); i++) {
            JSONObject row = games.optJSONObject(i);
            // Entries that are not objects are skipped, and a row that fails to parse is logged
            // and left out, so one bad row does not hide the others.
            if (row == null) continue;
            try {
                gamesContainer.addView(createGameCard(inflater, new JackpotFragment.GameData(row)));
            } catch (JSONException e) {
                Log.e(TAG, "JSON Parsing Error: " + e.getMessage());
            }
        }
        // Counts only the cards actually added: if all three rows of an answer fail to parse, "No
        // games available" shows.
        boolean empty = gamesContainer.getChildCount() == 0;
        messageText.setText("No games available");
        messageText.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    private View createGameCard(LayoutInflater inflater, JackpotFragment.GameData game) {
        // Inflated with the container for its layout params but not attached; displayGames adds
        // it.
        View card = inflater.inflate(R.layout.item_main_game, gamesContainer, false);
        ((TextView) card.findViewById(R.id.main_game_name)).setText(game.name);
        ((TextView) card.findViewById(R.id.main_game_result)).setText(game.displayResult);
        ((TextView) card.findViewById(R.id.main_game_open)).setText("OPEN: " + upperAmPm(game.open));
        ((TextView) card.findViewById(R.id.main_game_close)).setText("CLOSE: " + upperAmPm(game.close));

        TextView status = card.findViewById(R.id.main_game_status);
        // Shows canPlayGame as it was parsed when the answer came, not as it is at tap time.
        status.setText(game.canPlayGame ? "Betting Open" : "Betting Closed");
        status.setBackgroundColor(ContextCompat.getColor(requireContext(),
                game.canPlayGame ? R.color.green : R.color.red));

        card.findViewById(R.id.main_game_chart).setOnClickListener(v -> openChart(game));

        View play = card.findViewById(R.id.main_game_play);
        // When play is not allowed, PLAY is hidden. A closed game keeps it visible at half
        // opacity, and a tap on it then shows the closed toast.
        if (!VisibilityController.isPlayAllowed()) {
            play.setVisibility(View.GONE);
        } else if (!game.canPlayGame) {
            play.setAlpha(0.5f);
        }
        play.setOnClickListener(v -> {
            // The card may have been drawn before the close time passed.
            game.updateRealTimeStatus();
            if (game.canPlayGame) {
                openGamePlay(game);
            } else {
                Toast.makeText(getContext(), "Betting is closed", Toast.LENGTH_SHORT).show();
            }
        });
        return card;
    }

    private void openGamePlay(JackpotFragment.GameData game) {
        // Checked again at open time, not only when the card was drawn.
        if (!VisibilityController.isPlayAllowed() || getActivity() == null) return;
        Intent intent = new Intent(getActivity(), GamePlayActivity.class);
        intent.putExtra("game_id", game.code);
        intent.putExtra("game_name", game.name);
        intent.putExtra("game_type", "main");
        intent.putExtra("can_play", game.canPlayGame);
        // Derived from the raw result: "123-69-234" gives true and "123-6*-***" gives false.
        intent.putExtra("both_results_declared", bothResultsDeclared(game.result));
        intent.putExtra("open_time", game.open);
        intent.putExtra("close_time", game.close);
        startActivity(intent);
    }

    private void openChart(JackpotFragment.GameData game) {
        if (getActivity() == null) return;
        Intent intent = new Intent(getActivity(), ChartActivity.class);
        intent.putExtra("game_id", game.code);
        intent.putExtra("game_name", game.name);
        intent.putExtra("game_type", "main");
        startActivity(intent);
    }

    private void open(Class<?> activityClass) {
        if (getActivity() != null) startActivity(new Intent(getActivity(), activityClass));
    }

    /**
     * A main result reads "open panna-jodi-close panna", e.g. "123-69-234", with '*' in every
     * place not yet declared ("***-**-***", "123-6*-***"). Both are declared when all three
     * parts are digits only.
     */
    static boolean bothResultsDeclared(String result) {
        // Trace: "123-69-234" splits into three all-digit parts, so true; "123-6*-***" fails on
        // "6*"; "123-69" has two parts, so false. The -1 limit keeps empty trailing parts, so
        // "123-69-" gives three parts whose last is empty and fails \d+. Spaces around the whole
        // string or around a part are ignored.
        if (result == null) return false;
        String[] parts = result.trim().split("-", -1);
        if (parts.length != 3) return false;
        for (String part : parts) {
            if (!part.trim().matches("\\d+")) return false;
        }
        return true;
    }

    /**
     * Only lowercase am and pm change: "10:00 am" becomes "10:00 AM", and null gives an empty
     * string.
     */
    private static String upperAmPm(String time) {
        return time == null ? "" : time.replace("am", "AM").replace("pm", "PM");
    }

    private void showError(String message) {
        if (getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The queue is null if no view was ever made. Cancelling by tag keeps pending requests
        // from delivering, and stop halts the queue's threads.
        if (requestQueue != null) {
            requestQueue.cancelAll(TAG);
            requestQueue.stop();
        }
    }
}
