package com.galberia.siminyimbozotempya;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the content ad service, which this build cannot have: show() puts a plain "Ad" placeholder
 * into the ad slot and refresh() does nothing.
 */
public final class ContentAds {

    private ContentAds() {
    }

    public static void show(Activity activity, LinearLayout layout) {
        TextView placeholder = new TextView(activity);
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        layout.addView(placeholder, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setVisibility(View.VISIBLE);
    }

    public static void refresh() {
    }
}
