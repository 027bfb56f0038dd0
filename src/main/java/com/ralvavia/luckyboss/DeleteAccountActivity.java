/*
 * Deletes the signed-in account once the user confirms: the dialog's Delete button posts the
 * session's user id to delete-account/ through postJson. Only a status of exactly "success" leads
 * on to smartLogout. Any other answer, or a network error, re-enables the button and shows the
 * message.
 */
package com.ralvavia.luckyboss;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

/**
 * Deletes the account on the server after a confirmation, then clears the session as logout does.
 */
public class DeleteAccountActivity extends BaseActivity {

    private TextView btnDelete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account);

        btnDelete = findViewById(R.id.btnDeleteAccount);
        findViewById(R.id.back_arrow).setOnClickListener(v -> finish());
        btnDelete.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("Delete Account")
                .setMessage("Your account, wallet and history will be deleted. Continue?")
                .setPositiveButton("Delete", (dialog, which) -> deleteAccount())
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .show());
    }

    private void deleteAccount() {
        // Disabled before the call so a second tap cannot send a second delete while one is still
        // pending.
        btnDelete.setEnabled(false);
        postJson("delete-account/", json -> {
            if (!"success".equals(json.optString("status"))) {
                done(json.optString("message", "Account could not be deleted"));
                return;
            }
            done("Account deleted");
            smartLogout();
        }, this::done, "userid", new SessionManager(this).getUserId());
    }

    /**
     * Serves both the answer handler and postJson's onError, and both of those run on the main
     * thread.
     */
    private void done(String message) {
        btnDelete.setEnabled(true);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
