package com.galberia.siminyimbozotempya;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Activity subclass that serves as a base for dashboard activities; it may hide the action bar, show a
 * content ad and offers a share option in the options menu.
 */
public abstract class DashboardActivity extends AndromoRecyclerActivity {

    /**
     * Index of this activity among the tab activities, or -1 if it is not one of them
     */
    int tabIndex = -1;
    /**
     * Drawables are released in onDestroy.
     */
    private ImageView headerImage;

    /**
     * Returns whether this DashboardActivity hides the action bar.
     *
     * @return true if this DashboardActivity hides the action bar; false otherwise.
     */
    protected abstract boolean shouldHideActionBar();

    /**
     * Returns whether this DashboardActivity should show a content ad.
     *
     * @return true if this DashboardActivity should show a content ad; false otherwise.
     */
    protected abstract boolean showsContentAd();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Activities that hide the action bar skip the tab lookup, so their tabIndex stays as
        // initialised.
        if (shouldHideActionBar()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        } else if (tabIndex == -1) {
            // A tab matches when the class name equals the package name plus "." plus the entry,
            // e.g. entry "Main" matches "<package>.Main".
            String[] tabs = getTabActivityNames();
            String activityName = getClass().getName();
            String activityPrefix = getPackageName() + ".";
            int length = tabs.length;
            int index = 0;
            while (index < length && !activityName.equals(activityPrefix + tabs[index])) {
                index++;
            }
            // No match leaves tabIndex at -1.
            if (index == length) {
                index = -1;
            }
            tabIndex = index;
        }

        if (showsContentAd()) {
            ContentAds.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }
        // Called whether or not this activity shows a content ad.
        ContentAds.refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        if (menuInflater != null) {
            menuInflater.inflate(R.menu.dashboard_options_menu, menu);
        }
        // The share item is added in code after the menu resource is inflated; its ID is handled
        // in onOptionsItemSelected.
        MenuItem shareMenuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears both drawables so the view holds no images after the activity is destroyed.
        if (headerImage != null) {
            headerImage.setImageDrawable(null);
            headerImage.setBackgroundDrawable(null);
            headerImage = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {

            case R.id.share:
                Intent shareIntent = ShareIntents.createShareIntent(this);
                startActivity(shareIntent);
                return true;

            default:
                // Falls back to the superclass only when MenuActionHandler does not handle the
                // item.
                return MenuActionHandler.handleItemSelected(this, item) || super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
