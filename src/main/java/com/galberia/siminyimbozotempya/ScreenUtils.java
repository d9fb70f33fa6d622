package com.galberia.siminyimbozotempya;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen size queries used by ColumnGridLayoutManager.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * Returns whether the screen is of size large or more.
     *
     * @param context the context whose configuration is read
     * @return true if the screen is large or extra large; false otherwise
     */
    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Returns the width of the screen in pixels.
     *
     * @param context the context whose display metrics are read
     * @return the screen width in pixels
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
