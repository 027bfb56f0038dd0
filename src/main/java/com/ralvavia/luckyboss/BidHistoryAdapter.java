/*
 * Shows a list of bids in a RecyclerView, drawing each bid's numbers as a two-column table built
 * in code. onBindViewHolder passes the item's bidNumber string to normalizeBidNumber to get a
 * JSONObject, then adds one row per key, with the key on the left and its value on the right. The
 * adapter keeps the list reference it is given without copying it, so getItemCount and each bind
 * read whatever the caller's list holds at that moment. ViewHolder looks up the fixed views of
 * item_bid_layout once, and every bind rebuilds the table and resets the expandable section to
 * collapsed.
 */
package com.ralvavia.luckyboss;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BidHistoryAdapter extends RecyclerView.Adapter<BidHistoryAdapter.ViewHolder> {

    /**
     * Shared with the caller: edits made to this list elsewhere are seen by the next count or
     * bind.
     */
    private final List<BidItem> items;

    public BidHistoryAdapter(List<BidItem> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself, but parent is still
        // passed so the layout's own width and height params are kept.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_bid_layout, parent, false);
        return new ViewHolder(view);
    }
    /**
     * Always returns a non-null JSONObject. Null or blank input gives an empty object. Text that
     * starts with "[" after trimming is read as an array and re-keyed by index, so "[50,100]"
     * becomes {"0":50,"1":100}. Anything else is parsed as an object, such as {"12":"50"}. A parse
     * failure is logged and also gives an empty object, so callers get a header with no rows
     * instead of an exception.
     */
    public static JSONObject normalizeBidNumber(String bidNumber) {
        try {
            if (bidNumber == null || bidNumber.trim().isEmpty()) {
                return new JSONObject();
            }

            if (bidNumber.trim().startsWith("[")) {

                JSONArray jsonArray = new JSONArray(bidNumber);
                JSONObject obj = new JSONObject();

                // Each index becomes a string key, and each value keeps the JSON type it had in
                // the array.
                for (int i = 0; i < jsonArray.length(); i++) {
                    obj.put(String.valueOf(i), jsonArray.get(i));
                }

                return obj;

            } else {
                return new JSONObject(bidNumber);
            }

        } catch (JSONException e) {
            Log.e("BID_PARSE", "Invalid JSON: " + bidNumber, e);
            return new JSONObject(); // fallback
        }
    }
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The holder may be recycled from another position, so its bid-number container is emptied
        // before the table for this item is drawn.
        BidItem item = items.get(position);

        // Clear previous views
        holder.layoutBidNumbers.removeAllViews();

        // Create the table container
        LinearLayout tableContainer = new LinearLayout(holder.itemView.getContext());
        tableContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        tableContainer.setOrientation(LinearLayout.VERTICAL);
        tableContainer.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(),
                android.R.color.white));

        // Create header row
        LinearLayout headerRow = new LinearLayout(holder.itemView.getContext());
        headerRow.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(),
                android.R.color.background_light));

        // Header for Number column
        TextView numberHeader = new TextView(holder.itemView.getContext());
        // Width 0 with weights 0.6 and 0.4 splits the row 60/40. The data rows use the same
        // weights so their cells line up under these headers.
        LinearLayout.LayoutParams headerNumberParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0.6f);
        numberHeader.setLayoutParams(headerNumberParams);
        // The left header shows the item's bid type, not a fixed label.
        numberHeader.setText(item.getBidType());
        numberHeader.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),
                android.R.color.black));
        numberHeader.setTextSize(14);
        numberHeader.setTypeface(null, android.graphics.Typeface.BOLD);
        numberHeader.setPadding(16, 12, 16, 12);
        numberHeader.setGravity(android.view.Gravity.CENTER);

        // Divider for header row
        View headerDivider = new View(holder.itemView.getContext());
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                1, // 1px width for vertical divider
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        // MATCH_PARENT height makes the 1px divider span the full height of the header row.
        headerDivider.setLayoutParams(dividerParams);
        headerDivider.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(),
                android.R.color.darker_gray));

        // Header for Points column
        TextView pointsHeader = new TextView(holder.itemView.getContext());
        LinearLayout.LayoutParams headerPointsParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0.4f);
        pointsHeader.setLayoutParams(headerPointsParams);
        pointsHeader.setText("Points");
        pointsHeader.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),
                android.R.color.black));
        pointsHeader.setTextSize(14);
        pointsHeader.setTypeface(null, android.graphics.Typeface.BOLD);
        pointsHeader.setPadding(16, 12, 16, 12);
        pointsHeader.setGravity(android.view.Gravity.CENTER);

        // Add views to header row
        headerRow.addView(numberHeader);
        headerRow.addView(headerDivider);
        headerRow.addView(pointsHeader);

        // The header is added before any data rows, so it stays at the top of the table.
        tableContainer.addView(headerRow);

        // Add horizontal divider below header
        View headerBottomDivider = new View(holder.itemView.getContext());
        LinearLayout.LayoutParams headerBottomDividerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                1 // 1px height for horizontal divider
        );
        headerBottomDivider.setLayoutParams(headerBottomDividerParams);
        headerBottomDivider.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(),
                android.R.color.darker_gray));
        tableContainer.addView(headerBottomDivider);

        // Parse JSON and add to table
        try {
            // An empty result, from blank or malformed input, leaves only the header and the line
            // under it.
            JSONObject jsonObject = normalizeBidNumber(item.getBidNumber());
            Log.d("FINAL_JSON", jsonObject.toString());
            Iterator<String> keys = jsonObject.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                // The value goes into the right column as text.
                String points = jsonObject.getString(key);

                // Create data row
                LinearLayout dataRow = new LinearLayout(holder.itemView.getContext());
                dataRow.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                ));
                dataRow.setOrientation(LinearLayout.HORIZONTAL);
                // Vertical padding is set on the row, while the cells add their own padding on
                // every side.
                dataRow.setPadding(0, 8, 0, 8);

                // Number column
                TextView numberView = new TextView(holder.itemView.getContext());
                LinearLayout.LayoutParams numberParams = new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 0.6f);
                numberView.setLayoutParams(numberParams);
                numberView.setText(key);
                numberView.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),
                        android.R.color.black));
                numberView.setTextSize(16);
                numberView.setPadding(16, 8, 16, 8);
                numberView.setGravity(android.view.Gravity.CENTER);

                // Vertical divider between columns
                View dataDivider = new View(holder.itemView.getContext());
                LinearLayout.LayoutParams dataDividerParams = new LinearLayout.LayoutParams(
                        1, // 1px width for vertical divider
                        LinearLayout.LayoutParams.MATCH_PARENT
                );
                dataDivider.setLayoutParams(dataDividerParams);
                dataDivider.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(),
                        android.R.color.darker_gray));

                // Points column
                TextView pointsView = new TextView(holder.itemView.getContext());
                LinearLayout.LayoutParams pointsParams = new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 0.4f);
                pointsView.setLayoutParams(pointsParams);
                pointsView.setText(points);
                pointsView.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),
                        android.R.color.black));
                pointsView.setTextSize(16);
                pointsView.setPadding(16, 8, 16, 8);
                pointsView.setGravity(android.view.Gravity.CENTER);

                // Add views to data row
                dataRow.addView(numberView);
                dataRow.addView(dataDivider);
                dataRow.addView(pointsView);

                tableContainer.addView(dataRow);

                // Add divider between rows (except for last row)
                if (keys.hasNext()) {
                    View rowDivider = new View(holder.itemView.getContext());
                    LinearLayout.LayoutParams rowDividerParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            1 // 1px height for horizontal divider
                    );
                    rowDivider.setLayoutParams(rowDividerParams);
                    rowDivider.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(),
                            android.R.color.darker_gray));
                    tableContainer.addView(rowDivider);
                }
            }

        } catch (JSONException e) {
            // If JSON parsing fails, show error
            LinearLayout errorRow = new LinearLayout(holder.itemView.getContext());
            // Reached when reading a value throws. Rows added before the failure stay in the
            // table, and this message row goes below them.
            errorRow.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            errorRow.setOrientation(LinearLayout.HORIZONTAL);

            TextView errorText = new TextView(holder.itemView.getContext());
            errorText.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            errorText.setText("Invalid bid data");
            errorText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),
                    android.R.color.holo_red_dark));
            errorText.setGravity(android.view.Gravity.CENTER);
            errorText.setPadding(16, 16, 16, 16);

            errorRow.addView(errorText);
            tableContainer.addView(errorRow);

            Log.e("JSON_ERROR", "Failed to parse JSON: " + e.getMessage());
            e.printStackTrace();
        }

        // The table is attached only once it is fully built, and is the only child, since the
        // container was cleared at the start of the bind.
        holder.layoutBidNumbers.addView(tableContainer);

        // Set other data
        holder.tvGameInfo.setText(item.getGameName().toUpperCase() + " - " + item.getBidType());
        // The bid type also appears in tvGameInfo and in the table header.
        holder.tvBidDate.setText(item.getBidDate());
        holder.tvBidTypeHeader.setText(item.getBidType());

        // Show win amount if available
        if (item.getWinAmount() != null && !item.getWinAmount().isEmpty() && !item.getWinAmount().equals("0")) {
            // Shown only when winAmount is non-null, non-empty and not exactly "0", so "0.00"
            // would still show. Both branches set the visibility, because a recycled holder may
            // still carry the previous item's state.
            holder.tvWinAmount.setText("Win Amount: ₹" + item.getWinAmount());
            holder.tvWinAmount.setVisibility(View.VISIBLE);
        } else {
            holder.tvWinAmount.setVisibility(View.GONE);
        }

        // A recycled holder may still be expanded from an earlier item, so each bind starts
        // collapsed.
        holder.layoutExpandable.setVisibility(View.GONE);
        // Text and arrow are reset along with the visibility so the toggle label matches the
        // collapsed state.
        holder.tvToggle.setText("More");
        holder.tvToggle.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_arrow_down, 0, 0);

        // Toggle expand/collapse
        holder.tvToggle.setOnClickListener(v -> {
            // The current state is read from the view's visibility rather than a stored flag. Each
            // bind replaces the listener, so one holder only ever has one.
            if (holder.layoutExpandable.getVisibility() == View.GONE) {
                holder.layoutExpandable.setVisibility(View.VISIBLE);
                holder.tvToggle.setText("Less");
                holder.tvToggle.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.ic_arrow_up, 0, 0);
            } else {
                holder.layoutExpandable.setVisibility(View.GONE);
                holder.tvToggle.setText("More");
                holder.tvToggle.setCompoundDrawablesWithIntrinsicBounds(0,
                        R.drawable.ic_arrow_down, 0, 0);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Reads the shared list's size at call time.
        return items.size();
    }

    /**
     * Holds the views looked up once per inflated row. Every id must exist in item_bid_layout,
     * because findViewById returns null for a missing id and the bind would then fail when it uses
     * that field.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvGameInfo, tvBidDate, tvBidTypeHeader, tvWinAmount, tvToggle;
        LinearLayout layoutBidNumbers;
        /**
         * Typed as plain View because only its visibility is changed.
         */
        View layoutExpandable;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvGameInfo = itemView.findViewById(R.id.tv_game_info);
            tvBidDate = itemView.findViewById(R.id.tv_bid_date);
            tvBidTypeHeader = itemView.findViewById(R.id.tv_bid_type_header);
            tvWinAmount = itemView.findViewById(R.id.tv_win_amount);
            tvToggle = itemView.findViewById(R.id.tv_toggle);
            layoutExpandable = itemView.findViewById(R.id.layout_expandable);
            layoutBidNumbers = itemView.findViewById(R.id.layout_bid_numbers);
        }
    }
}
