/*
 * Robolectric tests of the launcher activity: its grid holds one button per player and each tap
 * starts that player, the options menu shares a store link or finishes, and a
 * ColumnGridLayoutManager's span count depends on the screen. Each test builds a fresh activity
 * with openLauncher and drains the main looper before asserting. spanCountsOfNewGrid attaches an
 * extra grid beside the launcher's own, so the span count can be read at attach, after layout and
 * after a re-attach.
 */
package com.galberia.siminyimbozotempya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    private static MainDashboardActivity openLauncher() {
        MainDashboardActivity activity = Robolectric.buildActivity(MainDashboardActivity.class).setup().get();
        // Draining the main looper runs work posted during setup, so the grid's children exist
        // before a test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void launcherShowsOneButtonPerPlayerAndATapStartsIt() {
        MainDashboardActivity activity = openLauncher();
        String[] names = activity.getTabActivityNames();
        // tabIndex indexes the array of tab activity names, and the launcher's own entry must be
        // at that index.
        assertEquals("MainDashboardActivity", names[activity.tabIndex]);

        RecyclerView grid = activity.recyclerView;
        String[] labels = {
            activity.getString(R.string.audioplayer_label),
            activity.getString(R.string.audioplayer_1580897464_6e67c6d3ed_label),
            activity.getString(R.string.audioplayer_activity_label)};
        String[] players = {"Audioplayer", "Audioplayer_1580897464_6e67c6d3ed", "AudioplayerActivity"};
        // The child count must equal the three labels, so a spare or missing button fails here
        // before any click.
        assertEquals(labels.length, grid.getChildCount());
        for (int i = 0; i < labels.length; i++) {
            Button button = (Button) grid.getChildAt(i);
            assertEquals(labels[i], button.getText().toString());
            button.performClick();
            // getNextStartedActivity removes the recorded intent, so each pass checks only what
            // its own click started.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(activity.getPackageName() + "." + players[i], started.getComponent().getClassName());
        }
    }

    @Test
    public void optionsMenuSharesTheStoreLinkAndExitFinishes() {
        MainDashboardActivity activity = openLauncher();
        // The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill.
        Menu menu = new PopupMenu(activity, activity.recyclerView).getMenu();
        assertTrue(activity.onCreateOptionsMenu(menu));

        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.share)));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent in its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // Passing the text as the assertion message shows the actual shared text when the check
        // fails.
        assertTrue(text, text.contains(activity.getString(R.string.app_name)));
        assertTrue(text, text.contains("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
        // Share must leave the activity running; only the exit item below makes isFinishing true.
        assertFalse(activity.isFinishing());

        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.exit)));
        assertTrue(activity.isFinishing());
    }

    /**
     * Attaches a new grid of the given width under the launcher's content and lays it out; returns its
     * span counts on attach (width still 0), after the layout and after it is attached again.
     */
    private static int[] spanCountsOfNewGrid(int width) {
        MainDashboardActivity activity = openLauncher();
        DetachingRecyclerView grid = new DetachingRecyclerView(activity);
        // The grid asks for 2 columns, which is the span expected before any width is known.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        grid.setLayoutManager(layoutManager);
        // Reusing the launcher's adapter gives the new grid the same buttons to lay out.
        grid.setAdapter(activity.recyclerView.getAdapter());
        ViewGroup content = (ViewGroup) activity.recyclerView.getParent();
        content.addView(grid, new LinearLayout.LayoutParams(width, 400));
        // Read before the looper runs, so no layout has happened and the span is still the
        // requested 2.
        int onAttach = layoutManager.getSpanCount();
        shadowOf(Looper.getMainLooper()).idle();
        int afterLayout = layoutManager.getSpanCount();

        content.removeView(grid);
        // Once removed, this grid reports no adapter, and the third reading comes after it is
        // added again.
        assertNull(grid.getAdapter());
        content.addView(grid);
        return new int[] {onAttach, afterLayout, layoutManager.getSpanCount()};
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-land-mdpi")
    public void largeScreenGridWaitsForItsWidthThenPicksTheClosestColumnWidth() {
        // screen 1200 / span 2 = 600 wanted; at 1500 wide: 2 -> 750, 3 -> 500, 4 -> 375: 3 is closest
        int[] spans = spanCountsOfNewGrid(1500);
        assertEquals(2, spans[0]);
        assertEquals(3, spans[1]);
        assertEquals(3, spans[2]);
    }

    @Test
    public void normalScreenGridKeepsTheRequestedSpan() {
        // Under the default qualifiers the same 1500-pixel-wide grid keeps the requested span of 2
        // after layout.
        assertEquals(2, spanCountsOfNewGrid(1500)[1]);
    }
}
