/*
 * Shows the user's bids as three tabs over one fragment container. Tapping a tab builds a new
 * fragment for it, repaints the three tab backgrounds and replaces the container's content. The
 * first tab is put in only on a fresh start, because after re-creation the fragment manager brings
 * back the fragment that was showing.
 */
package com.ralvavia.luckyboss;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The user's bids in three tabs: main games, gali games and jackpot gali games.
 */
public class BidHistoryActivity extends BaseActivity {

    private TextView[] tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bid_history);

        findViewById(R.id.back_arrow).setOnClickListener(v -> finish());
        tabs = new TextView[]{findViewById(R.id.tab_main_bids), findViewById(R.id.tab_gali_bids),
                findViewById(R.id.tab_jackpot_bids)};
        tabs[0].setOnClickListener(v -> showTab(0, new MainGameBidFragment()));
        tabs[1].setOnClickListener(v -> showTab(1, new GaliBidFragment()));
        tabs[2].setOnClickListener(v -> showTab(2, new JackpotGaliFragment()));
        if (savedInstanceState == null) {
            showTab(0, new MainGameBidFragment());
        }
    }

    /**
     * The index must match the tabs array: 0 main, 1 gali, 2 jackpot.
     */
    private void showTab(int index, Fragment fragment) {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setBackgroundResource(i == index ? R.drawable.tab_selected_bg : R.drawable.tab_unselected_bg);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.bid_history_container, fragment).commit();
    }
}
