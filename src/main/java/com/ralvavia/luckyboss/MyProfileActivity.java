package com.ralvavia.luckyboss;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class MyProfileActivity extends BaseActivity {

    private ImageView backArrow;
    private TextView registeredName;
    private TextView registeredMobile;
    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);

        // Initialize session manager
        sessionManager = new SessionManager(this);

        // Initialize views
        backArrow = findViewById(R.id.back_arrow);
        registeredName = findViewById(R.id.registered_name);
        registeredMobile = findViewById(R.id.registered_mobile);

        // Set click listener for back arrow
        backArrow.setOnClickListener(v -> finish());

        // Load the registered data
        loadProfileData();
    }

    private void loadProfileData() {
        String name = sessionManager.getUserName();
        String mobile = sessionManager.getUsername();

        // Debug: Log all session data to see what's available
        sessionManager.logSessionData();

        // Set the registered name
        if (!TextUtils.isEmpty(name)) {
            registeredName.setText(name);
        } else {
            registeredName.setText("Name Not Available");
            Toast.makeText(this, "Name not found in session", Toast.LENGTH_SHORT).show();
        }

        // Set the registered mobile number
        if (!TextUtils.isEmpty(mobile)) {
            registeredMobile.setText(formatMobileNumber(mobile));
        } else {
            registeredMobile.setText("Mobile Not Available");
            Toast.makeText(this, "Mobile number not found in session", Toast.LENGTH_SHORT).show();
        }
    }

    private String formatMobileNumber(String mobile) {
        // Format a 10-digit mobile number as "+91 XXXXX XXXXX"
        if (mobile.length() == 10) {
            return "+91 " + mobile.substring(0, 5) + " " + mobile.substring(5);
        }
        return mobile;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refresh data in case it was updated while this activity was not active
        loadProfileData();
    }
}
