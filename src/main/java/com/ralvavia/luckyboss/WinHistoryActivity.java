/*
 * Shows the logged-in user's winning bids as a list that grows one server page at a time. onCreate
 * checks the session, then builds the request queue, wires the listeners and loads page 1. Each
 * page is a JSON POST whose response is parsed into one inflated row per win, added to the running
 * totals. currentPage and isLoading are shared by the button, the scroll listener and the request
 * callbacks. The page number is advanced before a request and stepped back when that request
 * fails.
 */
package com.ralvavia.luckyboss;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WinHistoryActivity extends BaseActivity {
    /**
     * The request URL is BASE_URL followed by WINS_ENDPOINT, built in loadWinHistory.
     */
    private static final String BASE_URL = ApiHelper.SERVER + "api/native/";
    private static final String WINS_ENDPOINT = "wins/";

    private LinearLayout bidHistoryContainer;
    private TextView totalWinsText;
    private TextView totalEarningsText;
    private ImageView btnPrevious;
    private Button btnViewAll;
    private NestedScrollView scrollView;

    private RequestQueue requestQueue;
    private SessionManager session;

    /**
     * This is the last page asked for. Callers increment it before each request, and both failure
     * paths decrement it, so a failed page is requested again.
     */
    private int currentPage = 1;
    /**
     * Set at the start of loadWinHistory and cleared in both callbacks, so the button and the
     * scroll listener cannot start a second request while one is in flight.
     */
    private boolean isLoading = false;
    /**
     * Counts win rows across all loaded pages and is reset only when page 1 is parsed.
     */
    private int totalWins = 0;
    /**
     * Holds whole rupees, because each page's "win" value is truncated to int before it is added.
     */
    private int totalEarnings = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_win_history);

        // The session must exist before the login check below.
        initializeVariables();
        // The check runs before the queue and views are set up, so a logged-out user never
        // triggers a request. The return stops the rest of onCreate after finish().
        if (!session.isLoggedIn() || !session.isSessionComplete()) {
            Toast.makeText(this, "Please login first", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        requestQueue = Volley.newRequestQueue(this);

        // Initialize views
        initializeViews();

        // Set click listeners
        setClickListeners();

        // Set scroll listener
        setScrollListener();

        // Load win history data
        loadWinHistory(currentPage);
    }

    private void initializeVariables() {
        session = new SessionManager(this);
    }

    private void initializeViews() {
        // List container
        bidHistoryContainer = findViewById(R.id.bid_history_container);

        // Stats elements
        totalWinsText = findViewById(R.id.total_wins_text);
        totalEarningsText = findViewById(R.id.total_earnings_text);

        // Button elements
        btnViewAll = findViewById(R.id.btn_view_all);
        btnPrevious = findViewById(R.id.btn_previous);
        scrollView = findViewById(R.id.scroll_view);
    }

    private void setClickListeners() {
        // Back button
        btnPrevious.setOnClickListener(v -> onBackPressed());

        // View all button
        btnViewAll.setOnClickListener(v -> {
            // Requests the next page. For example, with page 1 shown a tap loads page 2. Taps are
            // ignored while a request is pending.
            if (!isLoading) {
                currentPage++;
                loadWinHistory(currentPage);
            }
        });
    }

    private void setScrollListener() {
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // This is true only at the exact bottom, where scrollY equals content height minus
            // viewport height. For example, 2400 − 1800 gives 600.
            if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
                if (!isLoading) {
                    currentPage++;
                    loadWinHistory(currentPage);
                }
            }
        });
    }

    private void loadWinHistory(int page) {
        // Set before the request is queued so that repeated scroll events during the call don't
        // advance currentPage again.
        isLoading = true;
        String userId = session.getUserId();

        // Create request parameters
        Map<String, String> params = new HashMap<>();
        // Both values are sent as strings in the JSON body, for example {"userid":"…","page":"2"}.
        params.put("userid", userId);
        params.put("page", String.valueOf(page));

        // Create the URL
        String url = BASE_URL + WINS_ENDPOINT;

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url,
                new JSONObject(params), response -> {
            try {
                parseWinHistory(response);
                isLoading = false;
            } catch (JSONException e) {
                Toast.makeText(this, "Error parsing data", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                // Steps back so the same page is requested again on the next attempt.
                currentPage--;
                isLoading = false;
            }
        }, error -> {
            Toast.makeText(this, "Network error", Toast.LENGTH_SHORT).show();
            error.printStackTrace();
            // The failed page is asked for again on the next scroll or tap.
            currentPage--;
            isLoading = false;
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // Set retry policy
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(request);
    }

    private void parseWinHistory(JSONObject response) throws JSONException {
        // This uses currentPage, not the page argument. They match because isLoading blocks
        // further increments until this runs. Reloading page 1 clears the list and both totals.
        if (currentPage == 1) {
            // Clear existing items if it's the first page
            bidHistoryContainer.removeAllViews();
            totalWins = 0;
            totalEarnings = 0;
        }

        // If any nested key is missing, the page is skipped silently with the totals unchanged. A
        // key of the wrong type throws JSONException, which the response callback handles as a
        // parse error.
        if (response.has("bids")) {
            JSONObject bidsObject = response.getJSONObject("bids");
            if (bidsObject.has("value")) {
                JSONObject valueObject = bidsObject.getJSONObject("value");
                if (valueObject.has("rows")) {
                    JSONArray winsArray = valueObject.getJSONArray("rows");

                    // Update total wins
                    totalWins += winsArray.length();
                    totalWinsText.setText(String.valueOf(totalWins));

                    // Calculate total earnings
                    if (response.has("winning")) {
                        JSONObject winningObj = response.getJSONObject("winning");
                        if (winningObj.has("value")) {
                            JSONObject winningValue = winningObj.getJSONObject("value");
                            if (winningValue.has("rows")) {
                                JSONArray winningRows = winningValue.getJSONArray("rows");
                                // Only the first row's "win" is used for each page. It is
                                // truncated, so 1250.75 adds 1250.
                                if (winningRows.length() > 0) {
                                    JSONObject winningRow = winningRows.getJSONObject(0);
                                    double totalWin = winningRow.optDouble("win", 0);
                                    totalEarnings += (int) totalWin;
                                    totalEarningsText.setText(String.format("₹%d", totalEarnings));
                                }
                            }
                        }
                    }

                    // Get games data
                    JSONObject games = null;

                    if (response.has("games")) {
                        games = response.getJSONObject("games");
                    }

                    // If not found, create empty JSON object
                    if (games == null) {
                        games = new JSONObject();
                    }

                    // Parse each win item
                    for (int i = 0; i < winsArray.length(); i++) {
                        addWinItemToContainer(winsArray.getJSONObject(i), games);
                    }
                }
            }
        }
    }

    /**
     * Inflates one row, fills its five text views from winObj and appends the row to the list, in
     * the order the rows arrived.
     */
    private void addWinItemToContainer(JSONObject winObj, JSONObject games) throws JSONException {
        // Inflate item view
        View winItemView = getLayoutInflater().inflate(R.layout.item_win_history, null);

        // Get views
        TextView gameNameText = winItemView.findViewById(R.id.game_name_text);
        TextView winAmountText = winItemView.findViewById(R.id.win_amount_text);
        TextView sessionDateText = winItemView.findViewById(R.id.session_date_text);
        TextView bidTypeText = winItemView.findViewById(R.id.bid_type_text);
        TextView bidNumbersText = winItemView.findViewById(R.id.bid_numbers_text);

        // Try to get from gname first
        String gameName = winObj.optString("gname", "Unknown Game");

        // If gname doesn't exist or is "Unknown Game", try to get game name from games
        if (gameName.equals("Unknown Game") && winObj.has("gid")) {
            String gid = winObj.getString("gid");
            if (games.has(gid)) {
                JSONObject gameObj = games.getJSONObject(gid);
                gameName = gameObj.optString("name", gameName);
            }
        }

        // Get session and date
        String session = winObj.optString("session", "");
        String date = winObj.optString("date", "");
        // An empty or unparseable date is shown unchanged.
        String formattedDate = formatDate(date);

        // Get amounts and type
        String winAmount = winObj.optString("win_amount", "0");
        String bidType = winObj.optString("type", "");

        // Get bid number from metadata
        String bidNumber = winObj.optString("metadata", "{}");

        // Set basic data
        gameNameText.setText(gameName);

        // Try to parse win amount as integer
        try {
            // A numeric string is truncated, so "500.75" shows as ₹500. Anything non-numeric,
            // including an empty string, is shown as it came.
            int winAmountInt = (int) Double.parseDouble(winAmount);
            winAmountText.setText(String.format("₹%d", winAmountInt));
        } catch (NumberFormatException e) {
            winAmountText.setText(String.format("₹%s", winAmount));
        }

        // The session is upper-cased and joined to the date with a bullet, for example "OPEN • "
        // followed by the formatted date.
        sessionDateText.setText(String.format("%s • %s", session.toUpperCase(), formattedDate));

        // Set bid type
        bidTypeText.setText(getBidTypeString(bidType));

        // Metadata is a JSON string
        try {
            // The metadata string is parsed and re-serialised, so the default "{}" displays as
            // "{}". Text that isn't a JSON object hides the view instead.
            JSONObject metadataObj = new JSONObject(bidNumber);
            bidNumbersText.setText(metadataObj.toString());
        } catch (JSONException e) {
            // If metadata is not valid JSON, use it as is
            bidNumbersText.setText(bidNumber);
            bidNumbersText.setVisibility(View.GONE);
        }

        // Add to container
        bidHistoryContainer.addView(winItemView);
    }

    private String getBidTypeString(String type) {
        // Map bid types to readable names
        switch (type.toLowerCase()) {
            case "single_digit":
                return "Single Digit";
            case "jodi_digit":
                return "Jodi Digit";
            case "single_pana":
                return "Single Pana";
            case "double_pana":
                return "Double Pana";
            case "tripple_pana":
                return "Triple Pana";
            default:
                return type;
        }
    }

    private String formatDate(String dateString) {
        try {
            // New formatters are created on each call. Input must match "yyyy-MM-dd HH:mm:ss", and
            // the output month abbreviation follows the device locale.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM, yyyy", Locale.getDefault());
            return outputFormat.format(inputFormat.parse(dateString));
        } catch (ParseException e) {
            // Anything that fails to parse, including "", is returned as given.
            return dateString;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super so the slide animation replaces the default exit transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
