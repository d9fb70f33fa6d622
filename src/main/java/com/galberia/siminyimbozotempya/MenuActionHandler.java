package com.galberia.siminyimbozotempya;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Handles the items of dashboard_options_menu.
 */
public final class MenuActionHandler {

    private MenuActionHandler() {
    }

    /**
     * Handles the selected item: Exit finishes the activity.
     *
     * @param activity the activity whose menu the item belongs to
     * @param item     the selected item
     * @return true if the item was handled; false otherwise
     */
    public static boolean handleItemSelected(Activity activity, MenuItem item) {
        if (item.getItemId() == R.id.exit) {
            activity.finish();
            return true;
        }
        return false;
    }
}
