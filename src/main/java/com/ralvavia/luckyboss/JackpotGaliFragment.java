/*
 * Lists the user's jackpot gali bids. onCreateView posts the session's user id and the
 * jackpot_gali type to the bids endpoint. parseResponse walks bids.value.rows and keeps rows whose
 * game_type matches. It turns each into a BidItem with a readable type, date and bid numbers, and
 * refills the list the adapter reads. updateUI then shows either that list with a winnings total
 * or a no-data message. Requests are tagged with the fragment and cancelled when its view is
 * destroyed.
 */
package com.ralvavia.luckyboss;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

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

public class JackpotGaliFragment extends Fragment {
    private static final String BASE_URL = ApiHelper.SERVER + "api/native/";

    private RecyclerView recyclerView;
    private TextView tvNoData, tvTotalWinning;
    private BidHistoryAdapter adapter;
    /**
     * The adapter holds this same list instance, so it is cleared and refilled in place rather
     * than replaced, and notifyDataSetChanged redraws it.
     */
    private List<BidItem> bidList = new ArrayList<>();
    private RequestQueue requestQueue;
    private SessionManager session;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_jackpot_bid, container, false);

        session = new SessionManager(requireContext());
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
        recyclerView.setHasFixedSize(true);
    }

    private void loadBidHistory() {
        // Hides both the list and the message until a response, an error or a missing login
        // replaces them.
        showLoading(true);

        String userId = session.getUserId();
        if (userId == null || userId.isEmpty()) {
            showError("User not logged in");
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("userid", userId);
        params.put("game_type", "jackpot_gali");

        // The body is a JSON object built from the map, carrying the keys userid and game_type.
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                BASE_URL + "bids/",
                new JSONObject(params),
                response -> {
                    try {
                        parseResponse(response);
                    } catch (JSONException e) {
                        showError("Data parsing error");
                        e.printStackTrace();
                    }
                },
                error -> showError("Network error: " + error.getMessage())
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // Ten-second socket timeout per attempt, with Volley's default retry count and backoff
        // multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The fragment tag lets onDestroyView cancel this request.
        request.setTag(this);
        requestQueue.add(request);
    }

    /**
     * If bids, value or rows is missing, control falls through to updateUI with the cleared list,
     * which shows the no-data message. A level that is present but of the wrong type throws up to
     * the caller's parsing-error toast.
     */
    private void parseResponse(JSONObject response) throws JSONException {
        bidList.clear();

        Log.d("JackpotGaliBidHistory", "Response: " + response.toString());

        if (response.has("bids")) {
            JSONObject bidsObject = response.getJSONObject("bids");

            if (bidsObject.has("value")) {
                JSONObject valueObject = bidsObject.getJSONObject("value");

                if (valueObject.has("rows")) {
                    JSONArray bidsArray = valueObject.getJSONArray("rows");

                    // Returns before updateUI; showNoData hides the list and shows the message
                    // directly.
                    if (bidsArray.length() == 0) {
                        showNoData("No jackpot gali bids placed yet");
                        return;
                    }

                    for (int i = 0; i < bidsArray.length(); i++) {
                        JSONObject bidObj = bidsArray.getJSONObject(i);
                        // Rows of other game types are skipped, matching jackpot_gali in any
                        // letter case; if every row is skipped, updateUI reports no data.
                        if (!"jackpot_gali".equalsIgnoreCase(bidObj.optString("game_type"))) continue;

                        String gameName = bidObj.optString("gname", "Jackpot Gali Game");
                        String type = bidObj.optString("type", "");
                        String session = bidObj.optString("session", "").toUpperCase();
                        String date = formatDate(bidObj.optString("date", ""));
                        String points = bidObj.optString("points", "0");
                        String market = bidObj.optString("market", "");
                        String winAmount = bidObj.optString("win_amount", "0");

                        // metadata holds a JSON string. If it is missing or not valid JSON, the
                        // bid is still listed with Invalid bid data in place of its numbers, so
                        // one bad row does not drop the rest.
                        try {
                            JSONObject metadata = new JSONObject(bidObj.getString("metadata"));
                            String bidNumbers = parseBidNumbers(type, metadata);
                            String bidTypeString = getBidTypeString(type);

                            BidItem item = new BidItem(
                                    gameName,
                                    session,
                                    bidTypeString,
                                    date,
                                    bidNumbers,
                                    points,
                                    winAmount,
                                    market
                            );
                            bidList.add(item);

                        } catch (JSONException e) {
                            Log.e("JackpotGaliBidHistory", "Error parsing metadata for bid: " + bidObj.toString(), e);
                            // Create item with error message
                            String bidTypeString = getBidTypeString(type);
                            BidItem item = new BidItem(
                                    gameName,
                                    session,
                                    bidTypeString,
                                    date,
                                    "Invalid bid data",
                                    points,
                                    winAmount,
                                    market
                            );
                            bidList.add(item);
                        }
                    }
                }
            }
        }

        updateUI();
    }

    /**
     * Sangam types join their open and close parts, so a half_s_open of 5 and a half_s_close of
     * 123 give 5 / 123. The pana types read the key that equals the type string itself, and an
     * unknown type shows the raw metadata JSON.
     */
    private String parseBidNumbers(String type, JSONObject metadata) throws JSONException {
        switch (type) {
            case "single_digit":
                return metadata.optString("single_digit", "");

            case "jodi_digit":
                return metadata.optString("jodi_digit", "");

            case "half_sangam":
                String halfSOpen = metadata.optString("half_s_open", "");
                String halfSClose = metadata.optString("half_s_close", "");
                return halfSOpen + " / " + halfSClose;

            case "full_sangam":
                String fullSOpen = metadata.optString("full_s_open", "");
                String fullSClose = metadata.optString("full_s_close", "");
                return fullSOpen + " / " + fullSClose;

            case "single_pana":
            case "double_pana":
            case "tripple_pana":
                return metadata.optString(type, "");

            default:
                return metadata.toString();
        }
    }

    /**
     * An unknown type is shown as its raw type string.
     */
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
                return type;
        }
    }

    /**
     * Converts a 24-hour timestamp into a 12-hour display, so 15:30:00 shows as 03:30 PM after the
     * day, month name and year. An empty or differently shaped string fails to parse and is
     * returned unchanged. Both formats use the device locale, so month names and the AM/PM marker
     * follow the device language.
     */
    private String formatDate(String dateString) {
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM, yyyy hh:mm a", Locale.getDefault());
            Date date = inputFormat.parse(dateString);
            return outputFormat.format(date);
        } catch (ParseException e) {
            return dateString;
        }
    }

    /**
     * Ends the loading state, then either shows the message or reveals the list and recomputes the
     * total from the items just added.
     */
    private void updateUI() {
        showLoading(false);

        if (bidList.isEmpty()) {
            showNoData("No jackpot gali bids placed yet");
        } else {
            tvNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
            calculateTotalWinnings();
        }
    }

    private void calculateTotalWinnings() {
        int totalWinning = 0;
        for (BidItem item : bidList) {
            try {
                // Only whole numbers are added; values such as 12.5 or an empty string throw and
                // are left out. With amounts 0, 150 and 50 the label reads Total Winning: ₹200,
                // while a total of zero hides the label.
                int amount = Integer.parseInt(item.getWinAmount());
                totalWinning += amount;
            } catch (NumberFormatException e) {
            }
        }

        if (totalWinning > 0) {
            tvTotalWinning.setVisibility(View.VISIBLE);
            tvTotalWinning.setText("Total Winning: ₹" + totalWinning);
        } else {
            tvTotalWinning.setVisibility(View.GONE);
        }
    }

    private void showNoData(String message) {
        tvNoData.setText(message);
        tvNoData.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Showing hides both views. Ending the loading state makes the list visible but leaves the
     * message at whatever visibility it already had.
     */
    private void showLoading(boolean show) {
        recyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
        tvNoData.setVisibility(show ? View.GONE : tvNoData.getVisibility());
    }

    /**
     * The message appears both as a toast and in the no-data text, while the list, made visible by
     * showLoading(false), keeps whatever it last held.
     */
    private void showError(String message) {
        showLoading(false);
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        tvNoData.setVisibility(View.VISIBLE);
        tvNoData.setText(message);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The queue is created in onCreateView, so stopping it here pairs with creating a new one
        // when the view is inflated again.
        if (requestQueue != null) {
            requestQueue.cancelAll(this);
            requestQueue.stop();
        }
    }
}
