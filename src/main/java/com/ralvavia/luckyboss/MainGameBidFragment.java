/*
 * Lists the user's main-game bids. Creating the view sets up a Volley queue and a RecyclerView
 * over bidList, then POSTs the user id with game_type "main". parseResponse digs through
 * bids.value.rows and turns each row into a BidItem, with a readable bid type, a reformatted date
 * and bid numbers taken from a JSON metadata string. updateUI, showNoData and showError then
 * switch between the list and the message text. onDestroyView cancels requests tagged with this
 * fragment and stops the queue.
 */
package com.ralvavia.luckyboss;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class MainGameBidFragment extends Fragment {

    private RecyclerView recyclerView;
    private TextView tvNoData, tvTotalWinning;
    private BidHistoryAdapter adapter;
    /**
     * The same list object is cleared and refilled on each load, and the adapter is told to redraw
     * rather than being replaced.
     */
    private List<BidItem> bidList = new ArrayList<>();
    private SessionManager session;
    private RequestQueue requestQueue;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_game_bid, container, false);

        session = new SessionManager(requireContext());
        // A fresh queue for each view; onDestroyView stops it, so a recreated view gets a new one.
        requestQueue = Volley.newRequestQueue(requireContext());

        recyclerView = view.findViewById(R.id.recycler_bid_history);
        tvNoData = view.findViewById(R.id.tv_no_data);
        tvTotalWinning = view.findViewById(R.id.tv_total_winning);

        setupRecyclerView();
        loadBidHistory();

        return view;
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new BidHistoryAdapter(bidList);
        recyclerView.setAdapter(adapter);

        // Optimize RecyclerView performance
        recyclerView.setHasFixedSize(true);
    }

    private void loadBidHistory() {
        // Both the list and the message are hidden until the request finishes or fails.
        showLoading(true);

        String userId = session.getUserId();
        // A missing or empty user id stops here with a message and sends no request.
        if (userId == null || userId.isEmpty()) {
            showError("User not logged in");
            return;
        }

        String url = ApiHelper.SERVER + "api/native/bids/";

        // Create JSON body
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", userId);
        // Request body is {"userid": <id>, "game_type": "main"}.
        params.put("game_type", "main"); // This makes it specific to main game

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url,
                new JSONObject(params),
                response -> {
                    try {
                        // A JSONException here, such as "bids" existing but not being an object,
                        // ends as "Data parsing error" instead of a crash.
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
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // A 10-second timeout with Volley's default retry count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Tagged so that onDestroyView can cancel it
        request.setTag(this);
        requestQueue.add(request);
    }

    private void parseResponse(JSONObject response) throws JSONException {
        // Cleared first so a reload never appends to the previous result.
        bidList.clear();
        Log.d("BidHistory", "Response: " + response.toString());

        // If any of bids, value or rows is missing, the list stays empty and updateUI shows "No
        // bids placed yet".
        if (response.has("bids")) {
            JSONObject bidsObject = response.getJSONObject("bids");
            if (bidsObject.has("value")) {
                JSONObject valueObject = bidsObject.getJSONObject("value");
                if (valueObject.has("rows")) {
                    JSONArray bidsArray = valueObject.getJSONArray("rows");

                    if (bidsArray.length() == 0) {
                        showNoData("No bids placed yet");
                        // Returns before updateUI; showNoData alone sets the message and hides the
                        // list.
                        return;
                    }

                    JSONObject games = response.optJSONObject("games");

                    for (int i = 0; i < bidsArray.length(); i++) {
                        JSONObject bidObj = bidsArray.getJSONObject(i);

                        // Extract all fields
                        String gameName = bidObj.optString("gname", "Unknown Game");
                        String type = bidObj.optString("type", "");
                        // Session is upper-cased for display; a missing one stays "".
                        String session = bidObj.optString("session", "").toUpperCase();
                        String date = formatDate(bidObj.optString("date", ""));
                        String points = bidObj.optString("points", "0");
                        String market = bidObj.optString("market", ""); // Extract market from API
                        String winAmount = bidObj.optString("win_amount", "0");

                        // Parse metadata to get bid numbers
                        try {
                            // metadata holds a JSON object encoded as a string, so it is parsed a
                            // second time; a missing or malformed value lands in the catch below.
                            JSONObject metadata = new JSONObject(bidObj.getString("metadata"));
                            String bidNumbers = parseBidNumbers(type, metadata);
                            String bidTypeString = getBidTypeString(type);

                            BidItem bidItem = new BidItem(gameName, session, bidTypeString,
                                    date, bidNumbers, points, winAmount, market);
                            bidList.add(bidItem);

                        } catch (JSONException e) {
                            Log.e("BidHistory", "Error parsing metadata for bid: " + bidObj.toString(), e);
                            // Still add the bid with minimal info
                            String bidTypeString = getBidTypeString(type);
                            BidItem bidItem = new BidItem(gameName, session, bidTypeString,
                                    date, "Invalid bid data", points, winAmount, market);
                            // The bid is kept with "Invalid bid data" in place of its numbers, so
                            // one bad row does not drop the others.
                            bidList.add(bidItem);
                        }
                    }
                }
            }
        }

        updateUI();
    }

    private String parseBidNumbers(String type, JSONObject metadata) throws JSONException {
        switch (type) {
            case "single_digit":
                // Single digit bids store the number under a key that matches the type.
                return metadata.optString("single_digit", "");

            case "half_sangam":
                // Sangam bids join their open and close parts, e.g. open "123" and close "5" give
                // "123 / 5"; a missing part leaves that side blank.
                return metadata.optString("half_s_open", "") + " / " + metadata.optString("half_s_close", "");

            case "full_sangam":
                return metadata.optString("full_s_open", "") + " / " + metadata.optString("full_s_close", "");

            default:
                // For other bid types, try to get the field with the same name as type
                return metadata.optString(type, "");
        }
    }

    private String getBidTypeString(String type) {
        switch (type) {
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
            case "half_sangam":
                return "Half Sangam";
            case "full_sangam":
                return "Full Sangam";
            default:
                // Unknown types are shown exactly as the server sent them.
                return type;
        }
    }

    private String formatDate(String dateString) {
        try {
            // Converts 24-hour "yyyy-MM-dd HH:mm:ss" into "dd MMM, yyyy hh:mm a" with AM/PM; month
            // names follow the device locale.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM, yyyy hh:mm a", Locale.getDefault());

            Date date = inputFormat.parse(dateString);
            return outputFormat.format(date);
        } catch (ParseException e) {
            // Covers empty strings too, so a bid without a date shows a blank date.
            return dateString; // Return original if parsing fails
        }
    }

    private void updateUI() {
        // This makes the list visible first; the empty branch then hides it again.
        showLoading(false);

        if (bidList.isEmpty()) {
            showNoData("No bids placed yet");
        } else {
            tvNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // A full redraw, since the whole list has been replaced in place.
            adapter.notifyDataSetChanged();
        }
    }

    private void showNoData(String message) {
        tvNoData.setText(message);
        tvNoData.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    private void showLoading(boolean show) {
        if (show) {
            recyclerView.setVisibility(View.GONE);
            tvNoData.setVisibility(View.GONE);
        } else {
            // Showing the list does not hide the message; callers that need that hide it
            // themselves.
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void showError(String message) {
        // The list is made visible next to the error text; after a failed load it has no rows, or
        // the rows of an earlier load.
        showLoading(false);
        tvNoData.setText(message);
        tvNoData.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (requestQueue != null) {
            // Drops pending requests tagged in loadBidHistory so their callbacks never reach views
            // that have been destroyed.
            requestQueue.cancelAll(this);
            requestQueue.stop();
        }
    }
}
