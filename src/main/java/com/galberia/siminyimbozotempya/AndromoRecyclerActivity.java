package com.galberia.siminyimbozotempya;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

/**
 * Base activity of the dashboard and the players: shows a content ad slot above a grid whose span count and
 * adapter come from the subclass.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {

    /**
     * The grid of this activity, set in onCreate
     */
    protected DetachingRecyclerView recyclerView;

    /**
     * Returns the number of columns requested for the grid; ColumnGridLayoutManager may raise it on large
     * screens.
     *
     * @return the requested span count
     */
    protected abstract int getSpanCount();

    /**
     * Returns the adapter that fills the grid.
     *
     * @return a new adapter for the grid
     */
    protected abstract RecyclerView.Adapter<?> createAdapter();

    /**
     * Returns the names of the top-level activities, relative to the package: the launcher dashboard, then
     * the players.
     *
     * @return the tab activity names
     */
    protected String[] getTabActivityNames() {
        return getResources().getStringArray(R.array.tab_activity_names);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.andromo_recycler_activity);

        recyclerView = (DetachingRecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, getSpanCount()));
        recyclerView.setAdapter(createAdapter());
    }
}
