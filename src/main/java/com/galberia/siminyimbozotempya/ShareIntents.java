package com.galberia.siminyimbozotempya;

import android.app.Activity;
import android.content.Intent;

/**
 * Builds the intent behind the dashboard's Share option.
 */
public final class ShareIntents {

    private ShareIntents() {
    }

    /**
     * Returns a chooser over ACTION_SEND with a plain-text message that names the app and gives its store
     * link, made from the package name.
     *
     * @param activity the activity that shares
     * @return the chooser intent
     */
    public static Intent createShareIntent(Activity activity) {
        String storeLink = activity.getString(R.string.share_store_link, activity.getPackageName());
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT,
            activity.getString(R.string.share_text, activity.getString(R.string.app_name), storeLink));
        return Intent.createChooser(sendIntent, activity.getString(R.string.share_chooser_title));
    }
}
