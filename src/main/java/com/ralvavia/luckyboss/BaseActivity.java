package com.ralvavia.luckyboss;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Parent of every activity: logout and leaving the app.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Clears the session (the UUID is kept) and opens LoginActivity on a cleared task.
     */
    protected void smartLogout() {
        new SessionManager(this).logout(true);
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Asks before leaving the app, and leaves it on yes.
     */
    protected void showEnhancedExitConfirmation() {
        new AlertDialog.Builder(this)
                .setTitle("Exit")
                .setMessage("Are you sure you want to exit the app?")
                .setPositiveButton("Yes", (dialog, which) -> finishAffinity())
                .setNegativeButton("No", (dialog, which) -> dialog.dismiss())
                .setCancelable(true)
                .show();
    }
}
