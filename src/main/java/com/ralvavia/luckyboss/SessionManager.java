/*
 * Keeps the signed-in user's session in one private SharedPreferences file: identity fields, the
 * auth token, a login flag and time, plus an install UUID and a device ID that logout treats
 * differently. Every writing method puts through one shared Editor and calls apply() itself, so no
 * separate save step is needed. Building an instance makes sure a UUID is present, creating one on
 * first use or after a logout that dropped it. Readers return "" (or false, or 0) for keys never
 * written, and most reads and writes are logged, with the token shown only as "(hidden)" or
 * "(empty)".
 */
package com.ralvavia.luckyboss;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.UUID;

public class SessionManager {

    private static final String PREF_NAME = "UserPrefs";
    private static final String KEY_USERNAME = "currentUser";
    private static final String KEY_AUTH_TOKEN = "authToken";
    private static final String KEY_USER_MOBILE = "userMobile";
    private static final String KEY_USER_NAME = "userName";
    private static final String KEY_USER_LEVEL = "userLevel";
    private static final String KEY_IS_LOGGED_IN = "isLoggedIn";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_LOGIN_TIME = "loginTime";
    private static final String TAG = "SessionManager";

    // UUID keys
    private static final String KEY_USER_UUID = "user_uuid";
    private static final String KEY_DEVICE_ID = "device_id";

    private SharedPreferences sharedPreferences;
    /**
     * One Editor is created in the constructor and reused by every writing method; each of them
     * ends with apply(), so edits from one call are not left pending for the next.
     */
    private SharedPreferences.Editor editor;

    /**
     * The UUID check runs on every construction, so after logout(false) the next SessionManager
     * created writes a new random UUID.
     */
    public SessionManager(Context context) {
        sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // Initialize UUID if not present
        ensureUuidExists();
    }

    public void saveUserMobile(String mobile) {
        editor.putString(KEY_USER_MOBILE, mobile);
        editor.apply();
        Log.d(TAG, "✅ User mobile saved: " + mobile);
    }

    public String getUserMobile() {
        String mobile = sharedPreferences.getString(KEY_USER_MOBILE, "");
        Log.d(TAG, "📖 Retrieved User Mobile: " + mobile);
        return mobile;
    }

    /**
     * Ensure UUID exists on first use
     */
    private void ensureUuidExists() {
        // hasUuid treats both a missing key and a stored empty string as absent, so either case
        // leads to a new UUID.
        if (!hasUuid()) {
            saveUuid(generateUuid());

        }
    }

    /**
     * Generate a new UUID
     */
    private String generateUuid() {
        // A random UUID in its standard 36-character hyphenated text form.
        return UUID.randomUUID().toString();
    }

    // Saves all session data; the username is also stored as the mobile
    public void saveCompleteSession(String userId, String username, String token, String name, String level) {
        // All eight values go into a single apply(), so they are written together; the UUID and
        // device ID are not touched here.
        editor.putBoolean(KEY_IS_LOGGED_IN, true);
        editor.putString(KEY_USER_ID, userId);
        editor.putString(KEY_USERNAME, username);
        editor.putString(KEY_USER_MOBILE, username);
        editor.putString(KEY_AUTH_TOKEN, token);
        editor.putString(KEY_USER_NAME, name);
        editor.putString(KEY_USER_LEVEL, level);
        // Wall-clock milliseconds since the epoch at the moment of saving, later returned by
        // getLoginTime.
        editor.putLong(KEY_LOGIN_TIME, System.currentTimeMillis());
        editor.apply();

        Log.d(TAG, "✅ Complete session saved with UUID: " + getUuid());
        Log.d(TAG, "  - UserID: " + userId);
        Log.d(TAG, "  - Username: " + username);
        Log.d(TAG, "  - Token: " + (TextUtils.isEmpty(token) ? "(empty)" : "(hidden)"));
        Log.d(TAG, "  - Name: " + name);
        Log.d(TAG, "  - Level: " + level);
        Log.d(TAG, "  - UUID: " + getUuid());
    }


    // ========== UUID METHODS ==========

    /**
     * Save UUID to SharedPreferences
     */
    public void saveUuid(String uuid) {
        editor.putString(KEY_USER_UUID, uuid);
        editor.apply();
        Log.d(TAG, "✅ UUID saved: " + uuid);
    }

    /**
     * Get the stored UUID, or an empty string if none
     */
    public String getUuid() {
        return sharedPreferences.getString(KEY_USER_UUID, "");
    }

    /**
     * Check if UUID exists
     */
    public boolean hasUuid() {
        return !TextUtils.isEmpty(getUuid());
    }

    /**
     * Get authorization header with Bearer token
     */
    public String getAuthHeader() {
        // The token is not checked: with none stored the result is just "Bearer " with a trailing
        // space, and hasAuthToken tells the two cases apart.
        return "Bearer " + getAuthToken();
    }

    /**
     * Get UUID header for API requests
     */
    public String getUuidHeader() {
        // Same value as getUuid, "" when none is stored.
        return getUuid();
    }


    /**
     * Save device ID
     */
    public void saveDeviceId(String deviceId) {
        editor.putString(KEY_DEVICE_ID, deviceId);
        editor.apply();
        Log.d(TAG, "✅ Device ID saved: " + deviceId);
    }

    /**
     * Get device ID
     */
    public String getDeviceId() {
        // Stays "" until saveDeviceId is called; nothing in this class generates a device ID.
        return sharedPreferences.getString(KEY_DEVICE_ID, "");
    }

    // ========== SESSION METHODS ==========

    // Individual save methods
    public void saveUserId(String userId) {
        editor.putString(KEY_USER_ID, userId);
        editor.apply();
        Log.d(TAG, "✅ User ID saved: " + userId);
    }

    public void saveUsername(String username) {
        editor.putString(KEY_USERNAME, username);
        editor.apply();
        Log.d(TAG, "✅ Username saved: " + username);
    }

    public void saveAuthToken(String token) {
        editor.putString(KEY_AUTH_TOKEN, token);
        editor.apply();
        Log.d(TAG, "✅ Auth token saved: " + (TextUtils.isEmpty(token) ? "(empty)" : "(hidden)"));
    }

    public void saveUserName(String name) {
        editor.putString(KEY_USER_NAME, name);
        editor.apply();
        Log.d(TAG, "✅ User name saved: " + name);
    }

    public void saveUserLevel(String level) {
        editor.putString(KEY_USER_LEVEL, level);
        editor.apply();
        Log.d(TAG, "✅ User level saved: " + level);
    }

    /**
     * Only the flag changes; user ID and token stay, so isLoggedIn and isSessionComplete can
     * disagree.
     */
    public void setLoggedIn(boolean isLoggedIn) {
        editor.putBoolean(KEY_IS_LOGGED_IN, isLoggedIn);
        editor.apply();
        Log.d(TAG, "✅ Login status set: " + isLoggedIn);
    }

    public void setLoginTime(long loginTime) {
        editor.putLong(KEY_LOGIN_TIME, loginTime);
        editor.apply();
        Log.d(TAG, "✅ Login time set: " + loginTime);
    }

    // Getter methods
    public String getUserId() {
        String userId = sharedPreferences.getString(KEY_USER_ID, "");
        Log.d(TAG, "📖 Retrieved User ID: " + userId);
        return userId;
    }

    public String getUsername() {
        String username = sharedPreferences.getString(KEY_USERNAME, "");
        Log.d(TAG, "📖 Retrieved Username: " + username);
        return username;
    }

    public String getAuthToken() {
        String token = sharedPreferences.getString(KEY_AUTH_TOKEN, "");
        Log.d(TAG, "📖 Retrieved Auth Token: " + (TextUtils.isEmpty(token) ? "(empty)" : "(hidden)"));
        return token;
    }

    public String getUserName() {
        String name = sharedPreferences.getString(KEY_USER_NAME, "");
        Log.d(TAG, "📖 Retrieved User Name: " + name);
        return name;
    }

    public String getUserLevel() {
        String level = sharedPreferences.getString(KEY_USER_LEVEL, "");
        Log.d(TAG, "📖 Retrieved User Level: " + level);
        return level;
    }

    // Session state checks
    public boolean isLoggedIn() {
        boolean isLoggedIn = sharedPreferences.getBoolean(KEY_IS_LOGGED_IN, false);
        Log.d(TAG, "📖 Is logged in: " + isLoggedIn);
        return isLoggedIn;
    }


    public long getLoginTime() {
        // 0 means no login time was ever recorded or logout cleared it.
        long loginTime = sharedPreferences.getLong(KEY_LOGIN_TIME, 0);
        Log.d(TAG, "📖 Retrieved login time: " + loginTime);
        return loginTime;
    }

    public boolean hasUserId() {
        // Goes through getUserId, so each call also logs the retrieved ID.
        boolean hasId = !getUserId().isEmpty();
        Log.d(TAG, "📖 Has User ID: " + hasId);
        return hasId;
    }

    public boolean hasAuthToken() {
        boolean hasToken = !getAuthToken().isEmpty();
        Log.d(TAG, "📖 Has Auth Token: " + hasToken);
        return hasToken;
    }

    /**
     * Complete means both user ID and auth token are non-empty; the isLoggedIn flag is not
     * consulted. For example, a stored ID with an empty token gives false.
     */
    public boolean isSessionComplete() {
        boolean hasUserId = hasUserId();
        boolean hasToken = hasAuthToken();
        boolean isComplete = hasUserId && hasToken;
        Log.d(TAG, "📖 Session complete: " + isComplete + " (UserId: " + hasUserId + ", Token: " + hasToken + ")");
        return isComplete;
    }

    public void logSessionData() {
        Log.d(TAG, "=== SESSION DATA ===");
        Log.d(TAG, "Is Logged In: " + isLoggedIn());
        Log.d(TAG, "User ID: " + getUserId());
        Log.d(TAG, "Username: " + getUsername());
        Log.d(TAG, "Auth Token: " + (TextUtils.isEmpty(getAuthToken()) ? "(empty)" : "(hidden)"));
        Log.d(TAG, "User Name: " + getUserName());
        Log.d(TAG, "User Level: " + getUserLevel());
        Log.d(TAG, "Login Time: " + getLoginTime());
        Log.d(TAG, "UUID: " + getUuid());
        Log.d(TAG, "Device ID: " + getDeviceId());
        Log.d(TAG, "Session Complete: " + isSessionComplete());
        Log.d(TAG, "==================");
    }

    /**
     * Logout - clears the session, optionally keeping the UUID; the device ID is always kept
     */
    public void logout(boolean keepUuid) {
        // Both values are read before clear() so they can be written back in the same edit.
        String uuid = getUuid();
        String deviceId = getDeviceId();

        // SharedPreferences carries out clear() before any puts in the same editor, so the values
        // restored below survive even though clear() is called first.
        editor.clear();

        // Restore UUID if keepUuid is true, and device ID if present
        if (keepUuid && !TextUtils.isEmpty(uuid)) {
            editor.putString(KEY_USER_UUID, uuid);
        }
        if (!TextUtils.isEmpty(deviceId)) {
            editor.putString(KEY_DEVICE_ID, deviceId);
        }

        editor.apply();
        Log.d(TAG, "✅ User logged out" + (keepUuid ? " (UUID preserved)" : ""));
    }


}
