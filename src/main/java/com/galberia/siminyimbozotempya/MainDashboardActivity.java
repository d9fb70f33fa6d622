package com.galberia.siminyimbozotempya;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: a dashboard whose grid holds one button for each of the other tab activities; a tap on a
 * button starts its activity.
 */
public class MainDashboardActivity extends DashboardActivity {

    /**
     * Class names, relative to the package, of the activities the grid opens
     */
    private final List<String> entries = new ArrayList<String>();

    @Override
    protected boolean shouldHideActionBar() {
        return false;
    }

    @Override
    protected boolean showsContentAd() {
        return true;
    }

    @Override
    protected int getSpanCount() {
        return 2;
    }

    @Override
    protected RecyclerView.Adapter<?> createAdapter() {
        return new DashboardAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is created before DashboardActivity looks up tabIndex, so it is filled here.
        String[] names = getTabActivityNames();
        for (int index = 0; index < names.length; index++) {
            if (index != tabIndex) {
                entries.add(names[index]);
            }
        }
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    private ComponentName componentOf(String name) {
        return new ComponentName(this, getPackageName() + "." + name);
    }

    private final class ButtonHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final Button button;

        ButtonHolder(Button button) {
            super(button);
            this.button = button;
            button.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            startActivity(new Intent().setComponent(componentOf(entries.get(getAdapterPosition()))));
        }
    }

    private final class DashboardAdapter extends RecyclerView.Adapter<ButtonHolder> {

        @Override
        public ButtonHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ButtonHolder((Button) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dashboard_button, parent, false));
        }

        /**
         * Labels the button with the label its activity has in the manifest.
         */
        @Override
        public void onBindViewHolder(ButtonHolder holder, int position) {
            String name = entries.get(position);
            PackageManager packageManager = getPackageManager();
            try {
                holder.button.setText(packageManager.getActivityInfo(componentOf(name), 0)
                    .loadLabel(packageManager));
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(name + " is not declared in the manifest", e);
            }
        }

        @Override
        public int getItemCount() {
            return entries.size();
        }
    }
}
