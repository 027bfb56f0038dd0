/*
 * Main screen for a signed-in user, showing a main-game or jackpot fragment under a toolbar with a
 * wallet balance and a side menu. onCreate only asks the server whether this user may play. The
 * whole layout is built in the answer's callback on the main thread, because tabs, menu items and
 * the wallet control read the shared static VisibilityController that the answer fills.
 * initActivityLayout rebuilds views, tabs, drawer and fragment and then reloads the balance.
 * Pull-to-refresh repeats it with the tab held in finalRefrestgametype.
 */
package com.ralvavia.luckyboss;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    /**
     * Wallet URLs become BASE_URL + "wallet/?id=" + userId; the play check builds its own URL from
     * the same server prefix.
     */
    private static final String BASE_URL = ApiHelper.SERVER + "api/native/";
    private static final String WALLET_ENDPOINT = "wallet/";

    private Toolbar toolbar;
    private OkHttpClient client;
    private Fragment currentFragment;
    private Fragment mainGameFragment;
    private Fragment jackpotFragment;
    private SessionManager sessionManager;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ImageView menuIcon;
    private ImageView toolbarLogo;
    private ImageView navWallet;
    private TextView balanceAmount;
    private TextView tabMain;
    private TextView tabJackpot;
    private LinearLayout walletContainer;
    private Handler autoRefreshHandler;
    private Runnable autoRefreshRunnable;
    /**
     * Written on the OkHttp callback thread and read in the runnable that callback posts to the
     * main looper.
     */
    boolean isplay = false;

    /**
     * Static so the wallet callbacks can stop the spinner; null until the play-status answer
     * arrives, which is why those callbacks check it.
     */
    public static SwipeRefreshLayout swipeRefreshLayout;
    private static final long AUTO_REFRESH_INTERVAL = 3000;
    /**
     * Current tab, "main" or "jackpot": set from the launch extras, then overwritten by each tab
     * click, so a pull-to-refresh reopens the tab last chosen.
     */
    String finalRefrestgametype;
    Boolean isRefreshing;

    static VisibilityController visibilityController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must exist before setPlayStatus, since the async callback writes the play flag into it
        // and every later layout step reads it back.
        visibilityController=new VisibilityController();
        sessionManager = new SessionManager(this);
        // No views beyond the content layout are wired here; everything else waits for the
        // play-status answer.
        setPlayStatus(savedInstanceState);


    }

    /**
     * Runs the GET asynchronously; savedInstanceState is only carried through to
     * initActivityLayout, now and on each refresh.
     */
    public void setPlayStatus(Bundle savedInstanceState){

        String userId = sessionManager.getUserId();
        Log.d("Play",ApiHelper.SERVER + "api/native/isplay/?uid=" + userId);
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(ApiHelper.SERVER + "api/native/isplay/?uid=" + userId)
                .get()
                .build();

        // Both outcomes end in the same UI path, so the screen is built whether or not the request
        // succeeds.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("Play Status", "Request Failed: " + e.getMessage());
                // Without the status the screen opens as for a user who may not play
                try {
                    // A null response makes onResponse treat the answer as "false".
                    onResponse(call, null);
                } catch (IOException ignored) {
                }
            }

            @Override
            public void onResponse(Call call, Response resp) throws IOException {
                String result = resp == null ? "false" : resp.body().string();
              // parseBoolean gives true only for "true" in any letter case after trimming; any
              // other body, including an error page, counts as not allowed to play.
              isplay =  Boolean.parseBoolean(result.trim());

                // The UI work is posted to the main looper because OkHttp runs this callback on a
                // background thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Control UI visibility based on play status
                    visibilityController.setPlayAllowed(isplay);

                    Window window = getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(ContextCompat.getColor(MainActivity.this, R.color.dark_purple));




                    Bundle extras = getIntent().getExtras();
                    String refrestgametype = "main";
                    // With no extras the main tab is used; if extras exist but lack the key,
                    // getString yields null, the "main" checks below fail, and the jackpot tab is
                    // shown.
                    if (extras != null) {
                        refrestgametype = extras.getString("refrestgametype");
                    }

                    initActivityLayout(savedInstanceState,refrestgametype);

                    swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout1);
                    finalRefrestgametype = refrestgametype;
                    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            swipeRefreshLayout.setRefreshing(true);
                            isRefreshing = true;
                            // A refresh rebuilds the entire layout: a new client, new fragment
                            // instances, new listeners and a new balance request.
                            initActivityLayout(savedInstanceState, finalRefrestgametype);
                        }
                    });
                });
            }
        });
    }


    /**
     * Order matters: views must be looked up before tabs, toolbar and drawer use them, and
     * fetchWalletBalance needs the client built first.
     */
    private void initActivityLayout(Bundle savedInstanceState, String refrestgametype) {
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        initializeViews();

        setupTabs(refrestgametype);
        setupToolbar();
        setupNavigationDrawer();

        // Any value other than exactly "main", null included, opens the jackpot content.
        if ("main".equals(refrestgametype)) {
            showMainGameContent();
        } else {
            showJackpotContent();
        }

        fetchWalletBalance();
    }

    private void setupTabs(String refrestgametype) {
        // New fragment instances on every call, so a refresh replaces the shown fragment with a
        // fresh one rather than reusing the old one.
        mainGameFragment = new MainGameFragment();
        jackpotFragment = new JackpotFragment();

        tabMain = findViewById(R.id.tab_main);
        tabJackpot = findViewById(R.id.tab_jackpot);

        if ("main".equals(refrestgametype)) {
            tabMain.setTextColor(Color.WHITE);
            tabJackpot.setTextColor(Color.BLACK);
            tabMain.setTypeface(null, Typeface.BOLD);
        } else {
            tabMain.setTextColor(Color.BLACK);
            tabJackpot.setTextColor(Color.WHITE);
            tabMain.setTypeface(null, Typeface.BOLD);
        }

        // Each tab click also updates finalRefrestgametype so the next refresh stays on the tab
        // just chosen.
        tabMain.setOnClickListener(v -> {
            finalRefrestgametype = "main";
            showMainGameContent();
            highlightSelectedTab(tabMain);
        });

        tabJackpot.setOnClickListener(v -> {
            finalRefrestgametype = "jackpot";
            showJackpotContent();
            highlightSelectedTab(tabJackpot);
        });
    }

    private void highlightSelectedTab(TextView selectedTab) {
        // Both tabs go black first so only the chosen one ends white.
        tabMain.setTextColor(Color.BLACK);
        tabJackpot.setTextColor(Color.BLACK);
        selectedTab.setTextColor(Color.WHITE);
        selectedTab.setTypeface(null, Typeface.BOLD);
    }

    private void showMainGameContent() {
        // currentFragment just records which fragment was last put in the content frame.
        currentFragment = mainGameFragment;
        replaceFragment(currentFragment);
    }

    private void showJackpotContent() {
        currentFragment = jackpotFragment;
        replaceFragment(currentFragment);
    }

    private void redirectToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // Together these flags clear the whole task, so back from the login screen cannot return
        // here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void initializeViews() {
        toolbar = findViewById(R.id.toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        menuIcon = findViewById(R.id.menu_icon);
        toolbarLogo = findViewById(R.id.toolbar_logo);
        navWallet = findViewById(R.id.nav_wallet);
        balanceAmount = findViewById(R.id.balance_amount);
        walletContainer = findViewById(R.id.wallet_container);

        // Initially hide wallet if not allowed
        if (!visibilityController.isPlayAllowed()) {
            walletContainer.setVisibility(View.GONE);
        }
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);

        // The drawer opens from the END edge; the START edge is locked closed in
        // setupNavigationDrawer.
        menuIcon.setOnClickListener(v ->
                drawerLayout.openDrawer(GravityCompat.END)
        );

        navWallet.setOnClickListener(v -> {
            if (visibilityController.isPlayAllowed()) {
                Intent intent = new Intent(MainActivity.this, WalletActivity.class);
                startActivity(intent);
            } else {
                Toast.makeText(this, "Wallet feature is currently unavailable", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setupNavigationDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START);

        // Assumes the navigation view has a header at index 0 containing registered_name;
        // otherwise this lookup fails.
        View headerView = navigationView.getHeaderView(0);
        TextView registeredName = headerView.findViewById(R.id.registered_name);
        registeredName.setText(sessionManager.getUserName());

        // Profile, change password, logout and delete account open regardless of play status;
        // every other entry opens only when play is allowed and shows a toast otherwise.
        navigationView.setNavigationItemSelectedListener(item -> {
            int id = item.getItemId();

            if (id == R.id.nav_myprofile) {
                startActivity(new Intent(this, MyProfileActivity.class));
            } else if (id == R.id.nav_changepassword) {
                startActivity(new Intent(this, ForgotPasswordActivity.class));
            } else if (id == R.id.nav_wallet) {
                if (visibilityController.isPlayAllowed()) {
                    startActivity(new Intent(this, WalletActivity.class));
                } else {
                    Toast.makeText(this, "Wallet feature is currently unavailable", Toast.LENGTH_SHORT).show();
                }
            } else if (id == R.id.nav_addfund) {
                if (visibilityController.isPlayAllowed()) {
                    startActivity(new Intent(this, FundActivity.class));
                } else {
                    Toast.makeText(this, "Add fund feature is currently unavailable", Toast.LENGTH_SHORT).show();
                }
            } else if (id == R.id.nav_bankdetial) {
                if (visibilityController.isPlayAllowed()) {
                    startActivity(new Intent(this, BankActivity.class));
                } else {
                    Toast.makeText(this, "Bank details feature is currently unavailable", Toast.LENGTH_SHORT).show();
                }
            } else if (id == R.id.nav_bidhistory) {
                if (visibilityController.isPlayAllowed()) {
                    startActivity(new Intent(this, BidHistoryActivity.class));
                } else {
                    Toast.makeText(this, "Bid history feature is currently unavailable", Toast.LENGTH_SHORT).show();
                }
            } else if (id == R.id.nav_gamerate) {
                if (visibilityController.isPlayAllowed()) {
                    startActivity(new Intent(this, GameRateActivity.class));
                } else {
                    Toast.makeText(this, "Game rate feature is currently unavailable", Toast.LENGTH_SHORT).show();
                }
            } else if (id == R.id.nav_howtoplay) {
                if (visibilityController.isPlayAllowed()) {
                    startActivity(new Intent(this, PlayActivity.class));
                } else {
                    Toast.makeText(this, "How to play feature is currently unavailable", Toast.LENGTH_SHORT).show();
                }
            } else if (id == R.id.nav_logout) {
                showLogoutConfirmationDialog();
            } else if (id == R.id.nav_withdrawal) {
                if (visibilityController.isPlayAllowed()) {
                    startActivity(new Intent(this, WithdrawActivity.class));
                } else {
                    Toast.makeText(this, "Withdrawal feature is currently unavailable", Toast.LENGTH_SHORT).show();
                }
            } else if (id == R.id.nav_winhistory) {
                if (visibilityController.isPlayAllowed()) {
                    startActivity(new Intent(this, WinHistoryActivity.class));
                } else {
                    Toast.makeText(this, "Win history feature is currently unavailable", Toast.LENGTH_SHORT).show();
                }
            } else if (id == R.id.nav_deleteaccount) {
                startActivity(new Intent(this, DeleteAccountActivity.class));
            }

            drawerLayout.closeDrawer(GravityCompat.END);
            // Returning true marks the item as handled, so the menu shows it as selected.
            return true;
        });

        // Runs after the listener is set; the toast branches above still cover a hidden item if
        // the menu shows it anyway.
        controlNavigationMenuItems();
    }

    private void controlNavigationMenuItems() {
        Menu menu = navigationView.getMenu();

        // The same eight gated entries as the click listener, each toggled by the one play flag.
        visibilityController.controlMenuItemVisibility(menu.findItem(R.id.nav_withdrawal), visibilityController.isPlayAllowed());
        visibilityController.controlMenuItemVisibility(menu.findItem(R.id.nav_winhistory), visibilityController.isPlayAllowed());
        visibilityController.controlMenuItemVisibility(menu.findItem(R.id.nav_wallet), visibilityController.isPlayAllowed());
        visibilityController.controlMenuItemVisibility(menu.findItem(R.id.nav_addfund), visibilityController.isPlayAllowed());
        visibilityController.controlMenuItemVisibility(menu.findItem(R.id.nav_bankdetial), visibilityController.isPlayAllowed());
        visibilityController.controlMenuItemVisibility(menu.findItem(R.id.nav_bidhistory), visibilityController.isPlayAllowed());
        visibilityController.controlMenuItemVisibility(menu.findItem(R.id.nav_gamerate), visibilityController.isPlayAllowed());
        visibilityController.controlMenuItemVisibility(menu.findItem(R.id.nav_howtoplay), visibilityController.isPlayAllowed());
    }

    private void showLogoutConfirmationDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Logout")
                .setMessage("Are you sure you want to logout?")
                .setPositiveButton("Yes", (dialog, which) -> {
                    // The success toast is shown straight after smartLogout returns, without
                    // checking any result from it.
                    smartLogout();
                    Toast.makeText(this, "Logged out successfully", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("No", (dialog, which) -> dialog.dismiss())
                .setCancelable(true)
                .show();
    }


    private void replaceFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        // Allows the commit after the activity state is saved, which can happen because this runs
        // from a network callback or a refresh instead of a fixed lifecycle point; the cost is
        // that the change can be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    private void fetchWalletBalance() {
        String userId = sessionManager.getUserId();
        String authToken = sessionManager.getAuthToken();

        // With no user id no request is sent and the balance shows "₹0/-"; the spinner is not
        // stopped on this path.
        if (TextUtils.isEmpty(userId)) {
            balanceAmount.setText("₹0/-");
            return;
        }

        showBalanceLoading(true);

        String walletUrl = BASE_URL + WALLET_ENDPOINT + "?id=" + userId;

        Request request = new Request.Builder()
                .url(walletUrl)
                .get()
                .addHeader("Content-Type", "application/json")
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    showBalanceLoading(false);
                    balanceAmount.setText("₹0/-");
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the background thread because string() does blocking
                // I/O and can be read only once.
                String responseBody = response.body() != null ? response.body().string() : "";

                runOnUiThread(() -> {
                    showBalanceLoading(false);

                    try {
                        // The server may answer with the bare word false; that, or an empty body,
                        // shows zero.
                        if (TextUtils.isEmpty(responseBody) || responseBody.trim().equals("false")) {
                            balanceAmount.setText("₹0/-");
                            return;
                        }

                        JSONObject jsonResponse = new JSONObject(responseBody);
                        String balance = "0";

                        // A top-level "balance" wins; otherwise data.balance is used; if neither
                        // exists the value stays "0", which formats as "₹0".
                        if (jsonResponse.has("balance")) {
                            balance = jsonResponse.optString("balance", "0");
                        } else if (jsonResponse.has("data")) {
                            JSONObject dataObj = jsonResponse.optJSONObject("data");
                            if (dataObj != null && dataObj.has("balance")) {
                                balance = dataObj.optString("balance", "0");
                            }
                        }

                        balanceAmount.setText(formatBalance(balance));

                    } catch (JSONException e) {
                        balanceAmount.setText("₹0/-");
                    }
                });

                // Posted separately from the parsing runnable, so the spinner stops even when that
                // runnable returns early.
                if (swipeRefreshLayout != null) {
                    runOnUiThread(() -> swipeRefreshLayout.setRefreshing(false));
                }
            }
        });
    }

    /**
     * Passing false changes nothing; the callers overwrite the "Loading..." text with the result.
     */
    private void showBalanceLoading(boolean show) {
        if (show) {
            balanceAmount.setText("Loading...");
        }
    }

    private String formatBalance(String balance) {
        try {
            // Everything except digits, dots and minus signs is removed, e.g. "₹1,250.75" becomes
            // "1250.75".
            String cleanBalance = balance.replaceAll("[^0-9.-]", "");

            if (TextUtils.isEmpty(cleanBalance)) {
                return "₹0/-";
            }

            double balanceValue = Double.parseDouble(cleanBalance);

            // The cast drops the fraction toward zero: 1250.75 gives 1250 and -3.9 gives -3, so
            // the result is "₹1250" without the "/-" used by the zero fallbacks.
            int intBalance = (int) balanceValue;

            return "₹" + intBalance;
        } catch (NumberFormatException e) {
            // Cleaned text that still will not parse, e.g. "1.2.3" or a lone "-", is shown as the
            // raw input after the rupee sign.
            return "₹" + balance;
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first; only a back press with the drawer shut goes to
        // showEnhancedExitConfirmation.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END);
        } else {
            // Show enhanced exit confirmation
            showEnhancedExitConfirmation();
        }
    }
}
