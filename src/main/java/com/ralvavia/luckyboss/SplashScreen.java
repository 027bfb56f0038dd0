package com.ralvavia.luckyboss;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

/**
 * Plays the logo animation, then after the delay opens RegisterActivity and finishes, so back
 * does not return here. Leaving the screen before the delay ends cancels the transition.
 */
public class SplashScreen extends BaseActivity {
    /**
     * Delay in milliseconds.
     */
    private static final int SPLASH_DURATION = 1000;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        ImageView logoImage = findViewById(R.id.logoImage);

        // Load fall down animation
        Animation fallDownAnimation = AnimationUtils.loadAnimation(this, R.anim.fall_down);
        logoImage.startAnimation(fallDownAnimation);

        // Ensure logo is visible
        logoImage.setAlpha(1.0f);

        // Transition to next screen after delay
        handler.postDelayed(() -> {
            startActivity(new Intent(this, RegisterActivity.class));
            finish();
        }, SPLASH_DURATION);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The user left before the delay ran out: don't open the next screen.
        handler.removeCallbacksAndMessages(null);
    }
}
