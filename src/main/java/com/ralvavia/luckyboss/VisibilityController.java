/*
 * Holds one static play-allowed flag shared by every caller in the process, false until
 * setPlayAllowed changes it, plus a helper that sets a menu item's visibility and ignores null.
 */
package com.ralvavia.luckyboss;

import android.view.MenuItem;

public class VisibilityController {
    private static boolean isPlayAllowed = false;

    public static void setPlayAllowed(boolean isAllowed) {
        isPlayAllowed = isAllowed;
    }

    public static boolean isPlayAllowed() {
        return isPlayAllowed;
    }

    // Method khusus untuk MenuItem tertentu (opsional)
    public static void controlMenuItemVisibility(MenuItem menuItem, boolean shouldBeVisible) {
        if (menuItem != null) {
            menuItem.setVisible(shouldBeVisible);
        }
    }
}
