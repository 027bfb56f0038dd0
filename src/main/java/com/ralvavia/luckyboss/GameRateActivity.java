/*
 * Shows a payout-rate screen with two tabs. The main tab shows all seven rate rows; the gali tab
 * shows only single digit and jodi digit and hides the five panna and sangam rows. A tab click
 * restyles the tab headers and then switches row visibility, and onCreate starts on the main rows.
 */
package com.ralvavia.luckyboss;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GameRateActivity extends BaseActivity {

    private ImageView btnPrevious;
    private TextView tvMainGame, tvGaliGame;

    /**
     * Each layout is one rate row; this class changes only its visibility, never its content.
     */
    private LinearLayout layoutSingleDigit, layoutJodiDigit, layoutSinglePanna,
            layoutDoublePanna, layoutTriplePanna, layoutHalfSangam, layoutFullSangam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_rate);

        initViews();
        setupClickListeners();
        // The tab headers are not restyled here, so their starting look is whatever the layout
        // inflates with.
        showMainGameRates();
    }

    private void initViews() {
        btnPrevious = findViewById(R.id.btn_previous);
        tvMainGame = findViewById(R.id.tv_main_game);
        tvGaliGame = findViewById(R.id.tv_gali_game);

        layoutSingleDigit = findViewById(R.id.layout_single_digit);
        layoutJodiDigit = findViewById(R.id.layout_jodi_digit);
        layoutSinglePanna = findViewById(R.id.layout_single_panna);
        layoutDoublePanna = findViewById(R.id.layout_double_panna);
        layoutTriplePanna = findViewById(R.id.layout_triple_panna);
        layoutHalfSangam = findViewById(R.id.layout_half_sangam);
        layoutFullSangam = findViewById(R.id.layout_full_sangam);
    }

    private void setupClickListeners() {
        // CLEAR_TOP together with NEW_TASK brings back a running main screen and finishes any
        // activities above it instead of stacking a new copy; finish also removes this screen.
        btnPrevious.setOnClickListener(v -> {
            Intent intent = new Intent(GameRateActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });

        tvMainGame.setOnClickListener(v -> {
            selectMainGameTab();
            showMainGameRates();
        });

        tvGaliGame.setOnClickListener(v -> {
            selectGaliGameTab();
            showGaliGameRates();
        });
    }

    /**
     * The tabs differ only in background; both texts are set to white in either state.
     */
    private void selectMainGameTab() {
        tvMainGame.setBackgroundResource(R.drawable.tab_selected_bg);
        tvMainGame.setTextColor(getResources().getColor(R.color.white));

        tvGaliGame.setBackgroundResource(R.drawable.tab_unselected_bg);
        tvGaliGame.setTextColor(getResources().getColor(R.color.white));
    }

    private void selectGaliGameTab() {
        tvGaliGame.setBackgroundResource(R.drawable.tab_selected_bg);
        tvGaliGame.setTextColor(getResources().getColor(R.color.white));

        tvMainGame.setBackgroundResource(R.drawable.tab_unselected_bg);
        tvMainGame.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Makes every row visible again, undoing the GONE states set by showGaliGameRates.
     */
    private void showMainGameRates() {
        // Single Digit
        layoutSingleDigit.setVisibility(View.VISIBLE);

        // Jodi Digit
        layoutJodiDigit.setVisibility(View.VISIBLE);

        // Single Panna
        layoutSinglePanna.setVisibility(View.VISIBLE);

        // Double Panna
        layoutDoublePanna.setVisibility(View.VISIBLE);

        // Triple Panna
        layoutTriplePanna.setVisibility(View.VISIBLE);

        // Half Sangam
        layoutHalfSangam.setVisibility(View.VISIBLE);

        // Full Sangam
        layoutFullSangam.setVisibility(View.VISIBLE);
    }

    private void showGaliGameRates() {
        // Gali Single Digit
        layoutSingleDigit.setVisibility(View.VISIBLE);

        // Gali Jodi Digit
        layoutJodiDigit.setVisibility(View.VISIBLE);

        // Hide Panna and Sangam for Gali games
        layoutSinglePanna.setVisibility(View.GONE);
        // GONE rather than INVISIBLE, so the hidden rows take no space and the two gali rows sit
        // together.
        layoutDoublePanna.setVisibility(View.GONE);
        layoutTriplePanna.setVisibility(View.GONE);
        layoutHalfSangam.setVisibility(View.GONE);
        layoutFullSangam.setVisibility(View.GONE);
    }
}
