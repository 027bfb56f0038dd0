/*
 * Shows the logged-in user's gali bid history as a list. When the view is created, it builds its
 * own Volley queue, binds an adapter to bidList and posts the user id with game type "gali" to the
 * bids endpoint. The JSON reply is walked down bids, value and rows. Each row becomes a BidItem
 * whose numbers come from a nested metadata string, and then the list, an empty-list message or
 * error text is shown. bidList is handed to the adapter once and is afterwards only cleared and
 * refilled, never reassigned, before notifyDataSetChanged. Requests are tagged with the fragment
 * so onDestroyView can cancel them.
 */
package com.ralvavia.luckyboss;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GaliBidFragment extends Fragment {

    private RecyclerView recyclerView;
    private TextView tvNoData;
    private BidHistoryAdapter adapter;
    /**
     * Created at field init and passed to the adapter in setupRecyclerView; parseResponse clears
     * and refills this same object rather than assigning a new list.
     */
    private List<BidItem> bidList = new ArrayList<>();
    /**
     * Built per view in onCreateView and stopped in onDestroyView, so a recreated view gets a
     * fresh queue.
     */
    private RequestQueue requestQueue;
    private SessionManager session;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_game_bid, container, false);

        // Both need a Context, so they are built here while the fragment is attached, not at field
        // init.
        session = new SessionManager(requireContext());
        requestQueue = Volley.newRequestQueue(requireContext());

        recyclerView = view.findViewById(R.id.recycler_bid_history);
        tvNoData = view.findViewById(R.id.tv_no_data);

        // The adapter must exist before loadBidHistory, because the response path calls
        // notifyDataSetChanged on it.
        setupRecyclerView();
        loadBidHistory();

        return view;
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new BidHistoryAdapter(bidList);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
    }

    /**
     * Sends the request asynchronously; the result arrives later on the Volley callbacks, which
     * call parseResponse or showError.
     */
    private void loadBidHistory() {
        // Hides both the list and the message while the request is pending.
        showLoading(true);

        String userId = session.getUserId();
        // With no user id no request is sent, and the error text is the only thing shown.
        if (userId == null || userId.isEmpty()) {
            showError("User not logged in");
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("userid", userId);
        params.put("game_type", "gali");

        // The params map becomes the JSON body, for example {"userid":"42","game_type":"gali"}.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                ApiHelper.SERVER + "api/native/bids/",
                new JSONObject(params),
                response -> {
                    try {
                        parseResponse(response);
                    } catch (JSONException e) {
                        showError("Data parsing error");
                        e.printStackTrace();
                    }
                },
                error -> {
                    showError("Network error: " + error.getMessage());
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // Allows 10000 ms per attempt, with Volley's default retry count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The tag lets onDestroyView drop this request with cancelAll(this).
        request.setTag(this);
        requestQueue.add(request);
    }

    /**
     * Expects {"bids":{"value":{"rows":[...]}}}. If any of those keys is missing, the cleared list
     * falls through to updateUI and the empty message shows. A key that is present with the wrong
     * type makes getJSONObject or getJSONArray throw, which the caller turns into the parsing
     * error.
     */
    private void parseResponse(JSONObject response) throws JSONException {
        // Cleared first so that a repeated load does not duplicate earlier rows.
        bidList.clear();

        Log.d("GaliBidHistory", "Response: " + response.toString());

        if (response.has("bids")) {
            JSONObject bidsObject = response.getJSONObject("bids");

            if (bidsObject.has("value")) {
                JSONObject valueObject = bidsObject.getJSONObject("value");

                if (valueObject.has("rows")) {
                    JSONArray bidsArray = valueObject.getJSONArray("rows");

                    // Returns before updateUI, so showNoData sets the message directly.
                    if (bidsArray.length() == 0) {
                        showNoData("No gali bids placed yet");
                        return;
                    }

                    for (int i = 0; i < bidsArray.length(); i++) {
                        JSONObject bidObj = bidsArray.getJSONObject(i);

                        // The optString fallbacks keep one missing field from dropping the row;
                        // missing points and win amount read as "0".
                        String gameName = bidObj.optString("gname", "Unknown Game");
                        String type = bidObj.optString("type", "");
                        // This local session shadows the SessionManager field for the rest of the
                        // loop body.
                        String session = bidObj.optString("session", "").toUpperCase();
                        String date = formatDate(bidObj.optString("date", ""));
                        String points = bidObj.optString("points", "0");
                        String market = bidObj.optString("market", "");
                        String winAmount = bidObj.optString("win_amount", "0");

                        // Parse metadata string
                        try {
                            // metadata is a JSON string inside the row, so it is parsed on its
                            // own; a missing key or malformed text lands in the catch below.
                            JSONObject metadata = new JSONObject(bidObj.getString("metadata"));
                            String bidNumbers = parseBidNumbers(type, metadata);

                            String bidTypeString = getBidTypeString(type);

                            BidItem item = new BidItem(gameName, session, bidTypeString,
                                    date, bidNumbers, points, winAmount, market);
                            bidList.add(item);

                        } catch (JSONException e) {
                            // If metadata parsing fails, create item with partial data
                            Log.e("GaliBidHistory", "Error parsing metadata for bid: " + bidObj.toString(), e);
                            // The row is still listed with a marker in place of the numbers, so
                            // one bad metadata entry does not hide the bid.
                            String bidTypeString = getBidTypeString(type);
                            BidItem item = new BidItem(gameName, session, bidTypeString,
                                    date, "Invalid bid data", points, winAmount, market);
                            bidList.add(item);
                        }
                    }
                }
            }
        }

        updateUI();
    }

    /**
     * Both single-digit sides read the same single_digit key. Any other type is used as the key
     * itself, so type "jodi_digit" reads metadata.jodi_digit, and a missing key gives an empty
     * string.
     */
    private String parseBidNumbers(String type, JSONObject metadata) throws JSONException {
        switch (type) {
            case "single_digit_right":
                return metadata.optString("single_digit", "");
            case "single_digit_left":
                return metadata.optString("single_digit", "");
            case "jodi_digit":
                return metadata.optString("jodi_digit", "");
            default:
                return metadata.optString(type, "");
        }
    }

    /**
     * Unknown types are shown as the raw type string.
     */
    private String getBidTypeString(String type) {
        switch (type) {
            case "single_digit_left": return "Single Digit Left";
            case "single_digit_right": return "Single Digit Right";
            case "jodi_digit": return "Jodi Digit";
            default: return type;
        }
    }

    /**
     * Turns a 24-hour timestamp into a 12-hour one with the day before a short month name;
     * 21:05:00, for example, becomes 09:05 PM. Text that fails to parse, including an empty
     * string, is returned unchanged.
     */
    private String formatDate(String dateString) {
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM, yyyy hh:mm a", Locale.getDefault());
            Date date = inputFormat.parse(dateString);
            return outputFormat.format(date);
        } catch (ParseException e) {
            return dateString; // Return original if parsing fails
        }
    }

    /**
     * Shows the list only when at least one row was added; otherwise it shows the empty message.
     */
    private void updateUI() {
        showLoading(false);

        if (bidList.isEmpty()) {
            showNoData("No gali bids placed yet");
        } else {
            tvNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    private void showNoData(String message) {
        tvNoData.setText(message);
        tvNoData.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Passing true hides both the list and the message. Passing false shows the list again and
     * leaves the message's visibility as it was.
     */
    private void showLoading(boolean show) {
        recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
        tvNoData.setVisibility(show ? View.GONE : tvNoData.getVisibility());
    }

    private void showError(String message) {
        showLoading(false);
        tvNoData.setText(message);
        tvNoData.setVisibility(View.VISIBLE);
    }

    /**
     * Cancels the requests tagged with this fragment and then stops the queue, so their callbacks
     * are not delivered once the views are gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (requestQueue != null) {
            requestQueue.cancelAll(this);
            requestQueue.stop();
        }
    }
}
