/*
 * Shows one row per panna with a digit-only amount field and keeps the typed amounts in a map
 * keyed by the panna text. Each row's TextWatcher writes the parsed amount into that map and then
 * calls the listener, so the owner can recompute totals. getBidAmounts hands out a copy, while
 * updateBidAmounts and clearBidAmounts change the map and rebind every row. Rows are reused while
 * scrolling, so bind swaps the watcher and the text for the new panna each time.
 */
package com.ralvavia.luckyboss;

import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PannaAdapter extends RecyclerView.Adapter<PannaAdapter.PannaViewHolder> {
    private List<SinglePannaActivity.SinglePannaData> pannasList;
    /**
     * Seeded with 0 for every panna in the constructor; panna strings that repeat share one entry.
     */
    private Map<String, Integer> bidAmounts;
    private OnBidAmountChangedListener listener;

    public interface OnBidAmountChangedListener {
        void onBidAmountChanged();
    }

    public PannaAdapter(List<SinglePannaActivity.SinglePannaData> pannasList, OnBidAmountChangedListener listener) {
        this.pannasList = pannasList;
        this.listener = listener;
        this.bidAmounts = new HashMap<>();
        for (SinglePannaActivity.SinglePannaData panna : pannasList) {
            bidAmounts.put(panna.singlePanna, 0);
        }
        this.setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        // Stable ids come from the hash of the panna text, so equal texts give equal ids and each
        // id follows its panna when the list is rebound.
        return pannasList.get(position).singlePanna.hashCode();
    }

    @Override
    public PannaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_panna, parent, false);
        return new PannaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PannaViewHolder holder, int position) {
        SinglePannaActivity.SinglePannaData panna = pannasList.get(position);
        holder.bind(panna, bidAmounts.get(panna.singlePanna));
    }

    @Override
    public int getItemCount() {
        return pannasList.size();
    }

    public Map<String, Integer> getBidAmounts() {
        // Returns a copy, so callers cannot change the stored amounts by editing the result.
        return new HashMap<>(bidAmounts);
    }

    /**
     * Replaces the map wholesale: pannas absent from newAmounts lose their entry, and bind then
     * shows an empty field. A null map is ignored.
     */
    public void updateBidAmounts(Map<String, Integer> newAmounts) {
        if (newAmounts != null) {
            bidAmounts.clear();
            bidAmounts.putAll(newAmounts);
            notifyDataSetChanged();
        }
    }

    public void clearBidAmounts() {
        // Only values of existing keys are overwritten, which is not a structural change, so
        // writing while iterating the key set is allowed.
        for (String key : bidAmounts.keySet()) {
            bidAmounts.put(key, 0);
        }
        notifyDataSetChanged();
    }

    class PannaViewHolder extends RecyclerView.ViewHolder {
        private TextView pannaText;
        private EditText amountInput;
        private String currentPanna;
        private TextWatcher textWatcher;

        public PannaViewHolder(View itemView) {
            super(itemView);
            pannaText = itemView.findViewById(R.id.panna_text);
            amountInput = itemView.findViewById(R.id.amount_input);

            // Set input filters
            amountInput.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(6),
                    new InputFilter() {
                        // Rejects the whole inserted text if any character in it is not a digit,
                        // so pasting 12a inserts nothing; returning null keeps the input as typed.
                        // With the six-character limit the value never exceeds 999999, so parseInt
                        // cannot overflow.
                        @Override
                        public CharSequence filter(CharSequence source, int start, int end,
                                                   Spanned dest, int dstart, int dend) {
                            for (int i = start; i < end; i++) {
                                if (!Character.isDigit(source.charAt(i))) {
                                    return "";
                                }
                            }
                            return null;
                        }
                    }
            });

            // Focus listener
            amountInput.setOnFocusChangeListener((v, hasFocus) -> {
                // Clearing a lone 0 lets the first keystroke replace it; the watcher then stores 0
                // for the emptied field.
                if (hasFocus && amountInput.getText().toString().equals("0")) {
                    amountInput.setText("");
                }
            });
        }

        public void bind(SinglePannaActivity.SinglePannaData panna, Integer amount) {
            currentPanna = panna.singlePanna;
            pannaText.setText(panna.singlePanna);

            // Clear previous listener
            if (textWatcher != null) {
                // Taking off the old watcher keeps one watcher per field and stops the setText
                // below from being recorded as an edit and firing the listener while rows are
                // rebound.
                amountInput.removeTextChangedListener(textWatcher);
            }

            // Set amount text
            if (amount != null && amount > 0) {
                amountInput.setText(String.valueOf(amount));
            } else {
                amountInput.setText("");
            }

            // Add text watcher
            textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    String amountStr = s.toString().trim();
                    int amount = 0;

                    if (!amountStr.isEmpty()) {
                        try {
                            amount = Integer.parseInt(amountStr);
                            // Caps the amount: typing 250000 stores 100000. The setText fires this
                            // watcher again with 100000, which is within the cap, so the recursion
                            // stops after one pass; selection 6 puts the cursor after the six
                            // digits.
                            if (amount > 100000) {
                                amount = 100000;
                                amountInput.setText("100000");
                                amountInput.setSelection(6);
                            }
                        } catch (NumberFormatException e) {
                            amount = 0;
                        }
                    }

                    // currentPanna is read when the text changes, so an edit goes to the panna
                    // this holder currently shows.
                    bidAmounts.put(currentPanna, amount);

                    if (listener != null) {
                        listener.onBidAmountChanged();
                    }
                }
            };

            amountInput.addTextChangedListener(textWatcher);

            // Set IME options
            if (getAdapterPosition() < getItemCount() - 1) {
                // The last row gets Done and the others get Next, so the keyboard moves down the
                // list and closes on the final field.
                amountInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            } else {
                amountInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
        }
    }
}
