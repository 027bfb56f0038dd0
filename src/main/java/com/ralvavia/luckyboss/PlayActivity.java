/*
 * Shows the how-to-play screen, whose back arrow reopens MainActivity with the activities above it
 * cleared and then closes this one. When tvAction is set, tapping it tries to open a web page and
 * shows a toast if that fails.
 */
package com.ralvavia.luckyboss;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class PlayActivity extends BaseActivity {

    private ImageView btnPrevious;

    private TextView tvAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_play);

        initViews();
        setupClickListeners();
    }

    private void initViews() {
        btnPrevious = findViewById(R.id.btn_previous);
    }

    private void setupClickListeners() {
        btnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PlayActivity.this, MainActivity.class);
                // CLEAR_TOP drops the activities above an existing MainActivity, so repeated
                // visits do not pile screens onto the stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });

        // tvAction is never bound to a view
        if (tvAction != null) {
            tvAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performAction();
                }
            });
        }
    }

    private void performAction() {
        try {
            // Open Play Store page
            String url = "https://play.google.com/store/apps/details?id=com.yourapp";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Any failure, such as no app able to handle the link, is caught below and turned into
            // a toast instead of a crash.
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "Action not available", Toast.LENGTH_SHORT).show();
        }
    }

}
